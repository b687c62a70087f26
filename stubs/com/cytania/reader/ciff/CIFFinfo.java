/*
 * Stands in for com.cytania.reader.ciff.CIFFinfo of the com.cytania reader library:
 * finds the embedded JPEG images of a Canon CIFF (CRW) file.
 *
 * A CIFF file starts with the byte order ("II"/"MM"), the header length and
 * "HEAPCCDR"; the root heap runs from the header end to the end of the file.
 * The last 4 bytes of a heap give the offset (within the heap) of its record
 * table: a 16-bit count followed by 10-byte records (tag, size, offset).
 * Records of type 0x2800/0x3000 are sub-heaps.
 */
package com.cytania.reader.ciff;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.Hashtable;

public class CIFFinfo {

	/** the full size JPEG ("JpgFromRaw") */
	static final int TAG_JPG_FROM_RAW = 0x2007;
	/** the thumbnail JPEG */
	static final int TAG_THUMBNAIL = 0x2008;

	RandomAccessRO ro;
	/** tag id (Integer) -> absolute offset (Long) of its data */
	Hashtable offsets = new Hashtable();

	public CIFFinfo(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		ro.seek(0);
		int order = ro.readUnsignedByte() << 8 | ro.readUnsignedByte();
		if (order != RandomAccessRO.LITTLE_ENDIAN && order != RandomAccessRO.BIG_ENDIAN) {
			throw new IOException("not a CIFF file");
		}
		ro.setByteOrder(order);
		long headerLength = ro.readInt() & 0xFFFFFFFFL;
		readHeap(headerLength, ro.length() - headerLength, 0);
	}

	private void readHeap(long start, long length, int depth) throws IOException {
		if (length < 6 || depth > 8) {
			return;
		}
		ro.seek(start + length - 4);
		long table = start + (ro.readInt() & 0xFFFFFFFFL);
		ro.seek(table);
		int count = ro.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			ro.seek(table + 2 + 10L * i);
			int tag = ro.readUnsignedShort();
			long size = ro.readInt() & 0xFFFFFFFFL;
			long offset = ro.readInt() & 0xFFFFFFFFL;
			if ((tag & 0xC000) == 0x4000) {
				continue; // data held in the record itself
			}
			int type = tag & 0x3800;
			if (type == 0x2800 || type == 0x3000) {
				readHeap(start + offset, size, depth + 1);
			} else {
				Integer id = Integer.valueOf(tag & 0x3FFF);
				if (!offsets.containsKey(id)) {
					offsets.put(id, Long.valueOf(start + offset));
				}
			}
		}
	}

	private long getOffset(int id) {
		Long offset = (Long) offsets.get(Integer.valueOf(id));
		return offset == null ? -1 : offset.longValue();
	}

	public long getImageOffset() {
		return getOffset(TAG_JPG_FROM_RAW);
	}

	/** CRW files hold no medium size preview (the camera puts it into the .THM file) */
	public long getPreviewOffset() {
		return -1;
	}

	public long getThumbnailOffset() {
		return getOffset(TAG_THUMBNAIL);
	}
}
