// Stand-in for the Windows COM bridge (com.obtenex.comjni): the COM VARIANT, used for the arguments and results
// of vtable calls. Here a Variant keeps its value on the Java side; there is no native VARIANT memory, so the
// accessors that read or write a native VARIANT by address (used by the event sinks) refuse with ComJniException.
package com.obtenex.comjni;

import com.obtenex.util.Guid;

public class Variant {

    public static final short VT_I4 = 3;
    public static final short VT_BSTR = 8;

    private static final short VT_EMPTY = 0;
    private static final short VT_R4 = 4;
    private static final short VT_DISPATCH = 9;
    private static final short VT_ERROR = 10;
    private static final short VT_BOOL = 11;
    private static final short VT_VARIANT = 12;
    private static final short VT_UNKNOWN = 13;
    private static final short VT_CLSID = 72;
    private static final short VT_BYREF = 0x4000;

    /** DISP_E_PARAMNOTFOUND: the value of an omitted optional argument */
    private static final int DISP_E_PARAMNOTFOUND = 0x80020004;

    /** size of a native VARIANT */
    private static final int SIZEOF_VARIANT = 16;

    private int mComPtr;
    private short mVt;
    private Object mValue;

    public Variant() {
        mVt = VT_EMPTY;
    }

    /** Wraps a native VARIANT at the given address. */
    protected Variant(int varPtr, int flags) {
        mComPtr = varPtr;
    }

    public Variant(boolean value, boolean byRef) {
        set(Boolean.valueOf(value), VT_BOOL, byRef);
    }

    public Variant(int value, short vt, boolean byRef) {
        set(Integer.valueOf(value), vt, byRef);
    }

    public Variant(float value, boolean byRef) {
        set(Float.valueOf(value), VT_R4, byRef);
    }

    public Variant(String value, short vt, boolean byRef) {
        set(value, vt, byRef);
    }

    public Variant(Guid value, boolean byRef) {
        set(value, VT_CLSID, byRef);
    }

    public Variant(IUnknown value, boolean byRef) {
        set(value, (value instanceof IDispatch) ? VT_DISPATCH : VT_UNKNOWN, byRef);
    }

    public Variant(Variant value, boolean byRef) {
        set(value, VT_VARIANT, byRef);
    }

    private void set(Object value, short vt, boolean byRef) {
        mValue = value;
        mVt = byRef ? (short) (vt | VT_BYREF) : vt;
    }

    //***********************************************************************
    // factories
    //***********************************************************************

    /** The value COM expects for an omitted optional argument. */
    public static Variant createNoParam() {
        return new Variant(DISP_E_PARAMNOTFOUND, VT_ERROR, false);
    }

    public static Variant attach(int varPtr) {
        return (varPtr == 0) ? null : new Variant(varPtr, 0);
    }

    public static Variant VariantFromPtr(int varPtr) {
        return (varPtr == 0) ? null : new Variant(varPtr, 0);
    }

    /** By-reference argument pointing at a native buffer. */
    public static Variant createByRefWrapper(int buffer) {
        return new Variant(buffer, (short) (VT_BYREF | 0x24), false);
    }

    /** Out argument receiving a pointer into the given memory block. */
    public static Variant createPPVoidWrapper(NativeMemory memory) {
        Variant v = new Variant();
        v.set(memory, (short) 0x1A, true);
        return v;
    }

    /** By-reference argument holding a copy of a C-style array. */
    public static Variant wrapCStyleArray(byte[] values, short vt) {
        Variant v = new Variant();
        v.set((values == null) ? null : values.clone(), vt, true);
        return v;
    }

    public static Variant wrapCStyleArray(int[] values, short vt) {
        Variant v = new Variant();
        v.set((values == null) ? null : values.clone(), vt, true);
        return v;
    }

    //***********************************************************************
    // native VARIANTs by address (event sinks)
    //***********************************************************************

    public static int sizeof() throws ComJniException {
        return SIZEOF_VARIANT;
    }

    private static ComJniException noNativeVariant(String method) {
        return new ComJniException("no native VARIANT memory on this platform", "Variant." + method, 0x80004001, 0);
    }

    public static String jniGetBSTR(int varPtr) throws ComJniException {
        throw noNativeVariant("jniGetBSTR");
    }

