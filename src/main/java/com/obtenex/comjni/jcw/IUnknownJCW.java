package com.obtenex.comjni.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.Dll;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.SafeArray;
import com.obtenex.comjni.UDT;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

/**
 * Wraps one COM interface pointer and owns one reference to it until release or detachPtr gives
 * that reference up.
 */
public class IUnknownJCW implements IUnknown {
    
    
    static {
           // Runs once when the class is initialised, before any factory or native method of this
           // class can be reached.
           Dll.start();
    }
    
    //***********************************************************************
    // data member section
    //***********************************************************************
    
    /** Pointer to the underlying COM interface pointer.
     */
    protected int mComPtr = 0;
    
    //***********************************************************************
    // factory methods
    //***********************************************************************
    
    public static IUnknown getIUnknownFromComPtr(int comPtr, boolean addRef) {

        // A zero pointer yields null rather than a wrapper around nothing.
        if (comPtr == 0) {
            return null;
        }

        return new IUnknownJCW(comPtr, addRef);
    }

    /**
     * Behaves exactly like getIUnknownFromComPtr; with addRef false the wrapper adopts the
     * caller's reference and will release it later.
     */
    public static IUnknown getIUnknownFromPtr(int ptr, boolean addRef) {

        if (ptr == 0) {
            return null;
        }

        return new IUnknownJCW(ptr, addRef);
    }

    
    public static IUnknown getIUnknownFromIUnknown(IUnknown unk)
                                                       throws ComJniException {
        if (unk == null) {
            return null;
        }

        return new IUnknownJCW(unk);
    }
    
    /**
     * With release true, the caller's reference to obj is given up once the query succeeds, and
     * the wrapper holds the queried one instead.
     */
    public static IUnknown convertComPtrToIUnknown(int obj,
                                                   boolean release)
                                                       throws ComJniException {
        if (obj == 0) {
            return null;
        }
        
        return new IUnknownJCW(obj, IUnknown.IID, release);
    }
    
    /** Constructor; queries the given ComPtr for IUnknown. */
    protected IUnknownJCW(int comPtr) throws ComJniException {
        this(comPtr, IUnknown.IID);
    }

    /** Constructor; queries the given ComPtr for IUnknown and releases the
     *  passed-in ComPtr afterwards if the last flag is set.  The addRef
     *  flag is ignored.  */
    protected IUnknownJCW(int comPtr, boolean addRef, boolean release)
                                                      throws ComJniException {
        this(comPtr, IUnknown.IID, release);
    }

    protected IUnknownJCW(int comPtr, boolean addRef)  {
        mComPtr = comPtr;
        if (addRef != false && mComPtr != 0) {
            jniAddRef(comPtr);
        }
    }

    protected IUnknownJCW(int comPtr, Guid iid)  throws ComJniException {
        // The wrapper owns the reference returned by the query; the caller keeps its own reference
        // to comPtr.
        mComPtr = jniQI(comPtr, iid);
    }

    /** Queries the given ComPtr for the interface; the last argument
     *  determines whether the passed-in ComPtr is released afterwards.
     */        
    protected IUnknownJCW(int comPtr, Guid iid, boolean release)
                                                      throws ComJniException {
        // The query comes before the release so the object stays alive while it is queried; if
        // jniQI throws, comPtr is not released.
        mComPtr = jniQI(comPtr, iid);
        if (release != false) {
            jniRelease(comPtr);
        }
    }

    protected IUnknownJCW(IUnknown unk, Guid iid) throws ComJniException {
        // The reference returned by QueryInterface becomes owned by this wrapper.
        mComPtr = unk.QueryInterface(iid);
    }

    protected IUnknownJCW(IUnknown unk) throws ComJniException {
        this(unk, IUnknown.IID);
    }
    
    /**
     * Every Throwable is swallowed, so nothing escapes the finalizer.
     */
    protected synchronized void finalize() {
            try {
                    // does not throw if already released
                    release();
            } catch (Throwable e) {
                    
            }
    }
    
    /**
     * Release this IUnknown object.
     *
     * @return   the result of the native release, or 0 if already released.
     */
    public synchronized int release() {
    if (mComPtr != 0) {  // only can release once
        int refs = jniRelease(mComPtr);
        // Zeroing the pointer makes later release and finalize calls return 0 without touching the
        // native object.
        mComPtr = 0;
        return refs;
    }
    return 0;
    }

    /** Call a method of the interface through its vtable index.
     *
     *  Note that there is no check on the args array; wrong arguments
     *  are only noticed at runtime, so crashes may occur.
     */
    public void vtblCall(int vtblIndex, Variant[] args)
                                                       throws ComJniException {
            vtblCall(vtblIndex, args, null);
    }
    
