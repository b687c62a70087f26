package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.util.Guid;

import jcw.SHDocVw.IShellUIHelper;

/**
 * Wraps the IShellUIHelper COM interface. Every method builds a Variant array in IDL parameter
 * order, calls vtblCall with that method's offset, copies results out, then calls release() on
 * every entry. Overloads of one IDL method share one offset, so a changed offset must be changed
 * in every overload.
 */
public class IShellUIHelperJCW
	extends IDispatchJCW
	implements IShellUIHelper, IDispatch {
	/**
	* Creates a <code>IShellUIHelperJCW</code> wrapper for the 
	* passed COM pointer.
	*
	* @param comPtr A native COM pointer
	* @param wrapped Indicates if the passed COM pointer has already been 
	* explicitly AddRef()'d by the caller or not.
	*
	* @return The wrapper, or <code>null</code> if <code>comPtr</code> is 0.
	*
	* @throws <code>ComJniException</code> If an error occurs while attempting to 
	* resolve the native COM interface.
	*/
	public static IShellUIHelper getIShellUIHelperFromComPtr(
		int comPtr,
		boolean wrapped)
		throws ComJniException {
		// A zero pointer yields null without running a constructor, so no ComJniException arises
		// for it. This overload passes no IID to the superclass, unlike
		// getIShellUIHelperFromComPtr(int).
		return ((comPtr == 0) ? null : new IShellUIHelperJCW(comPtr, wrapped));
	}

	/**
	* Creates a <code>IShellUIHelperJCW</code> wrapper for the 
	* passed COM pointer.
	*
	* @param comPtr A native COM pointer
	*
	* @return The wrapper, or <code>null</code> if <code>comPtr</code> is 0.
	*
	* @throws <code>ComJniException</code> If an error occurs while attempting to 
	* resolve/instantiate the native COM interface.
	*/
	public static IShellUIHelper getIShellUIHelperFromComPtr(int comPtr)
		throws ComJniException {
		// Passes IShellUIHelper.IID down. By the constructor's contract, a pointer whose object
		// lacks that interface makes this throw.
		return ((comPtr == 0) ? null : new IShellUIHelperJCW(comPtr));
	}

	/**
	* Creates a <code>IShellUIHelperJCW</code> wrapper for the 
	* passed JavaCOM wrapper object.
	*
	* @param iunknown A JavaCOM <code>IUnknown</code> object wrapper instance
	*
	* @return The wrapper, or <code>null</code> if <code>iunknown</code> is
	* <code>null</code>.
	*
	* @throws <code>ComJniException</code> If an error occurs while attempting to 
	* resolve/instantiate the native COM interface.
	*/
	public static IShellUIHelper getIShellUIHelperFromUnknown(IUnknown iunknown)
		throws ComJniException {
		// A null input gives null. Otherwise the wrapper is resolved against IShellUIHelper.IID.
		return ((iunknown == null)
			? null
			: new IShellUIHelperJCW(iunknown));
	}

	/**
	* Converts a native COM interface pointer to a mapped JavaCOM interface.
	*
	* @param comPtr A native COM pointer of a properly mapped COM interface
	* @param wrapped Indicates if the passed COM pointer has already been 
	* explicitly AddRef()'d by the caller or not.
	*
	* @return A mapped JavaCOM interface instance which can be directly
	* cast to the proper COM interface type, or <code>null</code> if 
	* <code>comPtr</code> is 0.
	*
	* @throws <code>ComJniException</code> If an error occurs.
	*/
	public static IShellUIHelper convertComPtrToIShellUIHelper(
		int comPtr,
		boolean wrapped)
		throws ComJniException {
		// Unlike getIShellUIHelperFromComPtr(int, boolean), this route gives the superclass
		// IShellUIHelper.IID together with the wrapped flag.
		return ((comPtr == 0)
			? null
			: new IShellUIHelperJCW(comPtr, true, wrapped));
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(int comPtr, boolean wrapped)
		throws ComJniException {
		super(comPtr, wrapped);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(int comPtr) throws ComJniException {
		super(comPtr, IShellUIHelper.IID);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(int comPtr, Guid iid) throws ComJniException {
		super(comPtr, iid);
	}

	/**
	* @throws <code>ComJniException</code> If the JavaCOM interface instance does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(IUnknown iunknown) throws ComJniException {
		super(iunknown, IShellUIHelper.IID);
	}

	/**
	* @throws <code>ComJniException</code> If the JavaCOM interface instance does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(IUnknown iunknown, Guid iid)
		throws ComJniException {
		super(iunknown, iid);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(
		int comPtr,
		boolean addRef,
		boolean wrapped)
		throws ComJniException {
		super(comPtr, IShellUIHelper.IID, wrapped);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellUIHelperJCW(int comPtr, Guid iid, boolean wrapped)
		throws ComJniException {
		super(comPtr, iid, wrapped);
	}

	/**
	 * HRESULT ResetFirstBootMode();
	 */
	public void resetFirstBootMode() throws ComJniException {
		// With no parameters the array is empty and the release loop below runs zero times.
		Variant[] vaParams = new Variant[] {
		};
		// Offsets grow by 4 per IDL method in declaration order: 28, 32, 36, then 40 for
		// AddFavorite.
		vtblCall(28, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT ResetSafeMode();
	 */
	public void resetSafeMode() throws ComJniException {
		Variant[] vaParams = new Variant[] {
		};
		vtblCall(32, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT RefreshOfflineDesktop();
	 */
	public void refreshOfflineDesktop() throws ComJniException {
		Variant[] vaParams = new Variant[] {
		};
		vtblCall(36, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddFavorite(
	 *                     [in] BSTR url);
	 */
	public void addFavorite(String p_url) throws ComJniException {
		// The IDL declares two parameters. The absent title is still sent as a no-param Variant,
		// so the call always has two arguments.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			new Variant(Variant.createNoParam(), true)
		};
		vtblCall(40, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddFavorite(
	 *                     [in] BSTR url,
	 *                     [optional] VARIANT* title);
	 */
	public void addFavorite(String p_url, Variant[] p_title)
		throws ComJniException {
		// p_title is a one-element holder: p_title[0] supplies the value and receives what comes
		// back. A null or empty array throws before the COM call. The trailing true marks VARIANT*
		// and out slots, while BSTR inputs pass false.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [optional] */new Variant(p_title[0], true)
		};
		vtblCall(40, vaParams, IShellUIHelper.IID);
		// Copied out before the loop below calls release() on this slot.
		p_title[0] = vaParams[1].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddChannel(
	 *                    [in] BSTR url);
	 */
	public void addChannel(String p_url) throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false)
		};
		vtblCall(44, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddDesktopComponent(
	 *                             [in] BSTR url,
	 *                             [in] BSTR type,
	 *                             [in,optional] VARIANT* left,
	 *                             [in,optional] VARIANT* top,
	 *                             [in,optional] VARIANT* width,
	 *                             [in,optional] VARIANT* height);
	 */
	public void addDesktopComponent(String p_url, String p_type)
		throws ComJniException {
		// All four optional position arguments are no-param Variants, so the call always carries
		// six arguments. The longer overloads replace them from left to right.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [in] */new Variant(p_type, VT_BSTR, false),
			/* [in,optional] */new Variant(Variant.createNoParam(), true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(48, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddDesktopComponent(
	 *                             [in] BSTR url,
	 *                             [in] BSTR type,
	 *                             [in,optional] VARIANT* left,
	 *                             [in,optional] VARIANT* top,
	 *                             [in,optional] VARIANT* width,
	 *                             [in,optional] VARIANT* height);
	 */
	public void addDesktopComponent(
		String p_url,
		String p_type,
		Variant[] p_left)
		throws ComJniException {
		// Only left comes from the caller. Top, width and height stay no-param. Each supplied
		// holder's element 0 is overwritten after the call.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [in] */new Variant(p_type, VT_BSTR, false),
			/* [in,optional] */new Variant(p_left[0], true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(48, vaParams, IShellUIHelper.IID);
		// Index 2, because url and type occupy slots 0 and 1.
		p_left[0] = vaParams[2].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddDesktopComponent(
	 *                             [in] BSTR url,
	 *                             [in] BSTR type,
	 *                             [in,optional] VARIANT* left,
	 *                             [in,optional] VARIANT* top,
	 *                             [in,optional] VARIANT* width,
	 *                             [in,optional] VARIANT* height);
	 */
	public void addDesktopComponent(
		String p_url,
		String p_type,
		Variant[] p_left,
		Variant[] p_top)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [in] */new Variant(p_type, VT_BSTR, false),
			/* [in,optional] */new Variant(p_left[0], true),
			/* [in,optional] */new Variant(p_top[0], true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(48, vaParams, IShellUIHelper.IID);
		p_left[0] = vaParams[2].getVariant();
		p_top[0] = vaParams[3].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddDesktopComponent(
	 *                             [in] BSTR url,
	 *                             [in] BSTR type,
	 *                             [in,optional] VARIANT* left,
	 *                             [in,optional] VARIANT* top,
	 *                             [in,optional] VARIANT* width,
	 *                             [in,optional] VARIANT* height);
	 */
	public void addDesktopComponent(
		String p_url,
		String p_type,
		Variant[] p_left,
		Variant[] p_top,
		Variant[] p_width)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [in] */new Variant(p_type, VT_BSTR, false),
			/* [in,optional] */new Variant(p_left[0], true),
			/* [in,optional] */new Variant(p_top[0], true),
			/* [in,optional] */new Variant(p_width[0], true),
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(48, vaParams, IShellUIHelper.IID);
		p_left[0] = vaParams[2].getVariant();
		p_top[0] = vaParams[3].getVariant();
		p_width[0] = vaParams[4].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AddDesktopComponent(
	 *                             [in] BSTR url,
	 *                             [in] BSTR type,
	 *                             [in,optional] VARIANT* left,
	 *                             [in,optional] VARIANT* top,
	 *                             [in,optional] VARIANT* width,
	 *                             [in,optional] VARIANT* height);
	 */
	public void addDesktopComponent(
		String p_url,
		String p_type,
		Variant[] p_left,
		Variant[] p_top,
		Variant[] p_width,
		Variant[] p_height)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [in] */new Variant(p_type, VT_BSTR, false),
			/* [in,optional] */new Variant(p_left[0], true),
			/* [in,optional] */new Variant(p_top[0], true),
			/* [in,optional] */new Variant(p_width[0], true),
			/* [in,optional] */new Variant(p_height[0], true)
		};
		vtblCall(48, vaParams, IShellUIHelper.IID);
		p_left[0] = vaParams[2].getVariant();
		p_top[0] = vaParams[3].getVariant();
		p_width[0] = vaParams[4].getVariant();
		p_height[0] = vaParams[5].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT IsSubscribed(
	 *                      [in] BSTR url,
	 *                      [out,retval] VARIANT_BOOL* pBool);
	 */
	public boolean isSubscribed(String p_url) throws ComJniException {
		// The out,retval slot is seeded with false. The result is read from index 1 with
		// getBoolean before the slots are released.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [out,retval] */new Variant(false, true)
		};
		vtblCall(52, vaParams, IShellUIHelper.IID);
		boolean retval = vaParams[1].getBoolean();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

	/**
	 * HRESULT NavigateAndFind(
	 *                         [in] BSTR url,
	 *                         [in] BSTR strQuery,
	 *                         [in] VARIANT* varTargetFrame);
	 */
	public void navigateAndFind(
		String p_url,
		String p_strQuery,
		Variant[] p_varTargetFrame)
		throws ComJniException {
		// varTargetFrame is a required VARIANT*, so unlike the optional parameters it has no
		// overload that leaves it out.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_url, VT_BSTR, false),
			/* [in] */new Variant(p_strQuery, VT_BSTR, false),
			/* [in] */new Variant(p_varTargetFrame[0], true)
		};
		vtblCall(56, vaParams, IShellUIHelper.IID);
		p_varTargetFrame[0] = vaParams[2].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT ImportExportFavorites(
	 *                               [in] VARIANT_BOOL fImport,
	 *                               [in] BSTR strImpExpPath);
	 */
	public void importExportFavorites(
		boolean p_fImport,
		String p_strImpExpPath)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_fImport, false),
			/* [in] */new Variant(p_strImpExpPath, VT_BSTR, false)
		};
		vtblCall(60, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AutoCompleteSaveForm(
	 *                              [in,optional] VARIANT* varForm);
	 */
	public void autoCompleteSaveForm() throws ComJniException {
		// The optional form is sent as a no-param Variant, so the single IDL argument is always
		// present.
		Variant[] vaParams = new Variant[] {
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(64, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AutoCompleteSaveForm(
	 *                              [in,optional] VARIANT* varForm);
	 */
	public void autoCompleteSaveForm(Variant[] p_varForm)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in,optional] */new Variant(p_varForm[0], true)
		};
		vtblCall(64, vaParams, IShellUIHelper.IID);
		// Index 0 is the only slot. Its value after the call replaces p_varForm[0].
		p_varForm[0] = vaParams[0].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AutoScan(
	 *                  [in] BSTR strSearch,
	 *                  [in] BSTR strFailureUrl,
	 *                  [in,optional] VARIANT* pvarTargetFrame);
	 */
	public void autoScan(String p_strSearch, String p_strFailureUrl)
		throws ComJniException {
		// Without a target frame, the third argument is a no-param Variant.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_strSearch, VT_BSTR, false),
			/* [in] */new Variant(p_strFailureUrl, VT_BSTR, false),
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(68, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AutoScan(
	 *                  [in] BSTR strSearch,
	 *                  [in] BSTR strFailureUrl,
	 *                  [in,optional] VARIANT* pvarTargetFrame);
	 */
	public void autoScan(
		String p_strSearch,
		String p_strFailureUrl,
		Variant[] p_pvarTargetFrame)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_strSearch, VT_BSTR, false),
			/* [in] */new Variant(p_strFailureUrl, VT_BSTR, false),
			/* [in,optional] */new Variant(p_pvarTargetFrame[0], true)
		};
		vtblCall(68, vaParams, IShellUIHelper.IID);
		p_pvarTargetFrame[0] = vaParams[2].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AutoCompleteAttach(
	 *                            [in,optional] VARIANT* reserved);
	 */
	public void autoCompleteAttach() throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in,optional] */new Variant(Variant.createNoParam(), true)
		};
		vtblCall(72, vaParams, IShellUIHelper.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT AutoCompleteAttach(
	 *                            [in,optional] VARIANT* reserved);
	 */
	public void autoCompleteAttach(Variant[] p_reserved)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in,optional] */new Variant(p_reserved[0], true)
		};
		vtblCall(72, vaParams, IShellUIHelper.IID);
		p_reserved[0] = vaParams[0].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT ShowBrowserUI(
	 *                       [in] BSTR bstrName,
	 *                       [in] VARIANT* pvarIn,
	 *                       [out,retval] VARIANT* pvarOut);
	 */
	public Variant showBrowserUI(String p_bstrName, Variant[] p_pvarIn)
		throws ComJniException {
		/* [out,retval] */
		Variant p_pvarOut = new Variant();
		// p_pvarOut is an empty Variant that only seeds the out,retval slot. The returned value is
		// read back from index 2, not from p_pvarOut.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_bstrName, VT_BSTR, false),
			/* [in] */new Variant(p_pvarIn[0], true),
			/* [out,retval] */new Variant(p_pvarOut, true)
		};
		vtblCall(76, vaParams, IShellUIHelper.IID);
		p_pvarIn[0] = vaParams[1].getVariant();
		// retval is taken from the slot first, then the slot is released along with the rest.
		Variant retval = vaParams[2].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

}
