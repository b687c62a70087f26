/*
 * Hosts a COM control in a Swing JPanel. It relies on a JAxWrap for the control and on a
 * JSurfaceWrap that keeps the surface in step with the panel's size, position and painting. Bounds
 * changes go through internalSetBounds, which scrolls instead of repositioning while the wrapper's
 * scroll processor is active. Removing the panel releases the control unless releaseOnRemoveNotify
 * is false, and setReparenting(true) forces it to false.
 */
package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEventListener;
import com.obtenex.axjni.impl.IAxCtlServer;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class JActiveX extends JPanel {
	class JSurfaceWrap extends WinSurfaceJWrap {
		public IWinSurfaceWrap getWrap() {
			return m_ax;
		}

		/**
		 * While scrolling is active the requested bounds are not applied, and the scroll processor
		 * takes over instead.
		 */
		public void internalSetBounds(int x, int y, int width, int height, Point location) {
			if (m_ax.m_ScrollProcessor.isAktiv()) {
				m_ax.m_ScrollProcessor.scroll();
			} else {
				super.internalSetBounds(x, y, width, height, location);
			}
		}
	}


	public JActiveX(String progID) {
		m_ax.init(progID);
	}

	public JActiveX(Guid clsid) {
		m_ax.init(clsid);
	}

	public JActiveX(Guid clsid, String license) {
		m_ax.init(clsid, license);
	}


	public IUnknown getUnknown() {
		return m_ax.getUnknown();
	}

	public int getUnmarshalledControlPtr() {
		return m_ax.getUnmarshalledControlPtr();
	}

	/**
	* @Return verbs of the control or null if no control is hold.
	**/
	public OleVerb[] getVerbs() {
		return m_ax.getVerbs();
	}

	public void paint(Graphics g) {
		super.paint(g);
		m_jsurface.onPaint(g);
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		m_ax.setVisible(visible);
	}

	/**
	* @perform verb
	*/
	public void doVerb(int verb) {
		m_ax.doVerb(verb);
	}


	public IAmbients getAmbients() {
		return m_ax.getAmbients();
	}

	public void addNotify() {
		super.addNotify();
		m_ax.onAddNotify();
	}

	/**
	* If true, removeNotify releases the control; otherwise it is only detached.
	*/
	public boolean releaseOnRemoveNotify = true;

	public void removeNotify() {
		if (releaseOnRemoveNotify) {
			release();
		} else {
			m_ax.onRemoveNotify();
		}
		super.removeNotify();
	}

	public void revalidate() {
		super.revalidate();
		// m_jsurface is still null while the JPanel constructor runs, because field initializers
		// run after it.
		if (null != m_jsurface) {
			m_jsurface.revalidate();
		}
	}

	/**
	 * Reads the size before moving, so the surface gets the new location with the current width
	 * and height.
	 */
	public void setLocation(int x, int y) {
		Dimension dim = getSize();
		super.setLocation(x, y);
		internalSetBounds(x, y, dim.width, dim.height, null);
	}

	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}

	/**
	 * Size-only changes go straight to the surface's setSize and skip internalSetBounds and its
	 * scroll check.
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		m_jsurface.setSize(width, height);
	}

	public void setSize(Dimension d) {
		super.setSize(d);
		m_jsurface.setSize(d.width, d.height);
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		internalSetBounds(x, y, width, height, null);
	}

	public void setBounds(Rectangle r) {
		super.setBounds(r);
		internalSetBounds(r.x, r.y, r.width, r.height, null);
	}

	void internalSetBounds(int x, int y, int width, int height, Point locationInParent) {
		m_jsurface.internalSetBounds(x, y, width, height, locationInParent);
	}

	public void release() {
		m_ax.release();
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public boolean getReparenting() {
		return m_ax.m_bAllowReparenting;
	}

	/**
	 * Setting true also clears releaseOnRemoveNotify, while setting false leaves that flag
	 * unchanged.
	 */
	public void setReparenting(boolean reparenting) {
		m_ax.m_bAllowReparenting = reparenting;
		/*
		When reparenting is allowed the control is not released on removeNotify,
		so ax.release() must be called explicitly.
		*/
		if (reparenting) {
			releaseOnRemoveNotify = false;
		}
	}

	public void addAxEventListener(AxEventListener listener) {
		m_ax.addListener(listener);
	}

	public void removeAxEventListener(AxEventListener listener) {
		m_ax.removeListener(listener);
	}

	protected void processEvent(AWTEvent e) {
		if (!m_ax.processEvent(e)) {
			super.processEvent(e);
		}
	}

	IAxCtlServer getAxServer() {
		return m_ax.getAxServer();
	}


	public void setAxCreator(IAxCreator creator) {
		m_ax.setAxCreator(creator);
	}

	/**
	 * Builds a new AxCreator wrapper around the held creator on each call, or returns null when
	 * none is held.
	 */
	public IAxCreator getAxCreator() throws ComJniException {
		return (m_ax.m_creator == null) ? (null) : (new AxCreator(m_ax.m_creator));
	}


	public void staCall(Runnable r) {
		m_ax.call(r);
	}

	JAxWrap m_ax = new JAxWrap(this);
	JSurfaceWrap m_jsurface = new JSurfaceWrap();
}
