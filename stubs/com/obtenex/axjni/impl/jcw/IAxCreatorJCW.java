// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): wrapper of the control creator.
// Interfaces here are Java objects, so querying one is a type check; raw COM pointers do not exist.
package com.obtenex.axjni.impl.jcw;

import com.obtenex.axjni.impl.IAxCreator;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

public class IAxCreatorJCW {

    public static IAxCreator getIAxCreatorFromUnknown(IUnknown unk) throws ComJniException {
        if (unk == null) {
            return null;
        }
        if (unk instanceof IAxCreator) {
            return (IAxCreator) unk;
        }
        throw new ComJniException("no such interface: IAxCreator", "IAxCreatorJCW", 0x80004002, 0);
    }

    public static IAxCreator getIAxCreatorFromComPtr(int comPtr, boolean addRef) throws ComJniException {
        if (comPtr == 0) {
            return null;
        }
        throw new ComJniException("no COM pointers on this platform", "IAxCreatorJCW", 0x80004001, 0);
    }
}
