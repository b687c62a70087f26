// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): the ambient properties of a control site.
package com.obtenex.axjni;

import com.obtenex.comjni.IUnknown;

public interface IAmbients extends IUnknown {
}
