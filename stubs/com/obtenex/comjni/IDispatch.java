// Stand-in for the Windows COM bridge (com.obtenex.comjni): the Java face of the COM IDispatch interface.
package com.obtenex.comjni;

public interface IDispatch extends IUnknown {
}
