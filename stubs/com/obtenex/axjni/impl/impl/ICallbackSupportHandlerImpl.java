// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): event sink of an OLE document site.
package com.obtenex.axjni.impl.impl;

import com.obtenex.axjni.impl.ICallbackSupport;
import com.obtenex.comjni.JDispEventHandler;

public class ICallbackSupportHandlerImpl extends JDispEventHandler {

    public final ICallbackSupport listener;

    public ICallbackSupportHandlerImpl(ICallbackSupport listener) {
        super();
        this.listener = listener;
    }
}
