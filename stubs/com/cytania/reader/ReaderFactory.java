/*
 * Stands in for com.cytania.reader.ReaderFactory of the com.cytania reader
 * library: picks the reader of a file from its first bytes (the readers'
 * canRead): Canon CRW, Minolta MRW, Canon CR2 (a TIFF whose Make is Canon),
 * Photoshop PSD, JPEG. Other files that javax.imageio knows (BMP, TIFF, ...)
 * are read through it.
 */
package com.cytania.reader;

import com.cytania.reader.crw.CR2Reader;
import com.cytania.reader.crw.CRWReader;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.mrw.MRWReader;
import com.cytania.reader.ps6.PSDReader;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ReaderFactory {

	static final int HEADER_SIZE = 32;

	/**
	 * @return the reader for the file, or null if no reader knows it
	 */
	public static ImageReader createReader(String path) throws IOException {
		File file = new File(path);
		RandomAccessRO ro = RandomAccessFactory.createRO(file);
		byte[] header = new byte[HEADER_SIZE];
		ro.seek(0);
		int n = 0;
		while (n < header.length) {
			int r = ro.read();
			if (r < 0) {
				break;
			}
			header[n++] = (byte) r;
		}
		ro.seek(0);
		if (n >= 15 && CRWReader.canRead(header)) {
			ro.close();
			return new CRWReader(file);
		}
		if (n >= 4 && MRWReader.canRead(header)) {
			return new MRWReader(ro);
		}
		if (n >= 4 && CR2Reader.canRead(header)) {
			try {
				return new CR2Reader(ro);
			} catch (IOException e) {
				// a TIFF, but not from a Canon camera
			}
		}
		if (n >= 4 && PSDReader.canRead(header)) {
			return new PSDReader(ro);
		}
		if (n >= 3 && JpegReader.canRead(header)) {
			return new JpegReader(ro);
		}
		ro.close();
		BufferedImage image = ImageIO.read(file);
		return image == null ? null : new ImageIOReader(image);
	}

	/** an image read by javax.imageio */
	static class ImageIOReader extends AbstractImageReader {
		BufferedImage image;

		ImageIOReader(BufferedImage image) {
			this.image = image;
		}

		public int getImageCount() {
			return 1;
		}

		public ImageProducer getProducer(int imageIndex) {
			return image.getSource();
		}

		public ImageProducer getProducer(int imageIndex, int channel) {
			return image.getSource();
		}

		public int getWidth(int imageIndex) {
			return image.getWidth();
		}

		public int getHeight(int imageIndex) {
			return image.getHeight();
		}

		public void setROI(int imageIndex, Rectangle roi) {
			image = image.getSubimage(roi.x, roi.y, roi.width, roi.height);
		}

		public int getChannelCount(int imageIndex) {
			return image.getColorModel().getNumComponents();
		}

		public long getOriginalChannels(int imageIndex) {
			int colors = image.getColorModel().getNumColorComponents();
			return (colors == 1 ? 0x10000L : 7L) | (image.getColorModel().hasAlpha() ? 8L : 0L);
		}

		public long getAvailableChannels(int imageIndex) {
			return getOriginalChannels(imageIndex);
		}
	}
}
