// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): the Java side of a control site,
// which passes keyboard focus messages on to its IInputMSG listeners.
package com.obtenex.axjni.impl;

import java.util.Vector;

public class CAxCtlServer {

    private final Vector mListeners = new Vector();

    public static CAxCtlServer getCAxCtlServerFromComPtr(int comPtr) {
        return new CAxCtlServer();
    }

    public void addIInputMSGListener(IInputMSG l) {
        if (!mListeners.contains(l)) {
            mListeners.addElement(l);
        }
    }

    public void removeIInputMSGListener(IInputMSG l) {
        mListeners.removeElement(l);
    }

    public int release() {
        mListeners.removeAllElements();
        return 0;
    }
}
