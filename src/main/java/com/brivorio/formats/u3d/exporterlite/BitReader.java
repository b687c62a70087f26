/*
 * Decodes a U3D bit stream by running BitWriter's 16 bit arithmetic coder in reverse. Its own
 * ContextManager is updated symbol by symbol exactly as the writer's was, so both sides keep the
 * same histograms. SetDataBlock must be called first. The Read methods must then be called in the
 * order the values were written: plain values come back as bit-reversed bytes in context 0, and
 * compressed values go through dynamic or static contexts.
 */
package com.brivorio.formats.u3d.exporterlite;

/**
 * Reads back a U3D bit stream written by BitWriter (ECMA-363, clause 10).
 */
public class BitReader {
	private static final int HALF = 0x8000;
	private static final int QUARTER = 0x4000;

	private int[] data = new int[0];
	private int start;
	private int count;
	/**
	 * Bit index into the block. Word bitPos >> 5 and bit bitPos & 31 are read, least significant
	 * bit first, as BitWriter packs them.
	 */
	private long bitPos;
	private boolean started = false;
	private int low = 0;
	private int high = 0xFFFF;
	private int code = 0;
	private ContextManager contexts = new ContextManager();

	public BitReader() {
	}

	/** Sets the words to decode: count words from offset */
	public void SetDataBlock(int[] data, int offset, int count) {
		this.data = data;
		this.start = offset;
		this.count = count;
		bitPos = 0;
		started = false;
		low = 0;
		high = 0xFFFF;
		// A fresh ContextManager is needed so the histograms start empty, as the writer's did at
		// the start of the stream.
		contexts = new ContextManager();
	}

	/** Sets the bytes to decode: length bytes from offset */
	public void SetDataBlock(byte[] bytes, int offset, int length) {
		// Bytes are packed little-endian into words, matching getEncodedData; for example 5 bytes
		// make (5 + 3) / 4 = 2 words, and the last word holds one byte.
		int[] words = new int[(length + 3) / 4];
		for (int i = 0; i < length; i++) {
			words[i >> 2] |= (bytes[offset + i] & 0xFF) << (8 * (i & 3));
		}
		SetDataBlock(words, 0, words.length);
	}

	public int ReadU8() {
		// Context 0 symbols are value + 1 of the bit-reversed byte, so 1 is subtracted and the
		// bits are reversed back.
		return BitWriter.swapBits8(readSymbol(ContextManager.CONTEXT8) - 1);
	}

	public int ReadU16() {
		// The low byte comes first, as WriteU16 writes it; ReadU32 likewise reads the low half
		// first.
		int lo = ReadU8();
		return lo | (ReadU8() << 8);
	}

	public int ReadU32() {
		int lo = ReadU16();
		return lo | (ReadU16() << 16);
	}

	public float ReadF32() {
		return Float.intBitsToFloat(ReadU32());
	}

	public int ReadCompressedU8(int context) {
		if (isUncompressed(context)) return ReadU8();
		int symbol = readSymbol(context);
		// Symbol 0 is the escape. Any other symbol is the value plus one, already known to this
		// context.
		if (symbol != 0) return symbol - 1;
		int value = ReadU8();
		// After an escape the writer also adds value + 1 to the context; doing the same keeps the
		// histograms in step for later values.
		contexts.addSymbol(context, value + 1);
		return value;
	}

	public int ReadCompressedU16(int context) {
		if (isUncompressed(context)) return ReadU16();
		int symbol = readSymbol(context);
		if (symbol != 0) return symbol - 1;
		int value = ReadU16();
		contexts.addSymbol(context, value + 1);
		return value;
	}

	public int ReadCompressedU32(int context) {
		if (isUncompressed(context)) return ReadU32();
		int symbol = readSymbol(context);
		if (symbol != 0) return symbol - 1;
		int value = ReadU32();
		// The value is widened as unsigned, so a negative int counts as a large symbol, which
		// addSymbol ignores at MAX_SYMBOL or above.
		contexts.addSymbol(context, (value & 0xFFFFFFFFL) + 1);
		return value;
	}

	private static boolean isUncompressed(int context) {
		// Context 0 and contexts at or past MAX_RANGE carry the value as plain bytes, the same
		// test BitWriter.writeCompressed applies.
		return context == ContextManager.CONTEXT8 || context >= ContextManager.MAX_RANGE;
	}

	private int readBit() {
		long word = bitPos >> 5;
		int bit = 0;
		// Past the last word zeros are returned, so priming and renormalisation can run beyond the
		// end of the data.
		if (word < count) bit = (data[start + (int) word] >>> (int) (bitPos & 31)) & 1;
		bitPos++;
		return bit;
	}

	private int readSymbol(int context) {
		if (!started) {
			// The first symbol primes code with 16 bits before any interval is narrowed.
			for (int i = 0; i < 16; i++) code = (code << 1) | readBit();
			started = true;
		}
		int total = contexts.getTotalSymbolFrequency(context);
		long range = high + 1 - low;
		// Scales code's place in [low, high] back to a cumulative count in 0 .. total-1. Example:
		// in context 0 with low 0, high 0xFFFF and code 0x8000, this gives (0x8001 * 256 - 1) /
		// 65536 = 128, which is symbol 129.
		int frequency = (int) (((long) (code - low + 1) * total - 1) / range);
		int symbol = contexts.getSymbolFromFrequency(context, frequency);
		int cum = contexts.getCumulativeSymbolFrequency(context, symbol);
		int freq = contexts.getSymbolFrequency(context, symbol);
		// The interval is narrowed with the same formula as BitWriter.writeSymbol, so both ends
		// hold equal low and high after each symbol.
		high = low - 1 + (int) (range * (cum + freq) / total);
		low = low + (int) (range * cum / total);
		contexts.addSymbol(context, symbol);

		while (true) {
			// When the top bits match, the writer emitted that bit, so all three registers shift
			// left and code takes the next stream bit.
			if ((high & HALF) == (low & HALF)) {
				low = (low << 1) & 0xFFFF;
				high = ((high << 1) & 0xFFFF) | 1;
				code = ((code << 1) & 0xFFFF) | readBit();
			} else if ((low & QUARTER) != 0 && (high & QUARTER) == 0) {
				// The interval straddles the middle inside the two middle quarters. This mirrors
				// the writer's underflow step, removing the second-highest bit and subtracting
				// QUARTER from code.
				low = (low & 0x3FFF) << 1;
				high = ((high & 0x3FFF) << 1) | 0x8001;
				code = (((code - QUARTER) << 1) & 0xFFFF) | readBit();
			} else {
				break;
			}
		}
		return symbol;
	}
}
