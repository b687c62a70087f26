/*
 * Same open-addressing scheme as LongHashMap, but each entry is keyed by two longs held in the
 * parallel keys and secondKeys arrays, and both must match. The home slot is the sum of each key's
 * indexFor modulo capacity. put writes a new entry into the first FREE slot its probe reaches, so
 * tombstones left by remove are cleared only when remove rebuilds the table, once they exceed a
 * tenth of the capacity.
 */
package com.brivorio.compress;

public class LongPairHashMap {
    private int size;
    private int removedCount = 0;
    protected long[] keys, secondKeys;
    private long[] values;
    protected byte tags[];
    protected int capacity;
    private final double goldenRatio = 0.6180339887;
    private double maxLoadFactor = 0.5; 
    private double minLoadFactor = 0.2;
    
    // Tags
    public final byte FREE = 0;
    public final byte VALUE = 1;
    public final byte REMOVED = -1;
    
    // Fraction of removed elements at which the container 
    // is rebuilt
    private double shrinkThreshold = 0.1; 
    
    
    public LongPairHashMap(int capacity) {
        this.capacity = capacity;
        keys = new long[this.capacity]; 
        secondKeys = new long[this.capacity];
        values = new long[this.capacity];
        tags = new byte[this.capacity];
    }
    
    public LongPairHashMap(int capacity, double maxf, double minf) {
        this(capacity);
        maxLoadFactor = maxf; minLoadFactor = minf;
    }
    
    public void clear() {
        keys = new long[keys.length];
        secondKeys = new long[keys.length];
        values = new long[values.length];
        tags = new byte[tags.length];
        size = 0;
        removedCount = 0;
    }
    
    public int getSize() {
        return size;
    }
    
    public long[] getKeys() {
        return keys;
    }
    
    /**
     * Second keys, slot for slot with getKeys; both are the live backing arrays.
     */
    public long[] getKeysX() {
        return secondKeys;
    }

    public long[] getValues() {
        return values;
    }
    
    public byte[] getTags() {
        return tags;
    }
    
    private int pairIndex(long key, long keyX) {
        // Unlike indexFor, the sum can wrap to slot 0: with capacity 16, home slots 9 and 7 give
        // 16 % 16 = 0.
        return (indexFor(key) + indexFor(keyX)) % capacity;
    }
    
    private int indexFor(long key) {
        double bx = ((double) (key & 0x7fffffffL)) * goldenRatio % 1;
        double by = ((double) (key >> 32 & 0x7fffffffL)) * goldenRatio % 1;
        
        int ix = truncate(capacity * bx); 
        int iy = truncate(capacity * by);
        
        int index = (ix + iy) % capacity;
        
        // Both halves of a zero key hash to 0, so such a key goes to slot 1.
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
    
    public void put(long key, long keyX, long value) {
        int ind;
        
        // Stops at the first FREE slot or at the live entry whose two keys both match; in the
        // second case size is lowered so the increment below keeps it unchanged when the value is
        // replaced.
        for (ind = pairIndex(key, keyX); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (tags[ind] == VALUE && keys[ind] == key  && secondKeys[ind] == keyX) {
                size--;
                break;
            }
        }
        
        keys[ind] = key; 
        secondKeys[ind] = keyX;
        values[ind] = value;
        
        if (tags[ind] == REMOVED) removedCount--;
        tags[ind] = VALUE;
        size++;
        
        // Resize
        if (size + removedCount > capacity * maxLoadFactor) {
            resize(2);
        }
    }
    
    public long get(long key, long keyX) {
        int ind;
        for (ind = pairIndex(key, keyX); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (tags[ind] == VALUE && keys[ind] == key && secondKeys[ind] == keyX) {
                return values[ind];
            }
        }
        // A missing pair also yields -1, so a stored -1 needs contains to be told apart.
        return -1;
    }
    
    public boolean remove(long key, long keyX) {
        int ind;
        for (ind = pairIndex(key, keyX); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (tags[ind] == VALUE && keys[ind] == key && secondKeys[ind] == keyX) {
                tags[ind] = REMOVED;
                removedCount++;
                size--;
                if (removedCount > capacity * shrinkThreshold) {
                    resize(1);
                }
                return true;
            }
        }
        return false;
    }
    
    public boolean contains(long key, long keyX) {
        int ind;
        for (ind = pairIndex(key, keyX); tags[ind] != FREE; ind = (ind+1) % capacity) {
            if (tags[ind] == VALUE && keys[ind] == key && secondKeys[ind] == keyX) {
                return true;
            }
        }
        return false;
    }
    

    private void resize(int factor) {
        int oldCapacity = capacity;
        long[] oldKeys = keys;
        long[] oldSecondKeys = secondKeys;
        long[] oldValues = values;
        byte[] oldTags = tags;
        capacity *= factor;
        keys = new long[capacity]; 
        secondKeys = new long[capacity];
        values = new long[capacity];
        tags = new byte[capacity];
        size = 0;
        removedCount = 0;
        // Reinserts every live entry through put into all-FREE arrays, so size and removedCount
        // are recounted from zero and tombstones vanish.
        for (int j=0; j < oldCapacity; j++) {
            if (oldTags[j] == VALUE)
                put(oldKeys[j], oldSecondKeys[j], oldValues[j]);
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
    }
    
    public void print() {
        for (int j=0; j < capacity; j++) {
            if (tags[j] == VALUE) {
                System.out.print(values[j] + "  ");
                LongPairHashMap.printHex(keys[j]);
                // printHex writes 16 uppercase digits with no newline, so print adds the separator
                // and line end itself.
                System.out.print("  ");
                LongPairHashMap.printHex(secondKeys[j]);
                System.out.println();
            }
        }
    }
}
