/*
 * Decodes an alpha-channel byte grid from a stream whose header holds a tag byte, a version byte,
 * the grid size and a block count, followed by that many blocks. Each block carries a small mask
 * and a list of positions where that mask is stamped onto the grid. When no grid is passed in, one
 * of the header size is created and filled with 0xFF; a grid that is passed in must match the
 * header size. decode reads the header, then one block per count, and returns the grid.
 */
package com.brivorio.compress.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AlphaGridDecoder 
{
  private byte[] data;
  private byte[] alphaChannel;
  private int width;
  private int height;
  // decoder data
  private DataInputStream input;
  private int blockCount;
  private byte[] holeMask;
  private int maskWidth;
  private int maskHeight;


  public AlphaGridDecoder( byte[] data, byte[] alphaChannel, int width, int height )
  {
    this.data = data;
    this.alphaChannel = alphaChannel;
    this.width = width;
    this.height = height;
    input = new DataInputStream(new ByteArrayInputStream(data));
  }


  public byte[] decode() throws IOException
  {
    readHeader();
    for(int j=0; j<blockCount; j++ )
    {
      readHoleMask();
    }
    return alphaChannel;
  }


  private void readHeader() throws IOException
  {
    // The byte is masked with 255 so that it compares as an unsigned value against 0xAE.
    int magic = input.readByte() & 255;
    if( magic != 0xAE )
      throw new IOException("Wrong data stream for alpha grid decoder");
    int version = input.readByte() & 255;
    if( version != 0x0 )
      throw new IOException("Invalid encoding version for alpha grid decoder");
    int headerWidth = input.readShort();
    int headerHeight = input.readShort();
    if( alphaChannel == null )
    {
      this.width = headerWidth;
      this.height = headerHeight;
      // Only the first row is filled byte by byte; each later row is then copied from it with
      // arraycopy.
      alphaChannel = new byte[width*height];
      for(int x=0; x<width; x++)
        alphaChannel[x] = (byte)0xFF;
      for(int y=1; y<height; y++)
        System.arraycopy( alphaChannel, 0, alphaChannel, y*width, width);
    }
    else if(width != headerWidth || height != headerHeight)
      throw new IOException("Incorrect dimensions of the alpha grid");
    blockCount = input.readShort();
    // This four-byte field is read and dropped so that the stream is positioned at the first
    // block.
    input.readInt();
  }


  private void readHoleMask() throws IOException
  {
    // readShort is signed, so counts and sizes above 32767 come out negative.
    int holesCount = input.readShort();
    maskWidth = input.readShort();
    maskHeight = input.readShort();
    int maskLength = maskWidth*maskHeight;
    // The mask buffer is kept between blocks and is only reallocated when a larger mask arrives.
    if( holeMask == null || holeMask.length < maskLength )
      holeMask = new byte[maskLength];
    for(int j=0; j<maskLength; j++)
      holeMask[j] = input.readByte();
    for(int j=0; j<holesCount; j++)
    {
      int x = input.readShort();
      int y = input.readShort();
      applyHoleMask( x, y );
    }
  }


  private void applyHoleMask( int x0, int y0 )
  {
    for(int y=0; y<maskHeight; y++)
    {
      for(int x=0; x<maskWidth; x++)
      {
        // Mask cells that fall past the right or bottom edge of the grid are skipped rather than
        // wrapped.
        if( y0+y >= height || x0+x >= width )
          continue;
        byte value = holeMask[y*maskWidth+x];
        // A mask byte of 0xFF leaves the grid value as it is; any other byte overwrites it.
        if( value != (byte)0xFF )
          alphaChannel[(y0+y)*width+(x0+x)] = value;
      }
    }
  }
  
}
