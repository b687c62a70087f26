/*
 * Reads values most-significant-bit first from a byte array. bitBuffer holds the bitCount bits
 * that have been fetched but not yet consumed, in its low bits. readBit and readBits draw from
 * that buffer and refill it one byte at a time from nextByteIndex, throwing IOException once
 * dataLength is reached. After any call fewer than 8 bits stay buffered.
 */
package com.brivorio.compress.shared;

import java.io.IOException;

/**
 * Reads values bit by bit from a byte array.
 */
public class BitReader 
{
   private int bitBuffer = 0;
   private int bitCount = 0;
   private byte[] data;
   public int nextByteIndex = 0;
   /**
    * Source of low-bit masks: ~(noValue << n) has only the low n bits set, which clears bits
    * already consumed from bitBuffer.
    */
   private final int noValue = -1;      
   public int dataLength;  
   
   public BitReader(byte[] data) {
      this.data = data;
      this.dataLength = data.length;
   }  

   public final int readBits(int nBits) throws IOException
   {
      int code = 0;
      
      // When the buffer is short, its bits become the high part of the result and bytes are
      // appended until enough remain; e.g. buffer 0b10 (2 bits) with readBits(5) keeps 0b10 and
      // needs 3 more bits.
      if (nBits > bitCount) {
         code = bitBuffer;
         bitBuffer = 0;
         nBits -= bitCount;
         bitCount = 0;

         while (bitCount < nBits) 
         {
            if (nextByteIndex >= dataLength)
               throw new IOException("EOF");
            
            bitBuffer = bitBuffer << 8 | data[nextByteIndex++] & 0xff;
            bitCount += 8;
         }
      }    
      
      code <<= nBits;
      // Takes the top nBits of the buffered bits; e.g. buffer 0b10110 (5 bits) with nBits 3 yields
      // 0b101 and leaves 0b10.
      code |= bitBuffer >>> (bitCount - nBits);
      bitCount -= nBits;
      bitBuffer &= (~(noValue << bitCount));
      return code;
   }   
   
   public final int readBit() throws IOException {
      if (bitCount == 0) {
         if (nextByteIndex >= dataLength)
            throw new IOException("EOF");
         
         bitBuffer = data[nextByteIndex++] & 0xff;
         bitCount = 8;
      }
      
      int code = bitBuffer >>> --bitCount;
      bitBuffer &= (~(noValue << bitCount));
      return code;      
   }

   public final float readFloat() throws IOException {
      return Float.intBitsToFloat(readBits(32));
   }

   public final void alignToByteBoundary() throws IOException {
      // Buffered bits always number fewer than 8, so this drops them, and the next read starts at
      // nextByteIndex.
      bitCount = (bitCount / 8) * 8;
      
      // Must wipeout bits we are no longer using
      bitBuffer &= (~(noValue << bitCount));
   }
        

   
}
