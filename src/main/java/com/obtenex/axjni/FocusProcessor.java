/*
 * Forwards focus gained and lost on the wrapper's component to its activate and deactivate. After
 * stopProcess, any later events do nothing.
 */
package com.obtenex.axjni;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusProcessor
		extends FocusAdapter {
	void startProcess(WinSurfaceWrap wrap) {
		m_wrap = wrap;
		m_wrap.m_parent.addFocusListener(this);
	}

	void stopProcess(Component c) {
		c.removeFocusListener(this);
		m_wrap = null;
	}

	public void focusGained(FocusEvent e) {
		if (m_wrap != null) {
			m_wrap.activate();
		}
	}

	public void focusLost(FocusEvent e) {
		if (m_wrap != null) {
			m_wrap.deactivate();
		}
	}

	WinSurfaceWrap m_wrap;
}
