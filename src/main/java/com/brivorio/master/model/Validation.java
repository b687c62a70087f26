/*
 * Static checks used while model elements are read. Each checks whether attributes or children are
 * present, paired, in range or allowed, and reports a problem through Log.say with a message key
 * and the element name. It then returns a usable value so loading can go on. IDs are generated
 * from a shared counter appended to a per-run prefix.
 */
package com.brivorio.master.model;

import com.brivorio.diag.Log;

public final class Validation {

	/**
	 * Decremented before each use, so the first generated ID ends in -1001 and the next in -1002;
	 * the prefix in unique is the start time in seconds less a fixed offset, in hex.
	 */
	static int		uniqueCounter = -1000;

	// Unique attribute for sequence generation
	public static String unique = "u" + Long.toHexString(System.currentTimeMillis() / 1000 - 1009152000);

	public static String idRequired(String elementName, String id) {

		if (id != null && ! id.equals(""))
			return id;

		Log.say(Validation.class, "idRequired", elementName);
		return generateUniqueID();
	}

	public static String generateUniqueID() {

		uniqueCounter--;
		return unique + uniqueCounter;
	}

	public static String attrRequired(String elementName, String attr) {

		if (attr != null && ! attr.equals(""))
			return attr;

		Log.say(Validation.class, "attrRequired", elementName);
		return "-?-";
	}

	public static void alternativeRequired(String elementName, String one, String two) {

		// Logs when both are empty or both are given, so exactly one of the two must be non-empty.
		if ((one == null || one.equals("")) == (two == null || two.equals("")))
			Log.say(Validation.class, "alternativeRequired", elementName);
	}

	public static void alternativeRequired(String elementName, Object one, Object two) {

		if ((one == null) == (two == null))
			Log.say(Validation.class, "alternativeRequired", elementName);
	}


	public static void mutualExclusion(String elementName, String one, String two) {

		if (! (one == null || two == null))
			Log.say(Validation.class, "attrMutualExclusion", elementName);
	}

	public static void eitherRequired(String elementName, Object one, Object two) {

		if (one == null && two == null)
			Log.say(Validation.class, "eitherRequired", elementName);
	}

	public static void pairRequired(String elementName, Object one, Object two) {

		// Logs when exactly one of the two is null; both or neither pass.
		if ((one == null) != (two == null))
			Log.say(Validation.class, "pairRequired", elementName);
	}

	public static int rangeCheck(String elementName, int attr, int min, int max) {

		if (attr < min) {
			Log.say(Validation.class, "rangeCheck", elementName + " < " + min);
			return min;

		} else if (attr > max) {
			Log.say(Validation.class, "rangeCheck", elementName + " > " + max);
			return max;

		} else
			return attr;
	}

	public static float rangeCheck(String elementName, float attr, float min, float max) {

		if (attr < min) {
			Log.say(Validation.class, "rangeCheck", elementName + " < " + min);
			return min;

		} else if (attr > max) {
			Log.say(Validation.class, "rangeCheck", elementName + " > " + max);
			return max;

		} else
			return attr;
	}


	public static Float rangeCheck(String elementName, Float attr, float min, float max) {

		if (attr == null) return null;

		// Compares the unboxed value; an out-of-range value is replaced by a new Float holding the
		// bound.
		if (attr < min) {
			Log.say(Validation.class, "rangeCheck", elementName + " < " + min);
			return new Float(min);

		} else if (attr > max) {
			Log.say(Validation.class, "rangeCheck", elementName + " > " + max);
			return new Float(max);

		} else
			return attr;
	}


	public static String enumCheck(String elementName, String enumValue, String enums) {

		// enums holds values framed by semicolons, such as ";on;off;"; with value "x" this logs
		// and returns the first entry, "on".
		int idx = enums.indexOf(";" + enumValue + ";");

		// Value not in enumeration: fall back to the first entry

		if (idx == -1) {
			Log.say(Validation.class, "enumCheck", elementName, enums);

			String s = enums.substring(1);
			return s.substring(0, s.indexOf(";"));
		}

		return enumValue;
	}

	public static void unexpectedChild(String elementName, Object child) {
		Log.say(Validation.class, "unexpectedChild", elementName, child.toString());
	}

	public static Object assignOnce(String elementName, Object old, Object n) {

		// A second assignment is logged and ignored, and the first value is kept.
		if (old != null) {
			Log.say(Validation.class, "duplicateChild", elementName);
			return old;
		}
		
		return n;
	}

	/**
	 *	Converts an internal ID into a description (e.g. strip '_').
	 *
	 * @param	id		ID to convert
	 * @return			Description
	 */
	public static String descFromID(String id) {
		// Example: "_Red_Door" gives "Red Door", since the leading underscore becomes a space that
		// trim removes.
		return id.replace('_', ' ').trim();
	}

	/**
	 *	Converts a description into an ID.
	 *
	 * @param	desc	Description to convert
	 * @return			Derived ID
	 */
	public static String idFromDesc(String desc) {

		// Example: "Red Door #2" gives "Red_Door_2": spaces become underscores and characters
		// other than letters, digits and underscore are dropped. Null, empty, or input from which
		// nothing is kept, such as "#!", falls back to a generated ID.
		if (desc != null && desc.length() > 0) {

			StringBuffer id = new StringBuffer(desc.length());
			char[] c = desc.toCharArray();

			for (int i = 0; i < c.length; i++) {

				if (c[i] == ' ') {
					id.append('_');
					continue;			
				}

				if ("0123456789_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(c[i]) >= 0) {
					id.append(c[i]);
			}	}

			if (id.length() > 0)
				return id.toString();
		}
		
		return generateUniqueID();
	}
}
