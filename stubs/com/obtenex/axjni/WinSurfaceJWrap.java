// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): forwards the Swing component's size and
// paint changes to the native surface wrapper.
package com.obtenex.axjni;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

abstract class WinSurfaceJWrap implements IWinSurfaceJWrap {

    public abstract IWinSurfaceWrap getWrap();

    public void internalSetBounds(int x, int y, int width, int height, Point location) {
        getWrap().resizeSurface();
    }

    public void setSize(int width, int height) {
        getWrap().resizeSurface();
    }

    public void onPaint(Graphics g) {
        getWrap().onPaint();
    }

    public void revalidate() {
        getWrap().resizeSurface();
    }

    public void revalidateOn(Rectangle bounds, Point offset) {
        getWrap().resizeSurface();
    }
}
