package com.obtenex.comjni;

import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IRecordInfoJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.util.EnumToString;

/**
 * Java wrapper around a COM SAFEARRAY pointer. Whether the wrapper destroys the array depends on
 * how it was made: the public constructors, SafeArrayFromPtr and SafeArrayCopy give owning
 * wrappers; attach() gives a non-owning one.
 */
public class SafeArray
{
    /**
     * 0 means no COM SafeArray, either never set or cleared by release(). Every accessor passes
     * this value straight to the native side.
     */
    private int mPtr = 0;                                                                // Pointer to COM SafeArray 

    /**
     * True means the wrapper does not own the COM SafeArray and must never destroy it. It is set
     * once, in the (int, boolean) constructor, and never changes afterwards.
     */
    private boolean mAttached = false;                                              

    static 
    {
        // Runs once at class initialisation, before any native method declared below can be
        // reached through this class.
        Dll.start();
    }

    /**
     * Lazily filled by getObject(). It stays null until the first unsupported element type is
     * reported.
     */
    static Class varTypeClass;

    /**
     * Factory for SafeArray
     * <p>Returns a wrapper attached to a given SafeArray pointer. The COM SafeArray
     * is not destroyed when the wrapper is released.
     * @param  ptr (IN)   Pointer to SAFEARRAY COM object
     * @return Wrapper, or null if ptr is 0
     * @exception ComJniException
     */
    public static SafeArray attach (int ptr) throws ComJniException
    {
        // A zero pointer yields null, so callers must null-check the result. A non-zero pointer
        // gets a non-owning wrapper: releasing it leaves the COM SafeArray alive.
        return (ptr == 0 ? null : new SafeArray (ptr, true));
    }

    /**
     * Create SafeArray
     * <p>Constructs new SafeArray containing array of 'vt' elements
     * @param  vt (IN)      Type of array of range of values. See enum VarType
     * @param  nbelem (IN)  Number of elements
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (short vt, int nbelem)
    throws ComJniException
    {
        // Builds a single dimension of nbelem elements with lower bound 0. For 10 elements, valid
        // indices are 0..9.
        this.mPtr = jniCreate (new int[] {nbelem}, new int[] {0}, vt);
    }

    /**
     * Create SafeArray for specified IRecordInfo
     * @param  info (IN)      Structure information as IRecordInfo
     * @param  nbelem (IN)  Number of elements
     * @exception ComJniException
     * @see com.obtenex.comjni.IRecordInfo
     */
    public SafeArray (IRecordInfo info, int nbelem)
    throws ComJniException,
           NullPointerException
    {
        // A null info throws NullPointerException here, before any native array is created. The
        // single dimension starts at 0.
        this.mPtr = jniCreateEx (new int[] {nbelem}, new int[] {0}, info.getPtr());
    }

    /**
     * Create SafeArray for specified IRecordInfo
     * @param  info (IN)        Structure information as IRecordInfo
     * @param  lowbounds (IN) Lower bounds
     * @param  nbelems (IN)   Number of elements
     * @exception ComJniException
     * @see com.obtenex.comjni.IRecordInfo
     */
    public SafeArray (IRecordInfo info, int[] lowbounds, int[] nbelems)
    throws ComJniException,
           NullPointerException
    {
        // lowbounds and nbelems are passed as parallel arrays, one entry per dimension, with the
        // element counts first in the native argument order.
        this.mPtr = jniCreateEx (nbelems, lowbounds, info.getPtr());
    }

    /**
     * Create SafeArray
     * <p>Constructs new SafeArray containing array of multiple dimensions of 'vt' elements.
     * @param  bounds (IN)  Bounds (dimensions)
     * @param  vt (IN)      Type of array of range of values. See enum VarType
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (SafeArray.Bound[] bounds, short vt)
    throws ComJniException
    {
        // bounds is split into two parallel arrays because jniCreate takes counts and lower bounds
        // separately. A null bounds array throws NullPointerException here.
        int[] nbelems = new int[bounds.length];
        int[] lowbounds = new int[bounds.length];

        for ( int i=0; i<bounds.length; i++)
        {
            // A null entry in bounds throws NullPointerException before any native array exists.
            lowbounds[i] = bounds[i].lBound;
            nbelems[i]   = bounds[i].cElems;
        }

        // jniCreate takes counts before lower bounds, the reverse of Bound's (lBound, cElems)
        // constructor order.
        this.mPtr = jniCreate (nbelems, lowbounds, vt);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing an array of boolean. see VarType.VT_BOOL
     * @param  values (IN) Array of values
     * @exception ComJniException
     */
    public SafeArray (boolean[] values) throws ComJniException

