/*
 * Implements IAcroAXDocShim by turning each Java call into a vtable call on the wrapped object.
 * Every method follows one pattern. It builds an array of Variant arguments, calls vtblCall with a
 * byte offset and the interface IID, reads any output argument, then releases every Variant.
 * Arguments built with a final true are the ones read back after the call; those built with false
 * carry input only. The static factories and protected constructors choose how the pointer is
 * adopted, and AcroPDF inherits all of this.
 */
package jcw.AcroPDFLib.jcw;

/**
 * Implementation class for public COM Automation interface IAcroAXDocShim
 */
public class IAcroAXDocShimJCW
	extends com.obtenex.comjni.jcw.IDispatchJCW
	implements jcw.AcroPDFLib.IAcroAXDocShim, com.obtenex.comjni.IDispatch {
	/**
	 * Each factory returns null for a zero pointer or a null IUnknown rather than wrapping it.
	 */
	public static jcw.AcroPDFLib.IAcroAXDocShim getIAcroAXDocShimFromComPtr(int comPtr, boolean bAddRef)
		throws com.obtenex.comjni.ComJniException {
		return comPtr == 0 ? null : new jcw.AcroPDFLib.jcw.IAcroAXDocShimJCW(comPtr, bAddRef);
	}

	public static jcw.AcroPDFLib.IAcroAXDocShim getIAcroAXDocShimFromComPtr(int comPtr)
		throws com.obtenex.comjni.ComJniException {
		return comPtr == 0 ? null : new jcw.AcroPDFLib.jcw.IAcroAXDocShimJCW(comPtr);
	}

	public static jcw.AcroPDFLib.IAcroAXDocShim getIAcroAXDocShimFromUnknown(com.obtenex.comjni.IUnknown unk)
		throws com.obtenex.comjni.ComJniException {
		return unk == null ? null : new jcw.AcroPDFLib.jcw.IAcroAXDocShimJCW(unk);
	}

	/**
	 * Passes true for bAddRef and forwards bImplicitRelease.
	 */
	public static jcw.AcroPDFLib.IAcroAXDocShim convertComPtrToIAcroAXDocShim(int comPtr, boolean bImplicitRelease)
		throws com.obtenex.comjni.ComJniException {
		return comPtr == 0 ? null : new jcw.AcroPDFLib.jcw.IAcroAXDocShimJCW(comPtr, true, bImplicitRelease);
	}

	/**
	 * Constructors without a Guid supply IAcroAXDocShim.IID, except this one, which forwards only
	 * bRelease.
	 */
	protected IAcroAXDocShimJCW(int comPtr, boolean bRelease)
		throws com.obtenex.comjni.ComJniException {
		super(comPtr, bRelease);
	}

	protected IAcroAXDocShimJCW(int comPtr)
		throws com.obtenex.comjni.ComJniException {
		// Supplies IAcroAXDocShim.IID as the interface to use for the raw pointer.
		super(comPtr, jcw.AcroPDFLib.IAcroAXDocShim.IID);
	}

	/**
	 * The Guid overloads pass the caller's interface ID to the superclass in place of
	 * IAcroAXDocShim.IID.
	 */
	protected IAcroAXDocShimJCW(int comPtr, com.obtenex.util.Guid guid)
		throws com.obtenex.comjni.ComJniException {
		super(comPtr, guid);
	}

	protected IAcroAXDocShimJCW(com.obtenex.comjni.IUnknown unk)
		throws com.obtenex.comjni.ComJniException {
		// Same as the pointer form, but starting from an existing IUnknown.
		super(unk, jcw.AcroPDFLib.IAcroAXDocShim.IID);
	}

	protected IAcroAXDocShimJCW(com.obtenex.comjni.IUnknown unk, com.obtenex.util.Guid guid)
		throws com.obtenex.comjni.ComJniException {
		super(unk, guid);
	}

	/**
	 * Forwards IAcroAXDocShim.IID and bImplicitRelease to the superclass.
	 */
	protected IAcroAXDocShimJCW(int comPtr, boolean bAddRef, boolean bImplicitRelease)
		throws com.obtenex.comjni.ComJniException {
		super(comPtr, jcw.AcroPDFLib.IAcroAXDocShim.IID, bImplicitRelease);
	}

	protected IAcroAXDocShimJCW(int comPtr, com.obtenex.util.Guid guid, boolean bImplicitRelease)
		throws com.obtenex.comjni.ComJniException {
		super(comPtr, guid, bImplicitRelease);
	}


	/**
	 * Property read done as a call whose only argument receives the value.
	 */
	public String getSrc()
		throws com.obtenex.comjni.ComJniException {
		// Starts as null and only shapes the VT_BSTR output slot that the object fills.
		String lpSrc = null;

		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// The true flag makes this the argument read back after the call.
		_args[0] = new com.obtenex.comjni.Variant(lpSrc, (short) 8 /* VT_BSTR */, true);
		// Offset 28 is the first slot after the seven IUnknown and IDispatch methods at 4 bytes
		// each. Each following method uses the next 4-byte step, up to 152.
		vtblCall(28, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// The result is taken before the loop below releases the Variants that hold it.
		String retVal = _args[0].getString();

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			// Runs after every read, so no argument is used once it is released.
			_args[i].release();
		}
		return retVal;
	}

	public void setSrc(String rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// False means input only; nothing is read back.
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 8 /* VT_BSTR */, false);
		vtblCall(32, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	/**
	 * Passes the file name in and gets its boolean outcome through the second argument.
	 */
	public boolean loadFile(String fileName)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[2];
		_args[0] = new com.obtenex.comjni.Variant(fileName, (short) 8 /* VT_BSTR */, false);
		// Output slot for the result, initialized to false and read after the call.
		_args[1] = new com.obtenex.comjni.Variant(false, true);
		vtblCall(36, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// The result comes from the second argument, not from a return value of vtblCall.
		boolean retVal = _args[1].getBoolean();

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}
		return retVal;
	}

	public void setShowToolbar(boolean showToolbar)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Built with the boolean constructor, so no VARIANT type code is given here.
		_args[0] = new com.obtenex.comjni.Variant(showToolbar, false);
		vtblCall(40, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void gotoFirstPage()
		throws com.obtenex.comjni.ComJniException {
		// An empty array still goes to vtblCall; the release loop then does nothing.
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		vtblCall(44, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void gotoLastPage()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		// Same shape as gotoFirstPage, differing only in offset 48.
		vtblCall(48, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void gotoNextPage()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		vtblCall(52, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void gotoPreviousPage()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		// At 56 this is the last of the four page-step slots that start at 44.
		vtblCall(56, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setCurrentPage(int rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Type code 3 (VT_I4) sends the page number as a 32-bit integer.
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 3 /* VT_I4 */, false);
		vtblCall(60, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void goForwardStack()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		// goForwardStack and goBackwardStack use adjacent slots 64 and 68 and take no arguments.
		vtblCall(64, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void goBackwardStack()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		vtblCall(68, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setPageMode(String rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Not checked here; the string goes to the object unchanged as a VT_BSTR.
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 8 /* VT_BSTR */, false);
		vtblCall(72, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setLayoutMode(String rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Same single VT_BSTR form as setPageMode, at offset 76.
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 8 /* VT_BSTR */, false);
		vtblCall(76, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setNamedDest(String rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// The destination name goes as a VT_BSTR and is not checked here.
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 8 /* VT_BSTR */, false);
		vtblCall(80, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void print()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		// print and printWithDialog take no arguments and differ only in slot.
		vtblCall(84, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void printWithDialog()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		vtblCall(88, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setZoom(float rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Float constructor with no type code, unlike the VT_I4 integer arguments.
		_args[0] = new com.obtenex.comjni.Variant(rhs, false);
		vtblCall(92, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setZoomScroll(float lpzoom, float lpxScroll, float lpyScroll)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[3];
		// Array order matches parameter order: zoom, then the x scroll, then the y scroll.
		_args[0] = new com.obtenex.comjni.Variant(lpzoom, false);
		_args[1] = new com.obtenex.comjni.Variant(lpxScroll, false);
		_args[2] = new com.obtenex.comjni.Variant(lpyScroll, false);
		vtblCall(96, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setView(String rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 8 /* VT_BSTR */, false);
		// setView sends one VT_BSTR; setViewScroll below adds a float offset to the same kind of
		// string.
		vtblCall(100, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setViewScroll(String rhs, float lpoffset)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[2];
		_args[0] = new com.obtenex.comjni.Variant(rhs, (short) 8 /* VT_BSTR */, false);
		// Mixed types in one call: a VT_BSTR followed by a float.
		_args[1] = new com.obtenex.comjni.Variant(lpoffset, false);
		vtblCall(104, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setViewRect(float x1, float y1, float x2, float y2)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[4];
		// The four values go in x1, y1, x2, y2 order and are not checked or reordered here.
		_args[0] = new com.obtenex.comjni.Variant(x1, false);
		_args[1] = new com.obtenex.comjni.Variant(y1, false);
		_args[2] = new com.obtenex.comjni.Variant(x2, false);
		_args[3] = new com.obtenex.comjni.Variant(y2, false);
		vtblCall(108, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void printPages(int from, int to)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[2];
		// Page bounds are passed as given, with no check that from is not greater than to.
		_args[0] = new com.obtenex.comjni.Variant(from, (short) 3 /* VT_I4 */, false);
		_args[1] = new com.obtenex.comjni.Variant(to, (short) 3 /* VT_I4 */, false);
		vtblCall(112, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void printPagesFit(int from, int to, boolean shrinkToFit)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[3];
		_args[0] = new com.obtenex.comjni.Variant(from, (short) 3 /* VT_I4 */, false);
		_args[1] = new com.obtenex.comjni.Variant(to, (short) 3 /* VT_I4 */, false);
		// The shrink flag is the third argument, after the two VT_I4 page bounds.
		_args[2] = new com.obtenex.comjni.Variant(shrinkToFit, false);
		vtblCall(116, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void printAll()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[0];
		// printAll and printAllFit sit at offsets 120 and 124.
		vtblCall(120, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void printAllFit(boolean shrinkToFit)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Differs from printAll only by this boolean argument and the slot.
		_args[0] = new com.obtenex.comjni.Variant(shrinkToFit, false);
		vtblCall(124, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setShowScrollbars(boolean showScrollbars)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		_args[0] = new com.obtenex.comjni.Variant(showScrollbars, false);
		// Same boolean argument form as setShowToolbar, at offset 128.
		vtblCall(128, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public com.obtenex.comjni.Variant getVersions()
		throws com.obtenex.comjni.ComJniException {
		// Empty Variant wrapped as the output argument that the object fills.
		com.obtenex.comjni.Variant v = new com.obtenex.comjni.Variant();

		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// The true flag marks this as the read-back slot, as in getSrc.
		_args[0] = new com.obtenex.comjni.Variant(v, true);
		vtblCall(132, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// getVariant returns what the object wrote, and it is taken before the release loop.
		com.obtenex.comjni.Variant retVal = _args[0].getVariant();

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}
		return retVal;
	}

	public void setCurrentHightlight(int a, int b, int c, int d)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[4];
		// Same four VT_I4 arguments as setCurrentHighlight, sent to slot 136 instead of 140.
		_args[0] = new com.obtenex.comjni.Variant(a, (short) 3 /* VT_I4 */, false);
		_args[1] = new com.obtenex.comjni.Variant(b, (short) 3 /* VT_I4 */, false);
		_args[2] = new com.obtenex.comjni.Variant(c, (short) 3 /* VT_I4 */, false);
		_args[3] = new com.obtenex.comjni.Variant(d, (short) 3 /* VT_I4 */, false);
		vtblCall(136, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void setCurrentHighlight(int a, int b, int c, int d)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[4];
		_args[0] = new com.obtenex.comjni.Variant(a, (short) 3 /* VT_I4 */, false);
		_args[1] = new com.obtenex.comjni.Variant(b, (short) 3 /* VT_I4 */, false);
		_args[2] = new com.obtenex.comjni.Variant(c, (short) 3 /* VT_I4 */, false);
		_args[3] = new com.obtenex.comjni.Variant(d, (short) 3 /* VT_I4 */, false);
		// Slot 140, one step past setCurrentHightlight.
		vtblCall(140, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public void postMessage(com.obtenex.comjni.Variant message)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// createVTblVArg, inherited from IDispatchJCW, builds the argument from a Variant the
		// caller already holds.
		_args[0] = createVTblVArg(message);
		vtblCall(144, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

	public com.obtenex.comjni.Variant getMessageHandler()
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant v = new com.obtenex.comjni.Variant();

		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Same output pattern as getVersions, at slot 148.
		_args[0] = new com.obtenex.comjni.Variant(v, true);
		vtblCall(148, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		com.obtenex.comjni.Variant retVal = _args[0].getVariant();

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}
		return retVal;
	}

	public void setMessageHandler(com.obtenex.comjni.Variant rhs)
		throws com.obtenex.comjni.ComJniException {
		com.obtenex.comjni.Variant[] _args = new com.obtenex.comjni.Variant[1];
		// Passed the same way as the argument of postMessage, at the last slot, 152.
		_args[0] = createVTblVArg(rhs);
		vtblCall(152, _args, jcw.AcroPDFLib.IAcroAXDocShim.IID);

		// Release the VARIANT args
		for (int i = 0; i < _args.length; i++) {
			_args[i].release();
		}

	}

};
