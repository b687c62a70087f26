/*
 * Receives IDispatch::Invoke calls for the DWebBrowserEvents dispinterface, decodes each event's
 * arguments from the raw VARIANT block, and passes them as Java values to the listener given at
 * construction. invoke switches on the dispatch id. Each case finds every parameter by position or
 * by named DISPID, reads it through static Variant accessors, then calls the matching listener
 * method. Cancel-style flags reach the listener in one-element arrays and are written back into
 * the caller's block only after the listener returns normally. Every path ends in an HRESULT:
 * S_OK, E_FAIL, DISP_E_TYPEMISMATCH or DISP_E_MEMBERNOTFOUND.
 */
package jcw.SHDocVw.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.comjni.Variant;

import jcw.SHDocVw.DWebBrowserEvents;

// Event sink that unpacks DWebBrowserEvents dispatch calls and forwards them
// to a DWebBrowserEvents listener.
public class DWebBrowserEventsHandlerImpl extends JDispEventHandler {
	/**
	 * Process-wide switch shared by every handler instance. When true, each dispatched event, each
	 * argument read or write failure and each listener exception is printed to System.err. When
	 * false, failures are reported only through the returned HRESULT.
	 */
	public static boolean dbg = false;

	/**
	 * Receives every decoded event and is never checked for null here. A null listener makes each
	 * recognised event throw NullPointerException inside the listener try block, where it is
	 * caught and turned into E_FAIL.
	 */
	public final DWebBrowserEvents listener;

	/**
	 * The listener is stored in a final field, so a handler forwards to the same object for its
	 * whole lifetime.
	 */
	public DWebBrowserEventsHandlerImpl(DWebBrowserEvents listener) {
		this.listener = listener;
	}


