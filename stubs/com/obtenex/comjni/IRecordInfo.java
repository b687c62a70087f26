// Stand-in for the Windows COM bridge (com.obtenex.comjni): the Java face of the COM IRecordInfo interface.
package com.obtenex.comjni;

public interface IRecordInfo extends IUnknown {
}
