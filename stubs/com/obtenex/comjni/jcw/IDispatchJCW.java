// Stand-in for the Windows COM bridge (com.obtenex.comjni.jcw): base of the generated IDispatch wrappers.
// There is no native COM here: vtblCall records the call (vtable slot, arguments, interface) instead of calling
// into a vtable, so the wrappers' own code runs and what it asked of the control can be read back.
package com.obtenex.comjni.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IDispatchJCW extends IUnknownJCW implements IDispatch {

    protected static final short VT_I4 = 3;
    protected static final short VT_BSTR = 8;
    protected static final short VT_INT = 22;

    /** A call made through the vtable of a wrapped interface. */
    public static final class VtblCall {
        public final int index;
        public final Variant[] args;
        public final Guid iid;

        public VtblCall(int index, Variant[] args, Guid iid) {
            this.index = index;
            this.args = args;
            this.iid = iid;
        }

        public String toString() {
            return "#" + index + " " + Arrays.toString(args);
        }
    }

    private static final List<VtblCall> vtblCalls = Collections.synchronizedList(new ArrayList<VtblCall>());

    /** The vtable calls made so far, oldest first. */
    public static List<VtblCall> getVtblCalls() {
        return vtblCalls;
    }

    public static IDispatch getIDispatchFromComPtr(int comPtr, boolean addRef) {
        return (comPtr == 0) ? null : new IDispatchJCW(comPtr, addRef);
    }

    public static IDispatch getIDispatchFromPtr(int ptr, boolean addRef) {
        return (ptr == 0) ? null : new IDispatchJCW(ptr, addRef);
    }

    protected IDispatchJCW(int comPtr, boolean addRef) {
        super(comPtr, addRef);
    }

    protected IDispatchJCW(int comPtr, Guid iid) throws ComJniException {
        super(comPtr, iid);
    }

    protected IDispatchJCW(int comPtr, Guid iid, boolean release) throws ComJniException {
        super(comPtr, iid, release);
    }

    protected IDispatchJCW(IUnknown unk, Guid iid) throws ComJniException {
        super(unk, iid);
    }

    public void vtblCall(int vtblIndex, Variant[] args, Guid iid) throws ComJniException {
        vtblCalls.add(new VtblCall(vtblIndex, args.clone(), iid));
    }
}
