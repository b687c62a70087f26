// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): wrapper of IOleCommandTarget.
// Raw COM pointers do not exist here.
package com.obtenex.axjni.impl.jcw;

import com.obtenex.axjni.impl.IOleCommandTarget;
import com.obtenex.comjni.ComJniException;

public class IOleCommandTargetJCW {

    public static IOleCommandTarget getIOleCommandTargetFromComPtr(int comPtr, boolean addRef)
            throws ComJniException {
        if (comPtr == 0) {
            return null;
        }
        throw new ComJniException("no COM pointers on this platform", "IOleCommandTargetJCW", 0x80004001, 0);
    }
}