    {
        // The element type is fixed at 11 (VT_BOOL). There is no overload taking a type for
        // booleans.
        this.mPtr = jniCreateBooleanVector (values, (short) 11);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of unsigned bytes. see VarType.VT_UI1
     * @param  values (IN) Array of values
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (byte[] values) throws ComJniException
    {
        // Defaults to 17 (VT_UI1). Use the two-argument form to build VT_I1 from the same bytes.
        this (values, (short) 17);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of bytes (char, signed or unsigned) 
     * see VarType.VT_I1 or VarType.VT_UI1.  
     * @param  values (IN) Array of values
     * @param  vt (IN)     Variant type. See enum VarType
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (byte[] values, short vt) throws ComJniException
    {
        this.mPtr = jniCreateByteVector (values, vt);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of signed short integer.see VarType.VT_I2
     * @param  values (IN)  Array of values
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (short[] values) throws ComJniException 
    {
        // Defaults to 2 (VT_I2). The two-argument form allows another 16-bit type.
        this.mPtr = jniCreateShortVector (values, (short) 2);
    }

    /**
     * Create SafeArray Constructs a new SafeArray containing array of short integer of the given type
     * @param  values (IN)  Array of values
     * @param  vt (IN)         Type of array of range of values. See enum VarType
     * @exception ComJniException
     */
    public SafeArray (short[] values, short vt) throws ComJniException 
    {
        this.mPtr = jniCreateShortVector (values, vt);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of signed integer.see VarType.VT_I4
     * @param  values (IN) Array of values
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (int[] values) throws ComJniException 
    {
        // Defaults to 3 (VT_I4). The two-argument form allows VT_UI4 or another 32-bit type.
        this.mPtr = jniCreateIntVector (values, (short) 3);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of signed integer.see VarType.VT_I4
     * Constructs a new SafeArray containing array of unsigned integer.see VarType.VT_UI4
     * @param  values (IN) Array of values
     * @param  vt (IN)         Type of array of range of values. See enum VarType
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (int[] values, short vt) throws ComJniException
    {
        this.mPtr = jniCreateIntVector (values, vt);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of signed Int64.
     * see VarType.VT_I8
     * @param  values (IN) Array of values
     * @param  vt (IN)          Type of array of range of values. See enum VarType
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (long[] values, short vt) throws ComJniException
    {
        // There is no single-argument long[] constructor, so the caller must always name the
        // 64-bit type.
        this.mPtr = jniCreateLongVector (values, vt);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of  float.
     * see VarType.VT_R4
     * @param  values (IN)       Array of values
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (float[] values) throws ComJniException 
    {
        // The element type is fixed at 4 (VT_R4).
        this.mPtr = jniCreateFloatVector (values, (short) 4);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of double.
     * see VarType.VT_R8
     * @param  values (IN)       Array of values
     * @param  vt (IN)          Type of array of range of values. See enum VarType
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (double[] values, short vt) throws ComJniException
    {
        this.mPtr = jniCreateDoubleVector (values, vt);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of double.
     * see VarType.VT_R8
     * @param  values (IN)       Array of values
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (double[] values) throws ComJniException
    {
        // Defaults to 5 (VT_R8), matching the Javadoc.
        this (values, (short) 5);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray from the content of a String.
     * @param  value (IN)       Value
     * @exception ComJniException
     */
    public SafeArray (String value) throws ComJniException
    {
        // Pairs with asString(), which reads the array back through jniGetStringFromVector.
        this.mPtr = jniCreateVectorFromString (value);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of String.
     * see VarType.VT_BSTR
     * @param  values (IN)       Array of values
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (String[] values) throws ComJniException
    {
        // The element type is fixed at 8 (VT_BSTR).
        this.mPtr = jniCreateStringVector (values, (short) 8);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of Variant.
     * see VarType.VT_VARIANT
     * @param  variants (IN) Array of Variant.
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (Variant[] variants) throws ComJniException
    {
        // variants.length throws NullPointerException on a null array, so nothing reaches the
        // native side. An empty array yields an empty pointer list.
        int[] ptr = new int[variants.length];

        for (int i = 0; i < variants.length; i++)
            ptr[i] = variants[i].getComPtr();

        // The element type is fixed at 12 (VT_VARIANT).
        this.mPtr = jniCreateVariantVector (ptr, (short) 12);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of IUnknown.
     * see VarType.VT_UNKNOWN
     * @param  unknowns (IN) Array of IUnknown.
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (IUnknown[] unknowns) throws ComJniException
    {
        int[] ptr = new int[unknowns.length];
        for (int i = 0; i < unknowns.length; i++)
        {
            // Each element is taken through getAddRefPtr, whereas the Variant constructor uses
            // getComPtr. A null element throws NullPointerException before jniCreateIUnknownVector
            // runs.
            ptr[i] = unknowns[i].getAddRefPtr();
        }
        // The element type is fixed at 13 (VT_UNKNOWN).
        mPtr = jniCreateIUnknownVector (ptr, (short) 13);
    }

    /**
     * Create SafeArray
     * <p>Constructs a new SafeArray containing array of IDispatch.
     * see VarType.VT_DISPATCH
     * @param  dispatchs (IN) Array of IDispatch.
     * @exception ComJniException
     * @see com.obtenex.comjni.enums.VarType
     */
    public SafeArray (IDispatch[] dispatchs) throws ComJniException
    {
        int[] ptr = new int[dispatchs.length];
        for (int i = 0; i < dispatchs.length; i++)
        {
            // Same per-element rule as the IUnknown constructor: getAddRefPtr on every entry. A
            // null array or element fails in Java before the native call.
            int pUnknown = dispatchs[i].getAddRefPtr();
            ptr[i] = pUnknown;
        }
        // The element type is fixed at 9 (VT_DISPATCH).
        mPtr = jniCreateIDispatchVector (ptr, (short) 9);
    }

    /**
     * Factory for SafeArray
     * <p>Returns a new SafeArray wrapping a given SafeArray pointer. 
     * The wrapper owns the COM SafeArray and destroys it on release.
     * @param  ptr (IN)   Pointer to SAFEARRAY COM object
     */
    public static SafeArray SafeArrayFromPtr (int ptr) {
        // Unlike attach(), the returned wrapper takes ownership of ptr and destroys it on release,
        // so the caller must not destroy or reuse the pointer. A zero pointer yields null, not a
        // wrapper.
        return (ptr == 0 ? null : new SafeArray( false, ptr));
    }

    /**
     * Create a copy of a SafeArray
     * @param  safearray (IN) Source object SafeArray
     * @exception ComJniException
     */
    public static SafeArray SafeArrayCopy (SafeArray safearray) throws ComJniException
    {
        // The source must be non-null; otherwise getComPtr() throws NullPointerException before
        // any native call. A released source passes 0 to jniCopy.
        int ptrSafeArrayCopy = jniCopy (safearray.getComPtr());
        // The copy is owned by the new wrapper, independent of the source. Releasing either one
        // leaves the other intact. If jniCopy returns 0, the result is null.
        return SafeArrayFromPtr (ptrSafeArrayCopy);
    }

    /**
     * Returns the content of SafeArray as an array of 
     * ( boolean, int, long, byte, short, String, float, double, Variant, IDispatch, IUnknown ).
     */
    public synchronized Object getObject () throws ComJniException
    {
        // A released wrapper, or one built from a zero pointer, returns null rather than calling
        // into native code.
        if (mPtr == 0)
            return null;
        
        // The element type is read from the COM array on each call, so getObject() always follows
        // the actual array rather than how this wrapper was built.
        short vt = jnigetvt (mPtr);
        // Several VARTYPE codes share one Java array type. Every code in a group is read by the
        // same getter, so adding a code means putting it under the getter whose element width
        // matches it.
        switch (vt)
        {
            // Matches the String[] constructor, which builds with 8, documented as VT_BSTR.
            case 8:
                return getStringArray();
                
            case 16: 
            // 17 is VT_UI1, the default of the byte[] constructor. It is read back as a signed
            // Java byte, so values above 127 come back negative.
            case 17:
                return getByteArray();
                
            case 2: 
            // 2 is VT_I2, the default of the short[] constructor.
            case 18:
                return getShortArray();
                
            case 3:
            // 3 is VT_I4, the default of the int[] constructor. The other codes here are read
            // through the same int getter.
            case 10:
            case 19:
            case 22:
            case 23:
            case 25:
                return getIntArray();
                
            case 4:
                // 4 is VT_R4, the default of the float[] constructor.
                return getFloatArray();
                
            case 5:
            // 5 is VT_R8, the default of the double[] constructor.
            case 7:
                return getDoubleArray();
                
            case 6:
            // All codes here come back as a Java long[].
            case 20:
            case 21:
                return getLongArray();
                
            case 12:
                // 12 is VT_VARIANT. Each element is wrapped through Variant.VariantFromPtr.
                return getVariantArray();
                
            case 9:
                // 9 is VT_DISPATCH, the code the IDispatch[] constructor uses.
                return getDispatchArray();
                
            case 13:
                // 13 is VT_UNKNOWN, the code the IUnknown[] constructor uses.
                return getUnknownArray();
               
            case 11:
                // 11 is VT_BOOL, the code the boolean[] constructor uses.
                return getBooleanArray();
                
            default:
                // The VarType class is looked up by name only the first time an unsupported type
                // is met, then cached in varTypeClass. A missing class surfaces as
                // NoClassDefFoundError from classForName, not as ComJniException.
                throw new ComJniException ("Variant type unsupported: " +
                                            EnumToString.toString (varTypeClass == null? (varTypeClass = classForName("com.obtenex.comjni.enums.VarType")): varTypeClass, vt),
                                            "SafeArray.getObject",
                                            0,
                                            4);
        }
    }

    /**
     * Return COM pointer
     */
    public int getComPtr ()
    {
        // Not synchronized, and it returns 0 after release(). The wrapper keeps ownership, so
        // callers must not destroy the returned pointer.
        return mPtr;
    }
       
    /**
     * Returns type of SafeArray, as specified in enum VarType
     * @return Type of SafeArray object 
     * @see com.obtenex.comjni.enums.VarType
     */
    public synchronized short getVt () throws ComJniException
    {
        // On a released wrapper this passes 0 to jnigetvt, unlike getObject(), which returns null.
        return jnigetvt (mPtr);
    }
        
    /**
     * Returns lowest bound of SafeArray
     * @return Lowest bound
     */
    public synchronized int getLBound () throws ComJniException
    {
        // Shorthand for getLBound(0).
        return jnigetLBound (mPtr, 0);
    }
        
    /**
     * Returns lowest bound of SafeArray
     * @return Lowest bound
     */
    public synchronized int getLBound (int dimension) throws ComJniException
    {
        return jnigetLBound (mPtr, dimension);
    }
        
    /**
     * Returns size of SafeArray
     * @return Size of SafeArray
     */
    public synchronized int getSize ()
    {
        // Shorthand for getSize(0). Not declared to throw ComJniException, unlike getLBound.
        return jniGetSize (mPtr, 0);
    }
       
    /**
     * Returns size of SafeArray for a given dimension
     * @param  dim (IN)     Dimension
     * @return Size of SafeArray for the given dimension
     */
    public synchronized int getSize (int dim)
    {
        return jniGetSize (mPtr, dim);
    }
       
    /**
     * Returns the dimension of SafeArray
     * @return SafeArray dimension
     */
    public synchronized int getDims ()
    {
        // Not declared to throw ComJniException, so a failure on the native side cannot surface
        // here as that checked exception.
        return jnigetDim (mPtr);
    }
    
    /**
     * A class which hold bounds for one dimensionnal array
     */
    public static class Bound 
    {
        /**
         * Plain holder for one dimension, with no validation. Negative counts or bounds are passed
         * through unchanged to jniCreate by the array constructor.
         */
        int cElems;
        int lBound;

        public Bound (int cElems)
        {
            this.cElems = cElems;
            // The single-argument form always starts the dimension at index 0.
            lBound = 0;
        }

        public Bound (int lBound, int cElems)
        {
            // Argument order is (lBound, cElems) here, but (cElems) alone in the other
            // constructor, so a two-int call must put the lower bound first.
            this.cElems = cElems;
            this.lBound = lBound;
        }

        public int size()
        {
            return cElems;
        }

        public int bound()
        {
            return lBound;
        }

        public int getUBound ()
        {
            // Inclusive upper bound. For example, lBound 1 and cElems 3 give 3. An empty dimension
            // (cElems 0) gives lBound - 1.
            return lBound+cElems-1;
        }
    }

    /**
     * Returns bounds in SafeArray.Bound
     * @return Bounds of the first dimension as SafeArray.Bound
     * @see com.obtenex.comjni.SafeArray.Bound
     */
    public synchronized Bound getBound ()
    throws ComJniException
    {
        int[] counts = jniGetBounds (mPtr);
        // Bound's two-argument constructor takes (lBound, cElems), matching the pair order used in
        // getBounds(). Element 0 is the lower bound and element 1 is the count of the first pair.
        return new Bound (counts[0], counts[1]);
    }
    
    /**
     * Returns the bound of a given dimension in SafeArray.Bound
     * @param  dim (IN)     Dimension of wanted bound
     * @return Bound of wanted dimension as an object SafeArray.Bound
     * @see com.obtenex.comjni.SafeArray.Bound
     */
    public Bound getBound (int dim)
    throws ComJniException
    {
        // dim is a 0-based index into the array built by getBounds(). A dim outside 0..getDims()-1
        // throws ArrayIndexOutOfBoundsException. This method is not synchronized itself, but
        // getBounds() is, so the bounds are read under the lock.
        return getBounds ()[dim];
    }
    
    /**
     * Returns list of bounds in SafeArray.Bound
     * @return An array of SafeArray.Bound of SafeArray
     * @see com.obtenex.comjni.SafeArray.Bound
     */
    public synchronized Bound[] getBounds ()
    throws ComJniException
    {
        // Each call fetches a fresh bounds array from the native side; nothing is cached.
        int[] counts = jniGetBounds (mPtr);
        // One Bound per (lower bound, count) pair, so a 4-element result gives 2 dimensions. The
        // loop relies on counts having an even length.
        Bound[] bounds = new Bound[counts.length>>1];
        int j = 0;
        // counts holds (lower bound, element count) pairs
        for( int i=0; i<counts.length; i++)
        {
            // Java evaluates arguments left to right, so counts[i++] reads the lower bound and
            // counts[i] then reads the count that follows it. The loop header's i++ then moves to
            // the next pair. For example, {0, 5, 1, 3} gives Bound(lBound 0, cElems 5) and
            // Bound(lBound 1, cElems 3).
            bounds[j++] =  new Bound (counts[i++], counts[i]);
        }
        return bounds;
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *boolean*
     * <p>The correct range of the given array must be included in range of the SafeArray
     * @param  array (IN)       Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setBooleanArray (boolean[] array) throws ComJniException 
    {
        // Writes the whole Java array from its index 0 to SafeArray position 0. A null array
        // throws NullPointerException on array.length before the native call. The trailing true is
        // passed by every setter in this class.
        jniSetBooleanVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *boolean*
     * <p>The correct range of the given array must be included in range of the SafeArray
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array to be copied
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setBooleanArray (boolean[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        // All four positions are handed to the native side unchanged. Unlike the Variant, IUnknown
        // and IDispatch setters, no Java-side bounds check runs here.
        jniSetBooleanVector (mPtr,  array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *byte*
     * @param  array (IN) Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setByteArray (byte[] array)
    throws ComJniException
    {
        jniSetByteVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *byte*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setByteArray (byte[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        jniSetByteVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *short*
     * @param  array (IN)   Array containing value to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setShortArray (short[] array) throws ComJniException
    {
        jniSetShortVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *short*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setShortArray (short[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        jniSetShortVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *int*
     * @param  array (IN)   Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setIntArray (int[] array) throws ComJniException 
    {
        jniSetIntVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *int*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setIntArray (int[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        jniSetIntVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *long*
     * @param  array (IN)   Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setLongArray (long[] array) throws ComJniException 
    {
        jniSetLongVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *long*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setLongArray (long[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        jniSetLongVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *float*
     * @param  array (IN)   Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setFloatArray (float[] array) throws ComJniException 
    {
        jniSetFloatVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *float*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setFloatArray (float[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        jniSetFloatVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *double*
     * @param  array (IN)   Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setDoubleArray (double[] array) throws ComJniException
    {
        jniSetDoubleVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of primitve data type *double*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setDoubleArray (double[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException,
           IndexOutOfBoundsException
    {
        jniSetDoubleVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of String
     * @param  array (IN)       Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public synchronized void setStringArray (String[] array) throws ComJniException 
    {
        jniSetStringVector (mPtr, array, 0, array.length, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of *String*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Position (index) in source array from which value is to be copied into Safearray
     * @param  lengthDest (IN)  Size of destination array
     * @param  offsetDest (IN)  Position in SafeArray at which to paste values
     * @exception ComJniException
     */
    public synchronized void setStringArray (String[] array, int indexSrc, int lengthDest, int offsetDest)
    throws ComJniException
    {
        jniSetStringVector (mPtr, array, indexSrc, lengthDest, offsetDest, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of Variant
     * @param  array (IN)     Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public void setVariantArray (Variant[] array) throws ComJniException 
    {
        setVariantArray (array, 0, array.length, 0);
    }
    
    /**
     * Fills the SafeArray with values from an array of *Variant*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Index passed to the native copy
     * @param  lengthDest (IN)  Number of elements to copy
     * @param  offsetDest (IN)  Position in the given array of the first element to copy
     * @exception ComJniException
     */
    public synchronized void setVariantArray (Variant[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException 
    {
        // ptr is sized by lengthDest, so a negative lengthDest throws NegativeArraySizeException.
        // Zero sends an empty list to the native side.
        int[] ptr = new int[lengthDest];
        for (int i = 0; i < lengthDest; i++)
        {
            // Here offsetDest indexes the Java array, not the SafeArray. For example, indexSrc 2,
            // lengthDest 3 and offsetDest 4 read array[4..6] and hand them to the native side with
            // index 2. A null element, or offsetDest + lengthDest beyond array.length, throws
            // before anything is written.
            ptr[i] = array[offsetDest + i].getComPtr();
        }

        // The native offset is always 0 because the Java-side offset has already been applied
        // while building ptr. Only indexSrc reaches the native call as a position.
        jniSetVariantVector (mPtr, ptr, indexSrc, lengthDest, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of *IUnknown*
     * @param  array (IN)      Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public void setUnknownArray (IUnknown[] array) throws ComJniException 
    {
        setUnknownArray (array, 0, array.length, 0);
    }
    
    /**
     * Fills the SafeArray with values from an array of IUnknown
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Index passed to the native copy
     * @param  lengthDest (IN)  Number of elements to copy
     * @param  offsetDest (IN)  Position in the given array of the first element to copy
     * @exception ComJniException
     */
    public synchronized void setUnknownArray (IUnknown[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException {
        int[] ptr = new int[lengthDest];
        for (int i = 0; i < lengthDest; i++)
            ptr[i] = array[offsetDest + i].getAddRefPtr();

        // Pointers are taken from all elements before the native call. If getAddRefPtr throws
        // partway through, nothing has been written to the SafeArray yet.
        jniSetIUnknownVector(mPtr, ptr, indexSrc, lengthDest, 0, true);
    }
    
    /**
     * Fills the SafeArray with values from an array of *IDispatch*
     * @param  array (IN)    Array containing values to put into SafeArray
     * @exception ComJniException
     */
    public void setDispatchArray (IDispatch[] array) throws ComJniException 
    {
        setDispatchArray (array, 0, array.length, 0);
    }
    
    /**
     * Fills the SafeArray with values from an array of *IDispatch*
     * @param  array (IN)       Array containing values to put into SafeArray
     * @param  indexSrc (IN)    Index passed to the native copy
     * @param  lengthDest (IN)  Number of elements to copy
     * @param  offsetDest (IN)  Position in the given array of the first element to copy
     * @exception ComJniException
     */
    public synchronized void setDispatchArray (IDispatch[] array, int indexSrc, int lengthDest, int offsetDest) 
    throws ComJniException 
    {
        int[] ptr = new int[lengthDest];
        for (int i = 0; i < lengthDest; i++)
            ptr[i] = array[offsetDest + i].getAddRefPtr();

        jniSetIDispatchVector(mPtr, ptr, indexSrc, lengthDest, 0, true);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *boolean*
     * @return Array of boolean values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized boolean[] getBooleanArray () throws ComJniException 
    {
        // Index 0 with length 0 is what every no-argument getter sends. Calling the two-argument
        // form with (0, 0) reaches the same native request.
        return jniGetBooleanVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *boolean*
     * @param  indexSrc (IN)  Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN) Size of destination array
     * @return Array of boolean values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized boolean[] getBooleanArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetBooleanVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *byte*
     * @return Array of byte values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized byte[] getByteArray () throws ComJniException 
    {
        return jniGetByteVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *byte*
     * @param  indexSrc (IN)   Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of byte values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized byte[] getByteArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetByteVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *short*
     * @return Array of short values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized  short[] getShortArray () throws ComJniException 
    {
        return jniGetShortVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *short*
     * @param  indexSrc (IN)    Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of short values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized  short[] getShortArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetShortVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *int*
     * @return Array of int values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized int[] getIntArray ()
    throws ComJniException
    {
        return jniGetIntVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *int*
     * @param  indexSrc (IN)   Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of int values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized int[] getIntArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetIntVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *long*
     * @return Array of long values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized long[] getLongArray ()
    throws ComJniException
    {
        return jniGetLongVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *long*
     * @param  indexSrc (IN)   Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of long values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized long[] getLongArray (int indexSrc, int lengthDest)
    throws ComJniException
    {
        return jniGetLongVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *float*
     * @return Array of float values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized float[] getFloatArray () 
    throws ComJniException
    {
        return jniGetFloatVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *float*
     * @param  indexSrc (IN)   Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of float values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized float[] getFloatArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetFloatVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *double*
     * @return Array of double values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized double[] getDoubleArray ()
    throws ComJniException
    {
        return jniGetDoubleVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of primitve data type *double*
     * @param  indexSrc (IN)   Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of double values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized double[] getDoubleArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetDoubleVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *String*
     * @return Array of String values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized String[] getStringArray () throws ComJniException 
    {
        return jniGetStringVector (mPtr, 0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *String*
     * @param  indexSrc (IN)    Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of String values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized String[] getStringArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        return jniGetStringVector (mPtr, indexSrc, lengthDest);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *Variant*
     * @return Array of Variant values copied from SafeArray
     * @exception ComJniException
     */
    public Variant[] getVariantArray () throws ComJniException
    {
        // Delegates with (0, 0), the same pair the primitive getters send for their no-argument
        // forms.
        return getVariantArray (0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *Variant*
     * @param  indexSrc (IN)    Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of Variant values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized Variant[] getVariantArray (int indexSrc, int lengthDest) 
    throws ComJniException 
    {
        // The native side returns raw Variant pointers. Each is wrapped separately, so the result
        // length always equals the pointer count.
        int[] ptr = jniGetVariantVector (mPtr, indexSrc, lengthDest);
        Variant[] variants = new Variant[ptr.length];
        for ( int i=0; i < ptr.length; i++)
            variants[i] = Variant.VariantFromPtr (ptr[i]);
               
        return variants;
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *IUnknown*
     * @return Array of IUnknown values copied from SafeArray
     * @exception ComJniException
     */
    public IUnknown[] getUnknownArray () throws ComJniException 
    {
        return getUnknownArray (0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *IUnknown*
     * @param  indexSrc (IN)    Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of IUnknown values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized  IUnknown[] getUnknownArray (int indexSrc, int lengthDest) 
    throws ComJniException 
    {
        int[] ptr = jniGetIUnknownVector(mPtr, indexSrc, lengthDest);
        IUnknown[] unknowns = new IUnknown[ptr.length];
        for(int i = 0; i < ptr.length; i++)
            unknowns[i] = IUnknownJCW.getIUnknownFromPtr(ptr[i], false);
        return unknowns;
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *IDispatch*
     * @return Array of IDispatch values copied from SafeArray
     * @exception ComJniException
     */
    public IDispatch[] getDispatchArray () throws ComJniException 
    {
        return getDispatchArray (0, 0);
    }
    
    /**
     * Copies data of the first dimension of the SafeArray to an array of *IDispatch*
     * @param  indexSrc (IN)    Position (index) in SafeArray from which values are copied
     * @param  lengthDest (IN)  Size of destination array
     * @return Array of IDispatch values copied from SafeArray
     * @exception ComJniException
     */
    public synchronized  IDispatch[] getDispatchArray (int indexSrc, int lengthDest) 
    throws ComJniException
    {
        int[] ptr = jniGetIDispatchVector(mPtr, indexSrc, lengthDest);
        IDispatch[] dispatchs = new IDispatch[ptr.length];
        for ( int i = 0; i < ptr.length; i++)
            dispatchs[i] = IDispatchJCW.getIDispatchFromPtr(ptr[i], false);
        return dispatchs;
    }
    
    /**
     * Returns the value of a SafeArray as a String
     * @exception ComJniException
     */
    public synchronized String asString () throws ComJniException
    {
        return jniGetStringFromVector (mPtr);
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *boolean*
     * @param  index (IN)  Position (index) in SafeArray
     * @param  value (IN) Value to assign
     * @exception ComJniException
     */
    public synchronized void setBoolean (int index, boolean value)
    throws ComJniException
    { 
        // The int form addresses one position. The int[] overload below takes one index per
        // dimension.
        jniSetBoolean (mPtr, index, value);
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *boolean*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setBoolean (int[] indices, boolean value)
    throws ComJniException 
    {
        // indices must hold one entry per dimension. The array is passed to the native side
        // without a length check.
        jniSetBooleanEx (mPtr, indices, value);
    }
    
    /**
     * Returns data from SafeArray of primitve data type *boolean*
     * @param  index (IN)  Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized boolean getBoolean (int index)
    throws ComJniException
    {
        return jniGetBoolean (mPtr, index);
    }
    
    /**
     * Returns data from SafeArray of primitve data type *boolean*
     * @param  indices (IN)  Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized boolean getBoolean (int[] indices) 
    throws ComJniException
    {
        return jniGetBooleanEx (mPtr, indices);
    }
    
    /**
     * Modifies value of SafeArray at given index. This primitve data type is *byte*
     * @param  index (IN)  Position (index) in SafeArray
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setByte (int index, byte value) 
    throws ComJniException
    {
        jniSetByte (mPtr, index, value);
    }
    
    /**
     * Modifies value of SafeArray at given index. This primitve data type is *byte*
     * @param  indices (IN) Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setByte (int[] indices, byte value) throws ComJniException
    {
        jniSetByteEx (mPtr, indices, value);
    }

    /**
     * Returns value of SafeArray of primitve data type *byte*
     * @param  index (IN)    Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized byte getByte (int index) throws ComJniException
    {
        return jniGetByte (mPtr, index);
    }
    
    /**
     * Returns value of SafeArray of primitve data type *byte*
     * @param  indices (IN)  Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized byte getByte (int[] indices)
        throws ComJniException
    {
        return jniGetByteEx(mPtr, indices);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *short*
     * @param  index (IN)  Position (index) in Safearray
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setShort (int index, short value)
    throws ComJniException
    {
        jniSetShort (mPtr, index, value);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *short*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setShort (int[] indices, short value) 
    throws ComJniException
    {
        jniSetShortEx (mPtr, indices, value);
    }

    /**
     * Returns value of SafeArray, this value is of primitve data type *short*
     * @param  index (IN)  Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized short getShort (int index)
    throws ComJniException
    {
        return jniGetShort (mPtr, index);
    }

    /**
     * Returns value of SafeArray, this value is of primitve data type *short*
     * @param  indices (IN)  Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized short getShort (int[] indices)
    throws ComJniException
    {
        return jniGetShortEx (mPtr, indices);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *int*
     * @param  index (IN) Position (index) in SafeArray
     * @param  value (IN)  Value to assign
     * @exception ComJniException
     */
    public synchronized void setInt (int index, int value) throws ComJniException
    {
        jniSetInt (mPtr, index, value);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *int*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setInt (int[] indices, int value) 
    throws ComJniException
    {
        jniSetIntEx (mPtr, indices, value);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *int*
     * @param  index (IN)  Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized int getInt (int index)
    throws ComJniException
    {
        return jniGetInt (mPtr, index);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *int*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized int getInt (int[] indices)
    throws ComJniException
    {
        return jniGetIntEx (mPtr, indices);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *long*
     * @param  index (IN)  Position (index) in SafeArray
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setLong (int index, long value)
    throws ComJniException
    {
        jniSetLong (mPtr, index, value);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *long*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setLong (int[] indices, long value) 
    throws ComJniException
    {
        jniSetLongEx (mPtr, indices, value);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *long*
     * @param  index (IN)  Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized long getLong (int index)
    throws ComJniException
    {
        return jniGetLong (mPtr, index);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *long*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized long getLong (int[] indices) 
    throws ComJniException
    {
        return jniGetLongEx (mPtr, indices);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *float*
     * @param  index (IN) Position (index) in SafeArray
     * @param  value (IN)  Value to assign
     * @exception ComJniException
     */
    public synchronized void setFloat (int index, float value) 
    throws ComJniException
    {
        jniSetFloat (mPtr, index, value);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *float*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setFloat (int[] indices, float value) 
    throws ComJniException
    {
        jniSetFloatEx (mPtr, indices, value);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *float*
     * @param  index (IN) Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized float getFloat (int index) 
    throws ComJniException
    {
        return jniGetFloat (mPtr, index);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *float*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized float getFloat (int[] indices)
    throws ComJniException
    {
        return jniGetFloatEx (mPtr, indices);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *double*
     * @param  index (IN) Position (index) in SafeArray
     * @param  value (IN)  Value to assign
     * @exception ComJniException
     */
    public synchronized void setDouble (int index, double value)
    throws ComJniException
    {
        jniSetDouble (mPtr, index, value);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of primitve data type *double*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setDouble (int[] indices, double value) 
    throws ComJniException
    {
        jniSetDoubleEx (mPtr, indices, value);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *double*
     * @param  index (IN)  Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized double getDouble (int index)
    throws ComJniException
    {
        return jniGetDouble (mPtr, index);
    }

    /**
     * Returns value of SafeArray at given index, this value is of primitve data type *double*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized double getDouble (int[] indices)
    throws ComJniException
    {
        return jniGetDoubleEx (mPtr, indices);
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *String*
     * @param  index (IN) Position (index) in SafeArray
     * @param  value (IN)  Value to assign
     * @exception ComJniException
     */
    public synchronized void setString (int index, String value)
    throws ComJniException 
    {
        jniSetString (mPtr, index, value);
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *String*
     * @param  indices (IN) Array containing multidimensional index
     * @param  value (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setString (int[] indices, String value) throws ComJniException 
    {
        jniSetStringEx (mPtr, indices, value);
    }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *String*
     * @param  index (IN) Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized String getString (int index)
    throws ComJniException
    {
        return jniGetString (mPtr, index);
    }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *String*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized String getString (int[] indices)
    throws ComJniException
    {
        return jniGetStringEx (mPtr, indices);
    }

    /**
     * Modifies value of SafeArray at given index, this value is of type *Variant*
     * @param  index (IN) Position (index) in SafeArray
     * @param  variant (IN) Value to assign
     * @exception ComJniException
     */
    public synchronized void setVariant (int index, Variant variant) 
    throws ComJniException
    {
        // A null variant throws NullPointerException before the native call. Only the raw pointer
        // is passed, so the Variant object remains the caller's.
        jniSetVariant (mPtr, index, variant.getComPtr ());
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *Variant*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  variant (IN)   Value to assign
     * @exception ComJniException
     */
    public synchronized void setVariant (int[] indices, Variant variant)
    throws ComJniException
    {
        jniSetVariantEx (mPtr, indices, variant.getComPtr ());
   }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *Variant*
     * @param  index (IN) Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized Variant getVariant (int index)
    throws ComJniException
    {
        return Variant.VariantFromPtr (jniGetVariant (mPtr, index));
    }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *Variant*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized Variant getVariant (int[] indices) 
    throws ComJniException
    {
        return Variant.VariantFromPtr (jniGetVariantEx (mPtr, indices));
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *IUnknown*
     * @param  index (IN) Position (index) in SafeArray
     * @param  unknown (IN) Value to assign
     * @exception ComJniException
     */
    public synchronized void setUnknown (int index, IUnknown unknown) 
    throws ComJniException
    {
        // Taken through getAddRefPtr, as in the IUnknown[] constructor. A null unknown throws
        // NullPointerException before the native write.
        jniSetIUnknown (mPtr, index, unknown.getAddRefPtr ());
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *IUnknown*
     * @param  indices (IN)  Array containing multidimensional index
     * @param  unknown (IN)  Value to assign
     * @exception ComJniException
     */
    public synchronized void setUnknown (int[] indices, IUnknown unknown)
    throws ComJniException
    {
        jniSetIUnknownEx (mPtr, indices, unknown.getAddRefPtr ());
    }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *IUnknown*
     * @param  index (IN) Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized IUnknown getUnknown (int index)
    throws ComJniException
    {
        // The returned pointer is wrapped with the flag false, matching getUnknownArray().
        return IUnknownJCW.getIUnknownFromPtr (jniGetIUnknown (mPtr, index), false);
    }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *IUnknown*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized IUnknown getUnknown (int[] indices)
    throws ComJniException
    {
        return IUnknownJCW.getIUnknownFromPtr (jniGetIUnknownEx (mPtr, indices), false);
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *IDispatch*
     * @param  index (IN) Position (index) in SafeArray
     * @param  dispatch (IN) Value to assign
     * @exception ComJniException
     */
    public synchronized void setDispatch (int index, IDispatch dispatch) throws ComJniException
    {
        // Same getAddRefPtr rule as the IDispatch[] constructor. A null dispatch fails before the
        // native write.
        jniSetIDispatch(mPtr, index, dispatch.getAddRefPtr());
    }
    
    /**
     * Modifies value of SafeArray at given index, this value is of type *IDispatch*
     * @param  indices (IN) Array containing multidimensional index
     * @param  dispatch (IN) Value to assign
     * @exception ComJniException
     */
    public synchronized void setDispatch (int[] indices, IDispatch dispatch)
    throws ComJniException
    {
        jniSetIDispatchEx (mPtr, indices, dispatch.getAddRefPtr ());
    }
    
    /**
     * Returns value of SafeArray at given index, this value is of type *IDispatch*
     * @param  index (IN) Position (index) in SafeArray
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized IDispatch getDispatch (int index)
    throws ComJniException
    {
        return IDispatchJCW.getIDispatchFromPtr (jniGetIDispatch (mPtr, index), false);
    }

    /**
     * Returns value of SafeArray at given index, this value is of type *IDispatch*
     * @param  indices (IN) Array containing multidimensional index
     * @return Value of SafeArray
     * @exception ComJniException
     */
    public synchronized IDispatch getDispatch (int[] indices) 
    throws ComJniException
    {
        return IDispatchJCW.getIDispatchFromPtr (jniGetIDispatchEx (mPtr, indices), false);
    }

    /**
     * Return IRecordInfo interface
     * @return IRecordInfo interface
     */
    public synchronized IRecordInfo getIRecordInfo ()
    throws ComJniException
    {
        // The native pointer is wrapped with the flag false, as the IUnknown and IDispatch getters
        // do.
        return IRecordInfoJCW.getIRecordInfoFromComPtr (jniGetIRecordInfo (mPtr), false);
    }

    /**
     * Locks the SafeArray and retrieves a pointer to the array data. 
     * Call UnaccessData to unlock the array after data access is complete
     */
    public synchronized int AccessData ()
    throws ComJniException
    {
        // Each AccessData must be followed by UnaccessData on the same wrapper. The lock on this
        // object covers only each call on its own, not the span between the two calls.
        return jniAccessData (mPtr);
    }
    
    /**
     * Unlocks a safearray.
     */
    public synchronized void UnaccessData ()
    throws ComJniException
    {
        // This is the matching half of AccessData(), so it should run once per successful
        // AccessData().
        jniUnaccessData (mPtr);
    }

    /**
     * Release COM SafeArray
     */
    public synchronized void release ()
    throws ComJniException
    {
        // jniDestroy runs only for an owned, still-live array. A released wrapper (mPtr 0) or an
        // attached one skips the native call entirely.
        if (!mAttached && mPtr != 0)
        {
            jniDestroy (mPtr);
        }
        // Zeroing the pointer makes release() idempotent. A later finalize(), or a second
        // release(), sees mPtr 0 and never destroys the same array twice. After this point
        // getObject() returns null, but every other accessor still passes 0 to the native side.
        mPtr = 0;
    }

    /**
     * Declared to throw, but release() is the only work done. An owned array is destroyed at most
     * once because release() zeroes mPtr.
     */
    protected void finalize ()
    throws ComJniException,
           Exception
    {
        // For an owned wrapper that was never released explicitly, this is where the COM SafeArray
        // gets destroyed. When that happens depends on garbage collection, so callers that need
        // the memory back promptly should call release() themselves.
        release();
    }

    /**
     * Constructs a new SafeArray owning the given COM SafeArray. Use SafeArrayFromPtr () to create it.
     * @param  attached (IN) Unused
     * @param  ptr (IN)      Pointer to COM SafeArray
     */
    private SafeArray (boolean attached, int ptr)
    {
        // The attached argument is ignored, so mAttached keeps its default of false and this
        // wrapper owns the array: release() or finalization calls jniDestroy on it. The two
        // private constructors differ only in parameter order, so (false, ptr) lands here and owns
        // the array, while (ptr, true) lands in the other one and does not. Swapping the arguments
        // changes ownership with no compile error.
        mPtr = ptr;
    }

    /**
     * Create new SafeArray. Use attach () to create a wrapper for a SafeArray already attached to COM SafeArray
     * 
     * @param  ptr           Pointer to COM SafeArray
     * @param  attached (IN) Set true if COM SafeArray shouldn't be release when wrapper is deleted
     */
    private SafeArray (int ptr, boolean attached) 
    {
        mPtr = ptr;
        // Only attach() reaches this constructor with attached set to true. Such a wrapper never
        // destroys the COM SafeArray: release() only forgets the pointer, so whoever handed the
        // pointer in still owns the array.
        mAttached = attached;
    }
    /**
     * Returns the new SAFEARRAY pointer. The constructors store it directly in mPtr.
     */
    private static native int jniCreate(int[] lengths, int[] lbounds, short vt) throws ComJniException;
    private static native int jniCreateEx( int[] lengths, int[] lbounds, int pIRecInfo) throws ComJniException;
    /**
     * Called only from release(), and only for owned, non-zero pointers.
     */
    private static native int jniDestroy(int pSafeArray) throws ComJniException;
    private static native short jnigetvt(int pSafeArray) throws ComJniException;
    /**
     * The dimension argument is passed unchanged from getLBound.
     */
    private static native int jnigetLBound(int pSafeArray, int dimension) throws ComJniException;
    private static native int jnigetUBound(int pSafeArray, int dimension) throws ComJniException;
    private static native int jnigetDim(int pSafeArray);
    private static native int jniGetSize(int pSafeArray, int dim);
    private static native int[] jniGetBounds(int pSafeArray) throws ComJniException;
    /**
     * Returns a new array pointer that SafeArrayCopy hands to an owning wrapper.
     */
    private static native int jniCopy(int pSafeArray) throws ComJniException;
    /**
     * The same six-argument layout is shared by every jniSet...Vector method.
     */
    private static native void jniSetBooleanVector(int pSafeArray, boolean[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetByteVector(int pSafeArray, byte[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetLongVector(int pSafeArray, long[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetShortVector(int pSafeArray, short[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetIntVector(int pSafeArray, int[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetFloatVector(int pSafeArray, float[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetDoubleVector(int pSafeArray, double[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    /**
     * The (indexSrc, lengthDest) pair is shared by every jniGet...Vector method.
     */
    private static native boolean[] jniGetBooleanVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native byte[] jniGetByteVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native short[] jniGetShortVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native int[] jniGetIntVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native long[] jniGetLongVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native float[] jniGetFloatVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native double[] jniGetDoubleVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native int jniCreateBooleanVector(boolean[] array, short vt) throws ComJniException;
    private static native int jniCreateByteVector(byte[] array, short vt) throws ComJniException;
    private static native int jniCreateShortVector(short[] array, short vt) throws ComJniException;
    private static native int jniCreateIntVector(int[] array, short vt) throws ComJniException;
    private static native int jniCreateLongVector(long[] array, short vt) throws ComJniException;
    private static native int jniCreateFloatVector(float[] array, short vt) throws ComJniException;
    private static native int jniCreateDoubleVector(double[] array, short vt) throws ComJniException;
    private static native int jniCreateVectorFromString(String array) throws ComJniException;
    private static native String jniGetStringFromVector(int pSafeArray) throws ComJniException;
    private static native void jniSetBoolean(int pSafeArray, int index, boolean value) throws ComJniException;
    private static native void jniSetBooleanEx(int pSafeArray, int[] indices, boolean value) throws ComJniException;
    private static native boolean jniGetBoolean(int pSafeArray, int index) throws ComJniException;
    private static native boolean jniGetBooleanEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native void jniSetByte(int pSafeArray, int index, byte value) throws ComJniException;
    private static native void jniSetByteEx(int pSafeArray, int[] indices, byte value) throws ComJniException;
    private static native byte jniGetByte(int pSafeArray, int index) throws ComJniException;
    private static native byte jniGetByteEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native void jniSetShort(int pSafeArray, int index, short value) throws ComJniException;
    private static native void jniSetShortEx(int pSafeArray, int[] indices, short value) throws ComJniException;
    private static native short jniGetShort(int pSafeArray, int index) throws ComJniException;
    private static native short jniGetShortEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native void jniSetInt(int pSafeArray, int index, int value) throws ComJniException;
    private static native void jniSetIntEx(int pSafeArray, int[] indices, int value) throws ComJniException;
    private static native int jniGetInt(int pSafeArray, int index) throws ComJniException;
    private static native int jniGetIntEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native void jniSetLong(int pSafeArray, int index, long value) throws ComJniException;
    private static native void jniSetLongEx(int pSafeArray, int[] indices, long value) throws ComJniException;
    private static native long jniGetLong(int pSafeArray, int index) throws ComJniException;
    private static native long jniGetLongEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native void jniSetFloat(int pSafeArray, int index, float value) throws ComJniException;
    private static native void jniSetFloatEx(int pSafeArray, int[] indices, float value) throws ComJniException;
    private static native float jniGetFloat(int pSafeArray, int index) throws ComJniException;
    private static native float jniGetFloatEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native void jniSetDouble(int pSafeArray, int index, double value) throws ComJniException;
    private static native void jniSetDoubleEx(int pSafeArray, int[] indices, double value) throws ComJniException;
    private static native double jniGetDouble(int pSafeArray, int index) throws ComJniException;
    private static native double jniGetDoubleEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native int jniCreateStringVector(String[] array, short vt) throws ComJniException;
    private static native String[] jniGetStringVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native void jniSetStringVector(int pSafeArray, String[] array, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetString(int pSafeArray, int index, String value) throws ComJniException;
    private static native void jniSetStringEx(int pSafeArray, int[] indices, String value) throws ComJniException;
    private static native String jniGetString(int pSafeArray, int index) throws ComJniException;
    private static native String jniGetStringEx(int pSafeArray, int[] indices) throws ComJniException;
    /**
     * Takes raw Variant pointers gathered in Java, not Variant objects.
     */
    private static native int jniCreateVariantVector(int[] ptr, short vt) throws ComJniException;
    private static native int[] jniGetVariantVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native void jniSetVariantVector(int pSafeArray, int[] ptr, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetVariant(int pSafeArray, int index, int pVariant) throws ComJniException;
    private static native void jniSetVariantEx(int pSafeArray, int[] indices, int pVariant) throws ComJniException;
    private static native int jniGetVariant(int pSafeArray, int index) throws ComJniException;
    private static native int jniGetVariantEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native int jniCreateIUnknownVector(int[] ptr, short vt) throws ComJniException;
    private static native int[] jniGetIUnknownVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native void jniSetIUnknownVector(int pSafeArray, int[] ptr, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetIUnknown(int pSafeArray, int index, int pUnknown) throws ComJniException;
    private static native void jniSetIUnknownEx(int pSafeArray, int[] indices, int pUnknown) throws ComJniException;
    private static native int jniGetIUnknown(int pSafeArray, int index) throws ComJniException;
    private static native int jniGetIUnknownEx(int pSafeArray, int[] indices) throws ComJniException;
    private static native int jniCreateIDispatchVector(int[] ptr, short vt) throws ComJniException;
    private static native int[] jniGetIDispatchVector(int pSafeArray, int indexSrc, int lengthDest) throws ComJniException;
    private static native void jniSetIDispatchVector(int pSafeArray, int[] ptr, int indexSrc, int lengthDest, int offsetDest, boolean fLog) throws ComJniException;
    private static native void jniSetIDispatch(int pSafeArray, int index, int pDispatch) throws ComJniException;
    private static native void jniSetIDispatchEx(int pSafeArray, int[] indices, int pDispatch) throws ComJniException;
    private static native int jniGetIDispatch(int pSafeArray, int index) throws ComJniException;
    private static native int jniGetIDispatchEx(int pSafeArray, int[] indices) throws ComJniException;
    /**
     * Returns a raw pointer that getIRecordInfo wraps.
     */
    private static native int jniGetIRecordInfo(int pSafeArray) throws ComJniException;
    /**
     * Returns the data address that AccessData() hands back to its caller.
     */
    private static native int jniAccessData(int pSafeArray) throws ComJniException;
    private static native void jniUnaccessData(int pSafeArray) throws ComJniException;
    
    /**
     * Package-visible helper. It fails hard when the class is absent instead of returning null.
     */
    static Class classForName (String name)
    {
        try
        {
            // Class.forName also initialises the class it loads.
            Class forname = Class.forName (name);
            return forname;
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an Error, so callers such as
            // getObject() need no extra throws clause. The original message is kept but the cause
            // is not chained.
            throw new java.lang.NoClassDefFoundError (e.getMessage ());
        }
    }
}
