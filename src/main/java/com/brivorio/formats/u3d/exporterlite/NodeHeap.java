/*
 * Array-backed binary heap where the largest key sits at slot 0. Every move writes the new slot
 * into the node's heapIndex, which lets update and remove find a node without searching. extract
 * and remove reset that index, so isInHeap turns false. The backing array doubles when full.
 */
package com.brivorio.formats.u3d.exporterlite;

/**
 * Implementation of a maximum binary heap of HeapNodes
 */
public class NodeHeap {
    private HeapNode[] nodes;
    private int size;

    public NodeHeap() {
        this(1000);
    }

    public NodeHeap(int n) {
        nodes = new HeapNode[n];
        size = 0;
    }

    public int length() {
        return size;
    }

    private void setNodeAt(HeapNode node, int index) {
        nodes[index] = node;
        node.setHeapIndex(index);
    }

    private void swapNodes(int i, int j) {
        HeapNode node = nodes[i];
        setNodeAt(nodes[j], i);
        setNodeAt(node, j);
    }

    private int parentOf(int i) {
        return (i - 1) / 2;
    }

    private int leftChildOf(int i) {
        return 2 * i + 1;
    }

    private int rightChildOf(int i) {
        return 2 * i + 2;
    }

    private void siftUp(int i) {
        HeapNode node = nodes[i];
        float movingKey = node.getKey();
        int index = i;
        int p = parentOf(i);
        // Parents move down into the hole, and the rising node is written only once, at its final
        // slot. index>0 stops the loop at the root.
        while(index>0 && movingKey > nodes[p].key) {
            nodes[index] = nodes[p];
            nodes[index].heapIndex = index;
            index = p;
            p = (p-1) / 2;
        }
        if (index!=i) {
            nodes[index] = node;
            node.heapIndex = index;
        }
    }

    private void siftDown(int i) {
        HeapNode node = nodes[i];
        float movingKey = node.key;
        int index = i, l = leftChildOf(i), r = rightChildOf(i);
        while(l<size) {
            // The larger child is chosen, with the left one on ties. For example, a root key 1
            // over children 9 and 7 swaps with the 9, then continues from that slot.
            if (r<size && nodes[l].key < nodes[r].key) {
                if (movingKey < nodes[r].key) {
                    nodes[index] = nodes[r];
                    nodes[index].heapIndex = index;
                    index = r;
                    l=2*index+1;
                    r=l+1;
                    continue;
                }
            } else if (movingKey < nodes[l].key) {
                nodes[index] = nodes[l];
                nodes[index].heapIndex = index;
                index = l;
                l=2*index+1;
                r=l+1;
                continue;
            }
            break;
        }
        if (index!=i) {
            nodes[index] = node;
            node.heapIndex = index;
        }
    }

    private int allocateSlot() {
        // Growth doubles the capacity, so 1000 slots become 2000 on the 1001st insert.
        if (length() == nodes.length)
            resize(nodes.length * 2);
        return size++;
    }

    private int addNode(HeapNode node) {
        int i = allocateSlot();
        nodes[i] = node;
        return i;
    }

    private void resize(int n) {
        HeapNode[] tempNodes = new HeapNode[n];
        System.arraycopy(nodes, 0, tempNodes, 0, nodes.length);
        nodes = tempNodes;
    }

    public void insert(HeapNode node, float v) {
        //1) Insert the node at the end of the heap
        //2) Bubble the node up to the correct position
        node.setKey(v);
        int i = addNode(node);
        node.setHeapIndex(i);
        siftUp(i);
    }

    public void insert(HeapNode node) {
        insert(node, node.getKey());
    }

    public void update(HeapNode node) {
        update(node, node.getKey());
    }

    public void update(HeapNode node, float v) {
        node.setKey(v);//key = v
        // The node must already be in this heap, because its stored slot is used directly. A key
        // larger than the parent's moves it up; otherwise it may move down.
        int i = node.getHeapIndex();
        if (i>0 && v > nodes[parentOf(i)].getKey())
            siftUp(i);
        else
            siftDown(i);
    }

    //Determines and removes the maximum element
    public HeapNode extract() {
        if (length() < 1) return null;
        // The root is swapped to the end and cut off by drop, and the node that took its place is
        // sifted down from the root.
        swapNodes(0, length()-1);
        HeapNode node = drop();
        siftDown(0);
        node.clearHeapIndex();
        return node;
    }

    public HeapNode remove(HeapNode node) {
        if (!node.isInHeap()) return null;
        //1) Swap node and node.at(length-1)
        //2) drop() the last element
        //3) Bubble the 'new' item at position 'i' up / down as appropriate
        //4) Return the removed node to the caller
        int i = node.getHeapIndex();
        swapNodes(i, length()-1);
        drop();
        node.clearHeapIndex();
        // The node that filled the gap is compared with the removed key to pick the direction it
        // must travel.
        if (nodes[i].getKey() < node.getKey())
            siftDown(i);
        else
            siftUp(i);
        return node;
    }

    public HeapNode drop() {
        // Only the size shrinks; the returned node keeps its heapIndex, and the array slot still
        // references it.
        return nodes[--size];
    }

    public void drop(int count) {
        size -= count;
    }

    public HeapNode top() {
        return (length()<1)?null:nodes[0];
    }

    public float getAverageKey() {
        float sum = 0;
        for (int j=0; j<size; j++) {
            sum += nodes[j].key;
        }
        // Returns the negated mean key, so keys 2 and 4 give -3. An empty heap gives NaN.
        return -sum/size;
    }
}
