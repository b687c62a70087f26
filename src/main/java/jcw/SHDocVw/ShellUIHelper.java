package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

import jcw.SHDocVw.jcw.IShellUIHelperJCW;

public class ShellUIHelper extends IShellUIHelperJCW implements IShellUIHelper {

    /**
     * Specify the Guid of the coclass ShellUIHelper
     */
    public static Guid ClassID = new Guid(0x64AB4BB7, (short)0x111E, (short)0x11D1, new char[]{});

    public static ShellUIHelper getShellUIHelperFromComPtr(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new ShellUIHelper(comPtr, addRef) : null;
    }
    public static ShellUIHelper getShellUIHelperFromComPtr(int comPtr) throws ComJniException {
       return (comPtr != 0) ? new ShellUIHelper(comPtr) : null;
    }
    public static ShellUIHelper getShellUIHelperFromUnknown(IUnknown obj) throws ComJniException {
       return (obj != null) ? new ShellUIHelper(obj) : null;
    }
    public static ShellUIHelper convertComPtrToShellUIHelper(int comPtr, boolean addRef) throws ComJniException {
       return (comPtr != 0) ? new ShellUIHelper(comPtr, true, addRef) : null;
    }


    protected ShellUIHelper(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    protected ShellUIHelper(int comPtr) throws ComJniException {
        super(comPtr);
    }

    protected ShellUIHelper(IUnknown obj) throws ComJniException {
        super(obj);
    }

    protected ShellUIHelper(int comPtr, boolean delegate, boolean addRef) throws ComJniException {
        super(comPtr, delegate, addRef);
    }

    /**
     * Constructs a ShellUIHelper COM object of the type IShellUIHelper Interface
     * @param  context The type of context in which to execute the code.
     * the server may be located on a different machine.
     */
    public ShellUIHelper(short context) throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IShellUIHelper.IID, context), false );
    }

    /**
     * Constructs a ShellUIHelper COM object of the type IShellUIHelper Interface
     */
    public ShellUIHelper() throws ComJniException {
        super( ComLib.coCreateInstance(ClassID, IShellUIHelper.IID), false );
    }

}
