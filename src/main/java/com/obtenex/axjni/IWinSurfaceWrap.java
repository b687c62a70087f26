/*
 * Declares what a window surface wrapper offers its hosting component: creation and teardown,
 * resizing and painting the surface, visibility, reparenting, debug output, and running a Runnable
 * through call.
 */
package com.obtenex.axjni;

import com.obtenex.axjni.impl.IWinSurface;

import java.awt.Component;
import java.io.PrintStream;

interface IWinSurfaceWrap {
	public boolean init();
	public void done();
	public void resizeSurface();
	public void onPaint();
	public int getUnmarshalledControlPtr();
	public IWinSurface getWinSurface();
	public PrintStream getDebugOutStream();
	public void setDebugOutStream(PrintStream ps);
	public Component getParent();
	public void setVisible(boolean visible);
	public void release();
	public boolean getAllowReparenting();
	public void setAllowReparenting(boolean allow);
	public void call(Runnable r);
	public void activate();
	public void deactivate();
}
