package com.brivorio.compress.image;

import com.brivorio.master.model.WebModel;

/**
 * Class used for estimating approximate size of texture after compression<br/>
 */
public class TextureSizeEstimator
{
  /**
   * Bits per pixel indexed [mipmap][bit depth 32][channels]; e.g. 256 x 256, no mipmap, channels
   * "1.5" gives 65536 * 12 / 8 = 98304 bytes.
   */
  private static float[][][] coefficientTable = new float[][][]
    {
      {
        // coefficients for texture without mipmap
        { 8, 12, 16 }, // bit depth other than 32
        { 32, 32, 32 }, // 32 bits per pixel
      },
      {
        // coefficients for texture with mipmap
        { 13.3125f, 17.3125f, 21.3125f }, // bit depth other than 32
        { 42.625f, 42.625f, 42.625f }, // 32 bits per pixel
      }
    };

  /**
   * method used for estimating compressed texture size <br/>
   * @param webModel
   * @return int size in bytes
   */
  public static int estimate(WebModel webModel)
  {
    if (webModel == null)
    {
      return 0;
    }
    int width = webModel.getWidth();
    int height = webModel.getHeight();
    int mipmapIndex = 0;
    int bitdepthIndex = 0;
    int channelsIndex = 0;
    // Change width and height with scale value
    float scale = webModel.getScale();
    if (scale != 1)
    {
      width = Math.round(width * scale);
      height = Math.round(height * scale);
    }
    // Set mipmap Index
    if (webModel.getMipmap())
    {
      mipmapIndex = 1;
    }
    // Set bit depth index
    if (webModel.getBitDepth() == 32)
    {
      bitdepthIndex = 1;
    }
    // Set channels index
    if (webModel.getCompressionType().equals("wavelet"))
    {
      String chnl = webModel.getWaveletCompressionModel().getNChannels();
      if (chnl.equals("1"))
      {
        channelsIndex = 0;
      }
      else if (chnl.equals("1.5"))
      {
        channelsIndex = 1;
      }
      else
      {
        channelsIndex = 2;
      }
    }
    else
    {
      // other compression types: last channels index, no mipmap
      channelsIndex = 2;
      mipmapIndex = 0;
    }
    float sizeBits = width * height * coefficientTable[mipmapIndex][bitdepthIndex][channelsIndex];
    return (int)(sizeBits / 8);
  }
}
