/*
 * Stands in for com.cytania.reader.marker.JpegMetadataReader of the com.cytania
 * reader library: reads the marker segments of a JPEG from SOI up to the first
 * scan header (SOS) and keeps them by name ("SOF", "DHT", "DQT", "DRI", "SOS",
 * "APPn", "COM", ...).
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class JpegMetadataReader {

	Hashtable markers = new Hashtable();
	SOFMarker frameHeader;

	public JpegMetadataReader(RandomAccessRO in) throws IOException {
		in.seek(0);
		if (in.read() != 0xFF || in.read() != 0xD8) {
			throw new IOException("not a JPEG file");
		}
		while (true) {
			JpegMarker m = (JpegMarker) readMarker(in, in.getFilePointer());
			if (m == null || m.tag == 0xDA || m.tag == 0xD9) {
				break;
			}
		}
		if (frameHeader == null) {
			throw new IOException("JPEG without frame header");
		}
	}

	static String getName(int tag) {
		if (tag >= 0xC0 && tag <= 0xCF && tag != 0xC4 && tag != 0xC8 && tag != 0xCC) {
			return "SOF";
		}
		if (tag >= 0xE0 && tag <= 0xEF) {
			return "APP" + (tag - 0xE0);
		}
		switch (tag) {
		case 0xC4:
			return "DHT";
		case 0xDB:
			return "DQT";
		case 0xDD:
			return "DRI";
		case 0xDA:
			return "SOS";
		case 0xFE:
			return "COM";
		default:
			return "M" + Integer.toHexString(tag);
		}
	}

	/**
	 * Reads the marker at pos (fill bytes 0xFF before it are skipped), keeps it
	 * and leaves the input after its segment.
	 * 
	 * @return the marker, or null at the end of the input
	 */
	public Object readMarker(RandomAccessRO in, long pos) throws IOException {
		in.seek(pos);
		int c = in.read();
		while (c >= 0 && c != 0xFF) {
			pos++;
			c = in.read();
		}
		int tag = in.read();
		while (tag == 0xFF) {
			pos++;
			tag = in.read();
		}
		if (tag < 0) {
			return null;
		}
		int length = 0;
		if (tag != 0x01 && tag != 0xD8 && tag != 0xD9 && (tag < 0xD0 || tag > 0xD7)) {
			length = in.readUnsignedShort();
		}
		JpegMarker m;
		if (tag == 0xC4) {
			m = new DHTMarker(tag, pos, length);
		} else if (tag == 0xDB) {
			m = new DQTMarker(tag, pos, length);
		} else if (tag == 0xDD) {
			m = new DRIMarker(tag, pos, length);
		} else if (tag == 0xDA) {
			m = new SOSMarker(tag, pos, length);
		} else if ("SOF".equals(getName(tag))) {
			m = new SOFMarker(tag, pos, length);
		} else {
			m = new JpegMarker(tag, pos, length);
		}
		m.read(in);
		if (m instanceof SOFMarker && frameHeader == null) {
			frameHeader = (SOFMarker) m;
		}
		String name = getName(tag);
		Vector v = (Vector) markers.get(name);
		if (v == null) {
			v = new Vector();
			markers.put(name, v);
		}
		v.addElement(m);
		in.seek(pos + 2 + length);
		return m;
	}

	public SOFMarker getFrameHeader() {
		return frameHeader;
	}

	/** @return the index-th marker of that name, or null */
	public Object getMarker(String name, int index) {
		Vector v = (Vector) markers.get(name);
		return v == null || index >= v.size() ? null : v.elementAt(index);
	}

	public int getMarkerCount(String name) {
		Vector v = (Vector) markers.get(name);
		return v == null ? 0 : v.size();
	}
}