    public void vtblCall(int vtblIndex, Variant[] args, Guid iid)
                                                  throws ComJniException {
                    // Every element of args must be non-null; an empty array passes no arguments.
                    int[] vPtrArray = new int[args.length];
                    for (int i = 0; i < args.length; i++) {
                            vPtrArray[i] = args[i].getComPtr();
                    } 

            // A released or detached wrapper passes 0 as the pointer.
            jniVtblCall(mComPtr, vtblIndex, vPtrArray, iid);
    }

    public int QueryInterface(Guid iid) throws ComJniException {
        // The returned pointer carries its own reference, which the caller owns; the constructors
        // that take an IUnknown store it as theirs.
        return jniQI(mComPtr, iid);
    }
    
    /** Detach my ComPtr from myself.  Ie, cancel the ownership of the
     *  underlying COM ptr.
     */
    public synchronized int detachPtr() {
    // From here on, this wrapper no longer releases the reference; the caller owns it.
    int tmp = mComPtr;
    mComPtr = 0;
    return tmp;    
    }
    
    /** Return a ComPtr that is properly addRef-ed.
     *  Use with care.
     */
    public int getAddRefPtr() {
    // Each call adds one reference, which the caller must release.
    jniAddRef(mComPtr);
    return mComPtr;        
    }
    
    /** Return the underlying ComPtr.  It is not addRef-ed, so do not mutate
     *  it.  Use with care.
     */
    public int getPtr() {
    // The pointer is borrowed and is valid only until this wrapper is released or detached.
    return mComPtr;
    }
    
    /** Is this ComPtr still valid?
     */
    public synchronized boolean isValid() {
    return mComPtr != 0;
    }

    //***********************************************************************
    // Helper methods
    //***********************************************************************
    
    /** Create a VARIANT (and hence COMPtr) wrapping the passed-in Variant
     *  for use as a vtbl call argument.
     */    
    protected Variant createVTblVArg(Variant v) throws ComJniException {
        int comPtr = jniCreateVTblVArg(v.getComPtr());
        // The VTblArg holds the Java object so it cannot be collected while the native VARIANT
        // built from it is in use.
        return new IUnknownJCW.VTblArg(v, comPtr);        
    }

    /** Create a VARIANT (and hence COMPtr) wrapping the passed-in SafeArray
     *  for use as a vtbl call argument.
     */    
    protected Variant createVTblSAArg(SafeArray sa) throws ComJniException {
        int comPtr = jniCreateVTblSAArg(sa.getComPtr());
        return new IUnknownJCW.VTblArg(sa, comPtr);        
    }

    /** Create a VARIANT (and hence COMPtr) wrapping the passed-in UDT
     *  for use as a vtbl call argument.
     */    
    protected Variant createVTblRArg(UDT udt) throws ComJniException {
        // must wrap udt in a variant.
        if (udt.getBuffer() == 0 || udt.getSize() <= 0) {
            // The buffer and size go to the native call unchanged, so an unallocated UDT is
            // rejected first.
            throw new IllegalArgumentException("UDT must be allocated");
        }
        int comPtr = jniCreateVTblRArg(udt.getBuffer(), udt.getSize());
        return new IUnknownJCW.VTblArg(udt, comPtr);        
    }

    // The following methods comprise the JNI interface

    private static native int  jniRelease( int comPtr);
    
    private static native void jniAddRef(  int comPtr);

    private static native int jniQI(       int comPtr, Guid iid)
                                                  throws ComJniException;
    
    private static native void jniVtblCall(int comPtr,
                                           int ndx,
                                           int[] args,
                                           Guid iid)
                                                  throws ComJniException;
    
    private static native int jniCreateVTblVArg(int varPtr);
    
    /** Clear out the information cached in this VARIANT */
    private static native void jniClearVTblVArg(int varPtr);
    
    private static native int jniCreateVTblSAArg(int safeArrayPtr);
    
    private static native int jniCreateVTblRArg(int buffer, int sz);

    //***********************************************************************
    // utility classes
    //***********************************************************************
    
    private static class VTblArg extends Variant {

        /**
         * syncer is stored only to keep it reachable until release.
         */
        VTblArg(Object syncer, int varPtr) {
            super(varPtr, 0);
            mRef = syncer;
        }

        // keeps the wrapped object alive while the argument is in use
        Object mRef;
        
        public void release() throws ComJniException {
            // Cached native data is cleared before the base release; a zero pointer skips the
            // clear.
            if (this.getComPtr() != 0) {
                IUnknownJCW.jniClearVTblVArg(this.getComPtr());
            }
            mRef = null;
            super.release();
        }
    }    
    
    
}
