package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;

/**
 * Removes smoothing group bits whose separation is already provided by other bits,
 * compacting the remaining bits.
 */
public class SmoothingGroupOptimizer
{

  /**
   * Optimizes the smoothing groups in place.
   *
   * @param smgr smoothing group bit masks, one per face
   */
  public static void optimize(int[] smgr)
  {
    // Each distinct mask is processed once. map[i] records which distinct mask face i had.
    IntList unique = new IntList();
    int[] map = new int[smgr.length];
    for (int i = 0; i < smgr.length; i++)
    {
      int index = unique.indexOf(smgr[i]);
      if (index == -1)
      {
        unique.add(smgr[i]);
        index = unique.indexOf(smgr[i]);
      }
      map[i] = index;
    }
    int[] s = unique.toArray();

    // optimize group s[]
    int mask0 = 0xFFFFFFFF;
    int mask1 = 0xFFFFFFFE;
    int bit = 0x1;
    int[] ones = new int[s.length];
    // One pass per original bit. A dropped bit keeps the position, so the next bit slides into it;
    // a kept bit advances it. The 32 passes cover all 32 bits.
    for (int k = 0; k < 32; k++)
    {
      // collect the groups that have the current bit set
      int nOnes = 0;
      for (int j = 0; j < s.length; j++)
      {
        if ((s[j] & bit) != 0) ones[nOnes++] = j;
      }
      // if [~]a v [~]b v ... == TRUE, then it's a dropable bit
      boolean delete = true;
      // A set bit may be dropped only if every mask carrying it has another bit and every two such
      // masks share another bit. A bit that no mask uses is always dropped.
      for (int i = 0; i < nOnes; i++)
      {
        // there must be at least ONE other value to be masked
        int s0 = (s[ones[i]] & ~bit);
        if (s0 == 0)
        {
          // cannot delete :(
          delete = false;
          break;
        }
        for (int j = i + 1; j < nOnes; j++)
        {
          int s1 = (s[ones[j]] & ~bit);
          if ((s0 & s1) == 0)
          {
            // cannot delete :(
            delete = false;
            break;
          }
        }
      }
      if (delete)
      {
        // reduce the set
        for (int j = 0; j < s.length; j++)
        {
          int t = s[j];
          // clear current segment and integrate space
          t = t & ~mask0 | (t & mask1) >>> 1;
          s[j] = t;
        }
      } else
      {
        // shift masks
        mask0 <<= 1;
        mask1 <<= 1;
        bit <<= 1;
      }
    }

    // map results
    for (int j = 0; j < smgr.length; j++)
    {
      smgr[j] = s[map[j]];
    }
  }
}
