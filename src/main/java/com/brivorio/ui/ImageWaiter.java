package com.brivorio.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Helper class to wait until the size or the pixels of an image are available.
 */
public class ImageWaiter implements ImageObserver {

	private final static boolean DEBUG=false;

	/** just flags collected by imageUpdate calls */
	private int flags;

	public synchronized boolean prepareImage(Image img) {
		// checkImage picks up flags already known for an image loaded earlier, which may not get a
		// fresh callback. Width and height -1 ask for the unscaled image.
		flags=Toolkit.getDefaultToolkit().checkImage(img,-1,-1,this);
		return Toolkit.getDefaultToolkit().prepareImage(img,-1,-1,this);
	}

	public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Flags only accumulate and are never cleared, so once ERROR or ALLBITS is seen it stays
		// set.
		flags|=infoflags;
		// Wakes a thread blocked in waitForPixels or waitForSize. Returning true keeps further
		// updates coming.
		notify();
		if (DEBUG) System.out.println("ImageUpdate called: "+this+" "+flags);
		return true;
	}

	/** Returns true if the width and height fields of the image is ready */
	public synchronized boolean isSizeReady() {
		return (flags&WIDTH)!=0 && (flags&HEIGHT)!=0;
	}
	/** Returns true if the pixels field of the image is ready */
	public synchronized boolean isPixelsReady() {
		// FRAMEBITS also counts, so a complete frame of a multi-frame image is enough.
		return (flags&ALLBITS)!=0 || (flags&FRAMEBITS)!=0;
	}
	/** Returns true if the image has been reported as broken */
	public synchronized boolean isError() {
		return (flags&ERROR)!=0;
	}

	/** Waits until isPixelReady is true */
	public synchronized boolean waitForPixels(long timeout) {
		long startTime = System.currentTimeMillis();
		// Also stops on error. Timeout 0 means no limit, and each wait then lasts 1 ms. With
		// timeout 1000, each wait lasts at most 501 ms, so the total can run to about 1500 ms.
		while(!isPixelsReady() && !isError() && (timeout==0 || startTime+timeout >= System.currentTimeMillis())) {
			try{
				if (DEBUG) System.out.println("Waiting for image: "+this);
				// waits at most half the timeout plus one ms at a time
				wait(timeout/2+1);
			} catch (InterruptedException ie) { return false; }
		}
		if (DEBUG) System.out.println("Waited for image: "+this+" "+isError());
		return isPixelsReady();
	}
	/** Waits until isSizeReady is true */
	public synchronized boolean waitForSize(long timeout) {
		long startTime = System.currentTimeMillis();
		while(!isSizeReady() && !isError() && (timeout==0 || startTime+timeout >= System.currentTimeMillis())) {
			try{
				if (DEBUG) System.out.println("Waiting for image: "+this);
				// waits at most half the timeout plus one ms at a time
				wait(timeout/2+1);
			} catch (InterruptedException ie) { return false; }
		}
		if (DEBUG) System.out.println("Waited for image: "+this+" "+isError());
		return isSizeReady();
	}

	/**
	 * Waits until the pixels of an image are ready.
	 */
	public static boolean waitForPixels(Image image, long timeout) {
		ImageWaiter iwaiter = new ImageWaiter();
		// True means the image is already fully prepared, so no wait is needed.
		if (iwaiter.prepareImage(image)) return true;
		return iwaiter.waitForPixels(timeout);
	}

	/**
	 * Waits until the size of an image is known.
	 */
	public static boolean waitForSize(Image image, long timeout) {
		ImageWaiter iwaiter = new ImageWaiter();
		// Passing the waiter as observer starts size loading and registers it for updates.
		// Positive values mean the size is already known.
		if (image.getHeight(iwaiter)>0 && image.getWidth(iwaiter)>0) return true;
		return iwaiter.waitForSize(timeout);
	}

	public ImageWaiter() { }

	public ImageWaiter(Image img) {
		// Starts loading at once, so later waits see flags gathered since construction.
		prepareImage(img);
	}
}
