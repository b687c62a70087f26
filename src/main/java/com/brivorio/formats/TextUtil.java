/*
 * Turns arrays, collections and iterators into delimited, optionally quoted strings, and filters
 * strings against lists of allowed characters. The three join overloads funnel into the
 * six-argument one, which picks a branch by the runtime type of entries and passes each item
 * through quote, which in turn relies on escapeChar. constrainChars checks each character against
 * ranges or sets such as the CNS_ constants below.
 */
package com.brivorio.formats;

import java.util.Collection;
import java.util.Iterator;

public class TextUtil {

	/**
	 * Joins an object, which may be an array, an Iterator or a collection,
	 * into a string.
	 */
	public static final String join(Object entries, String joiner, boolean singleQuote) {
		return join(entries, joiner, singleQuote, 0);
	}

	/**
	 * Joins an object, which may be an array, an Iterator or a collection,
	 * into a string.
	 */
	public static final String join(Object entries, String joiner,
			boolean singleQuote, int stride) {
		// A stride of 0 turns grouping off, so the bracket strings only take effect when a caller
		// passes a nonzero stride.
		return join(entries, joiner, singleQuote, stride, "[", "]");
	}
	/**
	 * Joins an object, which may be an array, an Iterator or a collection,
	 * into a string.
	 */
	public static final String join(Object entries, String joiner,
			boolean singleQuote, int stride, String strideOpen, String strideClose) {
		if (entries == null)
			return "null";
		if (joiner == null) {
			joiner = "";
		}
		// Char 0 means no quoting: quote and escapeChar both hand the string back untouched when
		// given it.
		char quoteChar = singleQuote ? '\'' : (char) 0;
		StringBuffer buf = new StringBuffer();
		boolean isFirst = true;
		if (entries instanceof Object[]) {
			Object[] o = (Object[]) entries;
			for (int i = 0; i < o.length; i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					buf.append(joiner);
				}
				// Groups open where i % stride is 0 and close where it is stride - 1; for example
				// {1,2,3,4,5,6} with stride 3 and joiner "," gives "[1,2,3],[4,5,6]".
				if (stride != 0)
					if (i % stride == 0)
						buf.append(strideOpen);
				// Null array elements come out as a bare null, never quoted.
				if (o[i] == null) {
					buf.append("null");
				} else {
					buf.append(TextUtil.quote(o[i].toString(), quoteChar));
				}
				if (stride != 0)
					if (i % stride == stride - 1)
						buf.append(strideClose);
			}
			return buf.toString();
		} else if (entries instanceof float[]) {
			float[] o = (float[]) entries;
			for (int i = 0; i < o.length; i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					buf.append(joiner);
				}
				if (stride != 0)
					if (i % stride == 0)
						buf.append(strideOpen);
				buf.append(TextUtil.quote("" + o[i], quoteChar));
				if (stride != 0)
					if (i % stride == stride - 1)
						buf.append(strideClose);
			}
			return buf.toString();
		} else if (entries instanceof int[]) {
			int[] o = (int[]) entries;
			for (int i = 0; i < o.length; i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					buf.append(joiner);
				}
				if (stride != 0)
					if (i % stride == 0)
						buf.append(strideOpen);
				buf.append(TextUtil.quote("" + o[i], quoteChar));
				if (stride != 0)
					if (i % stride == stride - 1)
						buf.append(strideClose);
			}
			return buf.toString();
		} else if (entries instanceof boolean[]) {
			boolean[] o = (boolean[]) entries;
			for (int i = 0; i < o.length; i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					buf.append(joiner);
				}
				if (stride != 0)
					if (i % stride == 0)
						buf.append(strideOpen);
				buf.append(TextUtil.quote("" + o[i], quoteChar));
				if (stride != 0)
					if (i % stride == stride - 1)
						buf.append(strideClose);
			}
			return buf.toString();
		}
		// A collection is swapped for its iterator so it shares the iterator branch below.
		if (entries instanceof Collection) {
			entries = ((Collection) entries).iterator();
		}
		if (entries instanceof Iterator) {
			Object o;
			Iterator iter = (Iterator) entries;
			int i = 0;
			while (iter.hasNext()) {
				o = iter.next();
				// Null items are left out along with their joiner, but i still advances at the end
				// of the loop, so grouping counts positions in the source.
				if (o != null) {
					if (isFirst) {
						isFirst = false;
					} else {
						buf.append(joiner);
					}
					if (stride != 0)
						if (i % stride == 0)
							buf.append(strideOpen);
					buf.append(TextUtil.quote(o.toString(), quoteChar));
					if (stride != 0)
						if (i % stride == stride - 1)
							buf.append(strideClose);
				}
				i++;
			}
			return buf.toString();
		}
		// Any other object, including primitive arrays other than the three handled above, is
		// rendered by its own toString and then quoted.
		return quote(entries.toString(), quoteChar);
	}
	/**
	 * puts quotes around value, escaping any instances of quote in value.
	 */
	public static final String quote(String string, char quoteChar) {
		// For example, it's quoted with ' becomes 'it\'s'.
		if (quoteChar == (char)0)
			return string;
		return quoteChar + escapeChar(string, quoteChar) + quoteChar;
	}

	/**
	 * Escapes all instances of charToEscape in entry with \.
	 */
	public static final String escapeChar(String string, char charToEscape) {
		if (charToEscape == (char)0) return string;
		int idx = 0;
		// Inserting the backslash shifts the match one place right, so idx += 2 steps past both;
		// for example a'b becomes a\'b and the search resumes at index 3.
		while ((idx=string.indexOf(charToEscape, idx)) >= 0) {
			string = string.substring(0, idx) +
					'\\' + string.substring(idx);
			// skip the inserted backslash and the escaped char
			idx += 2;
		}
		return string;
	}

	public static String[] split(String str, String separator) {
		return StringUtils.split(str, separator);
	}
	
	public static char[] CC_AZ = { 'A', 'Z' };
	public static char[] CC_az = { 'a', 'z' };
	public static char[] CC_09 = { '0', '9' };

	public static char[][] CNS_ALPHA =
		{ CC_AZ, CC_az };
	public static char[][] CNS_ALNUM =
		{ CC_AZ, CC_az, CC_09 };
	/**
	 * These lists combine the shared letter and digit ranges with an extra punctuation array; each
	 * of those arrays has more than two members, so it is read as a set.
	 */
	public static char[][] CNS_FILENAME =
		{ CC_AZ, CC_az, CC_09, { '.', '+', '_', '-' } };
	public static char[][] CNS_JOBNAME =
	{ CC_AZ, CC_az, CC_09, { '.', '+', '_', '-', ' ' } };
	public static char[][] CNS_URL_PATH =
		{ CC_AZ, CC_az, CC_09, { '.', '_', '-', '/' } };
	public static char[][] CNS_FILE_PATH =
		{ CC_AZ, CC_az, CC_09, { '.', '_', '-', '/', '\\', ':' } };
	
	/**
	 * A replacementChar below zero simply drops illegal characters; null or empty constraint
	 * entries are skipped.
	 */
	public static String constrainChars(String s, char[][] cns, int replacementChar) {
		if (cns == null || cns.length == 0 || s == null)
			return s;
		int numCns = cns.length,
			c, i, j, lastI, length;
		char[] data = s.toCharArray(), cns2;
		length = data.length;
		StringBuffer sb = new StringBuffer(length);
		lastI = 0; // last index we flushed to output
		for (i = 0; i < length; i++) {
			boolean illegal = true;
			char in = data[i];
			cnsScan:
			for (c = 0; c < numCns && illegal; c++) {
				cns2 = cns[c];
				if (cns2 == null || cns2.length == 0)
					continue cnsScan;
				// An entry of exactly two chars is always read as an inclusive range, so a set of
				// two members would be read as a range from the first to the second.
				if (cns2.length == 2) { // cns2 is a range
					if (cns2[0] <= in && in <= cns2[1]) {
						illegal = false;
						continue cnsScan;
					}
				} else {               // cns2 is a set
					for (j = 0; j < cns2.length; j++) {
						if (cns2[j] == in) {
							illegal = false;
							continue cnsScan;
						}
					}
				}
			}
			if (illegal) {
				// Legal characters are copied in runs: each illegal one flushes the pending run
				// from lastI, and the last character flushes a trailing run; for example "ab#c"
				// with CNS_ALNUM and '_' gives "ab_c".
				sb.append(data, lastI, i-lastI);
				if (replacementChar >= 0)
					sb.append((char)(replacementChar & 0xffff));
				lastI = i+1;
			} else {
				if (i+1 == data.length) {
					sb.append(data, lastI, i-lastI+1);
				}
			}
		}
		return sb.toString();
	}
	
}
