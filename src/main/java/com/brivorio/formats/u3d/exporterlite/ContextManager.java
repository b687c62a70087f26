package com.brivorio.formats.u3d.exporterlite;

/**
 * Symbol frequencies of the ECMA-363 arithmetic coder contexts, shared by
 * BitWriter and BitReader so both sides model the stream alike.
 * <ul>
 * <li>context 0 (uACContext8): static, 256 symbols, used for uncompressed bytes;</li>
 * <li>contexts 1 .. 0x3FF: dynamic histograms, symbol 0 is the escape symbol;</li>
 * <li>contexts 0x400 + n (n = 1 .. 0x3FFF): static, n equally likely symbols.</li>
 * </ul>
 * Symbols are values + 1.
 */
class ContextManager {
	static final int CONTEXT8 = 0;
	static final int STATIC_FULL = BlockConstants.StaticFull;
	static final int MAX_RANGE = STATIC_FULL + 0x3FFF;
	/** Histograms are halved when their total count reaches this value. */
	static final int ELEPHANT = 0x1FFF;
	/** Dynamic histograms keep only symbols below this value. */
	static final int MAX_SYMBOL = 0xFFFF;

	private int[][] counts = new int[STATIC_FULL][];
	private int[] totals = new int[STATIC_FULL];

	static boolean isStatic(int context) {
		return context == CONTEXT8 || context >= STATIC_FULL;
	}

	int getTotalSymbolFrequency(int context) {
		if (context == CONTEXT8) return 256;
		if (context >= STATIC_FULL) return context - STATIC_FULL;
		return counts[context] == null ? 1 : totals[context];
	}

	int getSymbolFrequency(int context, int symbol) {
		if (isStatic(context)) return 1;
		int[] h = counts[context];
		if (h == null) return symbol == 0 ? 1 : 0;
		return symbol < h.length ? h[symbol] : 0;
	}

	int getCumulativeSymbolFrequency(int context, int symbol) {
		if (isStatic(context)) return symbol - 1;
		int[] h = counts[context];
		if (h == null) return symbol > 0 ? 1 : 0;
		int cum = 0;
		int n = Math.min(symbol, h.length);
		for (int i = 0; i < n; i++) cum += h[i];
		return cum;
	}

	/** Returns the symbol whose cumulative frequency range holds the given value. */
	int getSymbolFromFrequency(int context, int frequency) {
		if (isStatic(context)) return frequency + 1;
		int[] h = counts[context];
		if (h == null) return 0;
		int cum = 0;
		for (int i = 0; i < h.length; i++) {
			cum += h[i];
			if (frequency < cum) return i;
		}
		return 0;
	}

	void addSymbol(int context, long symbol) {
		if (isStatic(context) || symbol < 0 || symbol >= MAX_SYMBOL) return;
		int s = (int) symbol;
		int[] h = counts[context];
		if (h == null) {
			h = counts[context] = new int[Math.max(16, s + 1)];
			h[0] = 1;
			totals[context] = 1;
		}
		if (s >= h.length) {
			int[] g = new int[Math.min(MAX_SYMBOL, Math.max(s + 1, 2 * h.length))];
			System.arraycopy(h, 0, g, 0, h.length);
			h = counts[context] = g;
		}
		h[s]++;
		totals[context]++;
		if (totals[context] >= ELEPHANT) {
			int total = 0;
			for (int i = 0; i < h.length; i++) {
				h[i] = (h[i] + 1) >> 1;
				total += h[i];
			}
			totals[context] = total;
		}
	}
}
