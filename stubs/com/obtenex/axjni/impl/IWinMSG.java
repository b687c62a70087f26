// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): a Windows input message.
package com.obtenex.axjni.impl;

import com.obtenex.comjni.ComJniException;

public interface IWinMSG {
    boolean getShift() throws ComJniException;
}
