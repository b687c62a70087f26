// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): wrapper of a native window surface.
// There is no native COM here: vtblCall records the call like IDispatchJCW does. The vtable slots are the
// stand-in's own numbering (IUnknown's three, then the six methods in the order below).
package com.obtenex.axjni.impl.jcw;

import com.obtenex.axjni.impl.IWinSurface;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.util.Guid;

public class IWinSurfaceJCW extends IUnknownJCW implements IWinSurface {

    /** Interface id; not known to the stand-in, so GUID_NULL. */
    private static final Guid SURFACE_IID = new Guid(0, (short) 0, (short) 0, new char[] {});

    protected IWinSurfaceJCW(int comPtr, boolean addRef) {
        super(comPtr, addRef);
    }

    protected IWinSurfaceJCW(int comPtr, Guid iid) throws ComJniException {
        super(comPtr, iid);
    }

    protected IWinSurfaceJCW(IUnknown unk, Guid iid) throws ComJniException {
        super(unk, iid);
    }

    protected IWinSurfaceJCW(int comPtr, Guid iid, boolean release) throws ComJniException {
        super(comPtr, iid, release);
    }

    public void vtblCall(int vtblIndex, Variant[] args, Guid iid) throws ComJniException {
        IDispatchJCW.getVtblCalls().add(new IDispatchJCW.VtblCall(vtblIndex, args.clone(), iid));
    }

    private void call(int vtblIndex, Variant[] args) throws ComJniException {
        vtblCall(vtblIndex, args, SURFACE_IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    public void resize() throws ComJniException {
        call(12, new Variant[0]);
    }

    public int getUnmarshalledRawUnknown() throws ComJniException {
        Variant[] args = {new Variant(0, Variant.VT_I4, true)};
        vtblCall(16, args, SURFACE_IID);
        int ret = args[0].getInt();
        args[0].release();
        return ret;
    }

    public void setParent(int hwnd) throws ComJniException {
        call(20, new Variant[] {new Variant(hwnd, Variant.VT_I4, false)});
    }

    public void destroy() throws ComJniException {
        call(24, new Variant[0]);
    }

    public void setVisible(boolean visible) throws ComJniException {
        call(28, new Variant[] {new Variant(visible, false)});
    }

    public void clip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
            throws ComJniException {
        call(32, new Variant[] {
            new Variant(x, Variant.VT_I4, false), new Variant(y, Variant.VT_I4, false),
            new Variant(width, Variant.VT_I4, false), new Variant(height, Variant.VT_I4, false),
            new Variant(clipX, Variant.VT_I4, false), new Variant(clipY, Variant.VT_I4, false),
            new Variant(clipWidth, Variant.VT_I4, false), new Variant(clipHeight, Variant.VT_I4, false)});
    }
}
