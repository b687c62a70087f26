/*
 * Static helpers over TextSequence and ByteText for trimming, single-character replacement,
 * concatenation, substring search and integer parsing, which the tokenizer and parsers in this
 * package call. ByteText results are filled with each char cast to byte, so only its low eight
 * bits remain. Parse error messages are built from strings set up once in the static initializer.
 */
package com.cytania.reader.eps;

class StringUtil {

    /**
     * Drops leading, then trailing characters at or below ' '; the second scan stops at st, so
     * all-blank input gives an empty sequence. Returns s itself when nothing was cut; " ab\n"
     * gives st=1, len=3, so "ab".
     */
    public static TextSequence trim(TextSequence s) {
        int readPos = 0;
        int len = s.length();
        int st = 0;
        boolean done = false;
        while (!done && readPos < len) {
            char c = s.charAt(readPos);
            if (c <= ' ') {
                st++;
                readPos++;
            } else {
                done = true;
            }
        }

        readPos = len;
        done = false;
        while (!done && readPos > st) {
            char c = s.charAt(readPos - 1);
            if (c <= ' ') {
                len--;
                readPos--;
            } else {
                done = true;
            }
        }
        return ((st > 0) || (len < s.length())) ? s.subSequence(st, len) : s;
    }

    /**
     * Finds the first occurrence of find; if there is none, or find equals replace, source comes
     * back unchanged. Otherwise the prefix is copied as is and the rest with each find swapped, so
     * "a.b.c" with '.' to '/' becomes "a/b/c" in a new ByteText.
     */
    public static TextSequence replace(ByteText source, char find, char replace) {
        if (find != replace) {
            int len = source.length();
            int i = -1;
            boolean done = false;

            while (!done) {
                if (++i >= len) {
                    done = true;
                } else if (i < len && source.charAt(i) == find) {
                    done = true;
                }
            }

            if (i < len) {
                byte[] buf = new byte[len];
                done = false;
                for (int k = 0; !done; k++) {
                    if (k < i) {
                        buf[k] = (byte) source.charAt(k);
                    } else {
                        done = true;
                    }
                }
                done = false;
                ByteText s2 = source;
                for (; !done; ) {
                    if (i < len) {
                        char c = s2.charAt(i);
                        if (c == find) {
                            c = replace;
                        }
                        buf[i] = (byte) c;
                        i++;
                    } else {
                        done = true;
                        s2 = new ByteText(buf);
                    }
                }
                return s2;
            }
        }
        return source;
    }

    /**
     * Copies a into the buffer, then b starting at offset a.length().
     */
    public static ByteText append(ByteText a, ByteText b) {
        byte[] buf = new byte[a.length() + b.length()];
        boolean done = false;
        int i = 0;
        while (!done) {
            if (i < a.length()) {
                buf[i] = (byte) a.charAt(i);
                i++;
            } else {
                done = true;
            }
        }

        done = false;
        i = 0;
        int offset = a.length();
        while (!done) {
            if (i < b.length()) {
                buf[offset + i] = (byte) b.charAt(i);
                i++;
            } else {
                done = true;
            }
        }
        return new ByteText(buf);
    }

    public static int indexOf(TextSequence source, TextSequence target) {
        return indexOfFrom(source, target, 0);
    }

    /**
     * Returns the first index at or after fromIndex where target occurs, or -1. An empty target
     * matches at fromIndex, or at the source length when fromIndex is past the end; a negative
     * fromIndex counts as 0. On a mismatch it steps one past the candidate; "abab" searched for
     * "ba" gives 1.
     */
    static int indexOfFrom(TextSequence source, TextSequence target, int fromIndex) {

        int sourceCount = source.length();
        int targetCount = target.length();

        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }

        if (fromIndex < 0) fromIndex = 0;

        if (targetCount == 0) return fromIndex;

        char first = target.charAt(0);

