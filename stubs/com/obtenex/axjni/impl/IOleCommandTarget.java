// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): the COM IOleCommandTarget interface.
package com.obtenex.axjni.impl;

import com.obtenex.comjni.IUnknown;

public interface IOleCommandTarget extends IUnknown {
}
