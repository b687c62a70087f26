/*
 * Creates or wraps an AcroPDF automation object and lets Java listeners receive its
 * _IAcroAXDocShimEvents. Every call on the object is inherited from IAcroAXDocShimJCW. This class
 * adds the class ID handed to coCreateInstance, factories that return null for an absent pointer,
 * and a Vector holding one event handler per added listener. Each handler stays advised on the
 * object until its listener is removed.
 */
package jcw.AcroPDFLib;

import java.util.Vector;

/**
 * Wrapper class for the AcroPDF COM class
 */
public class AcroPDF extends jcw.AcroPDFLib.jcw.IAcroAXDocShimJCW
	implements IAcroAXDocShim {

	/**
	 * Class ID that both public constructors pass to coCreateInstance, together with the IID of
	 * IAcroAXDocShim.
	 */
	public static com.obtenex.util.Guid ClassID = 
		new com.obtenex.util.Guid((int)0xca8a9780, (short)0x280d, (short)0x11cf, new char[] { });


	/**
	 * Each factory maps a zero pointer or a null IUnknown to null instead of building a wrapper.
	 */
	public static AcroPDF getAcroPDFFromComPtr(int comPtr, boolean bAddRef)
		throws com.obtenex.comjni.ComJniException {
		return comPtr == 0 ? null : new jcw.AcroPDFLib.AcroPDF(comPtr, bAddRef);
	}

	public static AcroPDF getAcroPDFFromComPtr(int comPtr)
		throws com.obtenex.comjni.ComJniException {
		return comPtr == 0 ? null : new jcw.AcroPDFLib.AcroPDF(comPtr);
	}

	public static AcroPDF getAcroPDFFromUnknown(com.obtenex.comjni.IUnknown unk)
		throws com.obtenex.comjni.ComJniException {
		return unk == null ? null : new jcw.AcroPDFLib.AcroPDF(unk);
	}

	/**
	 * Passes true for bAddRef and forwards bImplicitRelease unchanged.
	 */
	public static AcroPDF convertComPtrToAcroPDF(int comPtr, boolean bImplicitRelease)
		throws com.obtenex.comjni.ComJniException {
		return comPtr == 0 ? null : new jcw.AcroPDFLib.AcroPDF(comPtr, true, bImplicitRelease);
	}

	
	protected AcroPDF(int comPtr, boolean bRelease)
		throws com.obtenex.comjni.ComJniException {
		super(comPtr, bRelease);
	}

	protected AcroPDF(int comPtr) 
		throws com.obtenex.comjni.ComJniException {
		super(comPtr);
	}

	protected AcroPDF(com.obtenex.comjni.IUnknown unk) 
		throws com.obtenex.comjni.ComJniException {
		super(unk);
	}

	protected AcroPDF(int comPtr, boolean bAddRef, boolean bImplicitRelease)
		throws com.obtenex.comjni.ComJniException {
		super(comPtr, bAddRef, bImplicitRelease);
	}


	/**
	 * Constructs a new COM Automation Object.
	 *
	 * @throws ComJniException if the COM object can't be created.
	 */
	public AcroPDF(short ctx)
		throws com.obtenex.comjni.ComJniException {
		// The false second argument is the bRelease flag of the two-argument constructor.
		super(com.obtenex.comjni.ComLib.coCreateInstance(jcw.AcroPDFLib.AcroPDF.ClassID, jcw.AcroPDFLib.IAcroAXDocShim.IID, ctx), false);
	}

	/**
	 * Constructs a new COM Automation Object.
	 *
	 * @throws ComJniException if the COM object can't be created.
	 */
	public AcroPDF()
		throws com.obtenex.comjni.ComJniException {
		super(com.obtenex.comjni.ComLib.coCreateInstance(jcw.AcroPDFLib.AcroPDF.ClassID, jcw.AcroPDFLib.IAcroAXDocShim.IID), false);
	}


	public void add_IAcroAXDocShimEventsListener(jcw.AcroPDFLib._IAcroAXDocShimEvents listener)
		throws com.obtenex.comjni.ComJniException {

		// Each call builds a new handler, so adding the same listener twice advises twice and
		// needs two removals.
		jcw.AcroPDFLib.impl._IAcroAXDocShimEventsHandlerImpl handler = new jcw.AcroPDFLib.impl._IAcroAXDocShimEventsHandlerImpl(listener);
		handler.advise(this, jcw.AcroPDFLib._IAcroAXDocShimEvents.DIID);
		eventHandlers.addElement(handler);
	}

	public void remove_IAcroAXDocShimEventsListener(jcw.AcroPDFLib._IAcroAXDocShimEvents listener)
		throws com.obtenex.comjni.ComJniException {

		for (int i = 0; i < eventHandlers.size(); i++) {
			// Matches by identity, not equals, and only the first matching handler is unadvised
			// and dropped.
			if (((jcw.AcroPDFLib.impl._IAcroAXDocShimEventsHandlerImpl)eventHandlers.elementAt(i)).listener == listener) {
				((jcw.AcroPDFLib.impl._IAcroAXDocShimEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
				eventHandlers.removeElementAt(i);
				return;
			}
		}
		// Reached only when no handler holds this listener.
		throw new IllegalArgumentException();
	}

	/**
	 * Handlers advised by add_IAcroAXDocShimEventsListener, in the order added; removal scans from
	 * the front.
	 */
	Vector eventHandlers = new Vector();
};
