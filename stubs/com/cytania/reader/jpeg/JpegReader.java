/*
 * Stands in for com.cytania.reader.jpeg.JpegReader of the com.cytania reader
 * library: reads a JPEG. Sequential (baseline and extended) JPEGs are decoded by
 * the library's JpegImageDecoder; other kinds (progressive) are handed on to
 * javax.imageio.
 */
package com.cytania.reader.jpeg;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.marker.JpegMetadataReader;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JpegReader extends AbstractImageReader implements JpegConstants {

	JpegMetadataReader metadata;
	Rectangle roi;

	public JpegReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		metadata = new JpegMetadataReader(ro);
	}

	public JpegReader(byte[] data) throws IOException {
		this(RandomAccessFactory.createRO(data));
	}

	/** SOI followed by a marker */
	public static boolean canRead(byte[] data) {
		return data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8 && (data[2] & 0xff) == 0xFF;
	}

	/** @return the SOFn marker code of the frame, e.g. 0xC0 for baseline */
	public int getType() {
		return metadata.getFrameHeader().getTag();
	}

	public int getImageCount() {
		return 1;
	}

	public ImageProducer getProducer(int imageIndex) {
		return getProducer(imageIndex, -1);
	}

	public ImageProducer getProducer(int imageIndex, int channel) {
		try {
			int type = getType();
			if (type == M_SOF0 || type == M_SOF1) {
				JpegImageDecoder decoder = new JpegImageDecoder(ro, 1, metadata, roi, getListener(imageIndex));
				decoder.setChannelToRead(channel);
				return decoder;
			}
			byte[] data = new byte[(int) ro.length()];
			ro.seek(0);
			ro.readFully(data);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			return image == null ? null : image.getSource();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getWidth(int imageIndex) {
		return metadata.getFrameHeader().getX();
	}

	public int getHeight(int imageIndex) {
		return metadata.getFrameHeader().getY();
	}

	public void setROI(int imageIndex, Rectangle roi) {
		this.roi = roi;
	}

	public int getChannelCount(int imageIndex) {
		return metadata.getFrameHeader().getNf();
	}

	/** 0x10000 grey, 7 RGB */
	public long getOriginalChannels(int imageIndex) {
		return getChannelCount(imageIndex) == 1 ? 0x10000L : 7L;
	}

	public long getAvailableChannels(int imageIndex) {
		return getOriginalChannels(imageIndex);
	}
}
