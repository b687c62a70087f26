package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.util.Guid;

import java.util.Vector;

import jcw.SHDocVw.impl.DWebBrowserEvents2HandlerImpl;
import jcw.SHDocVw.jcw.IWebBrowser2JCW;

public class WebBrowser extends IWebBrowser2JCW implements IWebBrowser2 {

    /**
     * Specify the Guid of the coclass WebBrowser
     */
    public static Guid ClassID = new Guid(0x8856F961, (short)0x340A, (short)0x11D0, new char[]{});

    public static WebBrowser getWebBrowserFromComPtr(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new WebBrowser(comPtr, addRef) : null;
    }
    public static WebBrowser getWebBrowserFromComPtr(int comPtr) throws ComJniException {
       return (comPtr != 0) ? new WebBrowser(comPtr) : null;
    }
    public static WebBrowser getWebBrowserFromUnknown(IUnknown obj) throws ComJniException {
       return (obj != null) ? new WebBrowser(obj) : null;
    }
    public static WebBrowser convertComPtrToWebBrowser(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new WebBrowser(comPtr, true, addRef) : null;
    }


    protected WebBrowser(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    protected WebBrowser(int comPtr) throws ComJniException {
        super(comPtr);
    }

    protected WebBrowser(IUnknown obj) throws ComJniException {
        super(obj);
    }

    protected WebBrowser(int comPtr, boolean delegate, boolean addRef) throws ComJniException {
        super(comPtr, delegate, addRef);
    }

    /**
     * Constructs a WebBrowser COM object of the type IWebBrowser2 Interface
     * @param  context The type of context in which to execute the code.
     * the server may be located on a different machine.
     */
    public WebBrowser(short context) throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IWebBrowser2.IID, context), false );
    }

    /**
     * Constructs a WebBrowser COM object of the type IWebBrowser2 Interface
     */
    public WebBrowser() throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IWebBrowser2.IID), false );
    }

    Vector eventHandlers = new Vector();

    /**
     * Adds a eventListener to the eventhandling mechanism of WebBrowser
     * @param l The eventlistener of type DWebBrowserEvents2 to be added to the event-handling mechanism of WebBrowser
     */
    public void addDWebBrowserEvents2Listener(DWebBrowserEvents2 l) throws ComJniException {
        JDispEventHandler eventHandler = new DWebBrowserEvents2HandlerImpl(l);
        eventHandler.advise(this, DWebBrowserEvents2.DIID);
        eventHandlers.addElement(eventHandler);
    }

    /**
     * Removes a eventListener from the eventhandling mechanism of WebBrowser
     * @param l The eventlistener of type DWebBrowserEvents2 to be removed from the event-handling mechanism of WebBrowser
     */
    public void removeDWebBrowserEvents2Listener(DWebBrowserEvents2 l) throws ComJniException {
        for(int i = 0; i < eventHandlers.size(); i++) {
            if( ((DWebBrowserEvents2HandlerImpl)eventHandlers.elementAt(i)).listener == l ) {
                ((DWebBrowserEvents2HandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
                eventHandlers.removeElementAt(i);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

}
