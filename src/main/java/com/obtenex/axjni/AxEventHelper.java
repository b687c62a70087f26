/*
 * Keeps the AxEventListener registrations for one control and delivers init and done notifications
 * as AxEvents. A single listener is stored directly. A second one turns the field into an
 * AxMulticastListener, and removal collapses it back when one remains. Init is posted to the
 * system event queue and reaches listeners later through processEvent. Done is dispatched
 * synchronously and fires at most once per init.
 */
package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEvent;
import com.obtenex.axjni.event.AxEventListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

class AxEventHelper implements IAxEventHelp {

	/**
	 * Fans each call out to its listeners from the last added to the first. Null listeners are
	 * rejected and duplicates are ignored.
	 */
	static class AxMulticastListener extends Vector implements AxEventListener {
		private final AxEventHelper owner;

		AxMulticastListener(AxEventHelper owner, AxEventListener l1, AxEventListener l2) {
			super();
			this.owner = owner;
			addListener(l1);
			addListener(l2);
		}

		/**
		* @see com.obtenex.axjni.event.AxEventListener
		*/
		public void done(AxEvent e) {
			for (int i = size() - 1; i >= 0; i--) {
				((AxEventListener) get(i)).done(e);
			}
		}

		/**
		* @see com.obtenex.axjni.event.AxEventListener
		*/
		public void init(AxEvent e) {
			for (int i = size() - 1; i >= 0; i--) {
				((AxEventListener) get(i)).init(e);
			}
		}

		void addListener(AxEventListener l) {
			if (l == null) {
				throw new IllegalArgumentException("lis");
			}
			if (!contains(l)) {
				add(l);
			}
		}

		/**
		 * Returns the listener the owner should keep: the sole remaining one when only one is
		 * left, otherwise this list, which may then be empty.
		 */
		AxEventListener removeListener(AxEventListener l) {
			remove(l);
			if (size() == 1) {
				return (AxEventListener) get(0);
			}
			return this;
		}
	}

	public void addListener(AxEventListener l) {
		if (l == null) {
			return;
		}
		if (m_listener == null) {
			m_listener = l;
		} else
		if (m_listener instanceof AxMulticastListener) {
			((AxMulticastListener) m_listener).addListener(l);
		} else {
			m_listener = new AxMulticastListener(this, m_listener, l);
		}
	}

	public void removeListener(AxEventListener l) {
		if (m_listener == null) {
			return;
		}
		if (m_listener instanceof AxMulticastListener) {
			m_listener = ((AxMulticastListener) m_listener).removeListener(l);
		} else
		if (m_listener == l) {
			m_listener = null;
		}
	}

	/**
	* @returns true if event is AxEvent
	**/
	boolean processEvent(AWTEvent e) {
		if (e instanceof AxEvent) {
			AxEvent event = (AxEvent) e;
			if (m_listener != null && e != null) {
				// 2000 = init event, anything else = done event
				if (e.getID() == 2000) {
					m_listener.init(event);
				} else {
					m_listener.done(event);
				}
			}
			return true;
		}
		return false;
	}

	void init(Component c) {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new AxEvent(c, 2000));
		// Rearms done so that the next done call fires again.
		m_bDoneFired = false;
	}

	void done(Component c) {
		if (!m_bDoneFired) {
			m_bDoneFired = true;
			c.dispatchEvent(new AxEvent(c, 2001));
		}
	}


	AxEventListener m_listener = null;

	boolean m_bDoneFired = false;
}
