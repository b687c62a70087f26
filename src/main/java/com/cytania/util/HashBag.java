/*
 * Maps each key to a Vector of values so that one key can hold several entries in insertion order.
 * Every method looks up that Vector in one Hashtable and works on it. A key with no Vector reads
 * as empty, giving null, 0, false or an empty array.
 */
package com.cytania.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HashBag {
	private final Hashtable table = new Hashtable();

	/**
	 * Counts distinct keys, not stored values. A key whose values were all removed by index or by
	 * value still counts.
	 */
	public int size() {
		return table.size();
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public Enumeration keys() {
		return table.keys();
	}

	public Object get(Object key, int index) {
		Vector vector = (Vector) table.get(key);
		if (vector != null) {
			return vector.elementAt(index);
		} else return null;
	}

	public void put(Object key, Object value) {
		Vector vector = (Vector) table.get(key);
		if (vector == null) {
			vector = new Vector(1);
			table.put(key, vector);
		}
		vector.addElement(value);
	}

	/**
	 * Drops the key entirely and copies its values in insertion order. An unknown key gives a
	 * zero-length array, never null.
	 */
	public Object[] remove(Object key) {
		Vector vector = (Vector) table.remove(key);
		if (vector == null) {
			return new Object[0];
		}
		Object[] zw = new Object[vector.size()];
		for (int i = 0; i < zw.length; i++) {
			zw[i] = vector.elementAt(i);
		}
		return zw;
	}

	public Object remove(Object key, int index) {
		Vector vector = (Vector) table.get(key);
		if (vector != null) {
			Object zw = vector.elementAt(index);
			vector.removeElementAt(index);
			return zw;
		} else return null;
	}

	public boolean remove(Object key, Object aktiv) {
		Vector vector = (Vector) table.get(key);
		return vector != null && vector.removeElement(aktiv);
	}

	public int getCount(Object key) {
		Vector vector = (Vector) table.get(key);
		if (vector != null) {
			return vector.size();
		}
		return 0;
	}

	public boolean contains(Object object) {
		boolean zw;
		for (Enumeration enumeration = table.keys(); enumeration.hasMoreElements();) {
			Object key = enumeration.nextElement();
			Vector vector = (Vector) table.get(key);
			zw = vector.contains(object);
			if (zw) {
				return zw;
			}
		}
		return false;
	}
}
