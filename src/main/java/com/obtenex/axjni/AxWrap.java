/*
 * Wraps one ActiveX control for an AWT component. The init overloads only store the create
 * parameters. init() then builds the control server through a creator, passes it the window handle
 * from getHWND, registers this object for input messages and posts the init event, and done()
 * releases all of it. Input messages reaching event move AWT focus out of the control, backward
 * when Shift is held. Most failures are printed to the debug stream instead of thrown.
 */
package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEventListener;
import com.obtenex.axjni.impl.CAxCtlServer;
import com.obtenex.axjni.impl.IAxCtlServer;
import com.obtenex.axjni.impl.IInputMSG;
import com.obtenex.axjni.impl.IWinMSG;
import com.obtenex.axjni.impl.IWinSurface;
import com.obtenex.axjni.impl.jcw.IAmbientsJCW;
import com.obtenex.axjni.impl.jcw.IAxCreatorJCW;
import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;

class AxWrap extends WinSurfaceWrap implements IInputMSG {

	AxWrap(Component c) {
		super(c);
	}

	/**
	 * Chooses forward focus unless the message reports Shift. If reading the message fails,
	 * forward is kept. Sets iParam[0] to 1 and returns 0 in every case.
	 */
	public int event(IWinMSG msg, int[] iParam) {
		boolean bFetchFocus = true;
		try {
			if (msg != null) {
				bFetchFocus = !msg.getShift();
			}
		} catch (Exception e) {
			e.printStackTrace(m_ps);
		}
		if (bFetchFocus) {
			m_parent.transferFocus();
		} else {
			doTransferFocusBackward();
		}
		iParam[0] = 1;
		return 0;
	}

	/**
	 * Calls transferFocusBackward by reflection when the parent's class has it, and otherwise
	 * falls back to the manual search below.
	 */
	void doTransferFocusBackward() {
		try {
			Method method = m_parent.getClass().getMethod("transferFocusBackward", null);
			if (method != null) {
				method.invoke(m_parent, null);
			} else {
				transferFocusBackwardJDK131();
			}
		} catch (NoSuchMethodException e) {
			transferFocusBackwardJDK131();
		} catch (Exception e) {
			e.printStackTrace(m_ps);
		}
	}

	boolean isValidComponent(Component c) {
		return c.isFocusTraversable() && c.isDisplayable() && c.isEnabled();
	}

