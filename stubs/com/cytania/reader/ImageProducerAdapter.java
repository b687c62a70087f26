/*
 * Stands in for com.cytania.reader.ImageProducerAdapter of the com.cytania reader
 * library: an ImageProducer whose subclass sends the rows from loadImage() to
 * the registered consumers.
 */
package com.cytania.reader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Vector;

public abstract class ImageProducerAdapter implements ImageProducer {

	protected Vector consumers = new Vector();
	protected ActionListener listener;

	public void setListener(ActionListener l) {
		listener = l;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	/** Reads the image and sends its pixels to the consumers. */
	protected abstract void loadImage() throws IOException;

	public synchronized void addConsumer(ImageConsumer ic) {
		if (!consumers.contains(ic)) {
			consumers.addElement(ic);
		}
		produce();
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.removeElement(ic);
	}

	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		// rows are always sent top-down
	}

	/** Sends the pixels to the consumers; by default by loading the image. */
	protected void sendImage() throws IOException {
		loadImage();
	}

	protected void produce() {
		Vector targets = (Vector) consumers.clone();
		for (int i = 0; i < targets.size(); i++) {
			ImageConsumer ic = (ImageConsumer) targets.elementAt(i);
			ic.setDimensions(getWidth(), getHeight());
			ic.setColorModel(ColorModel.getRGBdefault());
			ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
					| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
		}
		int status = ImageConsumer.STATICIMAGEDONE;
		try {
			sendImage();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			status = ImageConsumer.IMAGEERROR;
		}
		consumers.removeAllElements();
		for (int i = 0; i < targets.size(); i++) {
			((ImageConsumer) targets.elementAt(i)).imageComplete(status);
		}
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
