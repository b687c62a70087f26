/*
 * Wraps a shell browser window COM object through IWebBrowser2, using the same IWebBrowser2JCW
 * base and DWebBrowserEvents2HandlerImpl handlers as InternetExplorer, with a different ClassID.
 * Static factories wrap an int pointer or IUnknown and give null for zero or null input, and the
 * public constructors create a fresh object via ComLib.coCreateInstance. Listeners are attached by
 * advising a new handler per listener on this object and storing it in eventHandlers; removal
 * finds the handler by listener identity, unadvises it and deletes it from the list.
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

public class ShellBrowserWindow extends IWebBrowser2JCW
    implements IWebBrowser2 {

    /**
     * Class identifier handed, together with IWebBrowser2.IID, to ComLib.coCreateInstance by the
     * public constructors.
     */
    public static Guid ClassID = new Guid(-1064632944,(short)-3423,(short)4561,
        new char[] {});

    /** ---------------------------------------------------------------------
      * CONSTRUCTORS
      */

    public static ShellBrowserWindow getShellBrowserWindowFromComPtr(
        final int ptr, final boolean addRef) throws ComJniException {
        // A zero pointer produces null, not a wrapper; addRef reaches the superclass unchanged.
        if (ptr == 0)
            return null;
        else
            return new ShellBrowserWindow(ptr,addRef);
    }

    public static ShellBrowserWindow getShellBrowserWindowFromComPtr(
        final int ptr) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new ShellBrowserWindow(ptr);
    }

    public static ShellBrowserWindow getShellBrowserWindowFromUnknown(
        final IUnknown unk) throws ComJniException {
        if (unk == null)
            return null;
        else
            return new ShellBrowserWindow(unk);
    }

    /**
     * The middle argument of the three-argument constructor is fixed at true here; autoRelease
     * comes last.
     */
    public static ShellBrowserWindow convertComPtrToShellBrowserWindow(
        final int ptr,final boolean autoRelease) throws ComJniException {
        if (ptr == 0)
            return null;
        else
            return new ShellBrowserWindow(ptr,true,autoRelease);
    }

    protected ShellBrowserWindow(final int ptr, final boolean addRef)
        throws ComJniException {
          super(ptr,addRef);
    }

    protected ShellBrowserWindow(final int ptr) throws ComJniException {
        super(ptr);
    }
    protected ShellBrowserWindow(final IUnknown unk)
        throws ComJniException {
        super(unk);
    }

    protected ShellBrowserWindow(final int ptr, final boolean cs,
        final boolean ep) throws ComJniException {
        super(ptr,cs,ep);
    }

    public ShellBrowserWindow(short dwClsContext)
        throws ComJniException {
        // The created pointer is passed with false in the addRef position; this constructor
        // forwards dwClsContext, the no-argument one below does not.
        super(ComLib.coCreateInstance(ClassID,IWebBrowser2.IID,
            dwClsContext),false);
    }

    public ShellBrowserWindow() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID,IWebBrowser2.IID),false);
    }

    /** ---------------------------------------------------------------------
      * EVENTS
      */

    Vector eventHandlers = new Vector();

    public void addDWebBrowserEvents2Listener(
        DWebBrowserEvents2 listener) throws ComJniException {
        // Each call makes a new handler, so one listener added twice is advised twice, and
        // removing it once drops only the earliest handler.
        JDispEventHandler evH = new DWebBrowserEvents2HandlerImpl(listener);
        // advise comes before storing, so a failed advise throws ComJniException without touching
        // eventHandlers.
        evH.advise(this,DWebBrowserEvents2.DIID);
        eventHandlers.addElement(evH);
    }

    public void removeDWebBrowserEvents2Listener(
        DWebBrowserEvents2 listener) throws ComJniException {
        // Handlers are compared to the listener by reference (==), scanning from the oldest entry.
        for (int i = 0 ; i < eventHandlers.size() ; i++)
            if (((DWebBrowserEvents2HandlerImpl)eventHandlers.elementAt(i)).listener
                == listener) {
                ((DWebBrowserEvents2HandlerImpl)
                    eventHandlers.elementAt(i)).unAdvise(this);
                // Removed from the list only once unAdvise has returned normally; an exception
                // from unAdvise keeps it stored.
                eventHandlers.removeElementAt(i);
                return;
            }
        // Signals that no stored handler belongs to this listener, also when none were ever added.
        throw new IllegalArgumentException();
    }
}
