// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): registration of AxEventListeners.
package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEventListener;

interface IAxEventHelp {
    void addListener(AxEventListener l);
    void removeListener(AxEventListener l);
}
