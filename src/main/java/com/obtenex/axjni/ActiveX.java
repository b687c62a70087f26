/*
 * Hosts a COM control in a heavyweight AWT Canvas by handing almost everything to one AxWrap
 * created with the canvas. The constructors only record how the control is to be created. The
 * wrapper is told about peer creation and removal, every move or resize, and each paint, so its
 * surface follows the canvas. AWT events go to the wrapper first, and only the ones it does not
 * claim reach normal processing.
 */
package com.obtenex.axjni;

import com.obtenex.axjni.event.AxEventListener;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class ActiveX extends Canvas {

	public ActiveX(String progID) {
		m_ax.init(progID);
	}

	public ActiveX(Guid clsid) {
		m_ax.init(clsid);
	}

	public ActiveX(Guid clsid, String license) {
		m_ax.init(clsid, license);
	}

	public int getUnmarshalledControlPtr() {
		return m_ax.getUnmarshalledControlPtr();
	}

	public IUnknown getUnknown() {
		return m_ax.getUnknown();
	}

	/**
	* @Return verbs of the control or null if no control is hold.
	**/
	public OleVerb[] getVerbs() {
		return m_ax.getVerbs();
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
	 * Each location and size override calls the superclass first, so the canvas bounds are already
	 * updated when resizeSurface runs.
	 */
	public void setLocation(int x, int y) {
		super.setLocation(x, y);
		m_ax.resizeSurface();
	}

	public void setLocation(Point p) {
		super.setLocation(p);
		m_ax.resizeSurface();
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		m_ax.resizeSurface();
	}

	public void setSize(Dimension size) {
		super.setSize(size);
		m_ax.resizeSurface();
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		m_ax.resizeSurface();
	}

	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
		m_ax.resizeSurface();
	}

	/**
	 * Notifies the wrapper before the peer is destroyed, which is the reverse of the order used in
	 * addNotify.
	 */
	public void removeNotify() {
		m_ax.onRemoveNotify();
		super.removeNotify();
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public boolean isLightweight() {
		return false;
	}

	public void release() {
		m_ax.release();
	}

	public boolean getReparenting() {
		return m_ax.m_bAllowReparenting;
	}

	public void setReparenting(boolean allow) {
		m_ax.m_bAllowReparenting = allow;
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


	public void paint(Graphics g) {
		super.paint(g);
		m_ax.onPaint();
	}

	public void setAxCreator(IAxCreator creator) {
		m_ax.setAxCreator(creator);
	}

	/**
	 * Returns a new AxCreator around the creator held by the wrapper on each call, or null when
	 * none is set.
	 */
	public IAxCreator getAxCreator() throws ComJniException {
		return (m_ax.m_creator == null) ? (null) : (new AxCreator(m_ax.m_creator));
	}

	native static OleVerb[] jniGetVerbs(int unknownPtr);

	public void staCall(Runnable r) {
		m_ax.call(r);
	}

	AxWrap m_ax = new AxWrap(this);
}
