// Stand-in for the Windows COM bridge (com.obtenex.comjni): the checked exception of a failed COM call.
package com.obtenex.comjni;

public class ComJniException extends Exception {

    public ComJniException(String msg) {
        super(msg);
    }

    public ComJniException(String msg, String src, int hresult, int code) {
        super(src + ": " + msg + " (0x" + Integer.toHexString(hresult) + ")");
    }
}
