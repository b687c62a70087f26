/*
 * Holds one image's names, raw bytes and order in public, mutable fields that the single
 * constructor fills.
 */
package com.brivorio.compress.image;

public class ImageEntry
{
  public String name;
  public String substituteName;
  public String fileName;
  public byte[] data;
  public int order;

  public ImageEntry(String name, String substituteName, String fileName, byte[] data, int order)
  {
    this.name = name;
    this.substituteName = substituteName;
    this.fileName = fileName;
    // Keeps the caller's array itself, not a copy.
    this.data = data;
    this.order = order;
  }
}
