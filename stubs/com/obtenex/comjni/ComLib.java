// Stand-in for the Windows COM bridge (com.obtenex.comjni): COM library calls.
// There is no COM runtime here, so creating a COM object is refused.
package com.obtenex.comjni;

import com.obtenex.util.Guid;

public class ComLib {

    /** CLSCTX_INPROC_SERVER | CLSCTX_LOCAL_SERVER | CLSCTX_REMOTE_SERVER */
    static final short CLSCTX_SERVER = 21;

    public static int coCreateInstance(Guid clsid, Guid iid) throws ComJniException {
        return coCreateInstance(clsid, iid, CLSCTX_SERVER);
    }

    public static int coCreateInstance(Guid clsid, Guid iid, short context) throws ComJniException {
        // REGDB_E_CLASSNOTREG
        throw new ComJniException("COM is not available on this platform: class " + clsid.toString('{')
                + " is not registered", "ComLib.coCreateInstance", 0x80040154, context);
    }
}
