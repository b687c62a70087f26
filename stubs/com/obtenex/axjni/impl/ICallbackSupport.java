// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): callbacks of an OLE document site.
package com.obtenex.axjni.impl;

import com.obtenex.util.Guid;

public interface ICallbackSupport {
    /** Event interface id; not known to the stand-in, so GUID_NULL. */
    Guid DIID = new Guid(0, (short) 0, (short) 0, new char[] {});
}
