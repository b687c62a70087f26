/*
 * Wraps a native interface pointer, through the IUnknownJCW constructors, so that Java code can
 * call the property-fetch method of IAccPropServer. The factory methods choose a constructor,
 * which either keeps the pointer as given or queries it for IAccPropServer.IID. getPropValue packs
 * its parameters into Variant objects, invokes the method through the inherited vtblCall, copies
 * the out-values back into the caller's arrays and then releases each argument Variant.
 */
package com.obtenex.oleacc.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.oleacc.IAccPropServer;
import com.obtenex.util.Guid;

public class IAccPropServerJCW
                extends IUnknownJCW
                                        implements IAccPropServer, IUnknown
{
    
    //***********************************************************************
    // factory methods
    //***********************************************************************
	public static IAccPropServer getIAccPropServerFromComPtr(int comPtr, boolean addRef)
												  throws ComJniException {
	// A zero pointer gives null instead of a wrapper; otherwise the pointer is stored without a
	// QueryInterface and is AddRef-ed only when addRef is true.
	if (comPtr == 0) return null;
	return new IAccPropServerJCW(comPtr, addRef);
	}
	public static IAccPropServer getIAccPropServerFromComPtr(int comPtr)
												  throws ComJniException {
	if (comPtr == 0) return null;
	// This overload queries comPtr for IAccPropServer.IID and keeps the returned pointer, leaving
	// the caller's own reference to comPtr untouched.
	return new IAccPropServerJCW(comPtr);
	}
 
	public static IAccPropServer getIAccPropServerFromUnknown(IUnknown unknown)
												  throws ComJniException {
	if (unknown == null) return null;
	return new IAccPropServerJCW(unknown);
	}
 
	/**
	 * fail arrives at IUnknownJCW(int, Guid, boolean) as its release flag, so comPtr is queried
	 * for IAccPropServer.IID and, when fail is true, comPtr itself is released once the query has
	 * returned.
	 */
	public static IAccPropServer convertComPtrToIAccPropServer(int comPtr, boolean fail)
												  throws ComJniException {
	if (comPtr == 0) return null;
	return new IAccPropServerJCW(comPtr, true, fail);
	}
 
    protected IAccPropServerJCW(int comPtr, boolean addRef)
								              throws ComJniException { 
	super(comPtr, addRef); 
	}
    protected IAccPropServerJCW(int comPtr)
								              throws ComJniException { 
	super(comPtr, IAccPropServer.IID); 
	}
    protected IAccPropServerJCW(int comPtr, Guid iid)
								              throws ComJniException { 
	super(comPtr, iid); 
	}
    protected IAccPropServerJCW(IUnknown unk)
								              throws ComJniException { 
	super(unk, IAccPropServer.IID); 
	}
    protected IAccPropServerJCW(IUnknown unk, Guid iid)
								              throws ComJniException { 
	super(unk, iid); 
	}
    protected IAccPropServerJCW(int comPtr, boolean addRef, boolean fail)
								              throws ComJniException { 
	super(comPtr, IAccPropServer.IID, fail); 
	}
    protected IAccPropServerJCW(int comPtr, Guid iid, boolean fail)
								              throws ComJniException { 
	super(comPtr, iid, fail); 
	}
    
    //***********************************************************************
    // implementation:  member functions of IAccPropServer
    //***********************************************************************
    
        public  void getPropValue(byte[] pIDString,
                                  int dwIDStringLen,
                                  Guid idProp,
                                  Variant[] pvarValue,
                                  int[] pfHasProp) throws ComJniException {
		// A one-element byte or int array goes in as a single Variant with a true last flag, and
		// its value is read back after the call; any other array is wrapped C-style. pvarValue
		// must have at least one element, because pvarValue[0] is read here.
		Variant[] args = new Variant[] {
                (pIDString!=null && pIDString.length == 1)
                    ? (new Variant(pIDString[0], (short) 17, true))
                    : Variant.wrapCStyleArray(pIDString, (short) 17),
                new Variant(dwIDStringLen, (short) 19, false),
                new Variant(idProp, false),
                new Variant(pvarValue[0], true),
                (pfHasProp!=null && pfHasProp.length == 1)
                    ? (new Variant(pfHasProp[0], (short) 3, true))
                    : Variant.wrapCStyleArray(pfHasProp, (short) 3),
			};

	vtblCall(12, args, IAccPropServer.IID);
            if (pIDString!=null && pIDString.length == 1) {
                pIDString[0] = args[0].getByte();
            } else {
                args[0].getCStyleArrayValues(pIDString);
            }
            // The Variant that comes back through args[3] replaces pvarValue[0]; these write-backs
            // run only if vtblCall returns normally.
            pvarValue[0] = args[3].getVariant();
            if (pfHasProp!=null && pfHasProp.length == 1) {
                pfHasProp[0] = args[4].getInt();
            } else {
                args[4].getCStyleArrayValues(pfHasProp);
            }

            // Release comes last because the getters above still read from these Variants.
            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        
}
