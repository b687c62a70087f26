package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.StreamDecoder;

import java.io.IOException;

/**
 * Decodes the base (lowest) wavelet plane. Each component is coded losslessly with neighbour
 * prediction.
 */
public class WaveletPlaneDecoder {
	

		/** Image width. */
		private int width;

		/** Image height. */
		private int height;

		/** Scanline size in coefficients. */
		private int stride;

		/** Array of Y coefficients. */
		private float[] yPlane;

		/** Array of Cr coefficients. */
		private float[] crPlane;

		/** Array of Cb coefficients. */
		private float[] cbPlane;

		/** Array of alpha channel coefficients. */
		private float[] alphaPlane;

		/**
		 * Creates new plane decoder.
		 *
		 * @param y float[]
		 * @param cr float[]
		 * @param cb float[]
		 * @param alpha float[]
		 * @param w int
		 * @param h int
		 * @param stride int
		 */
		public WaveletPlaneDecoder(float[] y, float[] cr, float[] cb, float[] alpha,
	                             int w, int h, int stride)
	 {
			yPlane = y;
			crPlane = cr;
			cbPlane = cb;
			alphaPlane = alpha;
			width = w;
			height = h;
			// stride may be larger than w. Rows are then left-aligned inside a wider plane, and
			// the right part is left untouched.
			this.stride = stride;
	 }

		/**
		 * Decodes wavelet pixmap.
		 *
		 * @param bs Bitstream
		 */
		public void decode(BitReader bs) throws java.io.IOException{
			StreamDecoder yDecoder = new StreamDecoder(bs);
			StreamDecoder chromaDecoder = new StreamDecoder(bs);

			yDecoder.readHeader();
			decodePlane(yPlane, yDecoder); // Y component

			// 32 bits are skipped and the reader aligned to a byte before the chroma decoder reads
			// its header.
			bs.readBits(32);
			bs.alignToByteBoundary();

			// Cr, Cb and alpha share one decoder and must be read in this order.
			chromaDecoder.readHeader();
			decodePlane(crPlane, chromaDecoder); // Cr component
			decodePlane(cbPlane, chromaDecoder); // Cb component
			if (alphaPlane != null) {
				decodePlane(alphaPlane, chromaDecoder); // alpha plane
			}

		}

		public void decode(byte[] bytes) throws IOException {
			decode(new BitReader(bytes));
		}

		/** Decode plane using left, upper-left and upper neighbour prediction. */
		private void decodePlane(float[] plane, StreamDecoder d) throws java.io.IOException{
			// a: left, c: upper-left, b: upper neighbour
			float a = 0, b = 0, c = 0;
			int p = 0;
			int k = 0;

			for (int y = 0; y < height; y++) {
				k = y * stride;
				if (y >= 1) {
					p = (y - 1) * stride;
					c = plane[p];
					b = plane[p + 1];
				}
				for (int x = 0; x < width; x++) {
					if (y >= 1 && x >= 1) {
						float predicted;
						// The prediction takes min(a, b) when c is the largest value and max(a, b)
						// when c is the smallest. Otherwise it uses a + b - c. For a=10, b=20,
						// c=25 the prediction is 10.
						if (c >= a && c >= b) {
							predicted = (a < b ? a : b); //min(a, b);
						} else if (c <= a && c <= b) {
							predicted = (a > b ? a : b); //max(a, b);
						} else {
							predicted = a - c + b;
						}
						plane[k + x] = a = d.decodeData(true) + predicted;
						// The window slides right: the old upper neighbour becomes the upper-left
						// one.
						c = b;
						b = plane[p + x + 1];
					} else {
						// The first row and the first column have no full neighbourhood, so their
						// values are stored without prediction.
						plane[k + x] = a = d.decodeData(true);
					}
				}
			}
		}
}
