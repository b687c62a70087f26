// Stand-in for the Windows COM bridge (com.obtenex.oleacc, Active Accessibility): the COM IAccPropServices interface.
package com.obtenex.oleacc;

import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

public interface IAccPropServices extends IUnknown {
    /** {6E26E776-04F0-495D-80E4-3330352E3169} */
    Guid IID = new Guid(0x6E26E776, (short) 0x04F0, (short) 0x495D,
            new char[] {0x80, 0xE4, 0x33, 0x30, 0x35, 0x2E, 0x31, 0x69});
}
