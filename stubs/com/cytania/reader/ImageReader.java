/*
 * Stands in for com.cytania.reader.ImageReader of the com.cytania reader library
 * (not available from any registry): an image file with one or more images.
 */
package com.cytania.reader;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;

public interface ImageReader {

	int getImageCount();

	/** @return the producer of image imageIndex, or null */
	ImageProducer getProducer(int imageIndex);

	/** @return the producer of one channel of image imageIndex (-1: all channels) */
	ImageProducer getProducer(int imageIndex, int channel);

	int getWidth(int imageIndex);

	int getHeight(int imageIndex);

	void setROI(int imageIndex, Rectangle roi);

	int getChannelCount(int imageIndex);

	/** @return a mask of the channels the producers can deliver */
	long getAvailableChannels(int imageIndex);

	/** @return a mask of the channels stored in the file */
	long getOriginalChannels(int imageIndex);
}
