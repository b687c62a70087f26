// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): what a Swing component forwards to its native surface.
package com.obtenex.axjni;

import java.awt.Graphics;
import java.awt.Point;

interface IWinSurfaceJWrap {
    void internalSetBounds(int x, int y, int width, int height, Point location);
    void setSize(int width, int height);
    void onPaint(Graphics g);
    void revalidate();
}
