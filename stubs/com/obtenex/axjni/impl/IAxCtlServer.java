// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): the site that hosts one ActiveX control.
package com.obtenex.axjni.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

public interface IAxCtlServer extends IWinSurface {
    IUnknown getControl() throws ComJniException;
    void doVerb(int verb) throws ComJniException;
    IUnknown getAmbients() throws ComJniException;
    void create(int hwnd, String progId, int flags) throws ComJniException;
    void createEx(int hwnd, String progId, String license, int flags) throws ComJniException;
    int getUnmarshalledRawContainer() throws ComJniException;
    void setFocus() throws ComJniException;
}
