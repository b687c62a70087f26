/*
 * Checks, one rule per test, the codecs the image package rests on: the quantizer and wavelet
 * transforms, the wavelet image encoder and decoder, the alpha grid, a bit-rate estimator, the
 * lossless coder and a JPEG writer. Decoders hand their pixels to a PixelGrabber used as their
 * consumer. Its target array is then compared with the input. Some codec state is static, so
 * InverseWavelet.lastStripFlag and QuantizerTable.QFactor are read right after the calls that set
 * them.
 */
package com.brivorio.compress.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivorio.compress.lossless.LosslessDecoder;
import com.brivorio.compress.lossless.LosslessImageEncoder;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.model.LosslessCompressionModel;

import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** The rules the texture codecs rest on. */
public class CodecRulesTest {

  @Test
  public void quantizerRoundTripStaysWithinHalfAStep() {
    Quantizer2 q = new Quantizer2(8, 1, null, 1);
    int step = q.getQuantizationStep();
    assertEquals(16, step);
    // v runs -200, -193, … up to 199. With a step of 16, each value must come back within 8 of
    // itself.
    for (int v = -200; v <= 200; v += 7) {
      int back = q.dequantize(q.quantize(v));
      assertTrue(v + " -> " + back, Math.abs(back - v) <= step / 2);
    }
    // Zero must land on index zero, not on a neighbouring bin.
    assertEquals(0, q.quantize(0));
  }

  @Test
  public void integerWaveletRoundTripIsExact() {
    Random r = new Random(3);
    // Odd sizes and single rows or columns are included so that edge samples without a partner are
    // covered.
    for (int[] size : new int[][] {{17, 9}, {1, 5}, {8, 1}, {64, 40}}) {
      int w = size[0], h = size[1];
      int[] data = new int[w * h];
      // nextInt(511) - 255 gives values from -255 to 255.
      for (int j = 0; j < data.length; j++) data[j] = r.nextInt(511) - 255;
      int[] coef = data.clone();
      WaveletReconstructor.transform(coef, 0, 0, w, h, w);
      short[] back = new short[coef.length];
      // reconstruct works on shorts, so the round trip holds only while each coefficient of this
      // input fits in 16 bits. A wider one would wrap in this cast and fail the comparison.
      for (int j = 0; j < coef.length; j++) back[j] = (short) coef[j];
      WaveletReconstructor.reconstruct(back, 0, 0, w, h, w);
      for (int j = 0; j < data.length; j++) assertEquals(w + "x" + h + " at " + j, data[j], back[j]);
    }
  }

  @Test
  public void floatWaveletRoundTripThroughInverseWavelet() {
    int w = 40, h = 24;
    float[] data = new float[w * h];
    Random r = new Random(5);
    for (int j = 0; j < data.length; j++) data[j] = r.nextFloat() * 255f;
    float[] coef = data.clone();
    // These are two forward passes, with second argument 1 and then 2; the two reconstruct calls
    // below undo them in the opposite order.
    InverseWavelet.transform(2, 1, coef, w, h);
    InverseWavelet.transform(2, 2, coef, w, h);
    // lastStripFlag is static state set by transform, and it must be clear after these passes.
    assertTrue(!InverseWavelet.lastStripFlag);
    InverseWavelet.reconstruct(2, coef, w, h);
    InverseWavelet.reconstruct(1, coef, w, h);
    // Float rounding of up to 0.01 per sample is allowed on values up to 255.
    for (int j = 0; j < data.length; j++) assertEquals(data[j], coef[j], 1e-2f);
  }

