package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

import jcw.SHDocVw.IWebBrowserApp;

/** Concrete implementation of <b>IWebBrowserApp</b>. Do not construct an
 *  instance of <b>IWebBrowserAppJCW</b> directly; instead, obtain an
 *  instance from a factory method such as {@link
 *  #convertComPtrToIWebBrowserApp(int,boolean) convertComPtrToIWebBrowserApp}. */
public class IWebBrowserAppJCW
    extends IWebBrowserJCW
    implements IWebBrowserApp
{
    /** Returns an <b>IWebBrowserApp</b> representation of the specified
        COM pointer in the specified address space. If the COM pointer
        is <b>0</b>, returns <b>null</b>. */
    public static IWebBrowserApp getIWebBrowserAppFromComPtr
      (int comPtr, boolean isLocal) throws ComJniException {
        // This form binds no IID. convertComPtrToIWebBrowserApp differs: it passes
        // IWebBrowserApp.IID.
        return (comPtr == 0) ? null :
            new IWebBrowserAppJCW(comPtr, isLocal);
    }

    /** Returns an <b>IWebBrowserApp</b> representation of the specified
        COM pointer. If the COM pointer is <b>0</b>, returns
        <b>null</b>. */
    public static IWebBrowserApp getIWebBrowserAppFromComPtr
      (int comPtr) throws ComJniException {
        return (comPtr == 0) ? null :
            new IWebBrowserAppJCW(comPtr);
    }

    /** Returns an <b>IWebBrowserApp</b> representation of the specified
        IUnknown object. If the <b>IUnknown</b> is <b>null</b>, returns
        <b>null</b>. */
    public static IWebBrowserApp getIWebBrowserAppFromUnknown
      (IUnknown iUnknown) throws ComJniException {
        return (iUnknown == null) ? null :
            new IWebBrowserAppJCW(iUnknown);
    }

    /** Converts the specified COM pointer in the specified address space to
         an <b>IWebBrowserApp</b> object. If the COM pointer is <b>0</b>,
         returns <b>null</b>. */
    public static IWebBrowserApp convertComPtrToIWebBrowserApp
      (int comPtr, boolean isLocal) throws ComJniException {
        // The middle true only picks the three-argument constructor that binds IWebBrowserApp.IID.
        return (comPtr == 0) ? null :
        new IWebBrowserAppJCW(comPtr, true, isLocal);
    }

    /**
     * Constructor that takes a COM pointer and an indication of whether
     * the COM pointer is for an object in the local address space.
     */
    protected IWebBrowserAppJCW(int comPtr, boolean isLocal)
        throws ComJniException {
        super(comPtr, isLocal);
    }

    /**
     * Constructor that takes a COM pointer for an object whose IID is
     * <b>IWebBrowserApp.IID</b>.
     */
    protected IWebBrowserAppJCW(int comPtr)
      throws ComJniException {
        super(comPtr, IWebBrowserApp.IID);
    }

    /**
     * Constructor that takes a COM pointer for an object with the
     * specified <b>Guid</b>.
     */
    protected IWebBrowserAppJCW(int comPtr, Guid iid)
      throws ComJniException {
        super(comPtr, iid);
    }

    /**
     * Constructor that takes an <b>IUnknown</b> for an object whose IID is
     * <b>IWebBrowserApp.IID</b>.
     */
    protected IWebBrowserAppJCW(IUnknown iUnknown)
      throws ComJniException {
        super(iUnknown, IWebBrowserApp.IID);
    }

    /**
     * Constructor that takes an <b>IUnknown</b> for an object with the
     * specified <b>Guid</b>.
     */
    protected IWebBrowserAppJCW(IUnknown iUnknown, Guid iid)
      throws ComJniException {
        super(iUnknown, iid);
    }

    /**
     * Constructor that takes a COM pointer for an object whose IID is
     * <b>IWebBrowserApp.IID</b> and an indication of whether the COM pointer
     * is for an object in the local address space. The <b>isComPtr</b>
     * argument is not used.
     */
    protected IWebBrowserAppJCW(int comPtr, boolean isComPtr, boolean isLocal)
      throws ComJniException {
        super(comPtr, IWebBrowserApp.IID, isLocal);
    }

    /**
     * Constructor that takes a COM pointer with the specified <b>Guid</b> in
     * the second parameter, and an indication of whether the COM pointer
     * is for an object in the local address space.
     */
    protected IWebBrowserAppJCW(int comPtr, Guid iid, boolean isLocal)
      throws ComJniException {
        super(comPtr, iid, isLocal);
    }

    // C-style method: Quit
    // comVTblOffset: 128
    public void quit() throws ComJniException {

        // Quit takes no arguments, so the array is empty and the release loop below runs zero
        // times.
        Variant[] vp = {  };
        // Offsets here run from 128 to 204 in steps of 4. IWebBrowser2JCW continues at 208, so its
        // entries sit after these in the same vtable.
        vtblCall(128/*comVTblOffset*/, vp, IWebBrowserApp.IID);


        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: ClientToWindow
    // comVTblOffset: 132
    public void clientToWindow
      (int[] pcx/*ByRef*/, 
       int[] pcy/*ByRef*/) throws ComJniException {

        // An array of exactly one element is passed as a single by-reference value. A null array
        // or any other length is wrapped as a C-style array instead; for example, an int[2] goes
        // through wrapCStyleArray.
        Variant[] vp = { 
            (pcx == null || pcx.length != 1)
                ? Variant.wrapCStyleArray(pcx, (short)22)
                : new Variant(pcx[0],
                                              (short)22,
                                              true),
            (pcy == null || pcy.length != 1)
                ? Variant.wrapCStyleArray(pcy, (short)22)
                : new Variant(pcy[0],
                                              (short)22,
                                              true)
         };

        vtblCall(132/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // This test must match the one used to build vp, so each slot is read back in the form it
        // was built. A scalar slot is read with getInt and an array slot with
        // getCStyleArrayValues.
        if (pcx == null || pcx.length != 1) {
            vp[0].getCStyleArrayValues(pcx);
        } else {
            pcx[0] = vp[0].getInt();
        }
        if (pcy == null || pcy.length != 1) {
            vp[1].getCStyleArrayValues(pcy);
        } else {
            pcy[0] = vp[1].getInt();
        }

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: PutProperty
    // comVTblOffset: 136
    public void putProperty
      (String property,
       Variant vtValue) throws ComJniException {

        // The property name is passed by value and never read back. vtValue goes through
        // createVTblVArg rather than by reference, so the caller's Variant is not updated.
        Variant[] vp = { 
            new Variant(property, (short)8, false),
            createVTblVArg(vtValue)
         };

        vtblCall(136/*comVTblOffset*/, vp, IWebBrowserApp.IID);


        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: GetProperty
    // comVTblOffset: 140
    public Variant getProperty
      (String property) throws ComJniException {

        // The empty Variant only seeds the by-reference slot. The callee's value replaces it
        // below.
        Variant value = new Variant();
        Variant[] vp = { 
            new Variant(property, (short)8, false),
            new Variant(value, true)
         };

        vtblCall(140/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // The value is copied out before release, because release disposes of the wrapper in
        // vp[1].
        value = vp[1].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return value;
    }

    // C-style method: get_Name
    // comVTblOffset: 144
    public String getName() throws ComJniException {

        // A null string seeds the by-reference output slot, and getString returns what the callee
        // wrote. The other string getters below follow the same pattern.
        Variant[] vp = { new Variant((String)null,
                                          (short)8, true) };
        vtblCall(144/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        String retVal = vp[0].getString();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: get_HWND
    // comVTblOffset: 148
    public int getHWND() throws ComJniException {

        Variant[] vp = { new Variant(0, (short)3, true) };
        vtblCall(148/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        int retVal = vp[0].getInt();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: get_FullName
    // comVTblOffset: 152
    public String getFullName() throws ComJniException {

        Variant[] vp = { new Variant((String)null,
                                          (short)8, true) };
        vtblCall(152/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        String retVal = vp[0].getString();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: get_Path
    // comVTblOffset: 156
    public String getPath() throws ComJniException {

        Variant[] vp = { new Variant((String)null,
                                          (short)8, true) };
        vtblCall(156/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        String retVal = vp[0].getString();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: get_Visible
    // comVTblOffset: 160
    public boolean getVisible() throws ComJniException {

        // The false seed is overwritten by the callee, and only the value read back is returned.
        Variant[] vp = { new Variant(false, true) };
        vtblCall(160/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_Visible
    // comVTblOffset: 164
    public void setVisible
      (boolean value) throws ComJniException {

        Variant[] vp = { new Variant(value, false) };
        vtblCall(164/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_StatusBar
    // comVTblOffset: 168
    public boolean getStatusBar() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(168/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_StatusBar
    // comVTblOffset: 172
    public void setStatusBar
      (boolean value) throws ComJniException {

        Variant[] vp = { new Variant(value, false) };
        vtblCall(172/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_StatusText
    // comVTblOffset: 176
    public String getStatusText() throws ComJniException {

        Variant[] vp = { new Variant((String)null,
                                          (short)8, true) };
        vtblCall(176/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        String retVal = vp[0].getString();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_StatusText
    // comVTblOffset: 180
    public void setStatusText
      (String statusText) throws ComJniException {

        // statusText is input only (false) and is not read back.
        Variant[] vp = { new Variant(statusText,
                                        (short)8, false) };
        vtblCall(180/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_ToolBar
    // comVTblOffset: 184
    public int getToolBar() throws ComJniException {

        // ToolBar is an int property, unlike the boolean bar properties. Its get and set both use
        // type code 22, so keep the two in step if either changes.
        Variant[] vp = { new Variant(0,
                                          (short)22, true) };
        vtblCall(184/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        int retVal = vp[0].getInt();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_ToolBar
    // comVTblOffset: 188
    public void setToolBar
      (int value) throws ComJniException {

        Variant[] vp = { new Variant(value,
                                        (short)22, false) };
        vtblCall(188/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_MenuBar
    // comVTblOffset: 192
    public boolean getMenuBar() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(192/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_MenuBar
    // comVTblOffset: 196
    public void setMenuBar
      (boolean value) throws ComJniException {

        Variant[] vp = { new Variant(value, false) };
        vtblCall(196/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_FullScreen
    // comVTblOffset: 200
    public boolean getFullScreen() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(200/*comVTblOffset*/, vp, IWebBrowserApp.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_FullScreen
    // comVTblOffset: 204
    public void setFullScreen
      (boolean value) throws ComJniException {

        Variant[] vp = { new Variant(value, false) };
        vtblCall(204/*comVTblOffset*/, vp, IWebBrowserApp.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

}
