package com.brivorio.compress.image;

import java.util.Hashtable;

public class MaskCache {
  private Hashtable entries = new Hashtable();

  public void put(CompositeImage.Member o) {
    // Keyed by member name, so a later put for the same name replaces the earlier mask.
    entries.put(o.name, o);
  }

  /**
   * Returns the byte array that defines the mask for tiles in one image.
   *
   * @param scale the scale the mask was created
   */
  public byte[] getMask(String id, float scale) {
    CompositeImage.Member o = (CompositeImage.Member) entries.get(id);
    if (o != null) {
      // A mask is returned only for exactly the float scale it was built with. The tpi is not
      // compared here.
      if (scale == o.maskScale)
        return o.mask;
    }
    return null;
  }
}
