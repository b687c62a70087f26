// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): the OLE document wrapper used by JOLEDocument.
package com.obtenex.axjni;

import com.obtenex.axjni.impl.IOleDoc;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;

import java.awt.AWTEvent;

interface IJODWrap extends IWinSurfaceWrap {
    void setDocumentServer(String doc);
    IOleDoc getOleDoc();
    IAxEventHelp getListenerHelper();
    JScrollProcessor getScrollProcessor();
    IDispatch getDocument();
    void onAddNotify();
    void onRemoveNotify();
    boolean processEvent(AWTEvent e);
    void create(String doc) throws ComJniException;
}
