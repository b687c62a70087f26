/*
 * Receives COM dispatch calls for the shell name-space event interface and forwards them to a Java
 * listener. invoke switches on the dispatch id and reads each parameter from the native Variant
 * array: positional arguments are counted from the end, and named ones are located through idxs.
 * It then calls the matching listener method and turns the outcome into an HRESULT. The result is
 * zero on success, a type mismatch (with the failing parameter's position in err) when a value
 * cannot be read, E_FAIL when the listener throws, and member-not-found for unknown ids.
 */
package jcw.SHDocVw.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.JDispEventHandler;
import com.obtenex.comjni.Variant;

import jcw.SHDocVw.DShellNameSpaceEvents;

public class DShellNameSpaceEventsHandlerImpl extends JDispEventHandler { 
    /**
     * Fixed at construction; a null listener would make each recognized event end in the catch
     * below and return E_FAIL.
     */
    public final DShellNameSpaceEvents listener;
    /**
     * Static, so switching it on traces events and read failures to standard error for every
     * instance of this class at once.
     */
    public static boolean dbg = false;

    public DShellNameSpaceEventsHandlerImpl(DShellNameSpaceEvents listener) { 
        super(); 
        this.listener = listener; 
    }

    /**
     * argv is used as the address of argc consecutive Variants; idxs, when not null, lists the
     * parameter positions of the named arguments, which occupy the first idxs.length slots; err
     * receives the position of a parameter that could not be read; flags and rid are not
     * consulted.
     */
    public int invoke(int dispid, int flags, int argv, int argc, int[] idxs, int rid, int[] err) { 
        // Subtracting the named entries leaves the positional count, which decides below whether
        // each parameter is taken by position or searched for by name.
        int numArguments = argc; 
        if(idxs!=null) numArguments -= idxs.length; 

        switch(dispid) { 
        // Seven parameters, read in order 0 to 6 as int, int, String, String, int, String, int;
        // any that is neither positional nor named keeps its default of 0 or null, and the
        // listener is still called.
        case 0x1: //favoritesSelectionChange
          {
            if(dbg) System.err.println("Event favoritesSelectionChange called"); 
            boolean haveNamedArgs = (idxs != null); 

            int arg0;
            arg0 = 0;
            int index0 = -1;
            // Positional arguments are stored last to first, so parameter k sits at slot argc-1-k.
            // Example: argc 3 with one named entry for position 5 gives two positional arguments,
            // parameter 0 at slot 2 and parameter 1 at slot 1. Parameter 5 is then found at slot
            // 0, and parameters 2, 3, 4 and 6 stay at their defaults.
            if(numArguments > 0) index0 = (argc-1); 
            else {
              if(haveNamedArgs) {
                // A named argument's slot is its index in idxs; if a position appears twice, the
                // first match wins.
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
                // Each Variant takes Variant.sizeof() bytes, so the slot number is scaled to a
                // byte offset from argv.
                arg0 = Variant.jniGetInt(argv+index0*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index0+':'); 
                  e.printStackTrace(System.err); 
                }
                // err gets the parameter position, not the slot it was read from; the first
                // failing read stops all later ones.
                if(err!=null) err[0] = 0;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }

            int arg1;
            arg1 = 0;
            int index1 = -1;
            if(numArguments > 1) index1 = (argc-2); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 1) {
                    index1 = i;
                    break;
                  }
                }
              }
            }
            if(index1 >= 0) { 
              try { 
                arg1 = Variant.jniGetInt(argv+index1*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index1+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 1;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }

            String arg2;
            arg2 = null;
            int index2 = -1;
            if(numArguments > 2) index2 = (argc-3); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 2) {
                    index2 = i;
                    break;
                  }
                }
              }
            }
            if(index2 >= 0) { 
              try { 
                // Parameters 2, 3 and 5 are read as BSTR strings; all the others are read as ints.
                arg2 = Variant.jniGetBSTR(argv+index2*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index2+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 2;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }

            String arg3;
            arg3 = null;
            int index3 = -1;
            if(numArguments > 3) index3 = (argc-4); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 3) {
                    index3 = i;
                    break;
                  }
                }
              }
            }
            if(index3 >= 0) { 
              try { 
                arg3 = Variant.jniGetBSTR(argv+index3*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index3+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 3;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }

            int arg4;
            arg4 = 0;
            int index4 = -1;
            if(numArguments > 4) index4 = (argc-5); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 4) {
                    index4 = i;
                    break;
                  }
                }
              }
            }
            if(index4 >= 0) { 
              try { 
                arg4 = Variant.jniGetInt(argv+index4*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index4+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 4;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }

            String arg5;
            arg5 = null;
            int index5 = -1;
            if(numArguments > 5) index5 = (argc-6); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 5) {
                    index5 = i;
                    break;
                  }
                }
              }
            }
            if(index5 >= 0) { 
              try { 
                arg5 = Variant.jniGetBSTR(argv+index5*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index5+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 5;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }

            int arg6;
            arg6 = 0;
            int index6 = -1;
            if(numArguments > 6) index6 = (argc-7); 
            else {
              if(haveNamedArgs) {
                for(int i = 0; i < idxs.length; i++) {
                  if(idxs[i] == 6) {
                    index6 = i;
                    break;
                  }
                }
              }
            }
            if(index6 >= 0) { 
              try { 
                arg6 = Variant.jniGetInt(argv+index6*Variant.sizeof());
              } catch(ComJniException e) { 
                if(dbg) { 
                  System.err.print("Caught exception reading arg"+index6+':'); 
                  e.printStackTrace(System.err); 
                }
                if(err!=null) err[0] = 6;
                return -2147352571; // DISP_E_TYPEMISMATCH
              }
            }


            try {
              // Reached only when every one of the seven reads succeeded or was skipped.
              listener.favoritesSelectionChange(arg0, arg1, arg2, arg3, arg4, arg5, arg6);  
            } catch(Exception e) { 
              if(dbg) { 
                System.err.print("Caught exception while handling event: "); 
                e.printStackTrace(System.err); 
              }
              return -2147467259; // E_FAIL
            }
          }
          break; 

        // This and the next two events take no parameters, so argv, argc and idxs are ignored and
        // the listener is called directly.
        case 0x2: //selectionChange
            if(dbg) System.err.println("Event selectionChange called"); 


            try {
              listener.selectionChange();  
            } catch(Exception e) { 
              if(dbg) { 
                System.err.print("Caught exception while handling event: "); 
                e.printStackTrace(System.err); 
              }
              return -2147467259; // E_FAIL
            }
          break; 

        case 0x3: //doubleClick
            if(dbg) System.err.println("Event doubleClick called"); 


            try {
              listener.doubleClick();  
            } catch(Exception e) { 
              if(dbg) { 
                System.err.print("Caught exception while handling event: "); 
                e.printStackTrace(System.err); 
              }
              return -2147467259; // E_FAIL
            }
          break; 

        case 0x4: //initialized
            if(dbg) System.err.println("Event initialized called"); 


            try {
              listener.initialized();  
            } catch(Exception e) { 
              if(dbg) { 
                System.err.print("Caught exception while handling event: "); 
                e.printStackTrace(System.err); 
              }
              return -2147467259; // E_FAIL
            }
          break; 


          // Any dispatch id other than 1 to 4 ends here without touching the listener.
          default:
          if(dbg) System.err.println("Unsupported event with dispid "+dispid+"called"); 
          return -2147352573; // DISP_E_MEMBERNOTFOUND
        } 
        // Reached only after a listener method returned normally.
        return 0; 
    }
}
