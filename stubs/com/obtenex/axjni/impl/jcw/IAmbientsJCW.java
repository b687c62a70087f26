// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): wrapper of the ambient properties.
// Interfaces here are Java objects, so querying one is a type check.
package com.obtenex.axjni.impl.jcw;

import com.obtenex.axjni.IAmbients;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

public class IAmbientsJCW {

    public static IAmbients getIAmbientsFromUnknown(IUnknown unk) throws ComJniException {
        if (unk == null) {
            return null;
        }
        if (unk instanceof IAmbients) {
            return (IAmbients) unk;
        }
        throw new ComJniException("no such interface: IAmbients", "IAmbientsJCW", 0x80004002, 0);
    }
}