	/**
	 * Handles one COM event dispatch. dispIdMember selects the event, and pDispParams is the
	 * address of the first argument VARIANT. cArgs counts all arguments, and rgdispIdNamedArgs
	 * lists the DISPIDs of the named ones or is null. puArgErr, when non-null, receives the
	 * signature position of a parameter that failed to convert. lcid is not read and pVarResult is
	 * never written, so no event returns a value.
	 */
	public int invoke(int dispIdMember, int lcid, int pDispParams, int cArgs, int[] rgdispIdNamedArgs, int pVarResult, int[] puArgErr) 
	{
		// Note: positional arguments are stored in reverse order, so positional
		// argument k is found at index (cArgs - 1 - k). Named arguments are
		// located by searching "rgdispIdNamedArgs" for the argument's DISPID;
		// the matching index is the index into the parameter block.

		int nPosArgs = cArgs;
		// A null named-argument array means every argument is positional. Example: cArgs = 6 with
		// two named DISPIDs leaves nPosArgs = 4, so parameters 0 to 3 come from slots 5 down to 2,
		// and parameters 4 and 5 must be found by name.
		if (rgdispIdNamedArgs != null) {
			nPosArgs -= rgdispIdNamedArgs.length;
		}

		// Both are reused by every parameter block below. i keeps the slot of the last parameter
		// read, which the write-back steps after each listener call depend on.
		int dataPtr;
		int i;

		// Each case decodes one event of the dispinterface. Any id not listed goes to default, and
		// the listener is not called.
		switch (dispIdMember) {
		// The six parameters are read in signature order, and any read failure returns before the
		// listener runs. A parameter that is neither positional nor named keeps its default (null,
		// 0 or false), and the listener is still called.
		case 200: { // frameBeforeNavigate(BSTR URL, int Flags, BSTR TargetFrameName, VariantRef PostData, BSTR Headers, BOOLRef Cancel)
			if (dbg) System.err.println("Event frameBeforeNavigate called");
			// extract the parameters
			java.lang.String url = null;
			// -1 means the argument was not supplied. i must be reset before each parameter so
			// that a slot found for the previous parameter is not reused by mistake.
			i = -1;
			{
				// Parameter 0 is positional when at least one positional argument was passed, and
				// it sits in the highest slot, cArgs - 1.
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					// Each entry is compared with the parameter's zero-based position. The index
					// ii of the match is used directly as the slot, because named arguments fill
					// the first slots of the block in the same order as their DISPIDs. Example:
					// named {5, 4} puts Cancel in slot 0 and Headers in slot 1.
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						// The slot address is the block start plus i whole VARIANTs. If
						// Variant.sizeof() returned 16, slot 5 would be read at pDispParams + 80.
						dataPtr = pDispParams + i * Variant.sizeof();
						url = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						// Reports the parameter's position in the event signature (here 0), not
						// its slot i. The array may be null when the caller does not ask for it.
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			// Flags is read as a 32-bit int. With cArgs = 3 and no names it comes from slot cArgs
			// - 2 = 1.
			int navFlags = 0;
			i = -1;
			{
				// Flags is positional only when at least two positional arguments were passed.
				// Otherwise it must be named with DISPID 1, or it stays 0.
				if (nPosArgs > 1) {
					i = cArgs - 2;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 1) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						navFlags = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 1;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String targetFrame = null;
			i = -1;
			{
				// TargetFrameName sits at slot cArgs - 3, which is slot 3 when all six arguments
				// are positional.
				if (nPosArgs > 2) {
					i = cArgs - 3;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 2) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						targetFrame = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 2;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			// A one-element holder lets the listener see the wrapped PostData and replace the
			// reference if it wishes. It stays { null } when PostData is absent.
			Variant[] postData = new Variant[] { null };
			i = -1;
			{
				if (nPosArgs > 3) {
					i = cArgs - 4;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 3) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						// note: VariantRef param may contain pointer to Variant, or be a Variant itself
						// but we just get address to a Variant and create a wrapper to it
						postData[0] = Variant.attach(Variant.jniGetRefVariant(dataPtr));
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 3;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String headers = null;
			i = -1;
			{
				// Headers, like every BSTR parameter here, becomes null when absent, so listeners
				// must accept null strings.
				if (nPosArgs > 4) {
					i = cArgs - 5;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 4) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						headers = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 4;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			// Starts false and is overwritten with the caller's current value. A listener that
			// leaves cancel[0] alone therefore writes back exactly what was passed in.
			boolean[] cancel = new boolean[] { false };
			i = -1;
			{
				// Cancel is the last parameter. With cArgs = 6 and no names it is slot 0, the
				// lowest one.
				if (nPosArgs > 5) {
					i = cArgs - 6;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 5) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						cancel[0] = Variant.jniGetBOOL(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 5;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				// Any Exception from the listener, runtime ones included, becomes E_FAIL and skips
				// the write-back below. A Cancel the listener set before throwing is therefore not
				// returned to the caller.
				listener.frameBeforeNavigate(url, navFlags, targetFrame, postData, headers, cancel);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			// modify parameters that need returning
			try {
				// TODO: modify postData [possible new safearray?]
				// TODO: modify headers [possible new BSTR?]
				if (i >= 0) {
					// Cancel
					if ((Variant.jniGetVt(pDispParams + i * Variant.sizeof()) & 0x4000) != 0) { // VT_BYREF
						// This relies on i still holding Cancel's slot. That is true only because
						// Cancel is the last parameter read above, and reading another parameter
						// after it would redirect this write. A slot flagged VT_BYREF is updated
						// through its reference, so the caller sees the result in its own
						// variable.
						Variant.jniSetRefBOOL(pDispParams + i * Variant.sizeof(), cancel[0]);
					} else {
						// A slot holding the BOOL by value is rewritten in place with type
						// VT_BOOL, so the caller can still read the listener's decision from the
						// parameter block.
						Variant.jniSetBOOL(pDispParams + i * Variant.sizeof(), 0, cancel[0], (short) 11); // VT_BOOL
					}
				}
			} catch (ComJniException e) {
				if (dbg) {
					System.err.print("Caught exception: returning arg"+i+":");
					e.printStackTrace(System.err);
				}
				// A write-back failure is reported against position 5, Cancel's place in the
				// signature.
				if(puArgErr != null)
					puArgErr[0] = 5; // for the Cancel member
				return -2147352571; // DISP_E_TYPEMISMATCH
			}

			// Also reached when Cancel was not supplied: with i = -1 nothing is written back, and
			// the event still succeeds.
			return 0; // S_OK
		}

		// Single-parameter event. With cArgs = 1 and no names the URL is in slot 0; with no
		// arguments at all the listener receives null.
		case 201: { // frameNavigateComplete(BSTR URL)
			if (dbg) System.err.println("Event frameNavigateComplete called");
			// extract the parameters
			java.lang.String url = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						url = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				// Runs only after the URL was read or found absent. A failed read has already
				// returned DISP_E_TYPEMISMATCH without calling the listener.
				listener.frameNavigateComplete(url);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Same parameter layout and flow as case 200. The sixth parameter, Processed, travels
		// through the same cancel holder and is written back the same way.
		case 204: { // frameNewWindow(BSTR URL, int Flags, BSTR TargetFrameName, VariantRef PostData, BSTR Headers, BOOLRef Processed)
			if (dbg) System.err.println("Event frameNewWindow called");
			// extract the parameters
			java.lang.String url = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						url = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			int navFlags = 0;
			i = -1;
			{
				if (nPosArgs > 1) {
					i = cArgs - 2;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 1) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						navFlags = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 1;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String targetFrame = null;
			i = -1;
			{
				if (nPosArgs > 2) {
					i = cArgs - 3;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 2) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						targetFrame = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 2;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			Variant[] postData = new Variant[] { null };
			i = -1;
			{
				if (nPosArgs > 3) {
					i = cArgs - 4;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 3) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						// note: VariantRef param may contain pointer to Variant, or be a Variant itself
						// but we just get address to a Variant and create a wrapper to it
						postData[0] = Variant.attach(Variant.jniGetRefVariant(dataPtr));
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 3;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String headers = null;
			i = -1;
			{
				if (nPosArgs > 4) {
					i = cArgs - 5;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 4) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						headers = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 4;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			boolean[] cancel = new boolean[] { false };
			i = -1;
			{
				if (nPosArgs > 5) {
					i = cArgs - 6;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 5) {
							i = ii;
							break;
						}
					}
				}
				// Processed is read with the same BOOL accessor as Cancel, so the listener sees
				// its incoming value before deciding.
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						cancel[0] = Variant.jniGetBOOL(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 5;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				// The listener receives Processed as cancel[0], and whatever it leaves there is
				// what gets written back to the caller.
				listener.frameNewWindow(url, navFlags, targetFrame, postData, headers, cancel);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			// modify parameters that need returning
			try {
				// TODO: modify postData [possible new safearray?]
				// TODO: modify headers [possible new BSTR?]
				if (i >= 0) {
					// Cancel
					if ((Variant.jniGetVt(pDispParams + i * Variant.sizeof()) & 0x4000) != 0) { // VT_BYREF
						// i is still the Processed slot from the last read block, so the result
						// goes back to the VARIANT it was read from.
						Variant.jniSetRefBOOL(pDispParams + i * Variant.sizeof(), cancel[0]);
					} else {
						Variant.jniSetBOOL(pDispParams + i * Variant.sizeof(), 0, cancel[0], (short) 11); // VT_BOOL
					}
				}
			} catch (ComJniException e) {
				if (dbg) {
					System.err.print("Caught exception: returning arg"+i+":");
					e.printStackTrace(System.err);
				}
				// Reported as position 5, the place of Processed in the signature.
				if(puArgErr != null)
					puArgErr[0] = 5; // for the Cancel member
				return -2147352571; // DISP_E_TYPEMISMATCH
			}

			return 0; // S_OK
		}

		// Top-level counterpart of case 200 with identical parameter handling; only the listener
		// method called differs.
		case 100: { // beforeNavigate(BSTR URL, int Flags, BSTR TargetFrameName, VariantRef PostData, BSTR Headers, BOOLRef Cancel)
			if (dbg) System.err.println("Event beforeNavigate called");
			// extract the parameters
			java.lang.String url = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						url = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			int navFlags = 0;
			i = -1;
			{
				if (nPosArgs > 1) {
					i = cArgs - 2;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 1) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						navFlags = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 1;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String targetFrame = null;
			i = -1;
			{
				if (nPosArgs > 2) {
					i = cArgs - 3;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 2) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						targetFrame = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 2;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			Variant[] postData = new Variant[] { null };
			i = -1;
			{
				if (nPosArgs > 3) {
					i = cArgs - 4;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 3) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						// note: VariantRef param may contain pointer to Variant, or be a Variant itself
						// but we just get address to a Variant and create a wrapper to it
						postData[0] = Variant.attach(Variant.jniGetRefVariant(dataPtr));
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 3;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String headers = null;
			i = -1;
			{
				if (nPosArgs > 4) {
					i = cArgs - 5;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 4) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						headers = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 4;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			boolean[] cancel = new boolean[] { false };
			i = -1;
			{
				if (nPosArgs > 5) {
					i = cArgs - 6;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 5) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						cancel[0] = Variant.jniGetBOOL(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 5;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				// Every holder and local here is created fresh on each call, so no value from an
				// earlier event reaches this listener call.
				listener.beforeNavigate(url, navFlags, targetFrame, postData, headers, cancel);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			// modify parameters that need returning
			try {
				// TODO: modify postData [possible new safearray?]
				// TODO: modify headers [possible new BSTR?]
				if (i >= 0) {
					// Cancel
					if ((Variant.jniGetVt(pDispParams + i * Variant.sizeof()) & 0x4000) != 0) { // VT_BYREF
						// Same write-back as case 200: through the reference when the slot's type
						// has VT_BYREF, otherwise in place as VT_BOOL.
						Variant.jniSetRefBOOL(pDispParams + i * Variant.sizeof(), cancel[0]);
					} else {
						Variant.jniSetBOOL(pDispParams + i * Variant.sizeof(), 0, cancel[0], (short) 11); // VT_BOOL
					}
				}
			} catch (ComJniException e) {
				if (dbg) {
					System.err.print("Caught exception: returning arg"+i+":");
					e.printStackTrace(System.err);
				}
				if(puArgErr != null)
					puArgErr[0] = 5; // for the Cancel member
				return -2147352571; // DISP_E_TYPEMISMATCH
			}

			return 0; // S_OK
		}

		// Decoded like case 201. A URL of the wrong type aborts with DISP_E_TYPEMISMATCH and
		// position 0.
		case 101: { // navigateComplete(BSTR URL)
			if (dbg) System.err.println("Event navigateComplete called");
			// extract the parameters
			java.lang.String url = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						url = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				listener.navigateComplete(url);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Text is the only parameter, so it is slot cArgs - 1 when positional or the index of
		// DISPID 0 when named. A missing Text reaches the listener as null.
		case 102: { // statusTextChange(BSTR Text)
			if (dbg) System.err.println("Event statusTextChange called");
			// extract the parameters
			java.lang.String text = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						text = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				listener.statusTextChange(text);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Cancel is the only parameter here, so it is position 0 and lives in slot cArgs - 1. Both
		// read and write-back failures report position 0.
		case 103: { // quit(BOOLRef Cancel)
			if (dbg) System.err.println("Event quit called");
			// extract the parameters
			boolean[] cancel = new boolean[] { false };
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						// The incoming Cancel value seeds cancel[0]. A listener that does not
						// touch it leaves the quit decision as it was received.
						cancel[0] = Variant.jniGetBOOL(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				// A listener exception returns E_FAIL before the write-back, so the caller's
				// Cancel is left as it was.
				listener.quit(cancel);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			// modify parameters that need returning
			try {
				// i is still the slot found for Cancel, the only parameter read, so the value is
				// written back to the slot it came from. When Cancel was absent, nothing is
				// written.
				if (i >= 0) {
					// Cancel
					if ((Variant.jniGetVt(pDispParams + i * Variant.sizeof()) & 0x4000) != 0) { // VT_BYREF
						Variant.jniSetRefBOOL(pDispParams + i * Variant.sizeof(), cancel[0]);
					} else {
						Variant.jniSetBOOL(pDispParams + i * Variant.sizeof(), 0, cancel[0], (short) 11); // VT_BOOL
					}
				}
			} catch (ComJniException e) {
				if (dbg) {
					System.err.print("Caught exception: returning arg"+i+":");
					e.printStackTrace(System.err);
				}
				// Cancel is position 0 in this event, so the failure reports 0.
				if(puArgErr != null)
					puArgErr[0] = 0; // for the Cancel member
				return -2147352571; // DISP_E_TYPEMISMATCH
			}

			return 0; // S_OK
		}

		// No parameters are read, so cArgs and any named arguments are ignored, and only a
		// listener exception changes the result.
		case 104: { // downloadComplete()
			if (dbg) System.err.println("Event downloadComplete called");

			// call the listener
			try {
				listener.downloadComplete();
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Example: with cArgs = 2 and no names, Command is read from slot 1 and Enable from slot
		// 0. If only Enable is named, Command stays 0.
		case 105: { // commandStateChange(int Command, boolean Enable)
			if (dbg) System.err.println("Event commandStateChange called");
			// extract the parameters
			int command = 0;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						command = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			boolean enable = false;
			i = -1;
			{
				if (nPosArgs > 1) {
					i = cArgs - 2;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 1) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						// Enable is read as a BOOL and passed by value; unlike Cancel, it is never
						// written back.
						enable = Variant.jniGetBOOL(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 1;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				listener.commandStateChange(command, enable);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Parameterless like case 104. The outcome depends only on whether the listener throws.
		case 106: { // downloadBegin()
			if (dbg) System.err.println("Event downloadBegin called");

			// call the listener
			try {
				listener.downloadBegin();
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Same six-parameter decoding and write-back as case 204. The last parameter is held in
		// cancel, and its slot in i is used for the write-back.
		case 107: { // newWindow(BSTR URL, int Flags, BSTR TargetFrameName, VariantRef PostData, BSTR Headers, BOOLRef Processed)
			if (dbg) System.err.println("Event newWindow called");
			// extract the parameters
			java.lang.String url = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						url = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			int navFlags = 0;
			i = -1;
			{
				if (nPosArgs > 1) {
					i = cArgs - 2;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 1) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						navFlags = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 1;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String targetFrame = null;
			i = -1;
			{
				if (nPosArgs > 2) {
					i = cArgs - 3;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 2) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						targetFrame = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 2;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			Variant[] postData = new Variant[] { null };
			i = -1;
			{
				if (nPosArgs > 3) {
					i = cArgs - 4;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 3) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						// note: VariantRef param may contain pointer to Variant, or be a Variant itself
						// but we just get address to a Variant and create a wrapper to it
						postData[0] = Variant.attach(Variant.jniGetRefVariant(dataPtr));
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 3;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			java.lang.String headers = null;
			i = -1;
			{
				if (nPosArgs > 4) {
					i = cArgs - 5;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 4) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						headers = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 4;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			boolean[] cancel = new boolean[] { false };
			i = -1;
			{
				if (nPosArgs > 5) {
					i = cArgs - 6;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 5) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						cancel[0] = Variant.jniGetBOOL(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 5;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				// Whatever the listener leaves in cancel[0] is written back below. A listener
				// exception leaves the caller's value untouched.
				listener.newWindow(url, navFlags, targetFrame, postData, headers, cancel);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			// modify parameters that need returning
			try {
				// TODO: modify postData [possible new safearray?]
				// TODO: modify headers [possible new BSTR?]
				if (i >= 0) {
					// Cancel
					if ((Variant.jniGetVt(pDispParams + i * Variant.sizeof()) & 0x4000) != 0) { // VT_BYREF
						// Written through the reference when the slot is VT_BYREF; otherwise the
						// slot is replaced by a VT_BOOL value.
						Variant.jniSetRefBOOL(pDispParams + i * Variant.sizeof(), cancel[0]);
					} else {
						Variant.jniSetBOOL(pDispParams + i * Variant.sizeof(), 0, cancel[0], (short) 11); // VT_BOOL
					}
				}
			} catch (ComJniException e) {
				if (dbg) {
					System.err.print("Caught exception: returning arg"+i+":");
					e.printStackTrace(System.err);
				}
				if(puArgErr != null)
					puArgErr[0] = 5; // for the Cancel member
				return -2147352571; // DISP_E_TYPEMISMATCH
			}

			return 0; // S_OK
		}

		// Both ints pass through unchanged, with no scaling or range check, so a ProgressMax of 0
		// reaches the listener as is. With cArgs = 2 and no names, Progress is slot 1 and
		// ProgressMax is slot 0.
		case 108: { // progressChange(int Progress, int ProgressMax)
			if (dbg) System.err.println("Event progressChange called");
			// extract the parameters
			int progress = 0;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						progress = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}
			int progressMax = 0;
			i = -1;
			{
				if (nPosArgs > 1) {
					i = cArgs - 2;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 1) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						progressMax = Variant.jniGetInt(dataPtr);
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 1;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				listener.progressChange(progress, progressMax);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Parameterless notifications like this one ignore cArgs and named arguments entirely;
		// only a listener exception changes the result from S_OK.
		case 109: { // windowMove()
			if (dbg) System.err.println("Event windowMove called");

			// call the listener
			try {
				listener.windowMove();
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Handled exactly like windowMove, with no argument decoding.
		case 110: { // windowResize()
			if (dbg) System.err.println("Event windowResize called");

			// call the listener
			try {
				listener.windowResize();
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Handled exactly like windowMove, with no argument decoding.
		case 111: { // windowActivate()
			if (dbg) System.err.println("Event windowActivate called");

			// call the listener
			try {
				listener.windowActivate();
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Property is the only parameter. A non-BSTR value aborts with position 0, and an absent
		// one reaches the listener as null.
		case 112: { // propertyChange(BSTR Property)
			if (dbg) System.err.println("Event propertyChange called");
			// extract the parameters
			java.lang.String property = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						property = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				listener.propertyChange(property);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Decoded like propertyChange. Title is null when no argument was passed.
		case 113: { // titleChange(BSTR Title)
			if (dbg) System.err.println("Event titleChange called");
			// extract the parameters
			java.lang.String title = null;
			i = -1;
			{
				if (nPosArgs > 0) {
					i = cArgs - 1;
				} else if (rgdispIdNamedArgs != null) {
					for (int ii = 0; ii < rgdispIdNamedArgs.length; ii++) {
						if (rgdispIdNamedArgs[ii] == 0) {
							i = ii;
							break;
						}
					}
				}
				if (i >= 0) {
					try {
						dataPtr = pDispParams + i * Variant.sizeof();
						title = Variant.jniGetBSTR(dataPtr); // No free BSTR
					} catch (ComJniException e) {
						if (dbg) {
							System.err.print("Caught exception reading arg"+i+":");
							e.printStackTrace(System.err);
						}
						if(puArgErr != null)
							puArgErr[0] = 0;
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}
			}

			// call the listener
			try {
				listener.titleChange(title);
			} catch (Exception e) {
				if (dbg) {
					System.err.print("Caught exception while handling event: ");
					e.printStackTrace(System.err);
				}
				return -2147467259; // E_FAIL
			}

			return 0; // S_OK
		}

		// Ids that are not mapped here return DISP_E_MEMBERNOTFOUND without reading any argument
		// or calling the listener.
		default:
			// Logged only in debug mode; the returned code alone tells the caller that the id is
			// unknown.
			if (dbg) System.err.println(new StringBuffer("Unsupported event with dispid ").append(dispIdMember).append("called").toString());
			return -2147352573; // DISP_E_MEMBERNOTFOUND
		}
	}
}
