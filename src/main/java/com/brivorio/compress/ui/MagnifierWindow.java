/*
 * Shows a square, magnified view of the image around a point, in a borderless window over the
 * image viewer. setXY records the target and source positions. reDraw then samples a gridWidth by
 * gridHeight block of the source, upscales each sample into a magnification-sized square, copies
 * the result into buffer and repaints. paint draws buffer plus an overlay with the center pixel's
 * coordinates, ARGB and YCbCr values. The redrawPending flag is set by reDraw and cleared by paint
 * or update, and while it is set, setXY drops new positions.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.ColorTransform;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JWindow;

public class MagnifierWindow extends JWindow
{
	private final int tileSize = 4;

	BufferedImage sourceImage;
	ImageScrollPane viewer;

	BufferedImage buffer;
	BufferedImage magnifiedBuffer;
	Graphics bufferGraphics;
	int imageWidth, imageHeight; // of the source image
	int targetX, targetY; // magnifier's center, relative to the viewer
	int insetLeft;
	int insetTop;
	int innerWidth; // magnifier's width
	int innerHeight; // magnifier's height
	int srcX, srcY; // source top-left location
	int gridWidth;
	int gridHeight;
	int imageX, imageY; // coordinates in the source image
	/**
	 * The constructor replaces this with whichever magnifier menu item is selected. The items are
	 * checked from 2x to 10x, so a later selected item overrides an earlier one.
	 */
	int magnification = 4;
	int[] sampleRgb;
	int[] bufferPixels;
	Insets insets;
	private int backgroundRgb;
	private Color background;
	private boolean hasTransparency = false;

	boolean ready = false;
	int lastX, lastY;
	int pixelArgb;
	private float[] ycc = new float[3];

	private boolean redrawPending = false;

	public MagnifierWindow(vSpaceTexture frame, ImageScrollPane viewer)
	{
		super(frame);
		this.viewer = viewer;
		this.sourceImage = viewer.getImage();
		if (frame.menus.magnifier2x.isSelected()) this.magnification = 2;
		if (frame.menus.magnifier4x.isSelected()) this.magnification = 4;
		if (frame.menus.magnifier6x.isSelected()) this.magnification = 6;
		if (frame.menus.magnifier8x.isSelected()) this.magnification = 8;
		if (frame.menus.magnifier10x.isSelected()) this.magnification = 10;
		imageWidth = sourceImage.getWidth();
		imageHeight = sourceImage.getHeight();

		this.background = viewer.getBackground();
		backgroundRgb = background.getRGB();

		// This calls the overridden setSize, which derives the inner area and grid size from the
		// magnification. It must therefore come after the menu checks.
		this.setSize(320, 320);
	}
	
	/**
	 * Switches to another viewer's image and redraws at the last target and image point.
	 * redrawPending is cleared first so setXY is not skipped, and locate is false so the window
	 * does not move.
	 */
	public void setParent(ImageScrollPane viewer)
	{
		this.viewer = viewer;
		sourceImage = viewer.getImage();
		imageWidth = sourceImage.getWidth();
		imageHeight = sourceImage.getHeight();
		redrawPending = false;
		setXY(this.targetX, this.targetY, this.imageX, this.imageY, false);
	}

	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		insets = getInsets();
		insetLeft = insets.left;
		insetTop = insets.top;
		innerWidth = getWidth() - insets.left - insets.right;
		innerHeight = getHeight() - insets.top - insets.bottom;
		// This is the number of source pixels that fit across. For example, 320 inner pixels at 4x
		// give 80, and at 6x they give 53.
		gridWidth = innerWidth / magnification;
		gridHeight = innerHeight / magnification;
	}

	public void setXY(int x, int y, int imageX, int imageY, boolean locate)
	{
		if (redrawPending)
			return;
		// Allocates the buffers when none exist yet, or when a setSize has changed the inner area.
		if (buffer == null || bufferPixels.length != innerWidth * innerHeight) {
			buffer = new BufferedImage(innerWidth, innerHeight, sourceImage.getType());
			sampleRgb = new int[gridWidth * gridHeight];
			bufferPixels = new int[innerWidth * innerHeight];
		}

        this.targetX = x;
        this.targetY = y;
        this.imageX = imageX;
        this.imageY = imageY;

		// Top-left of the window relative to the viewer, placing the target in its middle. For
		// example, target (500, 300) with a 320 by 320 inner area gives (340, 140).
		int x0Parent = targetX - innerWidth / 2;
		int y0Parent = targetY - innerHeight / 2;

        if (locate) {
			Point parentXY = viewer.getLocationOnScreen();
			setLocation(parentXY.x + x0Parent, parentXY.y + y0Parent);
		}

		// Centers the image point in the grid. For example, imageX 100 with gridWidth 80 gives
		// srcX 60, covering columns 60 to 139. The result may be negative or past the image edge,
		// and getRGB fills those cells with the background.
		srcX = imageX - gridWidth / 2;
		srcY = imageY - gridHeight / 2;

		reDraw(false);
        setVisible(true);
        requestFocus();
	}

	/**
	 * Each sample fills magnification pixels in the first row of its block, and that row is then
	 * copied down to the block's other rows. At 4x with innerWidth 320, sample (2, 1) writes
	 * indices 1288 to 1291, and the row at 1280 is copied to 1600, 1920 and 2240. It also sets
	 * hasTransparency when any sample's alpha is below 255.
	 */
	private void upscale()
	{
		hasTransparency = false;

		// upscale "horizontally"
		for (int y = 0; y < gridHeight; y++) {

			for (int x = 0; x < gridWidth; x++) {
				int p = sampleRgb[y * gridWidth + x];
				int ind = y * magnification * innerWidth + x * magnification;
				for (int n = 0; n < magnification; n++)
					bufferPixels[ind++] = p;
				if (!hasTransparency)
					hasTransparency = p >>> 24 != 255;
			}

			// upscale "vertically"
			System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
					y * magnification * innerWidth + innerWidth, innerWidth);
			if (magnification >= 3)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 2 * innerWidth, innerWidth);
			if (magnification >= 4)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 3 * innerWidth, innerWidth);
			if (magnification >= 5)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 4 * innerWidth, innerWidth);
			if (magnification >= 6)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 5 * innerWidth, innerWidth);
			if (magnification >= 7)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 6 * innerWidth, innerWidth);
			if (magnification >= 8)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 7 * innerWidth, innerWidth);
			if (magnification >= 9)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 8 * innerWidth, innerWidth);
			if (magnification >= 10)
				System.arraycopy(bufferPixels, y * magnification * innerWidth, bufferPixels,
						y * magnification * innerWidth + 9 * innerWidth, innerWidth);

		}
	}

	public void update(Graphics g) {
		paint(g);
		redrawPending = false;
	}

	public void paint(Graphics g) {
		// When any sample is translucent, buffer is drawn over a background-filled offscreen
		// image, so the viewer's background shows through. magnifiedBuffer is created once and
		// then reused.
		if (hasTransparency) {
			if (magnifiedBuffer == null) {
				magnifiedBuffer =
					new BufferedImage(innerWidth, innerHeight, buffer.getType());
				bufferGraphics = magnifiedBuffer.getGraphics();
			}

			bufferGraphics.setColor(background);
			bufferGraphics.fillRect(0, 0, innerWidth, innerHeight);
			if (buffer != null)
				bufferGraphics.drawImage(buffer, insetLeft, insetTop, null);
			g.drawImage(magnifiedBuffer, insetLeft, insetTop, null);
		} else {
            if (buffer != null)
			    g.drawImage(buffer, insetLeft, insetTop, null);
		}

		drawOverlay(g);
		redrawPending = false;
	}

	private void drawBorder(Graphics g)
	{
		g.setColor(Color.black);
		g.drawRect(insetLeft + 1, insetTop + 1,
							innerWidth - 2, innerHeight - 2);
		g.setColor(Color.white);
		g.drawRect(insetLeft, insetTop,
							innerWidth - 2, innerHeight - 2);
	}

	/**
	 * Draws a 4-pixel light gray frame with black and white edge lines. It then draws three
	 * shadowed text rows on baselines 18, 30 and 42 for the image point, its ARGB channels and its
	 * YCbCr values, all taken from pixelArgb.
	 */
	private void drawOverlay(Graphics gr)
	{
		// gray out the border
		gr.setColor(Color.lightGray);
		gr.fillRect(insetLeft, insetTop, insetLeft+innerWidth, insetTop+4);
		gr.fillRect(insetLeft, insetTop + innerHeight - 4, insetLeft + innerWidth, insetTop+innerHeight);
		gr.fillRect(insetLeft, insetTop, insetLeft+4, insetTop+innerHeight);
		gr.fillRect(insetLeft + innerWidth - 4, insetTop, insetLeft + innerWidth, insetTop+innerHeight);

		// draw the edges
		gr.setColor(Color.black);
		gr.drawLine(insetLeft + 4, insetTop + 4, insetLeft + innerWidth - 4, insetTop + 4);
		gr.drawLine(insetLeft + 4, insetTop + 4, insetLeft + 4, insetTop + innerHeight - 4);
		gr.drawLine(insetLeft, insetTop + innerHeight - 1, insetLeft + innerWidth, insetTop + innerHeight - 1);
		gr.drawLine(insetLeft + innerWidth - 1, insetTop, insetLeft + innerWidth - 1, insetTop + innerHeight);
		gr.setColor(Color.white);
		gr.drawLine(insetLeft, insetTop, insetLeft + innerWidth, insetTop);
		gr.drawLine(insetLeft, insetTop, insetLeft, insetTop + innerHeight);
		gr.drawLine(insetLeft+innerWidth-4, insetTop+4, insetLeft+innerWidth-4, insetTop+innerHeight-4);
		gr.drawLine(insetLeft+4, insetTop+innerHeight-4, insetLeft+innerWidth-4,insetTop+innerHeight-4);

		// coordinates
		gr.setColor(Color.white);
		drawShadowedText(gr, "X:" + imageX + " Y:" + imageY, 8, 18);

		// RGB
		int alpha = (pixelArgb >>> 24);
		int red = ((pixelArgb >>> 16) & 0xFF);
		int green = (pixelArgb >>> 8) & 0xFF;
        int blue = pixelArgb & 0xFF;
        drawShadowedText(gr, "A:" + alpha + " R:" + red + " G:" + green + " B:" + blue, 8, 18 + 12);

        // YCbCr
        ColorTransform.forwardICT( red/255f, green/255f, blue/255f, ycc );
        // Truncates each component toward zero to two decimals, so 0.4567 becomes 0.45 and -0.456
        // becomes -0.45.
        for(int j=0; j<3; j++) ycc[j] = ((int)(ycc[j]*100)) / 100f;
        drawShadowedText(gr, "Y:" + ycc[0] + " Cr:" + ycc[2] + " Cb:" + ycc[1], 8, 18 + 12*2);
	}

	private void drawShadowedText(Graphics gr, String s, int x, int y) {
		gr.setColor(Color.black);
		gr.drawString(s, x, y);
		gr.setColor(Color.white);
		gr.drawString(s, x + 2, y + 1);
	}

	/**
	 * Takes the same parameters as BufferedImage.getRGB. A rectangle that lies wholly inside the
	 * image is read in one bulk call. Otherwise each pixel is read on its own, and out-of-image
	 * positions get the viewer's background. Both paths also store the pixel at (imageX, imageY)
	 * in pixelArgb for the overlay.
	 */
	public int[] getRGB(int x0, int y0, int w, int h, int[] p, int o, int s) {
		if (x0 >= 0 && y0 >= 0 && x0+w <= imageWidth && y0+h <= imageHeight) {
			pixelArgb = sourceImage.getRGB(imageX, imageY);
			return sourceImage.getRGB(x0, y0, w, h, p, o, s);
		}

		for (int y = 0; y < h; y++) {
			int y1 = y0 + y;
			for (int x = 0; x < w; x++) {
				int x1 = x0 + x;
				if (y1 >= 0 && y1 < imageHeight && x1 >= 0 && x1 < imageWidth)
					p[o + y * s + x] = sourceImage.getRGB(x1, y1);
				else {
					p[o + y * s + x] = backgroundRgb;
				}
			}
		}
		if (imageY >= 0 && imageY < imageHeight && imageX >= 0 && imageX < imageWidth)
			pixelArgb = sourceImage.getRGB(imageX, imageY);
		else
			pixelArgb = backgroundRgb;
		return p;
	}

	/**
	 * Sampling must come before upscale, and setRGB must fill buffer before the repaint.
	 * redrawPending is set last, so setXY ignores new positions until paint has run.
	 */
	public void reDraw(boolean viewSource)
	{
		getRGB(srcX, srcY, gridWidth, gridHeight, sampleRgb, 0, gridWidth);
		upscale();
		buffer.setRGB(0, 0, innerWidth, innerHeight, bufferPixels, 0, innerWidth);
		show();
		repaint();
		viewer.repaint(srcX, srcY, gridWidth, gridHeight);
		redrawPending = true;
	}
}
