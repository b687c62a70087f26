/*
 * Maps long keys to long values with open addressing over parallel key, value and tag arrays, each
 * tag marking a slot FREE, VALUE or REMOVED. Lookups start at indexFor's slot and probe forward,
 * wrapping at capacity, until a FREE slot ends the chain. remove leaves REMOVED tombstones so
 * later entries stay reachable; put reuses them, and resize rebuilds by reinserting live entries.
 */
package com.brivorio.compress;

public class LongHashMap {
    private int size;
    private int removedCount = 0;
    protected long[] keys;
    private long[] values;
    protected byte tags[];
    protected int capacity;
    private final double goldenRatio = 0.6180339887;
    /**
     * size plus removedCount may not exceed half the capacity, which keeps a FREE slot for every
     * probe loop to stop on.
     */
    private double maxLoadFactor = 0.5; 
    private double minLoadFactor = 0.2;
    
    // Tags
    public final byte FREE = 0;
    public final byte VALUE = 1;
    public final byte REMOVED = -1;
    
    // Fraction of removed elements at which the container 
    // is rebuilt
    private double shrinkThreshold = 0.25; 
    
    
    public LongHashMap(int capacity) {
        this.capacity = capacity;
        keys = new long[this.capacity]; 
        values = new long[this.capacity];
        tags = new byte[this.capacity];
    }
    
    public LongHashMap(int capacity, double maxf, double minf) {
        this(capacity);
        maxLoadFactor = maxf; minLoadFactor = minf;
    }
    
    public void clear() {
        keys = new long[keys.length];
        values = new long[values.length];
        tags = new byte[tags.length];
        size = 0;
        removedCount = 0;
    }
    
    public int getSize() {
        return size;
    }
    
    /**
     * Returns the backing arrays themselves, indexed by slot; only slots tagged VALUE hold live
     * entries.
     */
    public long[] getKeys() {
        return keys;
    }
    
    public long[] getValues() {
        return values;
    }
    
    public byte[] getTags() {
        return tags;
    }
    
    private int indexFor(long key) {
        // Hashes the low 31 bits and bits 32 to 62 separately by the fractional part of each times
        // the golden ratio, which lies in [0,1); with capacity 16 and key 1, bx is about 0.618, ix
        // is 9, iy is 0 and the slot is 9.
        double bx = ((double) (key & 0x7fffffffL)) * goldenRatio % 1;
        double by = ((double) (key >> 32 & 0x7fffffffL)) * goldenRatio % 1;
        
        int ix = truncate(capacity * bx); 
        int iy = truncate(capacity * by);
        
        int index = (ix + iy) % capacity;
        
        // Key 0 would hash to slot 0 and is moved to 1, though probing can still wrap into slot 0.
        if (index <= 0) {
            index = 1;
        }
        
        return index;
    }
    
    private static int truncate(double v) {
        if (v >= 0)
            return (int) v;
        v = v - 1;
        return -(int)-v;
    }
    
    public void put(long key, long value) {
        int ind, ghostInd;
        ghostInd = -1;
        // Records the last tombstone passed; if the key is found live, size is lowered so the
        // size++ below leaves it unchanged and the slot is overwritten in place.
        for (ind = indexFor(key); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (tags[ind] == REMOVED) {
                ghostInd = ind;
            }
            if (keys[ind] == key && tags[ind] == VALUE) {
                size--;
                ghostInd = -1;
                break;
            }
        }
        if (ghostInd != -1) {
            removedCount--;
            ind = ghostInd;
        }
        keys[ind] = key; 
        values[ind] = value;
        tags[ind] = VALUE;
        size++;
        // With capacity 16 the ninth occupied slot pushes the count over 8 and doubles the table
        // to 32.
        if (size + removedCount > capacity * maxLoadFactor) {
            resize(2);
        }
    }
    
    public long get(long key) {
        int ind;
        for (ind = indexFor(key); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (keys[ind] == key && tags[ind] == VALUE) {
                return values[ind];
            }
        }
        return -1;
    }
    
    public boolean remove(long key) {
        int ind;
        for (ind = indexFor(key); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (keys[ind] == key && tags[ind] == VALUE) {
                tags[ind] = REMOVED;
                removedCount++;
                size--;
                // Rebuilds at the same capacity once tombstones pass a quarter of it, e.g. the
                // fifth removal in a 16-slot table, so probe chains shorten again.
                if (removedCount > capacity * shrinkThreshold) {
                    resize(1);
                }
                return true;
            }
        }
        return false;
    }
    
    public boolean contains(long key) {
        int ind;
        for (ind = indexFor(key); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (keys[ind] == key && tags[ind] == VALUE) {
                return true;
            }
        }
        return false;
    }
    

    private void resize(int factor) {
        int oldCapacity = capacity;
        long[] oldKeys = keys;
        long[] oldValues = values;
        byte[] oldTags = tags;
        capacity *= factor;
        keys = new long[capacity]; 
        values = new long[capacity];
        tags = new byte[capacity];
        size = 0;
        removedCount = 0;
        for (int j=0; j < oldCapacity; j++) {
            if (oldTags[j] == VALUE)
                put(oldKeys[j], oldValues[j]);
        }
    }
    
    static void printHex(long value) {
        for (int shift = 60; shift >= 0; shift -= 4) {
            int digit = (int) (value >> shift & 0xF);
            if (digit < 10)
                System.out.print((char) ('0' + digit));
            else 
                System.out.print((char) ('A' + (digit - 10)));
        }
        System.out.println();
    }
    
    public void print() {
        for (int j=0; j < capacity; j++) {
            if (tags[j] == VALUE) {
                System.out.print(values[j] + "  ");
                LongHashMap.printHex(keys[j]);
            }
        }
    }
}
