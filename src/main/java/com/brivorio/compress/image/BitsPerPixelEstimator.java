/*
 * Estimates the bits per pixel needed to code an ARGB image from the local entropy of its
 * quantized channels. perform splits each pixel into a luma value, two colour-difference values
 * and alpha, and divides each by quantStep. entropy then measures the Shannon entropy of 3x3
 * windows centred on a checkerboard of pixels and averages it. Luma counts in full, each colour
 * channel at half weight, and alpha (only when some pixel has alpha below 255) at six times
 * weight. The sum is scaled up for small images, and getBPP and hasAlpha report the results after
 * perform.
 */
package com.brivorio.compress.image;

public class BitsPerPixelEstimator {
  private int quantStep = 10;
  private int[] pixels;
  private int width, height;
  private float bpp;
  private boolean hasAlpha;
  int pixelCount;

  public BitsPerPixelEstimator( int[] pixels, int width, int height ) {
    this.pixels = pixels;
    pixelCount = pixels.length;
    this.width = width;
    this.height = height;
  }

  public void perform( boolean grayscale ) {
    short[] yq = new short[width * height];
    short[] crq = new short[width * height];
    short[] cbq = new short[width * height];
    short[] alpha = new short[width * height];

    for ( int i = 0; i < pixelCount; i++ ) {
      int k = pixels[i];

      int r = (k >> 16) & 0xFF;
      int g = (k >> 8) & 0xFF;
      int b = k & 0xFF;
      int a = (k >> 24) & 0xFF;
      // Dividing values in 0..255 by 10 gives 0..25, which is exactly the 26 bins of the entropy
      // histogram; luma and the offset colour values land in the same range.
      alpha[i] = (short) (a / quantStep);
      if ( a < 255 )
        hasAlpha = true;
      float y = .299f * r + .587f * g + .114f * b;
      yq[i] = (short) (y / quantStep);
      float cr = -.16875f * r - .33126f * g + .5f * b;
      crq[i] = (short) ((cr + 128) / quantStep);
      float cb = .5f * r - .41869f * g - .08131f * b;
      cbq[i] = (short) ((cb + 128) / quantStep);
    }

    int[] histogram = new int[(255 / quantStep) + 1];

    double sumE = entropy( yq );
    double sumAlpha = 0;
    if ( hasAlpha )
      sumAlpha = entropy( alpha );

    double sum = sumE;
    if ( !grayscale ) {
      double sumCr = entropy( crq );
      double sumCb = entropy( cbq );
      sum += sumCr / 2 + sumCb / 2;
    }

    if ( hasAlpha )
      sum += sumAlpha * 6;

    double K = Math.log( 0.5 ) / 128 / 128;
    // K makes exp(K*width*height) equal 0.5 at a 128x128 area, so the factor is 2 there, nears 3
    // for tiny images and nears 1 for large ones.
    bpp = (float) (sum * (1 + 2 * Math.exp( K * width * height )));
  }

  public float getBPP() {
    return bpp;
  }

  public boolean hasAlpha() {
    return hasAlpha;
  }

  private double entropy( short[] quantized ) {
    int[] histogram = new int[(255 / quantStep) + 1];
    int i, j, k;
    double sumE = 0;

    int pixCount = 0;

    for ( j = 1; j < height - 1; j++ ) {
      // Odd rows start at column 1 and even rows at column 2, stepping by 2, so the centres form a
      // checkerboard; border rows and columns are skipped so the 3x3 mask stays inside the image.
      int ii = j % 2 == 0 ? 2 : 1;
      for ( i = ii; i < width - 1; i += 2 ) {
        // 3x3 mask
        for ( k = -1; k <= 1; k++ )
          for ( ii = -1; ii <= 1; ii++ )
            histogram[quantized[(j + ii) * width + i + k]]++;

        double sum = 0;
        for ( k = 0; k < histogram.length; k++ ) {
          int p8 = histogram[k];
          if ( p8 > 0 ) {
            // Each window holds 9 samples, so p8/9 is a bin's probability and log2Table[p8] its
            // log2; the negated sum is the window entropy in bits, at most log2(9), about 3.17.
            // Resetting the bin here clears the histogram for the next window.
            sum -= (p8 / 9f * log2Table[p8]);
            histogram[k] = 0;
          }
        }
        sumE += sum;
        pixCount++;
      }
    }

    // pixCount is zero when width or height is below 3, and the result is then NaN.
    sumE /= pixCount;
    return sumE;
  }

  private static final double ln2 = Math.log( 2 );
  /**
   * Indexed by a bin count from 1 to 9; slot 0 is never read because empty bins are skipped.
   */
  private static float[] log2Table = new float[10];
  static {
    for ( int i = 1; i < 10; i++ ) {
      float fi = (float) i / 9;
      log2Table[i] = (float) log2( fi );
    }
  }

  /**
   * Compute the Log of a two value
   *
   * @param x double
   * @return double Math.log(x) / Math.log(2);
   */
  public static double log2( double x ) {
    return (Math.log( x ) / ln2);
  }

}
