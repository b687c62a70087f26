/*
 * Groups pattern histories by block size, creating one the first time a size is put and appending
 * each block position to it. Sizes up to 16 by 16 live in a flat array, and larger sizes live in
 * the inherited Hashtable keyed by width in the high 16 bits and height in the low 16. get uses
 * the same two-way split, so put and get always agree on where a size lives.
 */
package com.brivorio.compress.shared;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of patterns that caches patterns as they occur in the data.
 */
public class PatternCache extends Hashtable
{
   private int codepageSize;
   private int[] pixels;
   private int width;
   private int height;
   private int channels;
   private boolean encoding;
   private int blockSize = 16;
   private PatternHistory[] blocks;

   /**
    * Constructor for when we are decoding.
    */
   public PatternCache(int nChannels, int CODEPAGE_SIZE, int width, int height) {
      // With null pixels and encoding false, added positions carry a zero hash instead of one
      // computed from pixels.
      this(nChannels, CODEPAGE_SIZE, null, width, height, false);
   }
   
   /**
    * Constructor for when we are encoding.
    */
   public PatternCache(int nChannels, int CODEPAGE_SIZE, int[] pixels, int width, int height, boolean encoding) {
      codepageSize = 256;
      // Indexes 0 to 16 for both width and height use width * 17 + height; e.g. a 3x5 block maps
      // to slot 56.
      blocks = new PatternHistory[(blockSize + 1) * (blockSize + 1)];
      this.channels = nChannels;
      this.pixels = pixels;
      this.width = width;
      this.height = height;
      this.codepageSize = CODEPAGE_SIZE;
      this.encoding = encoding;
   }
   
   public void put(int x, int y, int blockWidth, int blockHeight) {
      PatternHistory block = get(blockWidth, blockHeight);
      if (block == null) {
         block = new PatternHistory(channels, codepageSize, pixels, width, blockWidth, blockHeight);
         // A 20x4 block falls outside the array and is keyed as (20 << 16) | 4 = 1310724.
         if (blockWidth <= blockSize && blockHeight <= blockSize)
            blocks[blockWidth * (blockSize + 1) + blockHeight] = block;
         else
            put(new Integer((blockWidth << 16) | blockHeight), block);            
      }
      block.add(x, y, encoding);      
   }
   
   public PatternHistory get(int blockWidth, int blockHeight) {
      if (blockWidth <= blockSize && blockHeight <= blockSize)
         return blocks[blockWidth * (blockSize + 1) + blockHeight];      
      int key = (blockWidth << 16) | blockHeight;
      return (PatternHistory) get(new Integer(key));      
   }
   
   public int getCodepageSize() {
      return codepageSize;
   }
   
   /**
    * Counts stored positions across every history in both the array and the Hashtable.
    */
   public int getTotalSize() {
      int totalSize = 0;
      for (int index = 0; index < blocks.length; index++)
         if (blocks[index] != null)
            totalSize += blocks[index].size();
      for (Enumeration enumeration = elements(); enumeration.hasMoreElements(); ) 
         totalSize += ((PatternHistory) enumeration.nextElement()).size();
      return totalSize;
   }
   

}
