/*
 * A growable array of longs used both as a list and as a stack. add appends and doubles the
 * backing array when it is full, pop takes from the end, and removeAllElements only resets the
 * length.
 */
package com.brivorio.compress;

public class LongList
{
	public int length;
  
	public long element[];

	public LongList()
	{
      this(512);
	}

	public LongList(int size)
	{
		element = new long[size];
		length = 0;
	}

	public void add(long i)
	{
		// grow the array when it is full
		if (length == element.length) {
			// Doubling from the default 512 gives 1024, then 2048.
			long[] newElement = new long[length * 2];
			System.arraycopy(element, 0, newElement, 0, length);
			element = newElement;
            newElement = null;
		}
		element[length++] = i;
	}

	public void addElement(long i)
	{
	  add(i);
	}

	public long pop()
	{
	  return element[--length];
	}

	public int size()
	{
	  return length;
	}

	public long elementAt(int index)
	{
	  if (index >= length)
      throw new ArrayIndexOutOfBoundsException();
	  return element[index];
	}

	public void removeAllElements()
	{
		length = 0;
	}

	/**
	 * Only the first match is removed; the elements after it shift left by one.
	 */
	public void remove(long i)
	{
		for (int n = 0; n < length; n++) 
		{
			if (element[n] == i) {
              System.arraycopy(
                element, 
                n + 1, 
                element, 
                n, 
                length - n - 1
              );
              length--;
              return;
			}
		}
	}

	public boolean contains(long i)
	{
		for (int n = 0; n < length; n++) {
			if (element[n] == i) {
				return true;
			}
		}
		return false;
	}

	public int indexOf(long i)
	{
		for (int n = 0; n < length; n++) {
			if (element[n] == i) {
				return n;
			}
		}
		return -1;
	}
}
