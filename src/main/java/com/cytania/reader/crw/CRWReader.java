/*
 * Exposes a CRW file as three JPEG images (main image, preview and thumbnail) whose start offsets
 * come from the CIFF data parsed in the constructor. Each image gets its own JpegReader, created
 * on first use and cached by index, and every per-frame call forwards to that reader's image 0.
 * How an image is opened depends on which constructor ran: a file, a byte array, or a random
 * access source.
 */
package com.cytania.reader.crw;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.ImageReader;
import com.cytania.reader.ciff.CIFFinfo;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;
import com.cytania.uio.buffer.RABufferManager;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

/**
 * ImageReader for CRW files.
 * Supports access to the main image, the preview and the thumbnail using JpegReader.
 * 
 */
public class CRWReader extends AbstractImageReader {
	/**
	 * file and data are set only by their own constructors; when both are null, createImageReader
	 * falls back to the inherited ro.
	 */
	File file;
	byte[] data;
	CIFFinfo ciffInfo;
	/**
	 * Indexed 0 main image, 1 preview, 2 thumbnail; an entry stays null when its reader could not
	 * be made, so the next call tries again.
	 */
	ImageReader[] imageReaders = new ImageReader[3];

	public CRWReader(File f) throws IOException {
		this.file = f;
		RandomAccessRO ro = RandomAccessFactory.createRO(f, 19789);
		ciffInfo = new CIFFinfo(ro); // big endian
	}

	public CRWReader(byte[] data) throws IOException {
		this.data = data;
		RandomAccessRO ro = RandomAccessFactory.createRO(data, 19789);
		ciffInfo = new CIFFinfo(ro); // big endian
	}

	public CRWReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		ciffInfo = new CIFFinfo(ro);
	}

	public static boolean readerFlag = false;
	public static final byte[] CRW_SIGNATURE = { 0x49, 0x49, 0x1A, 0x00, 0x00, 0x00, 0x48, 0x45, 0x41, 0x50, 0x43, 0x43, 0x44, 0x52, 0x02 };

	/**
	 * Test if image described by byte array can be read by this ImageReader
	 * 
	 * @param buffer
	 *            byte array containing first bytes from any image file.
	 * @exception NullPointerException
	 *                buffer is null
	 * @return true if image described by byte array can be read or false if not
	 */
	public static boolean canRead(byte[] buffer) {
		// Compares byte by byte, so buffer must hold at least as many bytes as the signature or
		// the array access throws.
		for (int i = 0; i < CRW_SIGNATURE.length; i++) {
			if (CRW_SIGNATURE[i] != buffer[i]) {
				return false;
			}
		}
		return true;
	}

	public int getImageCount() {
		return 3;
	}

	protected ImageReader getImageReader(int index) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
		if (imageReaders[index] == null) {
			imageReaders[index] = createImageReader(index);
		}
		return imageReaders[index];
	}

	protected ImageReader createImageReader(final int imageIndex) {
		// -1 marks a missing offset, so that image gets a null reader.
		long offset = -1;
		switch (imageIndex) {
		case 0:
			offset = ciffInfo.getImageOffset();
			break;
		case 1:
			offset = ciffInfo.getPreviewOffset();
			break;
		case 2:
			offset = ciffInfo.getThumbnailOffset();
			break;
		}
		ImageReader imageReader = null;
		if (offset != -1) {

			try {
				RandomAccessRO rao;
				if (file != null) {

					rao = RandomAccessFactory.createRO(file, offset, 19789);

				} else if (data != null) {

					// The offset is narrowed to int for array indexing, and the view runs to the
					// end of the array.
					rao = RandomAccessFactory.createRO(data, (int) offset, data.length - (int) offset, 19789);

				} else {
					// The buffered view spans from offset to the end of the source.
					rao = RandomAccessFactory.createBufferedRO(new RABufferManager(ro, offset, (int) (ro.length() - offset)));
				}
				imageReader = new JpegReader(rao);
			} catch (IOException exp) {
				// A failed open is printed and null is returned.
				exp.printStackTrace();
			}
		}
		return imageReader;
	}

	public int getChannelCount(int frameIndex) {
		// The count always comes from the thumbnail reader, whatever frameIndex is.
		return getImageReader(2).getChannelCount(0);
	}

	public ImageProducer getProducer(int frameIndex) {
		ImageReader ir = getImageReader(frameIndex);
		// A null reader gives a null producer here, and -1 from getWidth and getHeight.
		return ir != null ? ir.getProducer(0) : null;
	}

	public ImageProducer getProducer(int frameIndex, int channelCount) {
		ImageReader ir = getImageReader(frameIndex);
		return ir != null ? ir.getProducer(0, channelCount) : null;
	}

	public int getWidth(int frameIndex) {
		ImageReader ir = getImageReader(frameIndex);
		return ir != null ? ir.getWidth(0) : -1;
	}

	public int getHeight(int frameIndex) {
		ImageReader ir = getImageReader(frameIndex);
		return ir != null ? ir.getHeight(0) : -1;
	}

	public void setROI(int frameIndex, Rectangle newROI) {
		ImageReader ir = getImageReader(frameIndex);
		if (ir != null) {
			ir.setROI(0, newROI);
		}
	}

	public long getAvailableChannels(int frameIndex) {
		return getImageReader(frameIndex).getAvailableChannels(0);
	}

	public long getOriginalChannels(int frameIndex) {
		return getImageReader(frameIndex).getOriginalChannels(0);
	}
}
