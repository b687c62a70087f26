// Stand-in for the Windows COM bridge (com.obtenex.comjni): loading and unlocking the native bridge library.
// There is no native library here: starting it and the royalty-free unlock do nothing.
package com.obtenex.comjni;

public class Dll {

    public static void start() {
    }

    public static void runRoyaltyFree(long key) {
    }
}
