/*
 * Stores pairs of ints as LongHashMap entries by packing each pair into one long, the first int in
 * the upper 32 bits and the second in the lower 32.
 */
package com.brivorio.compress;

public class IntPairLongMap extends LongHashMap {

    public IntPairLongMap(int capacity) {
        super(capacity);
    }
    
    public void put(int keyHigh, int keyLow, int valueHigh, int valueLow) {
        super.put(packPair(keyHigh, keyLow), packPair(valueHigh, valueLow));
    }
    
    public long get(int keyHigh, int keyLow) {
        return super.get(packPair(keyHigh, keyLow));
    }
    
    public boolean remove(int keyHigh, int keyLow) {
        return super.remove(packPair(keyHigh, keyLow));
    }
    
    protected long packPair(int high, int low) {
        // Masking low stops sign extension: packPair(1, -1) gives 0x00000001FFFFFFFF, not -1.
        return (((long) high) << 32) | (low & 0xffffffffL);
    }
    
    protected int highWord(long value) {
        return (int) (value >> 32 & 0xffffffffL);
    }
    
    protected int lowWord(long value) {
        return (int) (value & 0xffffffffL);
    }
}
