/*
 * Wraps a shell namespace COM object through IShellNameSpace, using the same IShellNameSpaceJCW
 * base and DShellNameSpaceEventsHandlerImpl handlers as ShellNameSpace with a different ClassID.
 * Static factories wrap an existing int pointer or IUnknown, returning null for zero or null
 * input; the public constructors instead create a new object with ComLib.coCreateInstance. Each
 * added listener is wrapped in its own handler, advised on this object and held in eventHandlers,
 * and the remove method finds it by listener identity, unadvises it and drops it.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.util.Guid;

import java.util.Vector;

import jcw.SHDocVw.impl.DShellNameSpaceEventsHandlerImpl;
import jcw.SHDocVw.jcw.IShellNameSpaceJCW;

public class ShellShellNameSpace extends IShellNameSpaceJCW
    implements IShellNameSpace {

    /**
     * Class identifier that the two public constructors give, with IShellNameSpace.IID, to
     * ComLib.coCreateInstance.
     */
    public static Guid ClassID = new Guid(791617430,(short)11201,(short)19228,
        new char[] {});

    /** ---------------------------------------------------------------------
      * CONSTRUCTORS
      */

    public static ShellShellNameSpace getShellShellNameSpaceFromComPtr(
        final int ptr,final boolean addRef) throws ComJniException {
        // Returns null when the pointer is zero; addRef passes straight through to the superclass.
        if (ptr == 0)
            return null;
        else
            return new ShellShellNameSpace(ptr,addRef);
    }

    public static ShellShellNameSpace getShellShellNameSpaceFromComPtr(
        final int ptr) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new ShellShellNameSpace(ptr);
    }

    public static ShellShellNameSpace getShellShellNameSpaceFromUnknown(
        final IUnknown unk) throws ComJniException {
        if (unk == null)
            return null;
        else
            return new ShellShellNameSpace(unk);
    }

    /**
     * The three-argument constructor always gets true in the middle and the caller's autoRelease
     * last.
     */
    public static ShellShellNameSpace convertComPtrToShellShellNameSpace(
        final int ptr,final boolean autoRelease) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new ShellShellNameSpace(ptr,true,autoRelease);
    }

    protected ShellShellNameSpace(final int ptr, final boolean addRef)
        throws ComJniException {
          super(ptr,addRef);
    }

    protected ShellShellNameSpace(final int ptr) throws ComJniException {
        super(ptr);
    }
    protected ShellShellNameSpace(final IUnknown unk)
        throws ComJniException {
        super(unk);
    }

    protected ShellShellNameSpace(final int ptr, final boolean cs,
        final boolean ep) throws ComJniException {
        super(ptr,cs,ep);
    }

    public ShellShellNameSpace(short dwClsContext)
        throws ComJniException {
        // The created pointer is wrapped with false in the addRef position; this overload passes
        // dwClsContext to coCreateInstance and the no-argument one does not.
        super(ComLib.coCreateInstance(ClassID,IShellNameSpace.IID,
            dwClsContext),false);
    }

    public ShellShellNameSpace() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID,IShellNameSpace.IID),false);
    }

    /** ---------------------------------------------------------------------
      * EVENTS
      */

    Vector eventHandlers = new Vector();

    public void addDShellNameSpaceEventsListener(
        DShellNameSpaceEvents listener) throws ComJniException {
        // One handler is made per call, so a listener added twice is advised twice and has to be
        // removed twice.
        JDispEventHandler evH = new DShellNameSpaceEventsHandlerImpl(listener);
        // advise precedes storing, so a ComJniException from it leaves eventHandlers untouched.
        evH.advise(this,DShellNameSpaceEvents.DIID);
        eventHandlers.addElement(evH);
    }

    public void removeDShellNameSpaceEventsListener(
        DShellNameSpaceEvents listener) throws ComJniException {
        // Looks for the oldest handler whose listener is the very same object (==), not an equal
        // one.
        for (int i = 0 ; i < eventHandlers.size() ; i++)
            if (((DShellNameSpaceEventsHandlerImpl)eventHandlers.elementAt(i)).listener
                == listener) {
                ((DShellNameSpaceEventsHandlerImpl)
                    eventHandlers.elementAt(i)).unAdvise(this);
                // The entry is removed only once unAdvise returns; an exception from unAdvise
                // leaves it in the list.
                eventHandlers.removeElementAt(i);
                return;
            }
        // Raised when no stored handler wraps this listener, including when the list holds none.
        throw new IllegalArgumentException();
    }
}
