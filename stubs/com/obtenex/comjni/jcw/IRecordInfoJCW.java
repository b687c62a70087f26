// Stand-in for the Windows COM bridge (com.obtenex.comjni.jcw): wrapper of the COM IRecordInfo interface.
package com.obtenex.comjni.jcw;

import com.obtenex.comjni.IRecordInfo;

public class IRecordInfoJCW extends IUnknownJCW implements IRecordInfo {

    public static IRecordInfo getIRecordInfoFromComPtr(int comPtr, boolean addRef) {
        return (comPtr == 0) ? null : new IRecordInfoJCW(comPtr, addRef);
    }

    protected IRecordInfoJCW(int comPtr, boolean addRef) {
        super(comPtr, addRef);
    }
}
