/*
 * Growable int array kept as a backing array plus a count: add writes at index length and doubles
 * capacity when full, and every query, removal and copy reads only indices below length, so
 * removeAllElements and pop just lower the count and keep the array.
 */
package com.brivorio.compress;

public class IntList {
    IntList next;
    public int length;
    public int[] element;
    
    /**
     * Default capacity 128; the 129th add copies into a new 256-slot array.
     */
    public IntList() { this(128); }
    
    public IntList(int size) {
        element = new int[size];
        length = 0;
    }
    
    public void add(int value) {
        if (length == element.length) {
            // Double capacity: copy, and discard old array.
            int[] newElement = new int[length*2];
            System.arraycopy(element, 0, newElement, 0, length);
            element = newElement;
            newElement = null;
        }
        element[length++] = value;
    }
    
    public void addElement(int value) { add(value); }
    
    public int pop() { return element[--length]; }
    
    public int elementAt(int j) {
        // Bounds are checked against length, not capacity, so reading an allocated slot beyond
        // length throws.
        if (j >= length) throw new ArrayIndexOutOfBoundsException();
        return element[j];
    }
    
    public void removeAllElements() {
        length = 0;
    }
    
    public boolean remove(int value) {
        for (int j = 0; j < length; j++) {
            if (element[j] == value) {
                // Shifts the length-j-1 later values one slot left; for length 5 and a match at
                // index 1 that moves 3 values.
                System.arraycopy(element, j+1, element, j, 
                                 length - j - 1);
                length--;
                return true;
            }
        }
        return false;
    }
    
    public boolean contains(int value) {
        for (int j = 0; j < length; j++) 
            if (element[j] == value) return true;
        return false;
    }
    
    public int indexOf(int value) {
        for (int j = 0; j < length; j++)
            if (element[j] == value) return j;
        return -1;
    }
    
    public int[] toArray() {
    int[] array = new int[length];
    System.arraycopy(element, 0, array, 0, length);
    return array;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for(int j = 0; j< length; ++j) {
            sb.append(Integer.toString(element[j]));
            if (j < length - 1)
                sb.append(" ");
        }
        return sb.toString();
    } 
}
