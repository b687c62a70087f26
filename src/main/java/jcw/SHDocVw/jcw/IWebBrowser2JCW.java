package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

import jcw.SHDocVw.IWebBrowser2;

/** Concrete implementation of <b>IWebBrowser2</b>. Do not construct an
 *  instance of <b>IWebBrowser2JCW</b> directly; instead, obtain an
 *  instance from a factory method such as {@link
 *  #convertComPtrToIWebBrowser2(int,boolean) convertComPtrToIWebBrowser2}. */
public class IWebBrowser2JCW
    extends IWebBrowserAppJCW
    implements IWebBrowser2
{
    /** Returns an <b>IWebBrowser2</b> representation of the specified
        COM pointer in the specified address space. If the COM pointer
        is <b>0</b>, returns <b>null</b>. */
    public static IWebBrowser2 getIWebBrowser2FromComPtr
      (int comPtr, boolean isLocal) throws ComJniException {
        // This form binds no IID. convertComPtrToIWebBrowser2 differs: it passes IWebBrowser2.IID
        // through the three-argument constructor.
        return (comPtr == 0) ? null :
            new IWebBrowser2JCW(comPtr, isLocal);
    }

    /** Returns an <b>IWebBrowser2</b> representation of the specified
        COM pointer. If the COM pointer is <b>0</b>, returns
        <b>null</b>. */
    public static IWebBrowser2 getIWebBrowser2FromComPtr
      (int comPtr) throws ComJniException {
        return (comPtr == 0) ? null :
            new IWebBrowser2JCW(comPtr);
    }

    /** Returns an <b>IWebBrowser2</b> representation of the specified
        IUnknown object. If the <b>IUnknown</b> is <b>null</b>, returns
        <b>null</b>. */
    public static IWebBrowser2 getIWebBrowser2FromUnknown
      (IUnknown iUnknown) throws ComJniException {
        return (iUnknown == null) ? null :
            new IWebBrowser2JCW(iUnknown);
    }

    /** Converts the specified COM pointer in the specified address space to
         an <b>IWebBrowser2</b> object. If the COM pointer is <b>0</b>,
         returns <b>null</b>. */
    public static IWebBrowser2 convertComPtrToIWebBrowser2
      (int comPtr, boolean isLocal) throws ComJniException {
        // The middle true only selects the (int, boolean, boolean) constructor, which binds
        // IWebBrowser2.IID. The two-argument form passes no IID.
        return (comPtr == 0) ? null :
        new IWebBrowser2JCW(comPtr, true, isLocal);
    }

    /**
     * Constructor that takes a COM pointer and an indication of whether
     * the COM pointer is for an object in the local address space.
     */
    protected IWebBrowser2JCW(int comPtr, boolean isLocal)
        throws ComJniException {
        super(comPtr, isLocal);
    }

    /**
     * Constructor that takes a COM pointer for an object whose IID is
     * <b>IWebBrowser2.IID</b>.
     */
    protected IWebBrowser2JCW(int comPtr)
      throws ComJniException {
        super(comPtr, IWebBrowser2.IID);
    }

    /**
     * Constructor that takes a COM pointer for an object with the
     * specified <b>Guid</b>.
     */
    protected IWebBrowser2JCW(int comPtr, Guid iid)
      throws ComJniException {
        super(comPtr, iid);
    }

    /**
     * Constructor that takes an <b>IUnknown</b> for an object whose IID is
     * <b>IWebBrowser2.IID</b>.
     */
    protected IWebBrowser2JCW(IUnknown iUnknown)
      throws ComJniException {
        super(iUnknown, IWebBrowser2.IID);
    }

    /**
     * Constructor that takes an <b>IUnknown</b> for an object with the
     * specified <b>Guid</b>.
     */
    protected IWebBrowser2JCW(IUnknown iUnknown, Guid iid)
      throws ComJniException {
        super(iUnknown, iid);
    }

    /**
     * Constructor that takes a COM pointer for an object whose IID is
     * <b>IWebBrowser2.IID</b> and an indication of whether the COM pointer
     * is for an object in the local address space. The <b>isComPtr</b>
     * argument is not used.
     */
    protected IWebBrowser2JCW(int comPtr, boolean isComPtr, boolean isLocal)
      throws ComJniException {
        // IWebBrowser2.IID is fixed here. A caller that needs another interface must use the (int,
        // Guid, boolean) constructor.
        super(comPtr, IWebBrowser2.IID, isLocal);
    }

    /**
     * Constructor that takes a COM pointer with the specified <b>Guid</b> in
     * the second parameter, and an indication of whether the COM pointer
     * is for an object in the local address space.
     */
    protected IWebBrowser2JCW(int comPtr, Guid iid, boolean isLocal)
      throws ComJniException {
        super(comPtr, iid, isLocal);
    }

    // C-style method: Navigate2
    // comVTblOffset: 208
    public void navigate2
      (Variant[] URL/*ByRef*/) throws ComJniException {

        // Every Navigate2 overload sends five slots, and arguments the caller leaves out become
        // no-param placeholders. This keeps the count and order passed to offset 208 the same. URL
        // must hold at least one element, or reading index 0 throws before any native call.
        Variant[] vp = { 
            new Variant(URL[0], true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true)
         };

        // Offsets step by 4 for each vtable entry, so QueryStatusWB follows at 212 and ExecWB at
        // 216. Inserting an entry would shift every later offset.
        vtblCall(208/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // The callee may change a by-reference value, so it is copied back into the caller's
        // array. This must happen before the release loop disposes of vp.
        URL[0] = vp[0].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            // The loop releases all five entries, including the placeholders, not just the
            // caller's arguments.
            vp[i].release();
        }

    }

    // C-style method: Navigate2
    // comVTblOffset: 208
    public void navigate2
      (Variant[] URL/*ByRef*/,
       Variant[] Flags/*ByRef*/) throws ComJniException {

        // This uses the same five-slot layout, with Flags in slot 1. Flags must hold at least one
        // element.
        Variant[] vp = { 
            new Variant(URL[0], true),
            new Variant(Flags[0], true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(208/*comVTblOffset*/, vp, IWebBrowser2.IID);

        URL[0] = vp[0].getVariant();
        Flags[0] = vp[1].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: Navigate2
    // comVTblOffset: 208
    public void navigate2
      (Variant[] URL/*ByRef*/,
       Variant[] Flags/*ByRef*/,
       Variant[] TargetFrameName/*ByRef*/) throws ComJniException {

        // TargetFrameName takes slot 2, so only slots 3 and 4 are placeholders.
        Variant[] vp = { 
            new Variant(URL[0], true),
            new Variant(Flags[0], true),
            new Variant(TargetFrameName[0], true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(208/*comVTblOffset*/, vp, IWebBrowser2.IID);

        URL[0] = vp[0].getVariant();
        Flags[0] = vp[1].getVariant();
        TargetFrameName[0] = vp[2].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: Navigate2
    // comVTblOffset: 208
    public void navigate2
      (Variant[] URL/*ByRef*/,
       Variant[] Flags/*ByRef*/,
       Variant[] TargetFrameName/*ByRef*/,
       Variant[] PostData/*ByRef*/) throws ComJniException {

        // PostData takes slot 3, and only Headers stays a placeholder.
        Variant[] vp = { 
            new Variant(URL[0], true),
            new Variant(Flags[0], true),
            new Variant(TargetFrameName[0], true),
            new Variant(PostData[0], true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(208/*comVTblOffset*/, vp, IWebBrowser2.IID);

        URL[0] = vp[0].getVariant();
        Flags[0] = vp[1].getVariant();
        TargetFrameName[0] = vp[2].getVariant();
        PostData[0] = vp[3].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: Navigate2
    // comVTblOffset: 208
    public void navigate2
      (Variant[] URL/*ByRef*/,
       Variant[] Flags/*ByRef*/,
       Variant[] TargetFrameName/*ByRef*/,
       Variant[] PostData/*ByRef*/,
       Variant[] Headers/*ByRef*/) throws ComJniException {

        // All five slots come from the caller, and every one is written back after the call.
        Variant[] vp = { 
            new Variant(URL[0], true),
            new Variant(Flags[0], true),
            new Variant(TargetFrameName[0], true),
            new Variant(PostData[0], true),
            new Variant(Headers[0], true)
         };

        vtblCall(208/*comVTblOffset*/, vp, IWebBrowser2.IID);

        URL[0] = vp[0].getVariant();
        Flags[0] = vp[1].getVariant();
        TargetFrameName[0] = vp[2].getVariant();
        PostData[0] = vp[3].getVariant();
        Headers[0] = vp[4].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: QueryStatusWB
    // comVTblOffset: 212
    public int queryStatusWB
      (int/*OLECMDID*/ cmdID) throws ComJniException {

        // cmdID is passed by value (false) and is never read back. Slot 1 is the by-reference
        // result: it is seeded with 0 and the callee overwrites it.
        Variant[] vp = { 
            new Variant(cmdID, (short)3, false),
            new Variant(0, (short)3, true)
         };

        vtblCall(212/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // The result comes from slot 1, not slot 0, because slot 0 holds the input command.
        int /*OLECMDF*/ retVal = vp[1].toInt();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: ExecWB
    // comVTblOffset: 216
    public void execWB
      (int/*OLECMDID*/ cmdID,
       int/*OLECMDEXECOPT*/ cmdExecOpt) throws ComJniException {

        // ExecWB always gets four slots: two by-value ints, then two by-reference Variants. In
        // this form both Variants are placeholders.
        Variant[] vp = { 
            new Variant(cmdID, (short)3, false),
            new Variant(cmdExecOpt, (short)3, false),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(216/*comVTblOffset*/, vp, IWebBrowser2.IID);


        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: ExecWB
    // comVTblOffset: 216
    public void execWB
      (int/*OLECMDID*/ cmdID,
       int/*OLECMDEXECOPT*/ cmdExecOpt,
       Variant[] pvaIn/*ByRef*/) throws ComJniException {

        // Only pvaIn is supplied. It is passed by reference, so the callee can change it, and the
        // new value is copied back below.
        Variant[] vp = { 
            new Variant(cmdID, (short)3, false),
            new Variant(cmdExecOpt, (short)3, false),
            new Variant(pvaIn[0], true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(216/*comVTblOffset*/, vp, IWebBrowser2.IID);

        pvaIn[0] = vp[2].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: ExecWB
    // comVTblOffset: 216
    public void execWB
      (int/*OLECMDID*/ cmdID,
       int/*OLECMDEXECOPT*/ cmdExecOpt,
       Variant[] pvaIn/*ByRef*/,
       Variant[] pvaOut/*ByRef*/) throws ComJniException {

        // pvaOut is seeded from pvaOut[0], so supply an element even when only the output is
        // wanted. Index 0 is read before the call.
        Variant[] vp = { 
            new Variant(cmdID, (short)3, false),
            new Variant(cmdExecOpt, (short)3, false),
            new Variant(pvaIn[0], true),
            new Variant(pvaOut[0], true)
         };

        vtblCall(216/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Both Variant slots are copied back, including pvaIn, because both were passed by
        // reference.
        pvaIn[0] = vp[2].getVariant();
        pvaOut[0] = vp[3].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: ShowBrowserBar
    // comVTblOffset: 220
    public void showBrowserBar
      (Variant[] pvaClsid/*ByRef*/) throws ComJniException {

        // ShowBrowserBar always receives three slots. In this form pvarShow and pvarSize are
        // placeholders.
        Variant[] vp = { 
            new Variant(pvaClsid[0], true),
            new Variant(Variant.createNoParam(), true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(220/*comVTblOffset*/, vp, IWebBrowser2.IID);

        pvaClsid[0] = vp[0].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: ShowBrowserBar
    // comVTblOffset: 220
    public void showBrowserBar
      (Variant[] pvaClsid/*ByRef*/,
       Variant[] pvarShow/*ByRef*/) throws ComJniException {

        Variant[] vp = { 
            new Variant(pvaClsid[0], true),
            new Variant(pvarShow[0], true),
            new Variant(Variant.createNoParam(), true)
         };

        vtblCall(220/*comVTblOffset*/, vp, IWebBrowser2.IID);

        pvaClsid[0] = vp[0].getVariant();
        pvarShow[0] = vp[1].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: ShowBrowserBar
    // comVTblOffset: 220
    public void showBrowserBar
      (Variant[] pvaClsid/*ByRef*/,
       Variant[] pvarShow/*ByRef*/,
       Variant[] pvarSize/*ByRef*/) throws ComJniException {

        // All three slots come from the caller, so each array needs at least one element.
        Variant[] vp = { 
            new Variant(pvaClsid[0], true),
            new Variant(pvarShow[0], true),
            new Variant(pvarSize[0], true)
         };

        vtblCall(220/*comVTblOffset*/, vp, IWebBrowser2.IID);

        pvaClsid[0] = vp[0].getVariant();
        pvarShow[0] = vp[1].getVariant();
        pvarSize[0] = vp[2].getVariant();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_ReadyState
    // comVTblOffset: 224
    public int getReadyState() throws ComJniException {

        // The seed 0 only fills the by-reference result slot until the callee writes it.
        Variant[] vp = { new Variant(0, (short)3, true) };
        vtblCall(224/*comVTblOffset*/, vp, IWebBrowser2.IID);
        int retVal = vp[0].toInt();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: get_Offline
    // comVTblOffset: 228
    public boolean getOffline() throws ComJniException {

        // false only seeds the output slot. The method returns whatever the callee writes, and it
        // is read back before release.
        Variant[] vp = { new Variant(false, true) };
        // get_Offline is at 228 and put_Offline at 232. Each property pair below keeps its get and
        // put entries in adjacent slots 4 apart.
        vtblCall(228/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_Offline
    // comVTblOffset: 232
    public void setOffline
      (boolean bOffline) throws ComJniException {

        // This is a by-value input (false), so nothing is read back after the call.
        Variant[] vp = { new Variant(bOffline, false) };
        vtblCall(232/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_Silent
    // comVTblOffset: 236
    public boolean getSilent() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(236/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_Silent
    // comVTblOffset: 240
    public void setSilent
      (boolean bSilent) throws ComJniException {

        Variant[] vp = { new Variant(bSilent, false) };
        vtblCall(240/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_RegisterAsBrowser
    // comVTblOffset: 244
    public boolean getRegisterAsBrowser() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(244/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_RegisterAsBrowser
    // comVTblOffset: 248
    public void setRegisterAsBrowser
      (boolean bRegister) throws ComJniException {

        Variant[] vp = { new Variant(bRegister, false) };
        vtblCall(248/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_RegisterAsDropTarget
    // comVTblOffset: 252
    public boolean getRegisterAsDropTarget() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(252/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_RegisterAsDropTarget
    // comVTblOffset: 256
    public void setRegisterAsDropTarget
      (boolean bRegister) throws ComJniException {

        Variant[] vp = { new Variant(bRegister, false) };
        vtblCall(256/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_TheaterMode
    // comVTblOffset: 260
    public boolean getTheaterMode() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(260/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_TheaterMode
    // comVTblOffset: 264
    public void setTheaterMode
      (boolean bRegister) throws ComJniException {

        // The parameter is named bRegister but carries the TheaterMode value. It is passed by
        // value like the other setters.
        Variant[] vp = { new Variant(bRegister, false) };
        vtblCall(264/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_AddressBar
    // comVTblOffset: 268
    public boolean getAddressBar() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(268/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_AddressBar
    // comVTblOffset: 272
    public void setAddressBar
      (boolean Value) throws ComJniException {

        Variant[] vp = { new Variant(Value, false) };
        vtblCall(272/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

    // C-style method: get_Resizable
    // comVTblOffset: 276
    public boolean getResizable() throws ComJniException {

        Variant[] vp = { new Variant(false, true) };
        vtblCall(276/*comVTblOffset*/, vp, IWebBrowser2.IID);
        boolean retVal = vp[0].getBoolean();

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

        return retVal;
    }

    // C-style method: put_Resizable
    // comVTblOffset: 280
    public void setResizable
      (boolean Value) throws ComJniException {

        Variant[] vp = { new Variant(Value, false) };
        vtblCall(280/*comVTblOffset*/, vp, IWebBrowser2.IID);

        // Dispose of Java objects
        for (int i = 0; i < vp.length; ++i) {
            vp[i].release();
        }

    }

}
