/*
 * Declares the Java view of the IAcroAXDocShim automation interface. It covers the document
 * source, file loading, page navigation, view, zoom and highlight settings, printing and message
 * posting. IAcroAXDocShimJCW implements each method as a call into a fixed vtable offset. Those
 * offsets rise in the same order as the declarations here, so this list shows which slot each
 * method uses.
 */
package jcw.AcroPDFLib;

/**
 * Public COM Automation interface IAcroAXDocShim
 */
public interface IAcroAXDocShim
	extends com.obtenex.comjni.IDispatch {

	/**
	 * Interface ID passed with every vtblCall in IAcroAXDocShimJCW and, with AcroPDF.ClassID, to
	 * coCreateInstance.
	 */
	public static com.obtenex.util.Guid IID = 
		new com.obtenex.util.Guid((int)0x3b813ce7, (short)0x7c10, (short)0x4f84, new char[] { });

	/**
	 * Read through an output argument; the string returned is the one the object writes back.
	 */
	public String getSrc()
		throws com.obtenex.comjni.ComJniException;

	public void setSrc(String rhs)
		throws com.obtenex.comjni.ComJniException;

	/**
	 * Returns the boolean the object writes into a second, output argument.
	 */
	public boolean loadFile(String fileName)
		throws com.obtenex.comjni.ComJniException;

	public void setShowToolbar(boolean showToolbar)
		throws com.obtenex.comjni.ComJniException;

	public void gotoFirstPage()
		throws com.obtenex.comjni.ComJniException;

	public void gotoLastPage()
		throws com.obtenex.comjni.ComJniException;

	public void gotoNextPage()
		throws com.obtenex.comjni.ComJniException;

	public void gotoPreviousPage()
		throws com.obtenex.comjni.ComJniException;

	/**
	 * Sent as a 32-bit integer (VT_I4).
	 */
	public void setCurrentPage(int rhs)
		throws com.obtenex.comjni.ComJniException;

	public void goForwardStack()
		throws com.obtenex.comjni.ComJniException;

	public void goBackwardStack()
		throws com.obtenex.comjni.ComJniException;

	public void setPageMode(String rhs)
		throws com.obtenex.comjni.ComJniException;

	public void setLayoutMode(String rhs)
		throws com.obtenex.comjni.ComJniException;

	public void setNamedDest(String rhs)
		throws com.obtenex.comjni.ComJniException;

	public void print()
		throws com.obtenex.comjni.ComJniException;

	public void printWithDialog()
		throws com.obtenex.comjni.ComJniException;

	/**
	 * Each float here and below is passed unchanged as its own argument.
	 */
	public void setZoom(float rhs)
		throws com.obtenex.comjni.ComJniException;

	public void setZoomScroll(float lpzoom, float lpxScroll, float lpyScroll)
		throws com.obtenex.comjni.ComJniException;

	public void setView(String rhs)
		throws com.obtenex.comjni.ComJniException;

	public void setViewScroll(String rhs, float lpoffset)
		throws com.obtenex.comjni.ComJniException;

	public void setViewRect(float x1, float y1, float x2, float y2)
		throws com.obtenex.comjni.ComJniException;

	/**
	 * Both page numbers go as VT_I4 integers, in the order given.
	 */
	public void printPages(int from, int to)
		throws com.obtenex.comjni.ComJniException;

	public void printPagesFit(int from, int to, boolean shrinkToFit)
		throws com.obtenex.comjni.ComJniException;

	public void printAll()
		throws com.obtenex.comjni.ComJniException;

	public void printAllFit(boolean shrinkToFit)
		throws com.obtenex.comjni.ComJniException;

	public void setShowScrollbars(boolean showScrollbars)
		throws com.obtenex.comjni.ComJniException;

	/**
	 * Returns the Variant written into an output argument, without converting it.
	 */
	public com.obtenex.comjni.Variant getVersions()
		throws com.obtenex.comjni.ComJniException;

	/**
	 * Separate slot from setCurrentHighlight, with the same four VT_I4 arguments.
	 */
	public void setCurrentHightlight(int a, int b, int c, int d)
		throws com.obtenex.comjni.ComJniException;

	public void setCurrentHighlight(int a, int b, int c, int d)
		throws com.obtenex.comjni.ComJniException;

	/**
	 * The Variant is handed on as it is rather than converted from a Java type.
	 */
	public void postMessage(com.obtenex.comjni.Variant message)
		throws com.obtenex.comjni.ComJniException;

	public com.obtenex.comjni.Variant getMessageHandler()
		throws com.obtenex.comjni.ComJniException;

	public void setMessageHandler(com.obtenex.comjni.Variant rhs)
		throws com.obtenex.comjni.ComJniException;

};
