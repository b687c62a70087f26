package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.util.Guid;

import java.util.Vector;

import jcw.SHDocVw.impl.DWebBrowserEventsHandlerImpl;
import jcw.SHDocVw.jcw.IWebBrowserJCW;

public class WebBrowser_V1 extends IWebBrowserJCW implements IWebBrowser {

    /**
     * Specify the Guid of the coclass WebBrowser_V1
     */
    public static Guid ClassID = new Guid(0xEAB22AC3, (short)0x30C1, (short)0x11CF, new char[]{});

    public static WebBrowser_V1 getWebBrowser_V1FromComPtr(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new WebBrowser_V1(comPtr, addRef) : null;
    }
    public static WebBrowser_V1 getWebBrowser_V1FromComPtr(int comPtr) throws ComJniException {
       return (comPtr != 0) ? new WebBrowser_V1(comPtr) : null;
    }
    public static WebBrowser_V1 getWebBrowser_V1FromUnknown(IUnknown obj) throws ComJniException {
       return (obj != null) ? new WebBrowser_V1(obj) : null;
    }
    public static WebBrowser_V1 convertComPtrToWebBrowser_V1(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new WebBrowser_V1(comPtr, true, addRef) : null;
    }


    protected WebBrowser_V1(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    protected WebBrowser_V1(int comPtr) throws ComJniException {
        super(comPtr);
    }

    protected WebBrowser_V1(IUnknown obj) throws ComJniException {
        super(obj);
    }

    protected WebBrowser_V1(int comPtr, boolean delegate, boolean addRef) throws ComJniException {
        super(comPtr, delegate, addRef);
    }

    /**
     * Constructs a WebBrowser_V1 COM object of the type IWebBrowser Interface
     * @param  context The type of context in which to execute the code.
     * the server may be located on a different machine.
     */
    public WebBrowser_V1(short context) throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IWebBrowser.IID, context), false );
    }

    /**
     * Constructs a WebBrowser_V1 COM object of the type IWebBrowser Interface
     */
    public WebBrowser_V1() throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IWebBrowser.IID), false );
    }

    Vector eventHandlers = new Vector();

    /**
     * Adds a eventListener to the eventhandling mechanism of WebBrowser_V1
     * @param l The eventlistener of type DWebBrowserEvents to be added to the event-handling mechanism of WebBrowser_V1
     */
    public void addDWebBrowserEventsListener(DWebBrowserEvents l) throws ComJniException {
        JDispEventHandler eventHandler = new DWebBrowserEventsHandlerImpl(l);
        eventHandler.advise(this, DWebBrowserEvents.DIID);
        eventHandlers.addElement(eventHandler);
    }

    /**
     * Removes a eventListener from the eventhandling mechanism of WebBrowser_V1
     * @param l The eventlistener of type DWebBrowserEvents to be removed from the event-handling mechanism of WebBrowser_V1
     */
    public void removeDWebBrowserEventsListener(DWebBrowserEvents l) throws ComJniException {
        for(int i = 0; i < eventHandlers.size(); i++) {
            if( ((DWebBrowserEventsHandlerImpl)eventHandlers.elementAt(i)).listener == l ) {
                ((DWebBrowserEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
                eventHandlers.removeElementAt(i);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

}
