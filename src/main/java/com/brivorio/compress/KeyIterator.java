/*
 * Iterates a LongHashMap's keys by scanning its slots in index order for VALUE tags; next holds
 * the upcoming live slot, or -1 when none remain.
 */
package com.brivorio.compress;

public class KeyIterator {
    private int next;
    private int current;
    private LongHashMap map;
    
    public KeyIterator(LongHashMap map) {
        this.map = map;
        this.current = -1;
        this.advance();
    }
    
    public boolean hasNext() {
        return next != -1;
    }
    
    public long next() {
        this.current = next;
        this.advance();
        return map.keys[this.current];
    }
    
    private void advance() {
        // Starts one past the slot just returned, so slot 0 is scanned on the first call.
        for (next = current+1; next < map.capacity; next++) {
            if (this.map.tags[next] == this.map.VALUE)
                return;
        }        
        next = -1;
    }
}
