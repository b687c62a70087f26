package com.brivorio.formats.u3d.exporterlite;

/**
 * The U3D bit stream writer (ECMA-363, clause 10): every value goes through a
 * 16 bit arithmetic coder. Uncompressed values use the static context 0 with
 * their bits reversed, so they come out as plain little-endian bytes; compressed
 * values use the dynamic (&lt; 0x400) or static (0x400 + range) contexts.
 * Bits are packed from the least significant bit of 32 bit words.
 */
public class BitWriter {
	/** Prints statistics of the coded symbols when true */
	public static boolean STAT = false;

	private static final int HALF = 0x8000;
	private static final int QUARTER = 0x4000;

	/** The coded words */
	public int[] data = new int[256];

	/** Index of the word being filled */
	public int lastIndex = 0;

	/** Same as lastIndex */
	public int length = 0;

	private int bitOffset = 0;
	private int low = 0;
	private int high = 0xFFFF;
	private int underflow = 0;
	private ContextManager contexts = new ContextManager();

	private int uncompressedCount = 0;
	private int compressedCount = 0;
	private int escapeCount = 0;

	public BitWriter() {
	}

	public void WriteU8(int value) {
		uncompressedCount++;
		writeSymbol(ContextManager.CONTEXT8, swapBits8(value & 0xFF));
	}

	public void WriteU16(int value) {
		WriteU8(value);
		WriteU8(value >>> 8);
	}

	public void WriteU32(int value) {
		WriteU16(value);
		WriteU16(value >>> 16);
	}

	public void WriteCompressedU8(int context, int value) {
		value &= 0xFF;
		if (writeCompressed(context, value)) WriteU8(value);
	}

	public void WriteCompressedU16(int context, int value) {
		value &= 0xFFFF;
		if (writeCompressed(context, value)) WriteU16(value);
	}

	public void WriteCompressedU32(int context, int value) {
		if (writeCompressed(context, value & 0xFFFFFFFFL)) WriteU32(value);
	}

	/** Writes the symbol; returns true when the value itself must follow uncompressed */
	private boolean writeCompressed(int context, long value) {
		if (context == ContextManager.CONTEXT8 || context >= ContextManager.MAX_RANGE) return true;
		compressedCount++;
		if (writeSymbol(context, value)) {
			escapeCount++;
			contexts.addSymbol(context, value + 1);
			return true;
		}
		return false;
	}

	/** Codes value + 1 in the context, or the escape symbol 0 when it has not occurred yet */
	private boolean writeSymbol(int context, long value) {
		long symbol = value + 1;
		int freq = symbol < ContextManager.MAX_SYMBOL ? contexts.getSymbolFrequency(context, (int) symbol) : 0;
		boolean escape = false;
		if (freq == 0) {
			symbol = 0;
			freq = contexts.getSymbolFrequency(context, 0);
			escape = true;
		}
		int cum = contexts.getCumulativeSymbolFrequency(context, (int) symbol);
		int total = contexts.getTotalSymbolFrequency(context);

		long range = high + 1 - low;
		high = low - 1 + (int) (range * (cum + freq) / total);
		low = low + (int) (range * cum / total);
		contexts.addSymbol(context, symbol);

		while ((high & HALF) == (low & HALF)) {
			int bit = low >> 15;
			writeBit(bit);
			while (underflow > 0) {
				underflow--;
				writeBit(bit ^ 1);
			}
			low = (low << 1) & 0xFFFF;
			high = ((high << 1) & 0xFFFF) | 1;
		}
		while ((low & QUARTER) != 0 && (high & QUARTER) == 0) {
			underflow++;
			low = (low & 0x3FFF) << 1;
			high = ((high & 0x3FFF) << 1) | 0x8001;
		}
		return escape;
	}

	private void writeBit(int bit) {
		data[lastIndex] |= (bit & 1) << bitOffset;
		if (++bitOffset == 32) {
			bitOffset = 0;
			if (++lastIndex == data.length) {
				int[] d = new int[data.length * 2];
				System.arraycopy(data, 0, d, 0, data.length);
				data = d;
			}
			length = lastIndex;
		}
	}

	/** Ends the coding and returns the stream, byte aligned. */
	public byte[] getEncodedData() {
		if (low != 0 || high != 0xFFFF || underflow > 0) {
			underflow++;
			int bit = low < QUARTER ? 0 : 1;
			writeBit(bit);
			while (underflow > 0) {
				underflow--;
				writeBit(bit ^ 1);
			}
			low = 0;
			high = 0xFFFF;
		}
		int n = lastIndex * 4 + (bitOffset + 7) / 8;
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = (byte) (data[i >> 2] >>> (8 * (i & 3)));
		}
		return bytes;
	}

	public void printStat() {
		System.out.println("BitWriter: " + uncompressedCount + " uncompressed bytes, " + compressedCount
				+ " compressed values, " + escapeCount + " escapes, " + (lastIndex * 32 + bitOffset) + " bits");
	}

	static int swapBits8(int v) {
		return Integer.reverse(v) >>> 24;
	}
}
