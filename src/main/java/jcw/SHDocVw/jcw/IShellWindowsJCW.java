package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.util.Guid;

import jcw.SHDocVw.IShellWindows;

/**
 * Wraps the IShellWindows COM interface with the same pattern: arguments in IDL order, vtblCall at
 * the method's offset, outputs copied, then release() on every slot. Both item overloads use
 * offset 32.
 */
public class IShellWindowsJCW
	extends IDispatchJCW
	implements IShellWindows, IDispatch {
	/**
	* Creates a <code>IShellWindowsJCW</code> wrapper for the 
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
	public static IShellWindows getIShellWindowsFromComPtr(
		int comPtr,
		boolean wrapped)
		throws ComJniException {
		// Zero gives null. No IID is passed down on this route, unlike
		// getIShellWindowsFromComPtr(int).
		return ((comPtr == 0) ? null : new IShellWindowsJCW(comPtr, wrapped));
	}

	/**
	* Creates a <code>IShellWindowsJCW</code> wrapper for the 
	* passed COM pointer.
	*
	* @param comPtr A native COM pointer
	*
	* @return The wrapper, or <code>null</code> if <code>comPtr</code> is 0.
	*
	* @throws <code>ComJniException</code> If an error occurs while attempting to 
	* resolve/instantiate the native COM interface.
	*/
	public static IShellWindows getIShellWindowsFromComPtr(int comPtr)
		throws ComJniException {
		return ((comPtr == 0) ? null : new IShellWindowsJCW(comPtr));
	}

	/**
	* Creates a <code>IShellWindowsJCW</code> wrapper for the 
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
	public static IShellWindows getIShellWindowsFromUnknown(IUnknown iunknown)
		throws ComJniException {
		return ((iunknown == null)
			? null
			: new IShellWindowsJCW(iunknown));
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
	public static IShellWindows convertComPtrToIShellWindows(
		int comPtr,
		boolean wrapped)
		throws ComJniException {
		// Gives the superclass IShellWindows.IID along with the wrapped flag.
		return ((comPtr == 0)
			? null
			: new IShellWindowsJCW(comPtr, true, wrapped));
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(int comPtr, boolean wrapped)
		throws ComJniException {
		super(comPtr, wrapped);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(int comPtr) throws ComJniException {
		super(comPtr, IShellWindows.IID);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(int comPtr, Guid iid) throws ComJniException {
		super(comPtr, iid);
	}

	/**
	* @throws <code>ComJniException</code> If the JavaCOM interface instance does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(IUnknown iunknown) throws ComJniException {
		super(iunknown, IShellWindows.IID);
	}

	/**
	* @throws <code>ComJniException</code> If the JavaCOM interface instance does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(IUnknown iunknown, Guid iid)
		throws ComJniException {
		super(iunknown, iid);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(
		int comPtr,
		boolean addRef,
		boolean wrapped)
		throws ComJniException {
		super(comPtr, IShellWindows.IID, wrapped);
	}

	/**
	* @throws <code>ComJniException</code> If the native COM interface does not
	* support the required COM interface.
	*/
	protected IShellWindowsJCW(int comPtr, Guid iid, boolean wrapped)
		throws ComJniException {
		super(comPtr, iid, wrapped);
	}

	/**
	 * HRESULT Count(
	 *               [out,retval] long* Count);
	 */
	public int getCount() throws ComJniException {
		/* [out,retval] */
		int p_Count = 0;
		// An IDL long is 32 bits, so Java int with VT_I4 matches it. The 0 only seeds the out
		// slot.
		Variant[] vaParams = new Variant[] {
			/* [out,retval] */new Variant(p_Count, VT_I4, true)
		};
		vtblCall(28, vaParams, IShellWindows.IID);
		int retval = vaParams[0].getInt();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

	/**
	 * HRESULT Item(
	 *              [in,optional] VARIANT index,
	 *              [out,retval] IDispatch** Folder);
	 */
	public IDispatch item() throws ComJniException {
		/* [in,optional] */
		Variant p_index = Variant.createNoParam();
		/* [out,retval] */
		IDispatch p_Folder = null;
		// Item takes index by value, not as VARIANT*, so it goes through createVTblVArg rather
		// than new Variant(..., true). item() supplies a no-param index.
		Variant[] vaParams = new Variant[] {
			/* [in,optional] */createVTblVArg(p_index),
			/* [out,retval] */new Variant(p_Folder, true)
		};
		vtblCall(32, vaParams, IShellWindows.IID);
		// The interface pointer is detached from slot 1 before the release loop reaches that slot.
		// It is then wrapped with wrapped=false.
		IDispatch retval =
			getIDispatchFromComPtr(
				vaParams[1].detachUnknownPtr(),
				false);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

	/**
	 * HRESULT Item(
	 *              [in,optional] VARIANT index,
	 *              [out,retval] IDispatch** Folder);
	 */
	public IDispatch item(Variant p_index) throws ComJniException {
		/* [out,retval] */
		IDispatch p_Folder = null;
		Variant[] vaParams = new Variant[] {
			/* [in,optional] */createVTblVArg(p_index),
			/* [out,retval] */new Variant(p_Folder, true)
		};
		vtblCall(32, vaParams, IShellWindows.IID);
		IDispatch retval =
			getIDispatchFromComPtr(
				vaParams[1].detachUnknownPtr(),
				false);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

	/**
	 * HRESULT _NewEnum(
	 *                  [out,retval] IUnknown** ppunk);
	 */
	public IUnknown _NewEnum() throws ComJniException {
		/* [out,retval] */
		IUnknown ppunk = null;
		Variant[] vaParams = new Variant[] {
			/* [out,retval] */new Variant(ppunk, true)
		};
		vtblCall(36, vaParams, IShellWindows.IID);
		// _NewEnum returns a bare IUnknown, so it is wrapped through IUnknownJCW instead of the
		// IDispatch factory.
		IUnknown retval =
			IUnknownJCW.getIUnknownFromComPtr(
				vaParams[0].detachUnknownPtr(),
				false);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

	/**
	 * HRESULT Register(
	 *                  [in] IDispatch* pid,
	 *                  [in] long hwnd,
	 *                  [in] int swClass,
	 *                  [out] long* plCookie);
	 */
	public void register(
		IDispatch p_pid,
		int p_hwnd,
		int p_swClass,
		int[] p_plCookie)
		throws ComJniException {
		// The cookie holder decides the marshaling. Exactly one element goes as a single VT_I4
		// slot, while null or any other length goes through wrapCStyleArray. The same test is
		// repeated after the call to choose the matching read-back.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_pid, false),
			/* [in] */new Variant(p_hwnd, VT_I4, false),
			/* [in] */new Variant(p_swClass, VT_INT, false),
			/* [out] */((p_plCookie != null) && (p_plCookie.length == 1))
				? new Variant(p_plCookie[0], VT_I4, true)
				: Variant.wrapCStyleArray(p_plCookie, VT_I4)
		};
		vtblCall(40, vaParams, IShellWindows.IID);
		// Must stay identical to the condition used when slot 3 was built, so that getInt is only
		// used on the single-value slot.
		if ((p_plCookie != null) && (p_plCookie.length == 1))
			p_plCookie[0] = vaParams[3].getInt();
		else
			vaParams[3].getCStyleArrayValues(p_plCookie);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT RegisterPending(
	 *                         [in] long lThreadId,
	 *                         [in] VARIANT* pvarloc,
	 *                         [in] VARIANT* pvarlocRoot,
	 *                         [in] int swClass,
	 *                         [out] long* plCookie);
	 */
	public void registerPending(
		int p_lThreadId,
		Variant[] p_pvarloc,
		Variant[] p_pvarlocRoot,
		int p_swClass,
		int[] p_plCookie)
		throws ComJniException {
		// The cookie follows the same single-element-or-array rule as in register, here in slot 4.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_lThreadId, VT_I4, false),
			/* [in] */new Variant(p_pvarloc[0], true),
			/* [in] */new Variant(p_pvarlocRoot[0], true),
			/* [in] */new Variant(p_swClass, VT_INT, false),
			/* [out] */((p_plCookie != null) && (p_plCookie.length == 1))
				? new Variant(p_plCookie[0], VT_I4, true)
				: Variant.wrapCStyleArray(p_plCookie, VT_I4)
		};
		vtblCall(44, vaParams, IShellWindows.IID);
		p_pvarloc[0] = vaParams[1].getVariant();
		p_pvarlocRoot[0] = vaParams[2].getVariant();
		if ((p_plCookie != null) && (p_plCookie.length == 1))
			p_plCookie[0] = vaParams[4].getInt();
		else
			vaParams[4].getCStyleArrayValues(p_plCookie);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT Revoke(
	 *                [in] long lCookie);
	 */
	public void revoke(int p_lCookie) throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_lCookie, VT_I4, false)
		};
		vtblCall(48, vaParams, IShellWindows.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT OnNavigate(
	 *                    [in] long lCookie,
	 *                    [in] VARIANT* pvarLoc);
	 */
	public void onNavigate(int p_lCookie, Variant[] p_pvarLoc)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_lCookie, VT_I4, false),
			/* [in] */new Variant(p_pvarLoc[0], true)
		};
		vtblCall(52, vaParams, IShellWindows.IID);
		p_pvarLoc[0] = vaParams[1].getVariant();
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT OnActivated(
	 *                     [in] long lCookie,
	 *                     [in] VARIANT_BOOL fActive);
	 */
	public void onActivated(int p_lCookie, boolean p_fActive)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_lCookie, VT_I4, false),
			/* [in] */new Variant(p_fActive, false)
		};
		vtblCall(56, vaParams, IShellWindows.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT FindWindowSW(
	 *                      [in] VARIANT* pvarloc,
	 *                      [in] VARIANT* pvarlocRoot,
	 *                      [in] int swClass,
	 *                      [out] long* phwnd,
	 *                      [in] int swfwOptions,
	 *                      [out,retval] IDispatch** ppdispOut);
	 */
	public IDispatch findWindowSW(
		Variant[] p_pvarloc,
		Variant[] p_pvarlocRoot,
		int p_swClass,
		int[] p_phwnd,
		int p_swfwOptions)
		throws ComJniException {
		/* [out,retval] */
		IDispatch p_ppdispOut = null;
		// Slots follow IDL order, so the [out] hwnd sits at index 3 between the [in] swClass and
		// swfwOptions, and the returned dispatch is at index 5.
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_pvarloc[0], true),
			/* [in] */new Variant(p_pvarlocRoot[0], true),
			/* [in] */new Variant(p_swClass, VT_INT, false),
			/* [out] */((p_phwnd != null) && (p_phwnd.length == 1))
				? new Variant(p_phwnd[0], VT_I4, true)
				: Variant.wrapCStyleArray(p_phwnd, VT_I4),
			/* [in] */new Variant(p_swfwOptions, VT_INT, false),
			/* [out,retval] */new Variant(p_ppdispOut, true)
		};
		vtblCall(60, vaParams, IShellWindows.IID);
		p_pvarloc[0] = vaParams[0].getVariant();
		p_pvarlocRoot[0] = vaParams[1].getVariant();
		// Same condition as when slot 3 was built. Keep the two in step.
		if ((p_phwnd != null) && (p_phwnd.length == 1))
			p_phwnd[0] = vaParams[3].getInt();
		else
			vaParams[3].getCStyleArrayValues(p_phwnd);
		IDispatch retval =
			getIDispatchFromComPtr(
				vaParams[5].detachUnknownPtr(),
				false);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
		return retval;
	}

	/**
	 * HRESULT OnCreated(
	 *                   [in] long lCookie,
	 *                   [in] IUnknown* punk);
	 */
	public void onCreated(int p_lCookie, IUnknown p_punk)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_lCookie, VT_I4, false),
			/* [in] */new Variant(p_punk, false)
		};
		vtblCall(64, vaParams, IShellWindows.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

	/**
	 * HRESULT ProcessAttachDetach(
	 *                             [in] VARIANT_BOOL fAttach);
	 */
	public void processAttachDetach(boolean p_fAttach)
		throws ComJniException {
		Variant[] vaParams = new Variant[] {
			/* [in] */new Variant(p_fAttach, false)
		};
		vtblCall(68, vaParams, IShellWindows.IID);
		for (int ii = 0; ii < vaParams.length; ++ii)
			vaParams[ii].release();
	}

}
