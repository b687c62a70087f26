/*
 * Keeps a directed graph of vertex-to-vertex edges and a stack of those edges in the order they
 * were added. Each edge is a long with the source vertex in the high 32 bits and the target in the
 * low 32. add records an edge in the source's outgoing list, the target's incoming list and on the
 * stack. remove only updates the lists, so pop throws away stack entries whose edge is already
 * gone. Emptied lists are pooled on a free list and reused by later allocations.
 */
package com.brivorio.compress;

public class EdgeAdjacency
{
    /**
     * Indexed by vertex number; a slot is null while that vertex has no edge in that direction.
     */
    private IntList[] incoming;
    private IntList[] outgoing;

    /**
     * May still hold edges deleted through remove; pop skips those entries.
     */
    protected LongList edgeStack = new LongList();

    /**
     * Linked through IntList.next. It only ever holds lists that were emptied before being
     * recycled, so allocate always hands out an empty list.
     */
    private IntList freeList = null;

    private int edgeCount = 0;

    /**
     * Scratch results of unpack, overwritten by every add, pop, remove and contains(long) call.
     */
    protected int fromVertex, toVertex;

    private int vertexCount;

    public EdgeAdjacency(int vertexCount)
    {
      this.vertexCount = vertexCount;
      incoming = new IntList[vertexCount]; 
      outgoing = new IntList[vertexCount]; 
    }

    public int size()
	  {
		  return edgeCount;
	  }

    public void clear()
    {
      edgeStack.removeAllElements();
      incoming = new IntList[vertexCount]; 
      outgoing = new IntList[vertexCount]; 
      edgeCount = 0;
    }

    public void unpack(long edge)
	  {
      // The unsigned shift takes the high word as the source, and the int cast keeps the low word
      // as the target. For edge 0x0000000300000007, from is 3 and to is 7.
      fromVertex = (int)(edge >>> 32);
      toVertex = (int)(edge & 0xffffffff);
    }

    public static long pack(int n0, int n1)
    {
      return ((long)n0 << 32) | (long)n1;
    }

    public void add(long edge)
    {
      unpack(edge);
      edgeStack.add(edge);
  		edgeCount++;
      if (outgoing[fromVertex] == null)
        outgoing[fromVertex] = allocate();
			outgoing[fromVertex].add(toVertex);

      if (incoming[toVertex] == null)
        incoming[toVertex] = allocate();
      incoming[toVertex].add(fromVertex);
    }

	  /**
	   * Returns the top live edge without consuming it: the edge is popped and added back, which
	   * also drops any stale entries that were above it.
	   */
	  public long peek()
	  {
      long edge = pop();
      add(edge);
      return edge;
	  }

    // pops edges off the stack until one is found that is still in the graph
    public long pop()
	  {
      long edge;
      for (;;)
      {
        edge = edgeStack.pop();
        unpack(edge);

        // An entry counts as live only if both adjacency removals succeed; a stale entry fails
        // this test and the loop pops the next one.
        if (outgoing[fromVertex] != null && incoming[toVertex] != null &&
          outgoing[fromVertex].remove(toVertex) && incoming[toVertex].remove(fromVertex))
        {
          // Emptied lists go back to the pool and their slot is nulled, so a null slot means no
          // edges for contains and the find methods.
          if (outgoing[fromVertex].length == 0)
          {
            recycle(outgoing[fromVertex]);
            outgoing[fromVertex] = null;
          }
          if (incoming[toVertex].length == 0)
          {
            recycle(incoming[toVertex]);
            incoming[toVertex] = null;
          }
          break;
        }
      }
      // edgeCount drops once, for the live edge only, not for any stale entries skipped on the
      // way.
      edgeCount--;
      return edge;
	  }

    public void remove(long edge)
    {
      unpack(edge);
      // The stack is left untouched here. An edge that is not in the graph returns early without
      // changing edgeCount.
      IntList og = outgoing[fromVertex];
      if (og == null)
		    return;
      if (!og.remove(toVertex))
        return;
      if (og.length == 0)
      {
        recycle(og);
        outgoing[fromVertex] = null;
      }

      IntList ic = incoming[toVertex];
      if (ic != null && ic.remove(fromVertex) && ic.length == 0)
      {
        recycle(ic);
        incoming[toVertex] = null;
      }
      edgeCount--;
    }

	  public boolean contains(long edge)
	  {
      unpack(edge);
		  final IntList intList = outgoing[fromVertex];
		  if (intList == null) 
		  {
			  return false;
		  } 
		  else 
		  {
			  return intList.contains(toVertex);
		  }
	  }

	  public boolean contains(int from, int to)
	  {
		  final IntList intList = outgoing[from];
		  if (intList == null) 
		  {
			  return false;
		  } 
		  else 
		  {
			  return intList.contains(to);
		  }
	  }

	  public int edgeIndex(boolean incomingEdge, int v0, int v1)
	  {
		  IntList list;
		  if (incomingEdge)
			  list = incoming[v0];
		  else
			  list = outgoing[v0];

		  // Returns 0 both when v1 is first in the list and when it is absent.
		  if (list == null) 
          return 0;

		  int i = list.indexOf(v1);

		  if (i != -1)
			  return i; 

		  return 0;
	  }
  
	  public int findAdjancentVertex(int v, boolean incomingEdge, int edgeIndex)
	  {
		  IntList list;
		  if (incomingEdge)
			  list = incoming[v];
		  else
			  list = outgoing[v];

		  if (list == null) 
          return -1;

      // edgeIndex is not checked against the list's length here.
      return list.element[edgeIndex];
    }

	  // return the vertex adjacent to v0, incoming or outgoing, which is also welded 
	  // to v1, incoming or outgoing
	  public int findAdjancentVertex(int v0, boolean incomingV0, int v1, boolean incomingV1)
	  {
		  IntList list1, list2;
		  if (incomingV0) 
			  list1 = incoming[v0];
		  else
			  list1 = outgoing[v0];
      if (incomingV1)
		    list2 = incoming[v1];
      else
        list2 = outgoing[v1];

		  if (list1 == null || list2 == null)
			  return -1;

		  // Example: with outgoing[A] = {4, 9} and incoming[B] = {9}, the result is 9, the vertex
		  // with edges A->9 and 9->B. The first match in list1's order wins.
		  for (int i = 0; i < list1.length; i++)
      {
        if (list2.contains(list1.element[i]))
          return list1.element[i];
      }
		  return -1; 
    }

    private void recycle(IntList o)
    {
      o.next = freeList;
      freeList = o;
    }

    private IntList allocate()
    {
      // A new list starts with capacity 2.
      if (freeList == null)
        return new IntList(2);
      IntList list = freeList;
      freeList = list.next;
      return list;
    }

    void printEdges()
    {
      int n = 0;

      for (int i = 0; i < outgoing.length; i++)
      {
        if (outgoing[i] == null)
          continue;

        for (int j = 0; j < outgoing[i].length; j++)
          System.out.println(++n + ": " + i + " -> " + outgoing[i].element[j]);
	    }
    }
}
