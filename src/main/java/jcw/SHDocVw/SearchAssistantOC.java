/*
 * Wraps a search assistant COM object through the ISearchAssistantOC3 interface, inheriting its
 * calls from ISearchAssistantOC3JCW and adding listener registration for _SearchAssistantEvents.
 * Static factories wrap an existing int pointer or IUnknown and return null for zero or null
 * input; the public constructors instead create a new object with ComLib.coCreateInstance. Each
 * listener is wrapped in its own _SearchAssistantEventsHandlerImpl, which is advised on this
 * object and held in eventHandlers until the remove method unadvises it.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.util.Guid;

import java.util.Vector;

import jcw.SHDocVw.impl._SearchAssistantEventsHandlerImpl;
import jcw.SHDocVw.jcw.ISearchAssistantOC3JCW;

public class SearchAssistantOC extends ISearchAssistantOC3JCW
    implements ISearchAssistantOC3 {

    /**
     * Class identifier used with ISearchAssistantOC3.IID by the two public constructors when
     * calling ComLib.coCreateInstance.
     */
    public static Guid ClassID = new Guid(-1268781008,(short)17479,
        (short)4562,new char[] {});

    /** ---------------------------------------------------------------------
      * CONSTRUCTORS
      */

    public static SearchAssistantOC getSearchAssistantOCFromComPtr(
        final int ptr,final boolean addRef) throws ComJniException {
        // Returns null for a zero pointer rather than wrapping it; addRef is forwarded to the
        // superclass as given.
        if (ptr == 0)
            return null;
        else
            return new SearchAssistantOC(ptr,addRef);
    }

    public static SearchAssistantOC getSearchAssistantOCFromComPtr(
        final int ptr) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new SearchAssistantOC(ptr);
    }

    public static SearchAssistantOC getSearchAssistantOCFromUnknown(
        final IUnknown unk) throws ComJniException {
        if (unk == null)
            return null;
        else
            return new SearchAssistantOC(unk);
    }

    /**
     * Always passes true as the middle constructor argument, leaving autoRelease to the caller as
     * the last one.
     */
    public static SearchAssistantOC convertComPtrToSearchAssistantOC(
        final int ptr,final boolean autoRelease) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new SearchAssistantOC(ptr,true,autoRelease);
    }

    protected SearchAssistantOC(final int ptr, final boolean addRef)
        throws ComJniException {
          super(ptr,addRef);
    }

    protected SearchAssistantOC(final int ptr) throws ComJniException {
        super(ptr);
    }
    protected SearchAssistantOC(final IUnknown unk)
        throws ComJniException {
        super(unk);
    }

    protected SearchAssistantOC(final int ptr, final boolean cs,
        final boolean ep) throws ComJniException {
        super(ptr,cs,ep);
    }

    public SearchAssistantOC(short dwClsContext)
        throws ComJniException {
        // The new pointer is passed on with false in the addRef position; dwClsContext goes to
        // coCreateInstance, while the no-argument constructor uses the overload without it.
        super(ComLib.coCreateInstance(ClassID,ISearchAssistantOC3.IID,
            dwClsContext),false);
    }

    public SearchAssistantOC() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID,ISearchAssistantOC3.IID),false);
    }

    /** ---------------------------------------------------------------------
      * EVENTS
      */

    Vector eventHandlers = new Vector();

    public void add_SearchAssistantEventsListener(
        _SearchAssistantEvents listener) throws ComJniException {
        // No duplicate check is made: registering one listener twice advises two separate
        // handlers, and each remove call takes away only one of them.
        JDispEventHandler evH = new _SearchAssistantEventsHandlerImpl(listener);
        // The handler is stored only after advise succeeds, so a ComJniException here leaves
        // eventHandlers as it was.
        evH.advise(this,_SearchAssistantEvents.DIID);
        eventHandlers.addElement(evH);
    }

    public void remove_SearchAssistantEventsListener(
        _SearchAssistantEvents listener) throws ComJniException {
        // Matching is by reference (==) and the first matching handler in insertion order wins.
        for (int i = 0 ; i < eventHandlers.size() ; i++)
            if (((_SearchAssistantEventsHandlerImpl)eventHandlers.elementAt(i)).listener
                == listener) {
                ((_SearchAssistantEventsHandlerImpl)
                    eventHandlers.elementAt(i)).unAdvise(this);
                // Removal follows a successful unAdvise; should unAdvise throw, the handler
                // remains registered in the list.
                eventHandlers.removeElementAt(i);
                return;
            }
        // Thrown when no stored handler wraps the given listener, which includes an empty list.
        throw new IllegalArgumentException();
    }
}
