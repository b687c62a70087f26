/*
 * Keeps key/value string pairs in insertion order, duplicates included. It writes their count and
 * then, for each pair, a zero U32 followed by the key and the value.
 */
package com.brivorio.formats.u3d.exporterlite;

import java.util.Vector;

public class MetaDataList {
	private Vector keys = new Vector();
	private Vector values = new Vector();
	
	public void putKeyValuePair(String key, String value) {
		keys.add(key);
		values.add(value);
	}
	
	public void writeMetaData(BinaryWriter writer) {
		int count = keys.size();
		writer.writeU32(count);
		String key, value;
		
		for (int j=0; j<count; j++) {
			key = (String)keys.elementAt(j);
			value = (String)values.elementAt(j);
			writer.writeU32(0);
			writer.writeString(key);
			writer.writeString(value);
		}
	}		
}
