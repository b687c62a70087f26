// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): listener of a control's input messages.
package com.obtenex.axjni.impl;

public interface IInputMSG {
    int event(IWinMSG msg, int[] iParam);
}
