/*
 * Stands in for com.cytania.reader.tiff.TiffReader of the com.cytania reader
 * library: reads the header and the chain of image file directories of a TIFF
 * file (the base of Canon CR2).
 */
package com.cytania.reader.tiff;

import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Vector;

public class TiffReader {

	RandomAccessRO ro;
	Vector ifds = new Vector();
	Vector rois = new Vector();

	public TiffReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		ro.seek(0);
		byte[] header = new byte[4];
		ro.readFully(header);
		if (!canRead(header)) {
			throw new IOException("not a TIFF file");
		}
		ro.setByteOrder(header[0] == 'I' ? RandomAccessRO.LITTLE_ENDIAN : RandomAccessRO.BIG_ENDIAN);
		long offset = ro.readInt() & 0xFFFFFFFFL;
		while (offset != 0 && offset < ro.length() && ifds.size() < 64) {
			ImageFileDirectory ifd = new ImageFileDirectory(ro, offset);
			ifds.addElement(ifd);
			rois.addElement(null);
			offset = ifd.next;
		}
	}

	/** "II*\0" or "MM\0*" */
	public static boolean canRead(byte[] data) {
		if (data.length < 4) {
			return false;
		}
		return (data[0] == 'I' && data[1] == 'I' && data[2] == 42 && data[3] == 0)
				|| (data[0] == 'M' && data[1] == 'M' && data[2] == 0 && data[3] == 42);
	}

	public int getImageCount() {
		return ifds.size();
	}

	public ImageFileDirectory getIFD(int index) {
		return (ImageFileDirectory) ifds.elementAt(index);
	}

	public int getWidth(int index) {
		return getIFD(index).getInt(256, -1);
	}

	public int getHeight(int index) {
		return getIFD(index).getInt(257, -1);
	}

	public void setROI(int index, Rectangle roi) {
		rois.setElementAt(roi, index);
	}

	/** mask of the stored channels: 0x10000 grey, 7 RGB */
	public long getOriginalChannels(int index) {
		return getIFD(index).getInt(277, 1) >= 3 ? 7L : 0x10000L;
	}

	public long getAvailableChannels(int index) {
		return getOriginalChannels(index);
	}
}