    public static boolean jniGetBOOL(int varPtr) throws ComJniException {
        throw noNativeVariant("jniGetBOOL");
    }

    public static int jniGetInt(int varPtr) throws ComJniException {
        throw noNativeVariant("jniGetInt");
    }

    public static int jniGetDispatch(int varPtr) throws ComJniException {
        throw noNativeVariant("jniGetDispatch");
    }

    public static int jniGetRefVariant(int varPtr) throws ComJniException {
        throw noNativeVariant("jniGetRefVariant");
    }

    public static short jniGetVt(int varPtr) throws ComJniException {
        throw noNativeVariant("jniGetVt");
    }

    public static void jniSetBOOL(int varPtr, int reserved, boolean value, short vt) throws ComJniException {
        throw noNativeVariant("jniSetBOOL");
    }

    public static void jniSetRefBOOL(int varPtr, boolean value) throws ComJniException {
        throw noNativeVariant("jniSetRefBOOL");
    }

    public static void jniSetDispatch(int varPtr, int reserved, int dispPtr, short vt) throws ComJniException {
        throw noNativeVariant("jniSetDispatch");
    }

    public static void jniSetRefDispatch(int varPtr, int dispPtr) throws ComJniException {
        throw noNativeVariant("jniSetRefDispatch");
    }

    public static void jniSetInt(int varPtr, int reserved, int value, short vt) throws ComJniException {
        throw noNativeVariant("jniSetInt");
    }

    public static void jniSetRefInt(int varPtr, int value) throws ComJniException {
        throw noNativeVariant("jniSetRefInt");
    }

    //***********************************************************************
    // instance
    //***********************************************************************

    public int getComPtr() {
        return mComPtr;
    }

    public void release() throws ComJniException {
        mComPtr = 0;
    }

    /** Hands over the interface pointer held by this Variant. */
    public int detachUnknownPtr() {
        int ptr = (mValue instanceof IUnknown) ? ((IUnknown) mValue).getPtr() : 0;
        mValue = null;
        return ptr;
    }

    public boolean getBoolean() {
        if (mValue instanceof Number) {
            return ((Number) mValue).intValue() != 0;
        }
        return Boolean.TRUE.equals(mValue);
    }

    public byte getByte() {
        return (mValue instanceof Number) ? ((Number) mValue).byteValue() : 0;
    }

    public int getInt() {
        return (mValue instanceof Number) ? ((Number) mValue).intValue() : 0;
    }

    /** The value converted to a 4-byte integer, as VariantChangeType does. */
    public int toInt() throws ComJniException {
        if (mValue instanceof Number) {
            return ((Number) mValue).intValue();
        }
        if (mValue instanceof Boolean) {
            return ((Boolean) mValue).booleanValue() ? -1 : 0;
        }
        if (mValue instanceof String) {
            try {
                return Integer.parseInt(((String) mValue).trim());
            } catch (NumberFormatException e) {
                throw new ComJniException("type mismatch: " + mValue, "Variant.toInt", 0x80020005, 0);
            }
        }
        if (mValue instanceof Variant) {
            return ((Variant) mValue).toInt();
        }
        return 0;
    }

    public String getString() {
        return (mValue == null) ? null : mValue.toString();
    }

    public Guid getGuid() {
        return (mValue instanceof Guid) ? (Guid) mValue : null;
    }

    /** The Variant referred to by a VT_VARIANT argument, otherwise this one. */
    public Variant getVariant() {
        return (mValue instanceof Variant) ? (Variant) mValue : this;
    }

    public void getCStyleArrayValues(byte[] values) {
        if (values != null && mValue instanceof byte[]) {
            byte[] src = (byte[]) mValue;
            System.arraycopy(src, 0, values, 0, Math.min(src.length, values.length));
        }
    }

    public void getCStyleArrayValues(int[] values) {
        if (values != null && mValue instanceof int[]) {
            int[] src = (int[]) mValue;
            System.arraycopy(src, 0, values, 0, Math.min(src.length, values.length));
        }
    }

    /** Copies the returned pointer into the memory block; nothing is returned without native memory. */
    public void getPPVoidReturnValue(NativeMemory memory) {
    }

    public String toString() {
        return (mValue == null) ? "" : mValue.toString();
    }
}
