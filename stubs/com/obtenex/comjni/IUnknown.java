// Stand-in for the Windows COM bridge (com.obtenex.comjni): the Java face of the COM IUnknown interface.
package com.obtenex.comjni;

import com.obtenex.util.Guid;

public interface IUnknown {

    Guid IID = new Guid(0x00000000, (short) 0x0000, (short) 0x0000,
            new char[] {0xC0, 0, 0, 0, 0, 0, 0, 0x46});

    int release();

    int getPtr();

    int getAddRefPtr();

    int QueryInterface(Guid iid) throws ComJniException;
}
