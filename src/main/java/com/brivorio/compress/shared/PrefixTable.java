package com.brivorio.compress.shared;

/**
 * This is a one-level unordered prefix tree store.
 */
public class PrefixTable
{
   /**
    * Codes of length L occupy slots 2^L - 2 up to 2^(L+1) - 3. Length 1 uses 0..1 and length 2
    * uses 2..5.
    */
   private byte[] table;
   private int maxLength = -2147483647;

   /**
    * Constructor for when we are decoding.
    */    
   public PrefixTable(int[] code, int[] length) {
      this(code, length, null, null);
   }
      
   public PrefixTable(int[] code, int[] length, int[] weight, int[] symbol) {
      
      for (int index = 0; index < length.length; index++)  {
         if (weight == null || weight[index] > 0) {
            if (length[index] > maxLength)
               maxLength = length[index];
         }
      }
   
      // Example: maxLength 3 gives 14 slots.
      int size = (1 << maxLength + 1) - 2;
      table = new byte[size];
      
      // init table with -1 as an invalid value
      for (int index = 0; index < table.length; index++) {
         // Empty slots read back as -1 through decode.
         table[index] = - 1;
      }
      
      for (int index = 0; index < code.length; index++) {
         if (weight == null || weight[index] > 0) {
            // Stored as a byte, so decode returns a sign-extended value.
            byte value = symbol == null ? (byte) index : (byte) symbol[index];
            table[(1 << length[index]) - 2 + code[index]] = value;            
         }
      }
   }
   
   public int decode(int code, int length) {
      // code must be below 2^length. Lengths beyond the longest stored code yield -1.
      return length > maxLength ? -1 : table[(1 << length) - 2 + code];
   }
   
   // Return the table that was built.
   public byte[] getMap() {
      // Returns the internal array itself, which decodeData indexes directly.
      return table;
   }

}
