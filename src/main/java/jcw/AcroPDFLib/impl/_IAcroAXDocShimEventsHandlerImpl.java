package jcw.AcroPDFLib.impl;

/**
 * Event handler class for COM Automation events interface _IAcroAXDocShimEvents
 */
public class _IAcroAXDocShimEventsHandlerImpl extends com.obtenex.comjni.JDispEventHandler 
{
	public static boolean dbg = false;

	public final jcw.AcroPDFLib._IAcroAXDocShimEvents listener;

	public _IAcroAXDocShimEventsHandlerImpl(jcw.AcroPDFLib._IAcroAXDocShimEvents listener)
	{
		this.listener = listener;
	}

	/* invoke
	 *    Will be called from native code when an event is received
	 */
	public int invoke(int memid, int riid, int lcid, int wFlags, int[] args, int puArgErr, int[] puNamedArgs)
	{
		int pendingArgs = 0;
		if( args != null )
			pendingArgs = wFlags - args.length; 

		switch(memid)
		{
			case 1:
				if( dbg ) System.err.println("Event onError called");
				try  
				{
					listener.onError();
			
					/* we don't handle pendingArgs or returned arguments */
					return 0; // S_OK
				}
				catch(Exception e)
				{
					if( dbg ) 
					{
						System.err.print("Caught exception while handling event: ");
						e.printStackTrace(System.err);
					}
					return -2147467259; // E_FAIL
				}

			case 2:
				if( dbg ) System.err.println("Event onMessage called");
				try  
				{
					listener.onMessage();
			
					/* we don't handle pendingArgs or returned arguments */
					return 0; // S_OK
				}
				catch(Exception e)
				{
					if( dbg ) 
					{
						System.err.print("Caught exception while handling event: ");
						e.printStackTrace(System.err);
					}
					return -2147467259; // E_FAIL
				}

			default:
				if( dbg ) 
				{
					System.err.println("Unsupported event with dispid "+memid+"called");
				}
				return -2147352573; // DISP_E_MEMBERNOTFOUND
		}
	}
};
