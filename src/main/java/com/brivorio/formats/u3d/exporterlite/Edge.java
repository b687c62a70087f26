/*
 * Edge pairs two vertex indices with a length and, as a HeapNode, can sit in a NodeHeap. Deleted
 * edges go onto a static free list, which newEdge pops before allocating.
 */
package com.brivorio.formats.u3d.exporterlite;

public class Edge extends HeapNode {

    //Stack specific variables
    private static Edge pool = null;
    Edge nextFree;

    //Class specific variables
    int startVertex;
    int endVertex;
    float length;

    public Edge(int startVertex, int endVertex, float length) {
        this.startVertex = startVertex;
        this.endVertex = endVertex;
        this.length = length;
    }

    //Stack Methods
    public static Edge newEdge(int startVertex, int endVertex, float length) {
        if (pool == null) return new Edge(startVertex, endVertex, length);

        Edge edge = pool;
        edge.startVertex = startVertex;
        edge.endVertex = endVertex;
        edge.length = length;
        pool = edge.nextFree;
        return edge;
    }

    public void delete() {
        // The edge becomes the head of the pool and newEdge will hand it out again, so callers
        // must drop their references first.
        nextFree = pool;
        pool = this;
    }

    public static void free() {
        pool = null;
    }

}//end of class
