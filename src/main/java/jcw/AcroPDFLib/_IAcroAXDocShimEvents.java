package jcw.AcroPDFLib;

/**
 * Public COM Automation events interface _IAcroAXDocShimEvents
 */
public interface _IAcroAXDocShimEvents {

	public static com.obtenex.util.Guid DIID = 
		new com.obtenex.util.Guid((int)0xe790e1d1, (short)0x9de8, (short)0x4853, new char[] { });


	public void onMessage();

	public void onError();

};
