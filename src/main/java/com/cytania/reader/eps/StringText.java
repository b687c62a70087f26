/*
 * Wraps a String as a TextSequence; subSequence wraps the String.substring result in a new
 * StringText, and equality compares characters one by one with any TextSequence of equal length.
 */
package com.cytania.reader.eps;

class StringText implements TextSequence {
    String text;

    public StringText(String text) {
        this.text = text;
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    public int length() {
        return text.length();
    }

    public TextSequence subSequence(int s, int e) {
        return new StringText(text.substring(s, e));
    }

    /**
     * Any TextSequence goes to the typed overload, so a StringText can equal a sequence of another
     * class holding the same characters.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof TextSequence) {
            return equals((TextSequence) o);
        }
        return false;
    }

    public boolean equals(TextSequence source) {
        if (length() != source.length()) {
            return false;
        }
        boolean done = false;
        for (int i = 0; !done; i++) {
            if (i < length()) {
                char mine = charAt(i);
                char other = source.charAt(i);
                if (mine != other) {
                    return false;
                }
            } else done = true;
        }
        return true;
    }

    public String toString() {
        return text;
    }
}
