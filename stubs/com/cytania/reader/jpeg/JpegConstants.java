/*
 * Stands in for com.cytania.reader.jpeg.JpegConstants of the com.cytania reader
 * library.
 */
package com.cytania.reader.jpeg;

public interface JpegConstants {
	int M_SOF0 = 0xC0;
	int M_SOF1 = 0xC1;
	int M_SOF2 = 0xC2;

	/** natural (row-major) position of each zig-zag index */
	int[] ZIGZAG = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13,
			6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39,
			46, 53, 60, 61, 54, 47, 55, 62, 63 };
}
