/*
 * Shows the JVM's used heap in a 32 by 32 panel as a colored square with a megabyte label. The
 * constructor starts a background loop that repaints about once a second.
 */
package com.brivorio.compress.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

public class MemoryMeterPanel extends JPanel{
	
	private double lowMemoryBound = 100*1024*1024;
	private double highMemoryBound = 600*1024*1024;
	
	public MemoryMeterPanel(){
		super();
		this.setSize(32, 32);
		this.setPreferredSize(new Dimension (32, 32));
		new ThreadRunner(this, "repainter", -1);
	}
	
	public void paint(Graphics gr){
		super.paint(gr);
		
		Insets insets = getInsets();
			
		double freeMem = Runtime.getRuntime().freeMemory();
		double totalMem = Runtime.getRuntime().totalMemory();
			
		// Used heap here is total minus free, not measured against the maximum heap.
		double occupiedMem = totalMem - freeMem;
		
		Color c;
		// Thresholds are in bytes: up to 400 MiB is green, up to 550 MiB is yellow, anything above
		// is red, so 450 MiB shows yellow.
		if(occupiedMem <= 400*1024*1024)
			c = Color.green;
		else if(occupiedMem <= 550*1024*1024)
			c = Color.yellow;
		else
			c = Color.red;
			
		gr.setColor(c);
		gr.fillRect(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
		
		gr.setColor(Color.black);
		// The value is truncated to whole MiB, so 99.9 MiB prints as "99M".
		int megs = (int)(occupiedMem/1024/1024);
		gr.drawString(megs + "M", 15, 26);
		
	}
	public void repainter(){
			while(true) {
			try { Thread.sleep(1000); } catch (InterruptedException ignore) { }
			repaint();
			}
	}
}