  @Test
  public void waveletNoiseOnACheckerboardEncodesAndDecodesBack() throws Exception {
    int w = 64, h = 64;
    int[] pix = new int[w * h];
    // The parity of x + y alternates black and white at every pixel, which is the highest
    // frequency in both directions.
    for (int j = 0; j < pix.length; j++) pix[j] = ((j % w + j / w) % 2 == 0) ? 0xFF000000 : 0xFFFFFFFF;
    // A copy goes to the encoder so that pix stays as written for the final comparison.
    WaveletImageEncoder encoder = new WaveletImageEncoder(pix.clone(), w, h, 3f, 95f, 1f, false, "3",
        CodecConstants.BIT_ALLOC_POWER_0, CodecConstants.BIT_ALLOC_POWER_NORMAL);
    encoder.setWaveletNoise(1);
    // A strip height of 32 splits the 64 rows into two strips.
    encoder.setStripHeight(32);
    encoder.encode(1f);
    WaveletImageDecoder decoder = new WaveletImageDecoder(null, false);
    int[] back = new int[w * h];
    // The grabber serves only as an ImageConsumer, storing whatever the decoder delivers into
    // back. Its MemoryImageSource just fills the constructor and is never started, since
    // grabPixels is not called.
    decoder.setConsumer(new PixelGrabber(new MemoryImageSource(w, h, back, 0, w), 0, 0, w, h, back, 0, w));
    for (byte[] block : encoder.getDataBlocks()) decoder.decode(block);
    // The decoded image must equal the checkerboard exactly, even with wavelet noise on.
    assertArrayEquals(pix, back);
  }

  @Test
  public void defaultBitAllocationGivesLumaQuantizersOfItsOwn() throws Exception {
    int w = 32, h = 32;
    int[] grey = new int[w * h], tinted = new int[w * h];
    Random r = new Random(11);
    for (int j = 0; j < grey.length; j++) {
      // v climbs 5 per column from 40 to 195 and d stays below 40. So the tinted red v + d is at
      // most 234 and blue v - d at least 1, and no channel spills into its neighbour's byte.
      int v = 40 + (j % w) * 5, d = r.nextInt(40); // same luma, chroma only in the tinted image
      grey[j] = 0xFF000000 | v * 0x010101;
      tinted[j] = 0xFF000000 | (v + d) << 16 | v << 8 | (v - d);
    }
    double[][] luma = new double[2][];
    for (int k = 0; k < 2; k++) {
      // encode leaves its factors in the static QuantizerTable.QFactor. Each run is therefore
      // copied out right after it, before the next run uses the same table.
      new WaveletImageEncoder(k == 0 ? grey : tinted, w, h, 3f, 95f, 1f, false, null,
          CodecConstants.BIT_ALLOC_POWER_0, CodecConstants.BIT_ALLOC_POWER_NORMAL).encode(1f);
      luma[k] = Arrays.copyOfRange(QuantizerTable.QFactor[0], 1, 7);
    }
    // Entries 1 to 6 of row 0 must be identical for the grey and the tinted image.
    assertArrayEquals(luma[0], luma[1], 0);
  }

  /** A JWL stream of the pixels, with their alpha where some are not opaque. */
  private static WaveletImageEncoder encoded(int[] pix, int w, int h) throws Exception {
    // The stream is encoded at once so that callers can take its header, low-res and JWL blocks.
    WaveletImageEncoder encoder = new WaveletImageEncoder(pix, w, h, 3f, 95f, 1f, true, "3",
        CodecConstants.BIT_ALLOC_POWER_0, CodecConstants.BIT_ALLOC_POWER_NORMAL);
    encoder.encode(1f);
    return encoder;
  }

  /**
   * The timeout turns a decoder that waits forever on the cut stream into a failure.
   */
  @Test(timeout = 20000)
  public void aJpegBaseThatFailsToDecodeEndsDecodingWithAnError() throws Exception {
    int w = 16, h = 16;
    int[] pix = new int[w * h];
    Arrays.fill(pix, 0xFF336699);
    WaveletImageEncoder encoder = encoded(pix, w, h);
    // This grabber has its own producer and array. It only records the status the decoder reports
    // to it.
    PixelGrabber grabber = new PixelGrabber(new MemoryImageSource(w, h, pix, 0, w), 0, 0, w, h, new int[w * h], 0, w);
    WaveletImageDecoder decoder = new WaveletImageDecoder(grabber, false);
    decoder.decode(encoder.getHeader());
    try {
      decoder.decode(Arrays.copyOf(encoder.getLowRes(), 20)); // the JPEG cut before its image data
      fail("a broken JPEG base was taken");
    } catch (IOException expected) {
    }
    // Besides throwing, the decoder must tell its consumer that the image failed. PixelGrabber
    // sets ERROR in its status when an image completes with an error.
    assertTrue((grabber.getStatus() & ImageObserver.ERROR) != 0);
  }

