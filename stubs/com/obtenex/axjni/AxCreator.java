// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): the Java-side handle of an apartment
// that creates ActiveX controls, to share it between controls (JActiveX.setAxCreator / getAxCreator).
package com.obtenex.axjni;

import com.obtenex.axjni.impl.jcw.IAxCreatorJCW;
import com.obtenex.comjni.ComJniException;

public class AxCreator implements IAxCreator {

    AxCreator(com.obtenex.axjni.impl.IAxCreator creator) throws ComJniException {
        mPtr = IAxCreatorJCW.getIAxCreatorFromUnknown(creator);
    }

    /** the COM-side creator */
    com.obtenex.axjni.impl.IAxCreator mPtr;
}
