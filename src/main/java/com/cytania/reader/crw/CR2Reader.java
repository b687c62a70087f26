package com.cytania.reader.crw;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.png.AbstractChunk;
import com.cytania.reader.tiff.IFDEntry;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.reader.tiff.TiffReader;
import com.cytania.uio.RandomAccessBufferRO;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads Canon CR2 files
 * 
 */
public class CR2Reader extends AbstractImageReader {

	TiffReader tiffReader;

	public CR2Reader(String name) throws IOException {
		this(RandomAccessFactory.createRO(name));
	}

	public CR2Reader(File f) throws IOException {
		this(RandomAccessFactory.createRO(f));
	}

	public CR2Reader(byte[] data) throws IOException {
		this(RandomAccessFactory.createRO(data));
	}

	public CR2Reader(RandomAccessRO ro) throws IOException {
		boolean flag = CRWReader.readerFlag;
		this.ro = ro;
		tiffReader = new TiffReader(ro);

		// read entry from first IFD and check its value
		IFDEntry ifd = tiffReader.getIFD(0).getEntryByName(strings[2]);
		if (ifd == null) {
			throw new IOException(strings[1]);
		}

		String value = (String) ifd.getValue();

		if (!value.toLowerCase().startsWith(strings[0])) {
			throw new IOException(strings[1]);
		}
		if (AbstractChunk.flag) {
			CRWReader.readerFlag = !flag;
		}
	}

	public static boolean canRead(byte[] data) {
		return TiffReader.canRead(data);
	}

	/**
	 * Returns thumbnail. It is the first image without strip offsets.
	 * 
	 * @return ImageProducer containing thumbnail or <tt>null</tt> if
	 *         thumbnail is not found
	 * @throws IOException
	 */
	public ImageProducer getThumbnail() throws IOException {
		int count = tiffReader.getImageCount();
		for (int i = 0; count > i; i++) {
			ImageFileDirectory ifd = tiffReader.getIFD(i);
			if (ifd.getStripOffsets() == null) {
				return getJpegProducer(ifd, -1);
			}
		}
		return null;
	}

	private ImageProducer getJpegProducer(ImageFileDirectory ifd, int channels)
			throws IOException {
		ImageProducer producer = null;
		int SOI = ifd.getJpegSOI();
		int length = ifd.getJpegDataLength();
		if (SOI != 0) {
			byte[] data = new byte[length];

			RandomAccessBufferRO rabro = RandomAccessFactory.createBufferedRO(
					ro, SOI, length);
			rabro.readFully(data);
			JpegReader jpegReader = new JpegReader(data);
			producer = jpegReader.getProducer(0, channels);
		}
		return producer;
	}

	public boolean saveImage(int imageIndex, String filename) throws IOException {
		ImageFileDirectory ifd = tiffReader.getIFD(imageIndex);
		int[] stripOffsets = ifd.getStripOffsets();
		if (stripOffsets == null) {
			return saveJpeg(ifd, filename);
		} else {
			long offset = stripOffsets[0];
			int length = ifd.getStripByteCount()[0];
			RandomAccessBufferRO in = RandomAccessFactory.createBufferedRO(
					ro, offset, length);
			byte[] data = new byte[50];
			in.readFully(data);
			if (JpegReader.canRead(data)) {
				data = new byte[length];
				in.seek(0);
				in.readFully(data);
				FileOutputStream fos = new FileOutputStream(new File(filename));
				fos.write(data);
				fos.close();
				return true;
			}
		}
		return false;
	}

	/**
	 * Save thumbnail to a file
	 * 
	 * @param filename
	 *            the name of image file to be saved
	 * @return true if thumbnail is saved or false if thumbnail was not found
	 * @throws IOException
	 */
	public boolean saveThumbnail(String filename) throws IOException {
		int count = tiffReader.getImageCount();
		for (int i = 0; count > i; i++) {
			ImageFileDirectory ifd = tiffReader.getIFD(i);
			if (ifd.getStripOffsets() == null) {
				return saveJpeg(ifd, filename);
			}
		}
		return false;
	}

	private boolean saveJpeg(ImageFileDirectory ifd, String filename)
			throws IOException {
		int SOI = ifd.getJpegSOI();
		int length = ifd.getJpegDataLength();
		if (SOI != 0) {
			byte[] data = new byte[length];

			RandomAccessBufferRO rabro = RandomAccessFactory.createBufferedRO(
					ro, SOI, length);
			rabro.readFully(data);
			FileOutputStream fos = new FileOutputStream(new File(filename));
			fos.write(data);
			fos.close();
			return true;
		}
		return false;
	}

	public int getImageCount() {
		return tiffReader.getImageCount();
	}

	public ImageProducer getProducer(int imageIndex) {
		return getProducer(imageIndex, -1);
	}

	public ImageProducer getProducer(int imageIndex, int channels) {
		ImageProducer producer = null;
		ImageFileDirectory ifd = tiffReader.getIFD(imageIndex);
		int[] stripOffsets = ifd.getStripOffsets();
		if (stripOffsets == null) {
			try {
				producer = getJpegProducer(ifd, channels);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {

			try {
				long offset = stripOffsets[0];
				int length = ifd.getStripByteCount()[0];
				RandomAccessBufferRO in = RandomAccessFactory.createBufferedRO(
						ro, offset, length);
				byte[] data = new byte[50];
				in.readFully(data);
				if (JpegReader.canRead(data)) {
					in.seek(0);
					JpegReader jpegReader = new JpegReader(in);

					// JPEG types from SOF3 (0xC3) up are not decoded here
					int type = jpegReader.getType();
					if (type >= 195) {
						return null;
					}
					producer = jpegReader.getProducer(0, channels);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return producer;
	}

	public int getWidth(int imageIndex) {
		return tiffReader.getWidth(imageIndex);
	}

	public int getHeight(int imageIndex) {
		return tiffReader.getHeight(imageIndex);
	}

	public void setROI(int imageIndex, Rectangle newROI) {
		tiffReader.setROI(imageIndex, newROI);
	}

	public int getChannelCount(int frameIndex) {
		return 3;
	}

	public long getAvailableChannels(int frameIndex) {
		return tiffReader.getAvailableChannels(frameIndex);
	}

	public long getOriginalChannels(int frameIndex) {
		return tiffReader.getOriginalChannels(frameIndex);
	}

	private static String[] strings;
	static {
		// decode the obfuscated strings
		String[] encoded = { "\u001b\u000b,/L", "\u0016\u00056`CX)#.M\u0016J\u0001\u0012\u0010X\u000c+,G", "5\u000b)%" }; // "canon", "not a Canon CR2 file", "Make"
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 34;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
}
