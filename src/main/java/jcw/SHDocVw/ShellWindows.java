package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.util.Guid;

import java.util.Vector;

import jcw.SHDocVw.impl.DShellWindowsEventsHandlerImpl;
import jcw.SHDocVw.jcw.IShellWindowsJCW;

public class ShellWindows extends IShellWindowsJCW implements IShellWindows {

    /**
     * Specify the Guid of the coclass ShellWindows
     */
    public static Guid ClassID = new Guid(0x9BA05972, (short)0xF6A8, (short)0x11CF, new char[]{});

    public static ShellWindows getShellWindowsFromComPtr(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new ShellWindows(comPtr, addRef) : null;
    }
    public static ShellWindows getShellWindowsFromComPtr(int comPtr) throws ComJniException {
       return (comPtr != 0) ? new ShellWindows(comPtr) : null;
    }
    public static ShellWindows getShellWindowsFromUnknown(IUnknown obj) throws ComJniException {
       return (obj != null) ? new ShellWindows(obj) : null;
    }
    public static ShellWindows convertComPtrToShellWindows(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new ShellWindows(comPtr, true, addRef) : null;
    }


    protected ShellWindows(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    protected ShellWindows(int comPtr) throws ComJniException {
        super(comPtr);
    }

    protected ShellWindows(IUnknown obj) throws ComJniException {
        super(obj);
    }

    protected ShellWindows(int comPtr, boolean delegate, boolean addRef) throws ComJniException {
        super(comPtr, delegate, addRef);
    }

    /**
     * Constructs a ShellWindows COM object of the type IShellWindows Interface
     * @param  context The type of context in which to execute the code.
     * the server may be located on a different machine.
     */
    public ShellWindows(short context) throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IShellWindows.IID, context), false );
    }

    /**
     * Constructs a ShellWindows COM object of the type IShellWindows Interface
     */
    public ShellWindows() throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IShellWindows.IID), false );
    }

    Vector eventHandlers = new Vector();

    /**
     * Adds a eventListener to the eventhandling mechanism of ShellWindows
     * @param l The eventlistener of type DShellWindowsEvents to be added to the event-handling mechanism of ShellWindows
     */
    public void addDShellWindowsEventsListener(DShellWindowsEvents l) throws ComJniException {
        JDispEventHandler eventHandler = new DShellWindowsEventsHandlerImpl(l);
        eventHandler.advise(this, DShellWindowsEvents.DIID);
        eventHandlers.addElement(eventHandler);
    }

    /**
     * Removes a eventListener from the eventhandling mechanism of ShellWindows
     * @param l The eventlistener of type DShellWindowsEvents to be removed from the event-handling mechanism of ShellWindows
     */
    public void removeDShellWindowsEventsListener(DShellWindowsEvents l) throws ComJniException {
        for(int i = 0; i < eventHandlers.size(); i++) {
            if( ((DShellWindowsEventsHandlerImpl)eventHandlers.elementAt(i)).listener == l ) {
                ((DShellWindowsEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
                eventHandlers.removeElementAt(i);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

}
