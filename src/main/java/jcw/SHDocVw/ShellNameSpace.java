/*
 * Wraps a shell namespace COM object through the IShellNameSpace interface, inheriting its calls
 * from IShellNameSpaceJCW and adding listener registration for DShellNameSpaceEvents. Static
 * factories wrap an existing int pointer or IUnknown and return null for zero or null input; the
 * public constructors create a new object with ComLib.coCreateInstance. Every listener gets its
 * own DShellNameSpaceEventsHandlerImpl, which is advised on this object and kept in eventHandlers
 * until the remove method unadvises and discards it.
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

public class ShellNameSpace extends IShellNameSpaceJCW
    implements IShellNameSpace {

    /**
     * Class identifier the public constructors pass along with IShellNameSpace.IID to
     * ComLib.coCreateInstance.
     */
    public static Guid ClassID = new Guid(1427335173,(short)-19746,(short)4561,
        new char[] {});

    /** ---------------------------------------------------------------------
      * CONSTRUCTORS
      */

    public static ShellNameSpace getShellNameSpaceFromComPtr(
        final int ptr,final boolean addRef) throws ComJniException {
        // Gives null for a zero pointer; otherwise addRef is forwarded to the superclass
        // constructor unchanged.
        if (ptr == 0)
            return null;
        else
            return new ShellNameSpace(ptr,addRef);
    }

    public static ShellNameSpace getShellNameSpaceFromComPtr(
        final int ptr) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new ShellNameSpace(ptr);
    }

    public static ShellNameSpace getShellNameSpaceFromUnknown(
        final IUnknown unk) throws ComJniException {
        if (unk == null)
            return null;
        else
            return new ShellNameSpace(unk);
    }

    /**
     * Passes a fixed true as the middle argument and autoRelease as the last argument of the
     * three-argument constructor.
     */
    public static ShellNameSpace convertComPtrToShellNameSpace(
        final int ptr,final boolean autoRelease) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new ShellNameSpace(ptr,true,autoRelease);
    }

    protected ShellNameSpace(final int ptr, final boolean addRef)
        throws ComJniException {
          super(ptr,addRef);
    }

    protected ShellNameSpace(final int ptr) throws ComJniException {
        super(ptr);
    }
    protected ShellNameSpace(final IUnknown unk)
        throws ComJniException {
        super(unk);
    }

    protected ShellNameSpace(final int ptr, final boolean cs,
        final boolean ep) throws ComJniException {
        super(ptr,cs,ep);
    }

    public ShellNameSpace(short dwClsContext)
        throws ComJniException {
        // The new pointer goes to the superclass with false in the addRef position; only this
        // constructor passes a dwClsContext to coCreateInstance.
        super(ComLib.coCreateInstance(ClassID,IShellNameSpace.IID,
            dwClsContext),false);
    }

    public ShellNameSpace() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID,IShellNameSpace.IID),false);
    }

    /** ---------------------------------------------------------------------
      * EVENTS
      */

    Vector eventHandlers = new Vector();

    public void addDShellNameSpaceEventsListener(
        DShellNameSpaceEvents listener) throws ComJniException {
        // A fresh handler per call means duplicates are allowed: the same listener added twice is
        // advised twice and needs two remove calls.
        JDispEventHandler evH = new DShellNameSpaceEventsHandlerImpl(listener);
        // Storing happens after advise, so if advise throws ComJniException, eventHandlers keeps
        // its old contents.
        evH.advise(this,DShellNameSpaceEvents.DIID);
        eventHandlers.addElement(evH);
    }

    public void removeDShellNameSpaceEventsListener(
        DShellNameSpaceEvents listener) throws ComJniException {
        // The scan runs in insertion order and compares each handler's listener field by reference
        // (==).
        for (int i = 0 ; i < eventHandlers.size() ; i++)
            if (((DShellNameSpaceEventsHandlerImpl)eventHandlers.elementAt(i)).listener
                == listener) {
                ((DShellNameSpaceEventsHandlerImpl)
                    eventHandlers.elementAt(i)).unAdvise(this);
                // Deletion follows unAdvise; when unAdvise throws, the entry is not removed.
                eventHandlers.removeElementAt(i);
                return;
            }
        // No stored handler wraps this listener, which is also the outcome for an empty list.
        throw new IllegalArgumentException();
    }
}
