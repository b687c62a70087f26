/*
 * Keeps the recent positions of one block size, oldest first and newest last, each packed into a
 * long together with a hash of the block's pixels. findCode searches from newest to oldest,
 * confirms a hash hit by comparing the whole block, and moves the hit to the newest slot so that
 * frequent patterns get small indexes. The history holds 256 entries for 1x1 blocks and
 * CODEPAGE_SIZE otherwise. When it is full, add drops the oldest entry.
 */
package com.brivorio.compress.shared;

public class PatternHistory
{
   /**
    * Layout per entry: x above bit 48, y in bits 32 to 47, hash in the low 32 bits.
    */
   private long[] codes;
   
   private int count = 0;
   private int[] pixels;
   private int width;
   private int blockWidth;
   private int blockHeight;
   private int channels;
   /**
    * Picked by channel count minus one, so nChannels must be 1 to 4; the mask limits which pixel
    * bits are hashed and compared.
    */
   private int[] masks = new int[] {0xFF, 0xFF0000FF, 0xFFFFFF, 0xFFFFFFFF};
   private int mask;
   
   /**
    * Counters updated by findCode and shift but not read here.
    */
   int findCalls = 0;
   int shiftCount = 0;
   
   public PatternHistory(int nChannels, int CODEPAGE_SIZE, int width, int blockWidth, int blockHeight) {
      this(nChannels, CODEPAGE_SIZE, null, width, blockWidth, blockHeight);
   }
   
   public PatternHistory(int nChannels, int CODEPAGE_SIZE, int[] pixels, int width, int blockWidth, int blockHeight) {
      this.channels = nChannels;
      this.pixels = pixels;
      this.width = width;
      this.blockWidth = blockWidth;
      this.blockHeight = blockHeight;
      
      if (blockWidth == 1 && blockHeight == 1)
         codes = new long[256];
      else
         codes = new long[CODEPAGE_SIZE];
      mask = masks[nChannels - 1];
   }

   public int size() {
      return count;
   }
   
   // sums the masked pixels of the top row and the left column of the block
   private int hashAt(int x, int y) {
      int hashCode = 0;

      for (int dx = 0; dx < blockWidth; dx++) {
         // The top row and then the left column below it are summed. For a 1x1 block this is just
         // the masked pixel itself.
         hashCode += pixels[y * width + x + dx] & mask;         
      }
      
      int h1 = (blockHeight <= 8) ? blockHeight - 1 : 7;
      for (int dy = 1; dy < blockHeight; dy++) {
         hashCode += pixels[(y + dy) * width + x] & mask;         
      }
      
      return hashCode;
   }
   
   // x and y are packed into the upper bits together with the hash code
   // does not do a boundary check!  Encoder MUST check boundaries
   public void add(long x, long y, boolean encoding) {
      int hashCode = 0;
      if (encoding) {
         hashCode = hashAt((int) x, (int) y);
      }
      
      // Shifting everything down one slot discards the oldest entry at index 0 so the new one fits
      // at the end.
      if (count == codes.length) {
         count--;
         System.arraycopy(codes, 1, codes, 0, count);
      }
      
      // findCode reads x and y back as 16 bits each, so coordinates must stay within 0 to 65535 to
      // round-trip.
      codes[count] = (x << 48) | (y << 32) | (hashCode & 0xffffffffL);
      count++;
   }
   
   public long getCode(int index) {
      // Index 0 is the newest entry; e.g. with count 5, index 0 reads codes[4] and index 4 reads
      // codes[0].
      return codes[count - index - 1];
   }
   
   // moves the code index steps back from the newest one to the newest position
   public void shift(int index) {
      if (index > 0) {
         // E.g. count 5 and index 2 gives currentIndex 2: codes[3..4] slide down to [2..3], and
         // the moved entry lands at codes[4].
         int currentIndex = count - index - 1;
         long current = codes[currentIndex];
         System.arraycopy(codes, currentIndex + 1, codes, currentIndex, count - currentIndex - 1);
         codes[count - 1] = current;
      }
      
      shiftCount++;
   }
   
   public int findCode(int x0, int y0) {
      findCalls++;
      
      int thisHashCode = hashAt(x0, y0);

      int M = count;
      loop:
      for (int j = 0; j < M; j++) {
         long quad = codes[M - j - 1];
         int hashCode = (int) (quad & 0xffffffffL);
         if (thisHashCode == hashCode) {
            // hash hit, so now check full pattern
            if (blockWidth * blockHeight > 1) {
               int x1 = (int) (quad >>> 48);
               int y1 = (int) ((quad >>> 32) & 0xffff);
               for (int dy = 0; dy < blockHeight; dy++) {
                  for (int dx = 0; dx < blockWidth; dx++) {
                     if ((pixels[(y1 + dy) * width + x1 + dx] & mask) != (pixels[(y0 + dy) * width + x0 + dx] & mask)) {
                        continue loop;
                     }
                  }
               }
            }
            
            // The returned j is the entry's index as getCode saw it before the move to newest.
            shift(j);
            return j;
         }
      }
      
      // A -1 result means no stored block matched.
      return -1;
   }
   
   /**
    * Prints entries from newest to oldest as (x, y, hash).
    */
   private void dump(String s) {
      System.out.println(s);
      for (int j = count - 1; j >= 0; j--) {
         long q = codes[j];
         int x = (int) (q >>> 48);
         int y = (int) ((q >>> 32) & 0xffff);
         int hash = (int) (q & 0xffffffffL);
         System.out.print("(" + x + "," + y + "," + hash + ") ");
      }
      System.out.println();
   }

}
