// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): the control wrapper of the Swing JActiveX,
// an AxWrap that also follows the scroll panes around it.
package com.obtenex.axjni;

class JAxWrap extends AxWrap {

    JAxWrap(JActiveX parent) {
        super(parent);
    }

    JScrollProcessor m_ScrollProcessor = new JScrollProcessor();
}
