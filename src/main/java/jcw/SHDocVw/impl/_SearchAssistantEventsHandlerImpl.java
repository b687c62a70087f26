/*
 * Forwards search-assistant dispatch events to a Java listener. Id 1 carries one int parameter
 * that is read from the native Variant array. Id 2 carries none. invoke returns zero when the
 * listener returns, a type mismatch with position 0 in err if the int cannot be read, E_FAIL if
 * the listener throws, and member-not-found for other ids.
 */
package jcw.SHDocVw.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.comjni.Variant;

import jcw.SHDocVw._SearchAssistantEvents;

public class _SearchAssistantEventsHandlerImpl extends JDispEventHandler { 
    public final _SearchAssistantEvents listener;
    /**
     * Static, shared by every instance, and gates all standard-error tracing here.
     */
    public static boolean dbg = false;

    public _SearchAssistantEventsHandlerImpl(_SearchAssistantEvents listener) { 
        super(); 
        this.listener = listener; 
    }

    public int invoke(int dispid, int flags, int argv, int argc, int[] idxs, int rid, int[] err) { 
        int numArguments = argc; 
        if(idxs!=null) numArguments -= idxs.length; 

        switch(dispid) { 
        case 0x1: //OnNextMenuSelect
          {
            if(dbg) System.err.println("Event onNextMenuSelect called"); 
            boolean haveNamedArgs = (idxs != null); 

            int arg0;
            arg0 = 0;
            int index0 = -1;
            // Positional arguments come last to first, so the only parameter is slot argc-1.
            // Without positional ones it is the named entry for position 0, and if absent the
            // listener gets 0.
            if(numArguments > 0) index0 = (argc-1); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 0) {
                    index0 = i;
                    break;
                  }
                }
              }
            }
            if(index0 >= 0) { 
              try { 
                // Slot number times Variant.sizeof() gives the byte offset from argv.
                arg0 = Variant.jniGetInt(argv+index0*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index0+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 0;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }


            try {
              // Any Exception from the listener is turned into E_FAIL.
              listener.onNextMenuSelect(arg0);  
            } catch(Exception e) { 
              if(dbg) { 
                System.err.print("Caught exception while handling event: "); 
                e.printStackTrace(System.err); 
              }
              return -2147467259; // E_FAIL
            }
          }
          break; 

        // No parameters, so the argument array is not read.
        case 0x2: //OnNewSearch
            if(dbg) System.err.println("Event onNewSearch called"); 


            try {
              listener.onNewSearch();  
            } catch(Exception e) { 
              if(dbg) { 
                System.err.print("Caught exception while handling event: "); 
                e.printStackTrace(System.err); 
              }
              return -2147467259; // E_FAIL
            }
          break; 


          // Unknown ids end here without touching the listener.
          default:
          if(dbg) System.err.println("Unsupported event with dispid "+dispid+"called"); 
          return -2147352573; // DISP_E_MEMBERNOTFOUND
        } 
        return 0; 
    }
}
