/*
 * Declares three static native methods; the static block calls Dll.start() before any of them can
 * run.
 */
package com.obtenex.winkernel;

import com.obtenex.comjni.Dll;

public class WinKernel {
    static {
        Dll.start();
    }
    
    public static native int globalLock(int globalMem);
    
    public static native void globalUnlock(int globalMem);
    
    public static native int getCurrentThreadId(); 
}
