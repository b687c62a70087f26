/*
 * Maps values from 0 to size-1 to dense indices in the order they are added, and back.
 */
package com.brivorio.compress;

public class IndexMap {
    
    private int[] valueByIndex;
    private int[] indexByValue;
    private int count;
    
    public IndexMap(int size) {
        valueByIndex = new int[size];
        indexByValue = new int[size];
        for(int j = 0; j < indexByValue.length; j++) {
            indexByValue[j] = -1;
        }
        count = 0;
    }
    
    /**
     * The value must be below size and is not checked for repeats; a repeat gets a new index that
     * newNumber then returns.
     */
    public void add(int value) {
        indexByValue[value] = count;
        valueByIndex[count] = value;
        count++;
    }
    
    /**
     * Only the upper bound is checked; a negative value throws.
     */
    public boolean contains(int vertex) {
        if(vertex >= indexByValue.length) {
            return false;
        } else {
            return indexByValue[vertex] != -1;
        }
    }
    
    public int newNumber(int value) {
        return indexByValue[value];
    }

    public int oldNumber(int value) {
        return valueByIndex[value];
    }

    public int size() {
        return count;
    }

}
