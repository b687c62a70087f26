/*
 * Wraps a browser COM object reached through IWebBrowser2, inheriting its calls from
 * IWebBrowser2JCW and adding event listener registration. Wrappers come from static factories that
 * turn a raw int pointer or an IUnknown into an instance, returning null for a zero pointer or a
 * null IUnknown, or from public constructors that create a new object with
 * ComLib.coCreateInstance. Each added DWebBrowserEvents2 listener gets its own
 * DWebBrowserEvents2HandlerImpl, advised on this object and kept in eventHandlers until the
 * matching remove call unadvises and drops it.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.util.Guid;

import java.util.Vector;

import jcw.SHDocVw.impl.DWebBrowserEvents2HandlerImpl;
import jcw.SHDocVw.jcw.IWebBrowser2JCW;

/** This is a special Java wrapper from Internet Explorer instances
  * created explicitly.
  * It provides extra functionality: events
  */
public class InternetExplorer extends IWebBrowser2JCW
    implements IWebBrowser2 {

    /**
     * Class identifier the two public constructors pass, together with IWebBrowser2.IID, to
     * ComLib.coCreateInstance.
     */
    public static Guid ClassID = new Guid(188161,(short)0,(short)0,
        new char[] {});

    /** ---------------------------------------------------------------------
      * CONSTRUCTORS
      */

    public static InternetExplorer getInternetExplorerFromComPtr(
        final int ptr, final boolean addRef) throws ComJniException {
        // A zero pointer yields null instead of a wrapper, so callers must check the result;
        // otherwise addRef goes unchanged to the superclass.
        if (ptr == 0)
            return null;
        else
            return new InternetExplorer(ptr,addRef);
    }

    public static InternetExplorer getInternetExplorerFromComPtr(
        final int ptr) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new InternetExplorer(ptr);
    }

    public static InternetExplorer getInternetExplorerFromUnknown(
        final IUnknown unk) throws ComJniException {
        if (unk == null)
            return null;
        else
            return new InternetExplorer(unk);
    }

    /**
     * Unlike the other factories this one always passes true as the middle argument of the
     * three-argument constructor, with autoRelease last.
     */
    public static InternetExplorer convertComPtrToInternetExplorer(
        final int ptr,final boolean autoRelease) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new InternetExplorer(ptr,true,autoRelease);
    }

    protected InternetExplorer(final int ptr, final boolean addRef)
        throws ComJniException {
          super(ptr,addRef);
    }

    protected InternetExplorer(final int ptr) throws ComJniException {
        super(ptr);
    }
    protected InternetExplorer(final IUnknown unk)
        throws ComJniException {
        super(unk);
    }

    protected InternetExplorer(final int ptr, final boolean cs,
        final boolean ep) throws ComJniException {
        super(ptr,cs,ep);
    }

    public InternetExplorer(short dwClsContext)
        throws ComJniException {
        // The pointer returned by coCreateInstance is handed on with false in the addRef position;
        // dwClsContext is passed through, while the no-argument constructor below uses the
        // coCreateInstance overload without it.
        super(ComLib.coCreateInstance(ClassID,IWebBrowser2.IID,dwClsContext),false);
    }

    public InternetExplorer() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID,IWebBrowser2.IID),false);
    }

    /** ---------------------------------------------------------------------
      * EVENTS
      */

    Vector eventHandlers = new Vector();

    public void addDWebBrowserEvents2Listener(
        DWebBrowserEvents2 listener) throws ComJniException {
        // Every call builds a fresh handler, so adding the same listener twice gives two handlers
        // and two advises, and one remove call then drops only the first.
        JDispEventHandler evH = new DWebBrowserEvents2HandlerImpl(listener);
        // advise runs before the handler is stored, so if it throws ComJniException the list is
        // left unchanged.
        evH.advise(this,DWebBrowserEvents2.DIID);
        eventHandlers.addElement(evH);
    }

    public void removeDWebBrowserEvents2Listener(
        DWebBrowserEvents2 listener) throws ComJniException {
        // Handlers are searched in insertion order and matched by reference identity (==), not
        // equals.
        for (int i = 0 ; i < eventHandlers.size() ; i++)
            if (((DWebBrowserEvents2HandlerImpl)eventHandlers.elementAt(i)).listener
                == listener) {
                ((DWebBrowserEvents2HandlerImpl)
                    eventHandlers.elementAt(i)).unAdvise(this);
                // The entry is removed only after unAdvise returns; if unAdvise throws, the
                // handler stays in the list.
                eventHandlers.removeElementAt(i);
                return;
            }
        // Reached when no stored handler wraps this listener, including when the list is empty.
        throw new IllegalArgumentException();
    }
}