        boolean done = false;
        int sourceOffset = fromIndex;
        int max = sourceCount - targetCount;
        while (!done) {
            // Look for first character.
            if (sourceOffset <= max) {
                while (sourceOffset <= max && source.charAt(sourceOffset) != first) {
                    sourceOffset++;
                }
            }
            // max is the last offset where target still fits.
            if (sourceOffset > max) return -1;

            // Found first character, now look at the rest of target
            int i = sourceOffset + 1;
            // end is exclusive, so source positions after the candidate are compared with target
            // positions 1 up to targetCount-1.
            int end = i + targetCount - 1;
            int j = 1;
            done = true;

            for (; i < end; ) {
                if (source.charAt(i++) != target.charAt(j++)) {
                    sourceOffset++;
                    done = false;
                    break;
                }
            }
        }
        return sourceOffset;
    }

    public static int parseInt(TextSequence s) throws NumberFormatException {
        return parseInt(s, 10);
    }

    /**
     * Accepts an optional '-' then digits read with Character.digit, so letters count as digits in
     * radix above 10; empty text throws.
     */
    public static int parseInt(TextSequence s, int radix)
            throws NumberFormatException {

        if (s == null) {
            throw new NumberFormatException(mystrs[1]);
        }

        if (radix < 2) {
            throw new NumberFormatException(mystrs[4] + radix + mystrs[0]);
        }

        if (radix > 36) {
            throw new NumberFormatException(mystrs[4] + radix + mystrs[3]);
        }

        int result = 0;
        boolean negative = false;
        int i = 0, len = s.length();
        int limit = -Integer.MAX_VALUE;
        int multmin;
        int digit;

        if (len > 0) {
            char firstChar = s.charAt(0);
            // Any first character below '0' other than '-' is rejected, so a leading '+' throws.
            if (firstChar < '0') { // Possible leading "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                } else
                    throw new NumberFormatException(mystrs[2] + s + "");
                if (len == 1) // Cannot have lone "-"
                    throw new NumberFormatException(mystrs[2] + s + "");
                i++;
            }
            // multmin is the lowest result that can still be multiplied by radix without passing
            // limit; radix 10 and positive input give -214748364.
            multmin = limit / radix;
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(s.charAt(i++), radix);
                if (digit < 0) {
                    throw new NumberFormatException(mystrs[2] + s + "");
                }
                if (result < multmin) {
                    throw new NumberFormatException(mystrs[2] + s + "");
                }
                result *= radix;
                // "2147483648" reaches -214748364, times 10 is -2147483640, below -2147483647+8,
                // so it throws; "-2147483648" passes, as limit is then Integer.MIN_VALUE.
                if (result < limit + digit) {
                    throw new NumberFormatException(mystrs[2] + s + "");
                }
                result -= digit;
            }
        } else {
            throw new NumberFormatException(mystrs[2] + s + "");
        }
        if (negative) {
            if (i > 1) return result;
            else throw new NumberFormatException(mystrs[2] + s + "");
        } else {
            // result holds the negated value and limit kept it at or above -Integer.MAX_VALUE, so
            // negating it cannot overflow.
            return -result;
        }
    }

    /**
     * Parse error texts: index 1 for null input, 2 before the bad text, 4 before a bad radix with
     * 0 or 3 after it.
     */
    private static String[] mystrs;

    // messages are stored XOR-masked with a key that repeats every five characters
    static {
        String[] strs = new String[5];
        char[] chars;
        int offset;
        for (offset = 0, chars = "".toCharArray(); chars.length > offset; offset++) {
            chars[offset] ^= offset % 5 == 0 ? 5 : offset % 5 == 1 ? 87 : offset % 5 == 2 ? 99 : offset % 5 == 3 ? 124 : 106;
        }
        strs[0] = new String(chars).intern();
        for (offset = 0, chars = "".toCharArray(); chars.length > offset; offset++) {
            chars[offset] ^= offset % 5 == 0 ? 5 : offset % 5 == 1 ? 87 : offset % 5 == 2 ? 99 : offset % 5 == 3 ? 124 : 106;
        }
        strs[1] = new String(chars).intern();
        for (offset = 0, chars = "".toCharArray(); chars.length > offset; offset++) {
            chars[offset] ^= offset % 5 == 0 ? 5 : offset % 5 == 1 ? 87 : offset % 5 == 2 ? 99 : offset % 5 == 3 ? 124 : 106;
        }
        strs[2] = new String(chars).intern();
        for (offset = 0, chars = "".toCharArray(); chars.length > offset; offset++) {
            chars[offset] ^= offset % 5 == 0 ? 5 : offset % 5 == 1 ? 87 : offset % 5 == 2 ? 99 : offset % 5 == 3 ? 124 : 106;
        }
        strs[3] = new String(chars).intern();
        for (offset = 0, chars = "".toCharArray(); chars.length > offset; offset++) {
            chars[offset] ^= offset % 5 == 0 ? 5 : offset % 5 == 1 ? 87 : offset % 5 == 2 ? 99 : offset % 5 == 3 ? 124 : 106;
        }
        strs[4] = new String(chars).intern();
        mystrs = strs;
    }

}
