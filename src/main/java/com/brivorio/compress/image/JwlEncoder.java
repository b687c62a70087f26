package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;
import com.brivorio.image.JpegEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Encoder of the JWL texture format: a JPEG of the half-size image plus the
 * quantized detail of one level of the integer 5/3 wavelet needed for the full size.
 * <p>
 * The pixels are turned into the reversible colour components (Y, R-G, B-G) and
 * transformed one level by WaveletReconstructor. The low-pass quarter, turned back
 * into RGB, is the JPEG base; the three detail subbands of each component, divided
 * by the quantization step (dead zone around zero), are entropy coded with
 * IntervalEncoder2 behind a header (0x4A, width, height, step).
 * Data blocks: [the alpha channel at half size as GIF,] the JPEG base, the detail.
 */
public class JwlEncoder
{
  /** JPEG sampling of the base: no chroma subsampling */
  private static final int SUBSAMPLING = 0x444;

  private int[] pixels;
  private int width;
  private int height;
  private float jpegQuality;
  private int quantization;
  private boolean alpha;
  private byte[][] dataBlocks;

  /**
   * @param pixels       ARGB pixels
   * @param jpegQuality  JPEG quality of the base (0..100)
   * @param quantization quantization step of the detail
   * @param alpha        true to encode the alpha channel
   */
  public JwlEncoder(int[] pixels, int width, int height, float jpegQuality, int quantization, boolean alpha)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.jpegQuality = jpegQuality;
    this.quantization = Math.max(1, quantization);
    this.alpha = alpha;
  }

  public boolean encode()
  {
    try
    {
      int size = width * height;
      int[][] channel = new int[3][size];
      for (int j = 0; j < size; j++)
      {
        int p = pixels[j];
        int r = (p >> 16) & 255;
        int g = (p >> 8) & 255;
        int b = p & 255;
        channel[0][j] = (r + 2 * g + b) >> 2;
        channel[1][j] = r - g;
        channel[2][j] = b - g;
      }
      for (int c = 0; c < 3; c++)
        WaveletReconstructor.transform(channel[c], 0, 0, width, height, width);

      int w2 = (width + 1) / 2;
      int h2 = (height + 1) / 2;
      BufferedImage base = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
      int[] basePixels = new int[w2 * h2];
      for (int y = 0; y < h2; y++)
      {
        for (int x = 0; x < w2; x++)
        {
          int k = y * width + x;
          int g = channel[0][k] - ((channel[1][k] + channel[2][k]) >> 2);
          int r = channel[1][k] + g;
          int b = channel[2][k] + g;
          basePixels[y * w2 + x] = 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
        }
      }
      base.setRGB(0, 0, w2, h2, basePixels, 0, w2);
      byte[] jpeg = JpegEncoder.encode(base, Math.round(jpegQuality), SUBSAMPLING);
      base.flush();

      byte[] detail = encodeDetail(channel, w2, h2);

      if (alpha)
        dataBlocks = new byte[][] {encodeAlpha(w2, h2), jpeg, detail};
      else
        dataBlocks = new byte[][] {jpeg, detail};
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
      return false;
    }
  }

  private byte[] encodeDetail(int[][] channel, int w2, int h2) throws Exception
  {
    IntervalEncoder2 encoder = new IntervalEncoder2(7);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(width * height / 4 + 64);
    BitWriter writer = new BitWriter(bytes);
    encoder.setOutputStream(writer);
    writer.writeBits(0x4A, 8, true);
    writer.writeBits(width, 16, true);
    writer.writeBits(height, 16, true);
    writer.writeBits(quantization, 8, true);
    for (int c = 0; c < 3; c++)
    {
      int[] chan = channel[c];
      // HL (right of the low-pass quarter), LH (below it), HH
      putBand(encoder, chan, w2, 0, width - w2, h2);
      putBand(encoder, chan, 0, h2, w2, height - h2);
      putBand(encoder, chan, w2, h2, width - w2, height - h2);
    }
    encoder.encode();
    return bytes.toByteArray();
  }

  private void putBand(IntervalEncoder2 encoder, int[] chan, int x0, int y0, int w, int h)
  {
    for (int y = y0; y < y0 + h; y++)
    {
      for (int x = x0; x < x0 + w; x++)
      {
        int v = chan[y * width + x];
        encoder.put(v < 0 ? -(-v / quantization) : v / quantization);
      }
    }
  }

  private byte[] encodeAlpha(int w2, int h2)
  {
    BufferedImage mask = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h2; y++)
    {
      for (int x = 0; x < w2; x++)
      {
        // average of the 2x2 source pixels
        int sum = 0, n = 0;
        for (int dy = 0; dy < 2 && 2 * y + dy < height; dy++)
          for (int dx = 0; dx < 2 && 2 * x + dx < width; dx++, n++)
            sum += (pixels[(2 * y + dy) * width + 2 * x + dx] >>> 24);
        int a = sum / n;
        mask.setRGB(x, y, a << 16 | a << 8 | a);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    com.madgag.gif.fmsware.AnimatedGifEncoder gif = new com.madgag.gif.fmsware.AnimatedGifEncoder();
    gif.start(bytes);
    gif.addFrame(mask);
    gif.finish();
    return bytes.toByteArray();
  }

  private static int clamp(int v)
  {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  /** [alpha GIF,] JPEG base, detail; null before encode() */
  public byte[][] getDataBlocks()
  {
    return dataBlocks;
  }

  public boolean hasAlphaChannel()
  {
    return alpha;
  }
}
