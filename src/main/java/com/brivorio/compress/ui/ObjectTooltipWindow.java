/*
 * Paints a yellow box labeled with an object's name.
 */
package com.brivorio.compress.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JWindow;

public class ObjectTooltipWindow extends JWindow
{
	private String text;

	private static int minWidth = 100;

	public ObjectTooltipWindow(String s)
	{
		text = s;
		setSize(minWidth, 22);
	}

	public void paint(Graphics g) 
	{
			g.setColor(Color.yellow);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.black);
			String textToDraw = "Object: " + text;
			g.drawString(textToDraw, 15, 18);

			// Raises the static minWidth, shared by all instances, to the text width plus 30, and
			// windows constructed later start at that width.
			int w = g.getFontMetrics().stringWidth(textToDraw) + 30;
			if (w > minWidth) minWidth = w;
	}
}
