/*
 * Walks a little-endian block stream held in a byte array and overwrites, in place, the 16-float
 * matrix inside the second block whose type equals targetType, using a matrix that CameraTransform
 * builds from the three angles. perform calls processBlock until the input runs out. Each block is
 * either skipped using its meta and data byte counts, or entered to find the matrix. Reads go
 * through a ByteArrayInputStream, with readPos counting consumed bytes, while writes go straight
 * into the same array at writePos, so both offsets index the same bytes.
 */
package com.brivorio.formats.u3d.exporterlite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformPatcher
{
  private int targetType = 0xffffff14;
  private float theta, phi, psi;
  private OutputStream output;
  private InputStream input;
  private int blockType;
  private int metaCount;
  private int dataCount;
  private int nameLength;
  private byte[] nameBytes;
  private int writePos = 0;
  private int readPos = 0;
  private byte[] buffer = new byte[1024];
  private int transformOffset;
  private float[] transformValues;
  private byte[] data;
  /**
   * Decremented only when a block's type matches, so with 1 the first match is skipped, the second
   * (0) is patched, and later ones (below zero) are skipped.
   */
  private int skipCount = 1;

  public TransformPatcher( byte[] data, float theta, float phi, float psi )
  {
    this.data = data;
    this.theta = theta;
    this.phi = phi;
    this.psi = psi;
    try
    {
      input = new ByteArrayInputStream( data );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void perform()
  {
    try
    {
      for( ;; )
      {
        processBlock();
      }
    }
    catch (IOException e)
    {
      // The loop ends only by exception; readByte reports end of input with the message "EOF",
      // which counts as normal completion and is not printed.
      if (!e.getMessage().equals("EOF"))
        e.printStackTrace();
    }
  }

  private void readHeader() throws IOException
  {
    blockType = readInt();
    metaCount = readInt();
    dataCount = readInt();
  }

  private void writeHeader() throws IOException
  {
    writeInt(blockType);
    writeInt(metaCount);
    writeInt(dataCount);
  }

  private void skipBlock() throws IOException
  {
    // Skip meta data
    for (int j = 0; j < metaCount; j++)
    {
      readByte();
    }
    // Align to 4 bytes
    alignToFour();
    // Skip data
    if (dataCount > 0)
    {
      for (int j = 0; j < dataCount; j++)
      {
        readByte();
      }
    }
    // Align to 4 bytes
    alignToFour();
  }

  private void processBlock() throws IOException
  {
    int offset = readPos;
    readHeader();
    // Only the second block of the target type is patched
    if( blockType == targetType && skipCount-- == 0 )
    {
      readString();
      readInt();
      readInt();
      alignToFour();
      readInt();
      // Read inner block header
      offset = readPos;
      readHeader();
      readString();
      readInt();
      readString();
      // Transform matrix, overwritten in place
      transformOffset = readPos;
      transformValues = new float[ 16 ];
      for( int j = 0; j < 16; j++ )
        transformValues[ j ] = readFloat();

      changeTransform( transformValues, theta, phi, psi );
    }
    else
    {
      skipBlock();
    }
  }

  public void changeTransform( float[]transformValues, float theta, float phi, float psi )throws IOException
  {
    CameraTransform ct = new CameraTransform( 0,0,0, theta, phi, psi );
    float[]   transform  =  ct.getTransform();
    // Writing starts at the recorded offset and emits exactly 16 floats, so only those 64 bytes of
    // data change.
    writePos = transformOffset;
    for( int i = 0; i < 16; i++ )
     writeFloat(transform[ i ]);
  }

  private int readByte() throws IOException
  {
    int v = input.read();
    if (v == -1) throw new IOException("EOF");
    readPos++;
    return v;
  }

  private int readShort() throws IOException
  {
    int l, h;
    l = readByte();
    h = readByte();
    // Low byte first, e.g. bytes 0x34 then 0x12 give 0x1234.
    return (h << 8) | l;
  }

  private int readInt() throws IOException
  {
    int l, h;
    l = readShort();
    h = readShort();
    return (h << 16) | l;
  }

  private float readFloat() throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  private void alignToFour() throws IOException
  {
    // Pads to a multiple of four counted from the start of the array, e.g. readPos 13 consumes
    // three bytes to reach 16; at a multiple of four it reads nothing.
    while ((readPos % 4) != 0)
      readByte();
  }

  private void writeByte(int b) throws IOException
  {
    data[ writePos ] = (byte)(b & 0xff);
    writePos++;
  }

  private void writeShort(int b) throws IOException
  {
    writeByte(b);
    writeByte(b >>> 8);
  }

  private void writeInt(int b) throws IOException
  {
    writeShort(b);
    writeShort(b >>> 16);
  }

  private void writeFloat(float v) throws IOException
  {
    writeInt(Float.floatToIntBits(v));
  }

  private String readString() throws IOException
  {
    // A 16-bit length followed by that many bytes, decoded with the platform default charset; both
    // are kept in fields so writeString can re-emit the last string read.
    nameLength = readShort();
    nameBytes = new byte[nameLength];
    for (int j = 0; j < nameLength; j++)
      nameBytes[j] = (byte)readByte();
    return new String(nameBytes);
  }

  private void writeString() throws IOException
  {
    writeShort(nameLength);
    for (int j = 0; j < nameLength; j++)
      writeByte(nameBytes[j]);
  }

}
