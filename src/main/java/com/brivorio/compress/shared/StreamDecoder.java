package com.brivorio.compress.shared;

import java.io.IOException;

/**
 * Reads and decodes a pixel bit stream
 */
public class StreamDecoder
{
   private BitReader bitStream;
   private int tagCount;
   private int headerFlags;
   private int multiplier;
   private int totalCount;
   private int[] tagOffsets;
   private int[] tagBits;
   private int zeroOffset;
   private int zeroBits;
   private PrefixTable tagTable;
   private byte[] tagMap;
   
   public StreamDecoder(BitReader bitStream) {
    this.bitStream = bitStream;
   }
   
   public BitReader getBitStream() {
   	 return bitStream;
   }
   
   /**
    * Field order: signature, a skipped byte, tag count, flags, then a code/length pair per tag,
    * multiplier, total count, one bit width per tag, and two skipped 16-bit values.
    */
   public void readHeader() throws IOException {  
      int signature = bitStream.readBits(8);
      if (signature != 0xAD)
         throw new IOException("Invalid bit stream " + signature);
         
      bitStream.readBits(8);
      tagCount = bitStream.readBits(8);
      headerFlags = bitStream.readBits(8);
      tagTable = null;
      int[] tagCode = new int[tagCount];
      int[] tagLength = new int[tagCount];
      
      for (int index = 0; index < tagCount; index++) {
         tagCode[index] = bitStream.readBits(8);
         tagLength[index] = bitStream.readBits(8);
         // the prefix table holds 2^(length + 1) - 2 entries, which must fit an int
         if (tagLength[index] < 1 || tagLength[index] > 30
               || tagCode[index] >= (1 << tagLength[index]))
            throw new IOException("Invalid tag " + index);
      }
      tagTable = new PrefixTable(tagCode, tagLength);
      tagMap = tagTable.getMap();
      
      multiplier = bitStream.readBits(32);
      totalCount = bitStream.readBits(32);
      
      readTagTables(bitStream);
      
      // two 16 bit header values that are skipped
      bitStream.readBits(16);
      bitStream.readBits(16);
   }
   
   // Reads one value; a sign bit is only consumed when signed is set
   public final int decodeData(boolean signed) throws IOException {
     /*
      * The tag is found by reading one bit at a time and looking up the
      * {len, code} pair in the prefix map until a valid tag turns up.
      * The tag gives the base offset and the number of extra bits to read.
      */
      
      int len = 1;
      int code = 0;
      int tag = -1;
      int sign = 0;
      
      while (tag == -1) {
         code = (code << 1) | bitStream.readBit();  
         // len holds 2^bits, so len - 2 + code is the same slot PrefixTable uses. Bits "10" give
         // len 4, code 2 and slot 4.
         len = len << 1;    
         // Stops a code longer than any stored tag from running past the map.
         if (len - 2 + code >= tagMap.length)
            throw new IOException("Invalid tag code");
         tag = tagMap[len - 2 + code];
      }
      
      if (tag == 0)
         len = zeroBits;
      else
         len = tagBits[tag];
      
      // Tag 0 with no extra bits is the value 0, which carries no sign bit.
      if ((tag != 0 || len != 0) && signed) // there is always a sign if non-zero
         sign = bitStream.readBit();
      
      int value;
      if (tag == 0)
         value = zeroOffset;
      else
         value = tagOffsets[tag];
         
      // The value is the tag's base offset plus len extra bits.
      if (len > 0) {
         value += bitStream.readBits(len);
      }
      
      if (sign == 1)
         value = -value;
      
      return value;      
   }
   
   // A negative first value means a second value follows; the pair is combined with the multiplier
   public int decodeLongData(boolean useLongData) throws IOException { 
      if (!useLongData)
         return decodeData(false);
       
      // Example: multiplier 1000, then -3 followed by 25, gives 3025. A first value of 7 alone
      // gives 7.
      int v0 = decodeData(true);
      int v1;
      if (v0 < 0) {
         v1 = decodeData(false);
         v0 = -v0;
      }
      else {
         v1 = v0; v0 = 0;
      }
      
      return v0 * multiplier + v1;             
   }
   
   /**
    * Each tag covers 2^bits values starting where the previous tag ended. Widths {0,2,3} give
    * offsets {0,1,5}, so tag 2 yields 5..12.
    */
   private void readTagTables(BitReader bitStream) throws IOException {
      int count = tagCount;
      tagOffsets = new int[count];
      tagBits = new int[count];
      
      int offset = 0;
      for (int index = 0; index < count; index++) {
         int bits = bitStream.readBits(8);
         tagBits[index] = bits;
         tagOffsets[index] = offset;
         offset += 1 << bits;
      }
      
      // At least one tag is required here.
      zeroOffset = tagOffsets[0];// == 0
      zeroBits = tagBits[0];
      
   }
}
