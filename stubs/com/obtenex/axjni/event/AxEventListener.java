// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): listener of a control's init and done events.
package com.obtenex.axjni.event;

import java.util.EventListener;

public interface AxEventListener extends EventListener {
    void init(AxEvent e);
    void done(AxEvent e);
}
