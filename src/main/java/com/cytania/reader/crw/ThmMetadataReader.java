package com.cytania.reader.crw;

import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.marker.ExifApp1;
import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

/**
 * Exif reader for THM files.
 */
public class ThmMetadataReader extends ExifApp1 {
	private static String label;

	static {
		// decode the obfuscated name
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 57;
				break;
			case 1:
				key = 116;
				break;
			case 2:
				key = 85;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 59;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		label = new String(chars).intern();
	}

	/**
	 * Creates ThmMetadataReader
	 * 
	 * @param f
	 *            the THM file that contains EXIF metadata
	 * @throws IOException
	 */
	public ThmMetadataReader(File f) throws IOException {
		super(f);
	}

	/**
	 * Check whether data source contains thumbnail data after the EXIF segment
	 * 
	 * @return true if data source is longer than the EXIF segment length + 2
	 */
	public boolean hasThumbnail() {

		try {
			long srcLen = getExifParser().getIn().length();
			return srcLen > super.getLength() + 2;
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return false;
	}

	/**
	 * Create ImageProducer containing small version of image from THM file
	 * 
	 * @return ImageProducer containing small version of image from THM file
	 * @throws IOException
	 */
	public ImageProducer getThumbnailSource() throws IOException {
		boolean flag = CRWReader.readerFlag;
		RandomAccessRO in = getExifParser().getIn();

		int l = (int) (in.length() - getLength() + OFFSET);
		byte[] data = new byte[l];
		in.seek(getLength() - OFFSET);
		in.readFully(data);
		JpegReader jpegReader = new JpegReader(data);
		ImageProducer producer = jpegReader.getProducer(0);
		if (flag) {
			AbstractChunk.flag = AbstractChunk.flag ? false : true;
		}
		return producer;
	}

	/**
	 * Extract thumbnail from loaded THM file
	 * 
	 * @return byte array containing small jpg image
	 * @throws IOException
	 */
	public byte[] extractThumbnail() throws IOException {
		RandomAccessRO in = getExifParser().getIn();

		int length = (int) in.length() - (getLength() + 2);
		byte[] data = new byte[length];
		in.seek(getLength() - OFFSET);
		in.readFully(data);
		return data;
	}

	public String getName() {
		return label;
	}
}
