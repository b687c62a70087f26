package com.brivorio.compress.image;

/**
 * The reversible integer 5/3 wavelet (JPEG 2000 lifting) of the JWL2 codec.
 * One level is applied to a region: the columns are analysed first, then the rows,
 * leaving the low-pass half first ((n+1)/2 samples) and the high-pass half after it
 * in each direction. The strip form transforms horizontal strips of stripHeight rows
 * one by one and then packs the low rows of all strips above their high rows, which
 * is the layout WaveletImageDecoder.decodeStrips reads strip by strip.
 */
public class WaveletReconstructor {

	/** One level forward transform of the region. */
	public static void transform(int[] data, int x0, int y0, int w, int h, int scan) {
		int[] in = new int[Math.max(w, h)];
		int[] out = new int[in.length];
		for (int x = 0; x < w; x++) {
			int ofs = y0 * scan + x0 + x;
			for (int y = 0; y < h; y++) in[y] = data[ofs + y * scan];
			analyze(in, h, out);
			for (int y = 0; y < h; y++) data[ofs + y * scan] = out[y];
		}
		for (int y = 0; y < h; y++) {
			int ofs = (y0 + y) * scan + x0;
			System.arraycopy(data, ofs, in, 0, w);
			analyze(in, w, out);
			System.arraycopy(out, 0, data, ofs, w);
		}
	}

	/**
	 * One level forward transform in strips of stripHeight rows (the last one may be lower);
	 * the low rows of all strips are then packed above the high rows. A stripHeight of 0
	 * transforms the region as a whole.
	 */
	public static void transform(int[] data, int x0, int y0, int w, int h, int scan, int stripHeight) {
		if (stripHeight <= 0 || stripHeight >= h) {
			transform(data, x0, y0, w, h, scan);
			return;
		}
		int[] low = new int[w * h];
		int[] high = new int[w * h];
		int yl = 0, yh = 0;
		for (int s = 0; s < h; s += stripHeight) {
			int sh = Math.min(stripHeight, h - s);
			transform(data, x0, y0 + s, w, sh, scan);
			int lowRows = (sh + 1) / 2;
			for (int y = 0; y < sh; y++) {
				int ofs = (y0 + s + y) * scan + x0;
				if (y < lowRows) System.arraycopy(data, ofs, low, (yl++) * w, w);
				else System.arraycopy(data, ofs, high, (yh++) * w, w);
			}
		}
		int y = y0;
		for (int j = 0; j < yl; j++) System.arraycopy(low, j * w, data, (y++) * scan + x0, w);
		for (int j = 0; j < yh; j++) System.arraycopy(high, j * w, data, (y++) * scan + x0, w);
	}

	/** One level inverse transform of the region (the inverse of the six-argument transform). */
	public static void reconstruct(short[] data, int x0, int y0, int w, int h, int scan) {
		int[] in = new int[Math.max(w, h)];
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			int ofs = (y0 + y) * scan + x0;
			for (int x = 0; x < w; x++) in[x] = data[ofs + x];
			synthesize(in, w, out);
			for (int x = 0; x < w; x++) data[ofs + x] = (short) out[x];
		}
		for (int x = 0; x < w; x++) {
			int ofs = y0 * scan + x0 + x;
			for (int y = 0; y < h; y++) in[y] = data[ofs + y * scan];
			synthesize(in, h, out);
			for (int y = 0; y < h; y++) data[ofs + y * scan] = (short) out[y];
		}
	}

	/** 1-D forward 5/3 lifting of n samples: low half then high half in out. */
	static void analyze(int[] x, int n, int[] out) {
		if (n == 1) {
			out[0] = x[0];
			return;
		}
		int nl = (n + 1) / 2;
		int nh = n / 2;
		// predict: d[i] = x[2i+1] - floor((x[2i] + x[2i+2]) / 2), mirrored at the end
		for (int i = 0; i < nh; i++) {
			int left = x[2 * i];
			int right = (2 * i + 2 < n) ? x[2 * i + 2] : x[2 * i];
			out[nl + i] = x[2 * i + 1] - ((left + right) >> 1);
		}
		// update: s[i] = x[2i] + floor((d[i-1] + d[i] + 2) / 4), mirrored at both ends
		for (int i = 0; i < nl; i++) {
			int dPrev = (i > 0) ? out[nl + i - 1] : out[nl];
			int dNext = (i < nh) ? out[nl + i] : out[nl + i - 1];
			out[i] = x[2 * i] + ((dPrev + dNext + 2) >> 2);
		}
	}

	/** 1-D inverse 5/3 lifting: low half then high half in s, n samples out. */
	static void synthesize(int[] s, int n, int[] out) {
		if (n == 1) {
			out[0] = s[0];
			return;
		}
		int nl = (n + 1) / 2;
		int nh = n / 2;
		for (int i = 0; i < nl; i++) {
			int dPrev = (i > 0) ? s[nl + i - 1] : s[nl];
			int dNext = (i < nh) ? s[nl + i] : s[nl + i - 1];
			out[2 * i] = s[i] - ((dPrev + dNext + 2) >> 2);
		}
		for (int i = 0; i < nh; i++) {
			int left = out[2 * i];
			int right = (2 * i + 2 < n) ? out[2 * i + 2] : out[2 * i];
			out[2 * i + 1] = s[nl + i] + ((left + right) >> 1);
		}
	}
}
