// Stand-in for the Windows COM bridge (com.obtenex.oleacc, Active Accessibility): the COM IAccPropServer interface.
package com.obtenex.oleacc;

import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

public interface IAccPropServer extends IUnknown {
    /** {76C0DBBB-15E0-4E7B-B61B-20EEEA2001E0} */
    Guid IID = new Guid(0x76C0DBBB, (short) 0x15E0, (short) 0x4E7B,
            new char[] {0xB6, 0x1B, 0x20, 0xEE, 0xEA, 0x20, 0x01, 0xE0});
}
