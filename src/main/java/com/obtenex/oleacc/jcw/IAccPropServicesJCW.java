/*
 * Exposes the IAccPropServices methods of a native COM object to Java by packing each call into
 * Variant arguments and dispatching it through the inherited vtblCall with IAccPropServices.IID.
 * Every method follows the same sequence: build the Variant array in the callee's parameter order,
 * make the call, copy back any value the callee may have written into caller-supplied arrays, Guid
 * holders or NativeMemory and, when the call returns normally, release all argument Variants. The
 * factory method and constructor chosen decide ownership of the pointer, which IUnknownJCW holds
 * and all calls go through.
 */
package com.obtenex.oleacc.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.NativeMemory;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.oleacc.IAccPropServer;
import com.obtenex.oleacc.IAccPropServices;
import com.obtenex.oleacc._RemotableHandle;
import com.obtenex.util.Guid;

public class IAccPropServicesJCW
                extends IUnknownJCW
                                        implements IAccPropServices, IUnknown
{
    
    //***********************************************************************
    // factory methods
    //***********************************************************************
	public static IAccPropServices getIAccPropServicesFromComPtr(int comPtr, boolean addRef)
												  throws ComJniException {
	// Zero gives null. A nonzero pointer is stored as is, without a QueryInterface, and is
	// AddRef-ed only when addRef is true.
	if (comPtr == 0) return null;
	return new IAccPropServicesJCW(comPtr, addRef);
	}
	public static IAccPropServices getIAccPropServicesFromComPtr(int comPtr)
												  throws ComJniException {
	if (comPtr == 0) return null;
	// This overload queries comPtr for IAccPropServices.IID and stores the returned pointer; the
	// caller's reference to comPtr stays as it was.
	return new IAccPropServicesJCW(comPtr);
	}
 
	public static IAccPropServices getIAccPropServicesFromUnknown(IUnknown unknown)
												  throws ComJniException {
	if (unknown == null) return null;
	return new IAccPropServicesJCW(unknown);
	}
 
	public static IAccPropServices convertComPtrToIAccPropServices(int comPtr, boolean fail)
												  throws ComJniException {
	if (comPtr == 0) return null;
	// The boolean passed as fail becomes the release flag of IUnknownJCW(int, Guid, boolean), so
	// with fail true the incoming comPtr is released after the query for IAccPropServices.IID has
	// returned.
	return new IAccPropServicesJCW(comPtr, true, fail);
	}
 
    protected IAccPropServicesJCW(int comPtr, boolean addRef)
								              throws ComJniException { 
	super(comPtr, addRef); 
	}
    protected IAccPropServicesJCW(int comPtr)
								              throws ComJniException { 
	super(comPtr, IAccPropServices.IID); 
	}
    protected IAccPropServicesJCW(int comPtr, Guid iid)
								              throws ComJniException { 
	super(comPtr, iid); 
	}
    protected IAccPropServicesJCW(IUnknown unk)
								              throws ComJniException { 
	super(unk, IAccPropServices.IID); 
	}
    protected IAccPropServicesJCW(IUnknown unk, Guid iid)
								              throws ComJniException { 
	super(unk, iid); 
	}
    protected IAccPropServicesJCW(int comPtr, boolean addRef, boolean fail)
								              throws ComJniException { 
	super(comPtr, IAccPropServices.IID, fail); 
	}
    protected IAccPropServicesJCW(int comPtr, Guid iid, boolean fail)
								              throws ComJniException { 
	super(comPtr, iid, fail); 
	}
    
    //***********************************************************************
    // implementation:  member functions of IAccPropServices
    //***********************************************************************
    
        public  void setPropValue(byte[] pIDString,
                                  int dwIDStringLen,
                                  Guid idProp,
                                  Variant v) throws ComJniException {
		// The identity string is passed as bytes. A single byte becomes one Variant whose value is
		// read back after the call; any other array is wrapped C-style. dwIDStringLen is passed
		// separately and is not compared with the array length here. v goes through
		// createVTblVArg, whose wrapper keeps v reachable until it is released below.
		Variant[] args = new Variant[] {
                (pIDString!=null && pIDString.length == 1)
                    ? (new Variant(pIDString[0], (short) 17, true))
                    : Variant.wrapCStyleArray(pIDString, (short) 17),
                new Variant(dwIDStringLen, (short) 19, false),
                new Variant(idProp, false),
                createVTblVArg(v),
			};

	vtblCall(12, args, IAccPropServices.IID);
            // pIDString is copied back even though this method only sets a value, so the caller's
            // array receives whatever the argument holds after the call.
            if (pIDString!=null && pIDString.length == 1) {
                pIDString[0] = args[0].getByte();
            } else {
                args[0].getCStyleArrayValues(pIDString);
            }

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setPropServer(byte[] pIDString,
                                   int dwIDStringLen,
                                   Guid[] paProps,
                                   int cProps,
                                   IAccPropServer pServer,
                                   int ap) throws ComJniException {
		// Only paProps[0] is packed, as a Variant that is read back, with the count cProps passed
		// alongside, so paProps needs at least one element. pServer and ap are plain inputs and
		// are never read back.
		Variant[] args = new Variant[] {
                (pIDString!=null && pIDString.length == 1)
                    ? (new Variant(pIDString[0], (short) 17, true))
                    : Variant.wrapCStyleArray(pIDString, (short) 17),
                new Variant(dwIDStringLen, (short) 19, false),
                new Variant(paProps[0], true),
                new Variant(cProps, (short) 22, false),
                new Variant(pServer, false),
                new Variant(ap, (short) 3, false),
			};

	vtblCall(16, args, IAccPropServices.IID);
            if (pIDString!=null && pIDString.length == 1) {
                pIDString[0] = args[0].getByte();
            } else {
                args[0].getCStyleArrayValues(pIDString);
            }
            // paProps[0] is replaced by the Guid taken from the argument; the other entries of
            // paProps are left as they were.
            paProps[0] = args[2].getGuid();

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void clearProps(byte[] pIDString,
                                int dwIDStringLen,
                                Guid[] paProps,
                                int cProps) throws ComJniException {
		// Takes the same identity-string and property-list arguments as setPropServer, without the
		// server and ap, and dispatches to vtable slot 20.
		Variant[] args = new Variant[] {
                (pIDString!=null && pIDString.length == 1)
                    ? (new Variant(pIDString[0], (short) 17, true))
                    : Variant.wrapCStyleArray(pIDString, (short) 17),
                new Variant(dwIDStringLen, (short) 19, false),
                new Variant(paProps[0], true),
                new Variant(cProps, (short) 22, false),
			};

	vtblCall(20, args, IAccPropServices.IID);
            if (pIDString!=null && pIDString.length == 1) {
                pIDString[0] = args[0].getByte();
            } else {
                args[0].getCStyleArrayValues(pIDString);
            }
            paProps[0] = args[2].getGuid();

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setHwndProp(_RemotableHandle hwnd,
                                 int idObject,
                                 int idChild,
                                 Guid idProp,
                                 Variant v) throws ComJniException {
		// The window handle goes in through createByRefWrapper on the native buffer of the
		// _RemotableHandle, and a null hwnd is sent as buffer 0. Nothing is read back after this
		// call, so only the release loop follows it.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hwnd==null)?0:hwnd.getBuffer()),
                new Variant(idObject, (short) 19, false),
                new Variant(idChild, (short) 19, false),
                new Variant(idProp, false),
                createVTblVArg(v),
			};

	vtblCall(24, args, IAccPropServices.IID);
            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setHwndPropStr(_RemotableHandle hwnd,
                                    int idObject,
                                    int idChild,
                                    Guid idProp,
                                    String str) throws ComJniException {
		// Same layout as setHwndProp, except that the value is a Java String turned into a Variant
		// by its constructor, so no createVTblVArg wrapper is involved.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hwnd==null)?0:hwnd.getBuffer()),
                new Variant(idObject, (short) 19, false),
                new Variant(idChild, (short) 19, false),
                new Variant(idProp, false),
                new Variant(str, (short) 31, false),
			};

	vtblCall(28, args, IAccPropServices.IID);
            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setHwndPropServer(_RemotableHandle hwnd,
                                       int idObject,
                                       int idChild,
                                       Guid[] paProps,
                                       int cProps,
                                       IAccPropServer pServer,
                                       int ap) throws ComJniException {
		// The handle and the object and child ids come before the property-list, server and ap
		// arguments used by setPropServer, so paProps[0] sits at index 3 here instead of 2.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hwnd==null)?0:hwnd.getBuffer()),
                new Variant(idObject, (short) 19, false),
                new Variant(idChild, (short) 19, false),
                new Variant(paProps[0], true),
                new Variant(cProps, (short) 22, false),
                new Variant(pServer, false),
                new Variant(ap, (short) 3, false),
			};

	vtblCall(32, args, IAccPropServices.IID);
            // Index 3 must match the position of paProps[0] in args above; reordering the
            // arguments means changing this index too.
            paProps[0] = args[3].getGuid();

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void clearHwndProps(_RemotableHandle hwnd,
                                    int idObject,
                                    int idChild,
                                    Guid[] paProps,
                                    int cProps) throws ComJniException {
		// Handle-based counterpart of clearProps: paProps[0] is again at index 3 and is copied
		// back after the call.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hwnd==null)?0:hwnd.getBuffer()),
                new Variant(idObject, (short) 19, false),
                new Variant(idChild, (short) 19, false),
                new Variant(paProps[0], true),
                new Variant(cProps, (short) 22, false),
			};

	vtblCall(36, args, IAccPropServices.IID);
            paProps[0] = args[3].getGuid();

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void composeHwndIdentityString(_RemotableHandle hwnd,
                                               int idObject,
                                               int idChild,
                                               NativeMemory ppIDString,
                                               int[] pdwIDStringLen) throws ComJniException {
		// ppIDString is handed over through createPPVoidWrapper so that the callee can store a
		// pointer through it. pdwIDStringLen receives the length, as a single read-back value when
		// it has one element and as a C-style array otherwise.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hwnd==null)?0:hwnd.getBuffer()),
                new Variant(idObject, (short) 19, false),
                new Variant(idChild, (short) 19, false),
                Variant.createPPVoidWrapper(ppIDString),
                (pdwIDStringLen!=null && pdwIDStringLen.length == 1)
                    ? (new Variant(pdwIDStringLen[0], (short) 19, true))
                    : Variant.wrapCStyleArray(pdwIDStringLen, (short) 19),
			};

	vtblCall(40, args, IAccPropServices.IID);
            // The pointer the callee wrote is taken from the wrapper into ppIDString; this has to
            // happen before args[3] is released in the loop below.
            args[3].getPPVoidReturnValue(ppIDString);
            if (pdwIDStringLen!=null && pdwIDStringLen.length == 1) {
                pdwIDStringLen[0] = args[4].getInt();
            } else {
                args[4].getCStyleArrayValues(pdwIDStringLen);
            }

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void decomposeHwndIdentityString(byte[] pIDString,
                                                 int dwIDStringLen,
                                                 NativeMemory ppHwnd,
                                                 int[] pidObject,
                                                 int[] pidChild) throws ComJniException {
		// Reverses composeHwndIdentityString: the byte string and its length go in, and three
		// results come out, the handle through ppHwnd and the object and child ids through the int
		// arrays. Each result is copied out after the call according to its array length.
		Variant[] args = new Variant[] {
                (pIDString!=null && pIDString.length == 1)
                    ? (new Variant(pIDString[0], (short) 17, true))
                    : Variant.wrapCStyleArray(pIDString, (short) 17),
                new Variant(dwIDStringLen, (short) 19, false),
                Variant.createPPVoidWrapper(ppHwnd),
                (pidObject!=null && pidObject.length == 1)
                    ? (new Variant(pidObject[0], (short) 19, true))
                    : Variant.wrapCStyleArray(pidObject, (short) 19),
                (pidChild!=null && pidChild.length == 1)
                    ? (new Variant(pidChild[0], (short) 19, true))
                    : Variant.wrapCStyleArray(pidChild, (short) 19),
			};

	vtblCall(44, args, IAccPropServices.IID);
            if (pIDString!=null && pIDString.length == 1) {
                pIDString[0] = args[0].getByte();
            } else {
                args[0].getCStyleArrayValues(pIDString);
            }
            // The results are read at indexes 2, 3 and 4, the positions of ppHwnd, pidObject and
            // pidChild in args above.
            args[2].getPPVoidReturnValue(ppHwnd);
            if (pidObject!=null && pidObject.length == 1) {
                pidObject[0] = args[3].getInt();
            } else {
                args[3].getCStyleArrayValues(pidObject);
            }
            if (pidChild!=null && pidChild.length == 1) {
                pidChild[0] = args[4].getInt();
            } else {
                args[4].getCStyleArrayValues(pidChild);
            }

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setHmenuProp(_RemotableHandle hmenu,
                                  int idChild,
                                  Guid idProp,
                                  Variant v) throws ComJniException {
		// Menu counterpart of setHwndProp: the menu handle takes the place of the window handle
		// and there is no idObject, so v sits at index 3.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hmenu==null)?0:hmenu.getBuffer()),
                new Variant(idChild, (short) 19, false),
                new Variant(idProp, false),
                createVTblVArg(v),
			};

	vtblCall(48, args, IAccPropServices.IID);
            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setHmenuPropStr(_RemotableHandle hmenu,
                                     int idChild,
                                     Guid idProp,
                                     String str) throws ComJniException {
		// String form of setHmenuProp, built like setHwndPropStr but without idObject.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hmenu==null)?0:hmenu.getBuffer()),
                new Variant(idChild, (short) 19, false),
                new Variant(idProp, false),
                new Variant(str, (short) 31, false),
			};

	vtblCall(52, args, IAccPropServices.IID);
            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void setHmenuPropServer(_RemotableHandle hmenu,
                                        int idChild,
                                        Guid[] paProps,
                                        int cProps,
                                        IAccPropServer pServer,
                                        int ap) throws ComJniException {
		// With no idObject, the property list falls at index 2, the same position as in
		// setPropServer, and is read back from there.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hmenu==null)?0:hmenu.getBuffer()),
                new Variant(idChild, (short) 19, false),
                new Variant(paProps[0], true),
                new Variant(cProps, (short) 22, false),
                new Variant(pServer, false),
                new Variant(ap, (short) 3, false),
			};

	vtblCall(56, args, IAccPropServices.IID);
            paProps[0] = args[2].getGuid();

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void clearHmenuProps(_RemotableHandle hmenu,
                                     int idChild,
                                     Guid[] paProps,
                                     int cProps) throws ComJniException {
		// Menu counterpart of clearHwndProps; paProps[0] is at index 2 and is copied back.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hmenu==null)?0:hmenu.getBuffer()),
                new Variant(idChild, (short) 19, false),
                new Variant(paProps[0], true),
                new Variant(cProps, (short) 22, false),
			};

	vtblCall(60, args, IAccPropServices.IID);
            paProps[0] = args[2].getGuid();

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void composeHmenuIdentityString(_RemotableHandle hmenu,
                                                int idChild,
                                                NativeMemory ppIDString,
                                                int[] pdwIDStringLen) throws ComJniException {
		// Menu form of composeHwndIdentityString: the pointer holder is at index 2 and the length
		// at index 3.
		Variant[] args = new Variant[] {
                Variant.createByRefWrapper((hmenu==null)?0:hmenu.getBuffer()),
                new Variant(idChild, (short) 19, false),
                Variant.createPPVoidWrapper(ppIDString),
                (pdwIDStringLen!=null && pdwIDStringLen.length == 1)
                    ? (new Variant(pdwIDStringLen[0], (short) 19, true))
                    : Variant.wrapCStyleArray(pdwIDStringLen, (short) 19),
			};

	vtblCall(64, args, IAccPropServices.IID);
            // The pointer is copied into ppIDString before the arguments are released.
            args[2].getPPVoidReturnValue(ppIDString);
            if (pdwIDStringLen!=null && pdwIDStringLen.length == 1) {
                pdwIDStringLen[0] = args[3].getInt();
            } else {
                args[3].getCStyleArrayValues(pdwIDStringLen);
            }

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        public  void decomposeHmenuIdentityString(byte[] pIDString,
                                                  int dwIDStringLen,
                                                  NativeMemory ppHmenu,
                                                  int[] pidChild) throws ComJniException {
		// Decodes an identity string into a menu handle, written through ppHmenu, and a child id.
		// As elsewhere, the length-1 test on pIDString and pidChild decides between a single
		// read-back value and a C-style array.
		Variant[] args = new Variant[] {
                (pIDString!=null && pIDString.length == 1)
                    ? (new Variant(pIDString[0], (short) 17, true))
                    : Variant.wrapCStyleArray(pIDString, (short) 17),
                new Variant(dwIDStringLen, (short) 19, false),
                Variant.createPPVoidWrapper(ppHmenu),
                (pidChild!=null && pidChild.length == 1)
                    ? (new Variant(pidChild[0], (short) 19, true))
                    : Variant.wrapCStyleArray(pidChild, (short) 19),
			};

	vtblCall(68, args, IAccPropServices.IID);
            if (pIDString!=null && pIDString.length == 1) {
                pIDString[0] = args[0].getByte();
            } else {
                args[0].getCStyleArrayValues(pIDString);
            }
            args[2].getPPVoidReturnValue(ppHmenu);
            if (pidChild!=null && pidChild.length == 1) {
                pidChild[0] = args[3].getInt();
            } else {
                args[3].getCStyleArrayValues(pidChild);
            }

            for (int i = 0; i < args.length; i++) {
                args[i].release();
            }
	}
    
        
}
