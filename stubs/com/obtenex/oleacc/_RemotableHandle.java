// Stand-in for the Windows COM bridge (com.obtenex.oleacc, Active Accessibility): the _RemotableHandle record (a window or menu
// handle passed to COM), a UDT without a native buffer here.
package com.obtenex.oleacc;

import com.obtenex.comjni.UDT;

public class _RemotableHandle extends UDT {
}
