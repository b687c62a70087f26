package com.cytania.reader.mrw;

import java.text.NumberFormat;

public class ColorConverter {

	double[][] primariesToXyz;
	double[][] xyzToPrimaries;

	double[][] whitePoint;
	double[][] whitePointInverse;

	public ColorConverter(double rCIE, double gCIE) {
		primariesToXyz = chromaticityToMatrix(rCIE, gCIE);
		xyzToPrimaries = invert(primariesToXyz);
		whitePoint = chromaticityToMatrix(0.3127, 0.3290);
		whitePointInverse = invert(whitePoint);
	}

	/**
	 * Weights of the primaries (0.64, 0.33), (0.30, 0.60), (0.15, 0.06) that mix to the
	 * given chromaticity (Cramer's rule), applied to the primaries and scaled by 1 / gCIE.
	 */
	double[][] chromaticityToMatrix(double rCIE, double gCIE) {
		double det = 0.2241;
		double r = (rCIE - 0.15) * 0.54 - (gCIE - 0.06) * 0.15;
		double g = 0.49 * (gCIE - 0.06) - 0.27 * (rCIE - 0.15);
		double rScale = r / det;
		double gScale = g / det;
		double bScale = 1.0 - rScale - gScale;

		return new double[][] { { rScale * 0.64 / gCIE, gScale * 0.30 / gCIE, bScale * 0.15 / gCIE }, { rScale * 0.33 / gCIE, gScale * 0.60 / gCIE, bScale * 0.06 / gCIE },
				{ rScale * 0.03 / gCIE, gScale * 0.10 / gCIE, bScale * 0.79 / gCIE } };

	}

	double[][] invert(double[][] in) {
		double a = in[0][0];
		double b = in[0][1];
		double c = in[0][2];
		double d = in[1][0];
		double e = in[1][1];
		double f = in[1][2];
		double g = in[2][0];
		double h = in[2][1];
		double k = in[2][2];

		double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);

		double a11 = (e * k - f * h) / det;
		double a12 = (c * h - b * k) / det;
		double a13 = (b * f - c * e) / det;
		double a21 = (f * g - d * k) / det;
		double a22 = (a * k - c * g) / det;
		double a23 = (c * d - a * f) / det;
		double a31 = (d * h - e * g) / det;
		double a32 = (b * g - a * h) / det;
		double a33 = (a * e - b * d) / det;

		double[][] out = { { a11, a12, a13 }, { a21, a22, a23 }, { a31, a32, a33 } };
		return out;
	}

	public void printArray(double[][] m) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(4);
		nf.setMaximumFractionDigits(4);
		for (int i = 0; i < m.length; i++) {
			double[] mi = m[i];
			for (int j = 0; j < mi.length; j++) {
				System.out.print(nf.format(mi[j]));
				System.out.print("\t");
			}
			System.out.println("");
		}
		System.out.println("");
	}

	private static String[] labels = { decode("09LD.%b"), decode("46NS5.=\u0002") }; // "matrix:", "inverse:"

	/**
	 * Restores an obfuscated string literal.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 88;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 54;
				break;
			default:
				key = 71;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public static void main(String[] s) {
		ColorConverter cc = new ColorConverter(0.4376784, 0.24357754);
		System.out.println(labels[0]);
		cc.printArray(cc.primariesToXyz);

		System.out.println(labels[1]);
		cc.printArray(cc.xyzToPrimaries);

		System.out.println(labels[0]);
		cc.printArray(cc.whitePoint);

		System.out.println(labels[1]);
		cc.printArray(cc.whitePointInverse);
	}

}
