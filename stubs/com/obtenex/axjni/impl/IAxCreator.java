// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): the apartment that creates
// control sites; unrelated to com.obtenex.axjni.IAxCreator.
package com.obtenex.axjni.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

public interface IAxCreator extends IUnknown {
    IAxCtlServer createAxCtl() throws ComJniException;
    void startNativeThread() throws ComJniException;
    int getTimeOut() throws ComJniException;
    void setTimeOut(int timeOut) throws ComJniException;
}
