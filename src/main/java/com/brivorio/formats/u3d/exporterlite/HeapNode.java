/*
 * Holds the key that NodeHeap orders by and the node's current slot there; -47 marks a node that
 * is not in a heap.
 */
package com.brivorio.formats.u3d.exporterlite;

public class HeapNode {
    float key = 0;
    int heapIndex = -47; // bogus index

    boolean isInHeap() {
        return (heapIndex != -47);
    }

    void clearHeapIndex() {
        heapIndex = -47; // bogus index
    }

    int getHeapIndex() {
        return heapIndex;
    }

    void setHeapIndex(int index) {
        heapIndex = index;
    }

    void setKey(float k) {
        key = k;
    }

    float getKey() {
        return key;
    }
}
