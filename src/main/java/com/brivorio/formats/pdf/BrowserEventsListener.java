/*
 * Subclasses the browser events adapter and keeps its owning panel; both navigate-complete
 * callbacks are overridden with empty bodies, so those events do nothing.
 */
package com.brivorio.formats.pdf;

import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.Variant;

import jcw.SHDocVw.DWebBrowserEvents2Adapter;

class BrowserEventsListener extends DWebBrowserEvents2Adapter {
    private final ActiveXPdfPanel owner;
    
    BrowserEventsListener(ActiveXPdfPanel activexpdfpanel) {
        super();
        owner = activexpdfpanel;
    }
    
    public void navigateComplete2(IDispatch pDisp, Variant URL[]) {
    }
    
    public void navigateComplete(IDispatch pDisp, Variant URL[]) {
    }
    
}