	Component getLastTraversable(Container cont) {
		for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
			Component c = cont.getComponent(i);
			if (isValidComponent(c)) {
				return c;
			} else
			if (c instanceof Container) {
				Component tmp = getLastTraversable((Container) c);
				if (tmp != null) {
					return tmp;
				}
			}
		}
		return null;
	}

	/**
	 * Scans children from last to first. Once comp has been passed, the answer is the first valid
	 * child, or the last valid descendant of a container child. If nothing before comp qualifies,
	 * the second loop wraps to the children after comp and takes the last valid one. For children
	 * A, B, C with comp = A, nothing precedes A, so C is returned if it is valid, otherwise B.
	 * Returns null when cont is hidden or not displayable, or when comp is not its child.
	 */
	Component getComponentBefore(Container cont, Component comp) {
		if (cont.isVisible() && cont.isDisplayable()) {

			int iIndex = -1;
			int iSize = cont.getComponentCount();

			for (int i = iSize - 1; i >= 0; i--) {
				Component c = cont.getComponent(i);
				if (iIndex != -1) {
					if (isValidComponent(c)) {
						return c;
					} else
					if (c instanceof Container) {
						Component tmp = getLastTraversable((Container) c);
						if (tmp != null) {
							return tmp;
						}
					}
				} else
				if (c == comp) {
					iIndex = i;
				}
			}
			if (iIndex != -1) {
				for (int i = iSize - 1; i > iIndex; i--) {
					Component c = cont.getComponent(i);
					if (c.isFocusTraversable() && c.isDisplayable() && c.isEnabled()) {
						return c;
					}
				}
			}
		}
		return null;
	}

	void transferFocusBackwardJDK131() {
		Container parent = m_parent.getParent();
		if (parent != null) {
			Component comp = getComponentBefore(parent, m_parent);
			if (comp != null) {
				comp.requestFocus();
			}
		}
	}

	class Init {
		String progID = null;
		Guid clsid = null;
		String license = null;
		byte modus = 0; //0:progID;1:clsid;2:license
	}

	void init(String progID) {
		m_init.progID = progID;
		m_init.modus = 0;
	}

	void init(String progID, String license) {
		m_init.progID = progID;
		m_init.license = license;
		// modus becomes 6. The 1 bit is clear, so init() passes progID, and the 2 bit makes it
		// call createEx with the license.
		m_init.modus = 2 | 4;
	}


	void init(Guid clsid) {
		m_init.clsid = clsid;
		m_init.modus = 0x1;
	}

	void init(Guid clsid, String license) {
		m_init.clsid = clsid;
		m_init.license = license;
		m_init.modus = 1 | 2;
	}

	/**
	* returns Wrapper for origin Unknown
	*/
	IUnknown getUnknown() {
		if (m_axServer != null) {
			try {
				return m_axServer.getControl();
			} catch (Exception ex) {
				ex.printStackTrace(m_ps);
			}
		}
		return null;
	}

	OleVerb[] getVerbs() {
		if (m_axServer != null) {
			try {
				return ActiveX.jniGetVerbs(m_axServer.getControl().getPtr());
			} catch (Throwable t) {
				t.printStackTrace(m_ps);
			}
		}
		return null;
	}

	void doVerb(int verb) {
		if (m_axServer != null) {
			try {
				m_axServer.doVerb(verb);
			} catch (Throwable t) {
				t.printStackTrace(m_ps);
			}
		}
	}


	IAmbients getAmbients() {
		IAmbients ret = null;
		if (m_axServer != null) {
			try {
				ret = IAmbientsJCW.getIAmbientsFromUnknown(m_axServer.getAmbients());
			} catch (Exception ex) {
				ex.printStackTrace(m_ps);
			}
		}
		return ret;
	}

	IAxCtlServer getAxServer() {
		return m_axServer;
	}

	/**
	 * Returns false when m_init is null or creation fails. It uses the creator set through
	 * setAxCreator if there is one, else a fresh one, and stores it in m_creator only after create
	 * succeeds. A clsid is passed in its braced string form.
	 */
	public boolean init() {
		boolean bReturn = false;
		if (m_init != null) {
			try {
				com.obtenex.axjni.impl.IAxCreator creator = (m_creator == null) ? (new com.obtenex.axjni.impl.AxCreator()) : (m_creator);

				m_axServer = creator.createAxCtl();

				String progIDOrClsID =
						((m_init.modus & 1) > 0) ?
						(m_init.clsid.toString('{')) :
						(m_init.progID);

				int iHandle = getHWND();
				if ((m_init.modus & 2) > 0) {
					m_axServer.createEx(iHandle, progIDOrClsID, m_init.license, 0);
				} else {
					m_axServer.create(iHandle, progIDOrClsID, 0);
				}
				m_creator = creator;

				m_ax_srv = CAxCtlServer.getCAxCtlServerFromComPtr(m_axServer.getUnmarshalledRawContainer());
				m_ax_srv.addIInputMSGListener(this);
				m_listenerHelp.init(m_parent);
				bReturn = true;
			} catch (Exception e) {
				e.printStackTrace(m_ps);
			}
			return bReturn;
		}
		return bReturn;
	}

	/**
	 * Fires the done event first, then releases the container server before the control server,
	 * then the creator. A repeated call finds every reference null, and since done fires once per
	 * init, no listener is notified again.
	 */
	public void done() {
		m_listenerHelp.done(m_parent);
		if (m_axServer != null) {
			try {
				if (m_ax_srv != null) {
					m_ax_srv.removeIInputMSGListener(this);
					m_ax_srv.release();
					m_ax_srv = null;
				}
				m_axServer.release();
				m_axServer = null;
			} catch (Exception e) {
				e.printStackTrace(m_ps);
			}
		}
		if (m_creator != null) {
			m_creator.release();
			m_creator = null;
		}
	}

	public IWinSurface getWinSurface() {
		return m_axServer;
	}

	public void activate() {
		if (m_axServer != null) {
			try {
				m_axServer.setFocus();
				// -4: UI-activate verb
				m_axServer.doVerb(-4);
			} catch (Exception e) {
				e.printStackTrace(m_ps);
			}
		}
	}

	public void deactivate() {
		//empty
	}

	void setAxCreator(com.obtenex.axjni.impl.IAxCreator creator) {
		if (m_creator != null) {
			m_creator.release();
			m_creator = null;
		}
		if (creator != null) {
			try {
				m_creator = IAxCreatorJCW.getIAxCreatorFromUnknown(creator);
			} catch (Exception ex) {
				ex.printStackTrace(m_ps);
			}
		}
	}

	void addListener(AxEventListener listener) {
		m_listenerHelp.addListener(listener);
	}

	void removeListener(AxEventListener listener) {
		m_listenerHelp.removeListener(listener);
	}

	boolean processEvent(AWTEvent e) {
		return m_listenerHelp.processEvent(e);
	}

	public void call(Runnable r) {
		if (m_axServer != null) {
			super.call(r);
		}
	}

	/**
	 * Accepts only AxCreator or STAThread and passes their mPtr to the other overload, which
	 * releases the current creator first. Null just clears the field.
	 */
	void setAxCreator(IAxCreator creator) {
		if (creator == null) {
			m_creator = null;
		} else
		if (creator instanceof AxCreator) {
			setAxCreator(((AxCreator) creator).mPtr);
		} else
		if (creator instanceof STAThread) {
			setAxCreator(((STAThread) creator).mPtr);
		} else {
			throw new IllegalArgumentException("Sorry!Can't share this apartement");
		}
	}

	Init m_init = new Init();
	IAxCtlServer m_axServer = null;
	com.obtenex.axjni.impl.IAxCreator m_creator;
	AxEventHelper m_listenerHelp = new AxEventHelper();
	private CAxCtlServer m_ax_srv = null;
}
