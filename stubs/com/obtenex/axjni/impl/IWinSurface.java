// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): a native window surface
// that hosts a control or an OLE document.
package com.obtenex.axjni.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;

public interface IWinSurface extends IUnknown {
    void resize() throws ComJniException;
    int getUnmarshalledRawUnknown() throws ComJniException;
    void setParent(int hwnd) throws ComJniException;
    void destroy() throws ComJniException;
    void setVisible(boolean visible) throws ComJniException;
    void clip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
            throws ComJniException;
}
