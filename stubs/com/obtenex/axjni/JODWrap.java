// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): the OLE document wrapper of the Swing
// JOLEDocument, an ODWrap that also follows the scroll panes around it.
package com.obtenex.axjni;

class JODWrap extends ODWrap implements IJODWrap {

    JODWrap(JOLEDocument parent) {
        super(parent);
    }

    public JScrollProcessor getScrollProcessor() {
        return m_ScrollProcessor;
    }

    JScrollProcessor m_ScrollProcessor = new JScrollProcessor();
}
