/*
 * Stands in for com.cytania.reader.FilteredImageProducerAdapter of the com.cytania
 * reader library: an ImageProducer that consumes another producer's image and
 * hands it on, changed by the subclass.
 */
package com.cytania.reader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

public class FilteredImageProducerAdapter implements ImageProducer, ImageConsumer {

	protected ImageProducer producer;
	protected Vector consumers = new Vector();
	protected ActionListener listener;

	public FilteredImageProducerAdapter() {
	}

	public FilteredImageProducerAdapter(ActionListener l) {
		listener = l;
	}

	public void setProducer(ImageProducer producer) {
		this.producer = producer;
	}

	// ImageProducer

	public synchronized void addConsumer(ImageConsumer ic) {
		if (!consumers.contains(ic)) {
			consumers.addElement(ic);
		}
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.removeElement(ic);
	}

	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
		producer.startProduction(this);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	protected ImageConsumer[] targets() {
		synchronized (this) {
			ImageConsumer[] a = new ImageConsumer[consumers.size()];
			consumers.copyInto(a);
			return a;
		}
	}

	// ImageConsumer: the default hands everything on unchanged

	public void setDimensions(int width, int height) {
		ImageConsumer[] t = targets();
		for (int i = 0; i < t.length; i++) {
			t[i].setDimensions(width, height);
		}
	}

	public void setProperties(Hashtable props) {
		ImageConsumer[] t = targets();
		for (int i = 0; i < t.length; i++) {
			t[i].setProperties(props);
		}
	}

	public void setColorModel(ColorModel model) {
		ImageConsumer[] t = targets();
		for (int i = 0; i < t.length; i++) {
			t[i].setColorModel(model);
		}
	}

	public void setHints(int hints) {
		ImageConsumer[] t = targets();
		for (int i = 0; i < t.length; i++) {
			t[i].setHints(hints);
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		ImageConsumer[] t = targets();
		for (int i = 0; i < t.length; i++) {
			t[i].setPixels(x, y, w, h, model, pixels, off, scansize);
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		ImageConsumer[] t = targets();
		for (int i = 0; i < t.length; i++) {
			t[i].setPixels(x, y, w, h, model, pixels, off, scansize);
		}
	}

	public void imageComplete(int status) {
		ImageConsumer[] t = targets();
		synchronized (this) {
			consumers.removeAllElements();
		}
		for (int i = 0; i < t.length; i++) {
			t[i].imageComplete(status);
		}
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
