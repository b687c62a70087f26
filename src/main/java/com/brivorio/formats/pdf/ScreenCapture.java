/*
 * Grabs the screen pixels covered by a panel as an image, using a Robot screenshot of the panel's
 * bounds shifted into screen coordinates.
 */
package com.brivorio.formats.pdf;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Class to capture the screen
 */
public class ScreenCapture {
    JPanel panel;
    Container container;

    public ScreenCapture(Container container, JPanel panel) {
        this.container = container;
        this.panel = panel;
    }

    public BufferedImage capture() throws AWTException {
        Point location = container.getLocationOnScreen();
        Rectangle rect = panel.getBounds();
        // getBounds is relative to the parent, so this shift is right when the container is the
        // panel's parent.
        rect.x += location.x;
        rect.y += location.y;
        BufferedImage image = new Robot().createScreenCapture(rect);
        return image;
    }
}
