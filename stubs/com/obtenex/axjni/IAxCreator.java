// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): an apartment that creates ActiveX controls
// (AxCreator, STAThread).
package com.obtenex.axjni;

public interface IAxCreator {
}
