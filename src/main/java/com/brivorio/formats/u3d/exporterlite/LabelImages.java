/*
 * Draws three small images with AWT: a light-gray italic text label, a yellow arrow, and a blue
 * double-line cross. Each method fills a new ABGR image with 0xFFFFFF, whose alpha byte is zero,
 * so the background is transparent and only the drawn shape is visible. It then passes the image
 * through ImageRescaler, using 0.25 for the label and the arrow and 1.0 for the cross.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.ImageRescaler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class LabelImages {
    public static BufferedImage createImage(String name) {
        Font f = new Font("Dialog", java.awt.Font.BOLD | java.awt.Font.ITALIC, 22);
        Font ff = new Font("Dialog", java.awt.Font.BOLD | java.awt.Font.ITALIC, 88);

        // Measured with the 88-point font used for drawing; the width is padded by 40, matching
        // the 20-pixel left margin at which the text is drawn.
        Rectangle2D rect = ff.getStringBounds(name, 0, name.length(), new FontRenderContext(new AffineTransform(), true, false));

        int w = (int) (rect.getWidth()) + 40;
        int h = (int) (rect.getHeight()) + 5;

        int ww = w;
        int hh = h;

        BufferedImage imageAA = new BufferedImage(ww, hh, BufferedImage.TYPE_4BYTE_ABGR);

        for (int y = 0; y < hh; y++)
            for (int x = 0; x < ww; x++)
                imageAA.setRGB(x, y, 0xFFFFFF);

        Graphics graphics = imageAA.getGraphics();
        graphics.setFont(ff);
        graphics.setColor(Color.lightGray);
        // The baseline sits 20 pixels above the measured text height.
        graphics.drawString(name, 20, (int) (rect.getHeight()) - 20);

        return ImageRescaler.rescale(imageAA, 0.25f, true);
    }

    public static BufferedImage createYellowArrow() {
        int ww = 48;
        int hh = 10;

        BufferedImage imageAA = new BufferedImage(ww, hh, BufferedImage.TYPE_4BYTE_ABGR);

        for (int y = 0; y < hh; y++)
            for (int x = 0; x < ww; x++)
                imageAA.setRGB(x, y, 0xFFFFFF);

        Graphics graphics = imageAA.getGraphics();
        graphics.setColor(Color.yellow);

        // Two points one pixel apart around the middle of the left edge fan out to the full height
        // at the right edge. With hh 10 they are at y 6 and 4, widening to 0 and 9.
        int[] xs = {0, 0, ww - 1, ww - 1};
        int[] ys = {hh / 2 + 1, hh / 2 - 1, 0, hh - 1};

        graphics.fillPolygon(xs, ys, 4);

        return ImageRescaler.rescale(imageAA, 0.25f, true);
    }

    public static BufferedImage createBlueCross() {
        int ww = 20;
        int hh = 20;

        BufferedImage imageAA = new BufferedImage(ww, hh, BufferedImage.TYPE_4BYTE_ABGR);

        for (int y = 0; y < hh; y++)
            for (int x = 0; x < ww; x++)
                imageAA.setRGB(x, y, 0xFFFFFF);

        Graphics graphics = imageAA.getGraphics();
        graphics.setColor(Color.blue);

        // Each arm is outlined by two parallel 2-pixel bars, leaving the 2-pixel channel at rows
        // and columns 9 to 10 transparent. For example, the top arm covers columns 7 to 8 and 11
        // to 12, from row 0 to row 8.
        graphics.fillRect(ww / 2 - 3, 0, 2, hh / 2 - 1);
        graphics.fillRect(ww / 2 + 1, 0, 2, hh / 2 - 1);

        graphics.fillRect(0, hh / 2 - 3, ww / 2 - 1, 2);
        graphics.fillRect(ww / 2 + 1, hh / 2 - 3, ww / 2 - 1, 2);

        graphics.fillRect(ww / 2 - 3, hh / 2 + 1, 2, hh / 2 - 1);
        graphics.fillRect(ww / 2 + 1, hh / 2 + 1, 2, hh / 2 - 1);

        graphics.fillRect(0, hh / 2 + 1, ww / 2 - 1, 2);
        graphics.fillRect(ww / 2 + 1, hh / 2 + 1, ww / 2 - 1, 2);

        return ImageRescaler.rescale(imageAA, 1.0f, true);
    }
}
