/*
 * Maps one packed 32-bit pixel value to a replacement value.
 */
package com.brivorio.master.runtime;

public interface PixelFilter {
	public int filter (int pbgra8888);
}