  @Test
  public void alphaGifRowsSentSeveralAtATimeAreAllKept() throws Exception {
    int w = 8, h = 8;
    int[] pix = new int[w * h];
    // Alpha 0x80 makes every pixel half transparent, so the stream carries alpha.
    Arrays.fill(pix, 0x80336699);
    WaveletImageEncoder encoder = encoded(pix, w, h);
    // a white 4x4 frame in the middle of an 8x8 GIF, white transparent: the toolkit sends the
    // rows above and below the frame two at a time
    byte[] white = {-1, 0};
    // The palette has two entries: index 0 is white (-1 is 0xFF in red, green and blue) and index
    // 1 is black. A new image starts all zeros, so every frame pixel is index 0.
    BufferedImage frame = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, white, white, white));
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    IIOMetadata image = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null);
    IIOMetadata stream = writer.getDefaultStreamMetadata(null);
    String format = "javax_imageio_gif_image_1.0";
    // The control extension marks index 0 transparent. The descriptor below places the frame at
    // (2, 2), covering rows and columns 2 to 5 of the 8x8 screen.
    IIOMetadataNode root = (IIOMetadataNode) image.getAsTree(format), control = new IIOMetadataNode("GraphicControlExtension");
    for (String[] a : new String[][] {{"disposalMethod", "doNotDispose"}, {"userInputFlag", "FALSE"},
        {"transparentColorFlag", "TRUE"}, {"delayTime", "0"}, {"transparentColorIndex", "0"}}) control.setAttribute(a[0], a[1]);
    root.appendChild(control);
    IIOMetadataNode place = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
    place.setAttribute("imageLeftPosition", "2");
    place.setAttribute("imageTopPosition", "2");
    // The edited trees take effect only once merged back with setFromTree.
    image.setFromTree(format, root);
    IIOMetadataNode screen = (IIOMetadataNode) stream.getAsTree("javax_imageio_gif_stream_1.0");
    IIOMetadataNode size = (IIOMetadataNode) screen.getElementsByTagName("LogicalScreenDescriptor").item(0);
    size.setAttribute("logicalScreenWidth", "8");
    size.setAttribute("logicalScreenHeight", "8");
    stream.setFromTree("javax_imageio_gif_stream_1.0", screen);
    ByteArrayOutputStream gif = new ByteArrayOutputStream();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
      writer.setOutput(out);
      // The stream metadata is passed so that the 8x8 logical screen is written along with the
      // frame.
      writer.write(stream, new IIOImage(frame, null, image), null);
    }
    int[] back = new int[w * h];
    WaveletImageDecoder decoder = new WaveletImageDecoder(
        new PixelGrabber(new MemoryImageSource(w, h, back, 0, w), 0, 0, w, h, back, 0, w), false);
    for (byte[] block : new byte[][] {encoder.getHeader(), gif.toByteArray(), encoder.getLowRes(), encoder.getJWL_1(), encoder.getJWL_2()})
      decoder.decode(block);
    // Column 3 lies inside the frame for rows 2 to 5 and outside it for rows 0, 1, 6 and 7. The
    // check therefore covers both the frame rows and the paired rows around them, and each must
    // end fully opaque.
    for (int y = 0; y < h; y++) assertEquals("alpha of row " + y, 255, back[y * w + 3] >>> 24);
  }

  @Test
  public void alphaGridRoundTripRestoresRepeatedHoles() throws Exception {
    int w = 48, h = 32;
    int[] pix = new int[w * h];
    byte[] expected = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Holes 3 wide and 2 high repeat every 12 columns and 8 rows, giving 4 × 4 = 16 holes over
        // 48x32. Inside a hole alpha steps 40, 50, 60 with the column; everywhere else it is 255.
        int a = ((x % 12) < 3 && (y % 8) < 2) ? 40 + (x % 12) * 10 : 255;
        pix[y * w + x] = a << 24 | 0x336699;
        expected[y * w + x] = (byte) a;
      }
    }
    byte[] grid = new AlphaGridEncoder(pix, w, h).encode();
    assertNotNull(grid);
    assertEquals(0xAE, grid[0] & 255);
    // The decoder is given the grid bytes alone, and its alpha must match byte for byte.
    byte[] alpha = new AlphaGridDecoder(grid, null, 0, 0).decode();
    assertArrayEquals(expected, alpha);
  }

  @Test
  public void alphaGridGivesNothingWithoutRepeatedHoles() {
    int[] opaque = new int[16 * 16];
    java.util.Arrays.fill(opaque, 0xFF000000);
    // An image with no holes yields null, not an empty grid.
    assertNull(new AlphaGridEncoder(opaque, 16, 16).encode());
    opaque[5] = 0x10000000; // a single hole does not repeat
    assertNull(new AlphaGridEncoder(opaque, 16, 16).encode());
  }

  @Test
  public void stripesAcrossOrAlongAWideRegionAreEstimatedAlike() {
    int w = 12, h = 4;
    int[] across = new int[w * h], along = new int[w * h];
    for (int j = 0; j < across.length; j++) {
      // across changes colour at every column and along at every row. On this 12x4 region both
      // must get the same estimate within 1e-6.
      across[j] = (j % w) % 2 == 0 ? 0xFF000000 : 0xFFFFFFFF;
      along[j] = (j / w) % 2 == 0 ? 0xFF000000 : 0xFFFFFFFF;
    }
    assertEquals(new BppEstimator(along, w, true).getBPP(0, 0, w, h),
        new BppEstimator(across, w, true).getBPP(0, 0, w, h), 1e-6f);
  }

  @Test
  public void losslessRoundTripIsExactToTheBit() throws Exception {
    int w = 37, h = 21;
    int[] pix = new int[w * h];
    Random r = new Random(7);
    int[] palette = {0xFF102030, 0xFFFF0000, 0xFF00FF80, 0xFFFFFFFF, 0xFF808080};
    // Each index is j / 3 plus a random 0 or 1, so pixels come in runs of three around a base
    // colour from the five.
    for (int j = 0; j < pix.length; j++) pix[j] = palette[(j / 3 + r.nextInt(2)) % palette.length];
    LosslessCompressionModel model = new LosslessCompressionModel(null, "test");
    // The encoder gets a copy so that pix is left for the comparison.
    byte[] bytes = new LosslessImageEncoder(pix.clone(), w, h, model, false, null, 1, null, Integer.MAX_VALUE).encodeOptimal();
    LosslessDecoder decoder = new LosslessDecoder(bytes, true, false);
    decoder.decode();
    assertEquals(w, decoder.getWidth());
    assertEquals(h, decoder.getHeight());
    int[] back = decoder.getPixels();
    // Only the low 24 bits are compared; alpha is not part of the check.
    for (int j = 0; j < pix.length; j++) assertEquals("pixel " + j, pix[j] & 0xFFFFFF, back[j] & 0xFFFFFF);
  }

  @Test
  public void jpegEncoderWritesAJpegOfTheQualityAsked() throws Exception {
    BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_ARGB);
    // Red climbs 8 per column and green 10 per row. At (16, 12) that is red 128, green 120 and
    // blue 90.
    for (int y = 0; y < 24; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, 0xFF000000 | (x * 8) << 16 | (y * 10) << 8 | 90);
    byte[] high = JpegEncoder.encode(img, 95, 0x444);
    byte[] low = JpegEncoder.encode(img, 10, 0x411);
    // Quality 10 must give fewer bytes than quality 95 of the same image.
    assertTrue(low.length < high.length);
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(high));
    assertEquals(32, back.getWidth());
    int p = back.getRGB(16, 12), o = img.getRGB(16, 12);
    // The quality-95 bytes must decode with ImageIO and keep red and green at the centre within 8
    // of 128 and 120.
    assertEquals((o >> 16) & 255, (p >> 16) & 255, 8);
    assertEquals((o >> 8) & 255, (p >> 8) & 255, 8);
  }
}
