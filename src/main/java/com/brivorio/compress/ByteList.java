/*
 * Growable array of bytes: add writes at index length and doubles the backing array when it is
 * full, while search, removal, copying and toString read only indices below length, so bytes left
 * past length by pop, remove or removeAllElements are ignored.
 */
package com.brivorio.compress;

public class ByteList {
    IntList next;
    public int length;
    public byte[] element;
    
    /**
     * Starts with room for 128 bytes; the 129th add copies them into a new 256-byte array.
     */
    public ByteList() { this(128); }
    
    public ByteList(int size) {
        element = new byte[size];
        length = 0;
    }
    
    public void add(byte value) {
        if (length == element.length) {
            // Double capacity: copy, and discard old array.
            byte[] newElement = new byte[length*2];
            System.arraycopy(element, 0, newElement, 0, length);
            element = newElement;
            newElement = null;
        }
        element[length++] = value;
    }
    
    public void addElement(byte value) { add(value); }
    
    public byte pop() { return element[--length]; }
    
    public byte elementAt(int j) {
        // Checks against length rather than the array size, so a slot past length throws even when
        // the array is big enough to hold it.
        if (j >= length) throw new ArrayIndexOutOfBoundsException();
        return element[j];
    }
    
    public void removeAllElements() {
        length = 0;
    }
    
    public boolean remove(byte value) {
        for (int j = 0; j < length; j++) {
            if (element[j] == value) {
                // Closes the gap over the first match by copying length-j-1 later bytes one slot
                // left; only that first occurrence is removed.
                System.arraycopy(element, j+1, element, j, 
                                 length - j - 1);
                length--;
                return true;
            }
        }
        return false;
    }
    
    public boolean contains(byte value) {
        for (int j = 0; j < length; j++) 
            if (element[j] == value) return true;
        return false;
    }
    
    public int indexOf(byte value) {
        for (int j = 0; j < length; j++)
            if (element[j] == value) return j;
        return -1;
    }
    
    public byte[] toArray() {
    byte[] array = new byte[length];
    System.arraycopy(element, 0, array, 0, length);
    return array;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for(int j = 0; j< length; ++j) {
            // Bytes are signed, so 0xFF prints as -1.
            sb.append(Integer.toString(element[j]));
            if (j < length - 1)
                sb.append(" ");
        }
        return sb.toString();
    } 
}
