package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.LongHashMap;

import java.util.Arrays;

public class UVWelder {
	private LongHashMap uvIndexMap = new LongHashMap(
			10273);
	// vertex index to texture vertex index
	int[] tvertMap;

	int tvertCount = 0;

	public UVWelder(int vertCount) {
		tvertMap = new int[vertCount];
		Arrays.fill(tvertMap, -1);
	}

	/**
	 * Returns true when a new texture vertex index is assigned, and false when the vertex is
	 * welded to an earlier identical quantized UV.
	 */
	public boolean addUV(int vertIndex, float u, float v, boolean weld) {
		// Pack U and V into upper and lower 32 bits of long
		int uLong = 0;
		int tempU = 0;
		// Sign above the lower 16 bits
		if (u >= 0)
			uLong = 0;
		else
			uLong = 1;
		// Quantize
		tempU = (int) (Math.abs(u)
				* (1.0 / VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR_UV) + 0.5);

		// Key layout: the sign sits in bit 16 over the rounded magnitude. u goes in the upper 32
		// bits and v in the lower.
		uLong = uLong << 16;
		uLong = uLong | tempU;

		tempU = 0;
		int vLong = 0;
		// Sign above the lower 16 bits

		if (v >= 0)
			vLong = 0;
		else
			vLong = 1;
		tempU = (int) (Math.abs(v)
				* (1.0 / VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR_UV) + 0.5);

		vLong = vLong << 16;
		vLong = vLong | tempU;

		long uv = (((long) uLong) << 32) | vLong;

		long foundT = uvIndexMap.get(uv);
		// With weld false, a repeated UV still gets a new index and replaces its map entry.
		if (foundT != -1 && weld == true) {
			tvertMap[vertIndex] = (int) foundT;
			return false;
		} else {
			tvertMap[vertIndex] = tvertCount;
			uvIndexMap.put(uv, tvertCount);
			tvertCount++;
			return true;
		}
	}

	public int[] getTvertMap() {
		return tvertMap;
	}

	public int getTvertIndex(int index) {
		return tvertMap[index];
	}

	public int getTvertCount() {
		return tvertCount;
	}

}
