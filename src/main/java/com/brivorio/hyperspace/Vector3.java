package com.brivorio.hyperspace;

/**
 * A three-component float vector.
 */
public final class Vector3
{
  public float x;
  public float y;
  public float z;
  
  public Vector3() { }
  
  public Vector3(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public Vector3(Vector3 v)
  {
    this.x = v.x;
    this.y = v.y;
    this.z = v.z;
  }
  
  /**
   * Create a vector from a Base64 encoded string. 
   *
   * @param v the Base64-encoded vector
   */
  public Vector3(String v)
  {
    // Since Base64 encoded ascii chars, we don't need a 
    // StringCharacterIterator.
    byte[] buf = new byte[16];
    // This needs at least 16 chars. Each char carries 6 bits as an offset from 0x3f, and getBytes
    // keeps only each char's low byte.
    v.getBytes(0, 16, buf, 0);
    // buf[0] holds the top 6 bits of x. Chars 1-5, 6-10 and 11-15 each hold 30 bits, making 96
    // bits for three floats.
    int iw = buf[0] - 0x3f;
    int ix = 0;
    int iy = 0;
    int iz = 0;        
    for (int i = 1; ; i++)
    {
      ix |= (int)buf[i] - 0x3f;
      iy |= (int)buf[i+5] - 0x3f;
      iz |= (int)buf[i+10] - 0x3f;
      if (i == 5)
        break;
      ix <<= 6;
      iy <<= 6;
      iz <<= 6;        
    }
    // x is 6 + 26 bits, y is the 4 leftover bits of ix + 28 of iy, and z is the 2 leftover bits of
    // iy + 30 of iz.
    x = Float.intBitsToFloat( (iw << 26) |  (ix >>> 4));
    y = Float.intBitsToFloat( (ix << 28) |  (iy >>> 2));
    z = Float.intBitsToFloat( (iy << 30) | iz);
  }
  
  /**
   * Create a Base64 string representing this vector. 
   */
  public String base64()
  {
    try
    {
      int lx = Float.floatToIntBits(x);
      int ly = Float.floatToIntBits(y);
      int lz = Float.floatToIntBits(z);
      // This is the inverse of the String constructor. lx, ly and lz end up holding 30 bits each
      // in their low positions, and higher bits are never emitted.
      int ix = (int)(lx >>> 26);
      lx = (lx << 4)  | (ly >>> 28);
      ly = (ly << 2) | (lz >>> 30);
      byte[] buf = new byte[16];
      buf[0] = (byte)(0x3f + ix);
      // The buffer fills from index 5 downward, so the lowest 6 bits land last, matching the order
      // the constructor reads them.
      for (int i = 5; ; i--)
      {
        buf[i+0] = (byte)(0x3f + (lx&0x3f));
        buf[i+5] = (byte)(0x3f + (ly&0x3f));
        buf[i+10] = (byte)(0x3f + (lz&0x3f));
        if (i == 1)
          break;
        lx >>= 6;
        ly >>= 6;
        lz >>= 6;
      }
      return new String(buf);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      return "";
    }
  }
  
  public final float dot(Vector3 b) { return b.x * x + b.y * y + b.z * z; }
  
  public final float subdot(Vector3 a, Vector3 b)
    { return (a.x - b.x) * x + (a.y - b.y) * y + (a.z - b.z) * z; }
  
  /**
   * The tolerance is 0.001 per component. This overloads rather than overrides Object.equals.
   */
  public final boolean equals(Vector3 b)
  {
    return Math.abs(b.x - x) < 0.001 && Math.abs(b.y - y) < 0.001
        && Math.abs(b.z - z) < 0.001;
  }
  
  public final void subtract(Vector3 b) { x -= b.x;  y -= b.y;   z -= b.z; }

  public final void add(Vector3 b) { x += b.x;  y += b.y;   z += b.z; }

  public final void add(Vector3 a, Vector3 b)
    { x = a.x + b.x;  y = a.y + b.y;  z = a.z + b.z; }

  public final void subtract(Vector3 a, Vector3 b)
    { x = a.x - b.x;  y = a.y - b.y;  z = a.z - b.z; }
  
  public final boolean set(Vector3 b)
  { 
    if (b == null)
      return false;
    x = b.x;  y = b.y;   z = b.z; 
    return true;
  }

  public final void set(float bx, float by, float bz)
   { x = bx;  y = by;   z = bz; }
  
  public final void scale(float s) { x *= s;  y *= s;   z *= s; }
  
  public final void scale(Vector3 b) { x *= b.x;  y *= b.y;   z *= b.z; }

  /**
   * this must not be a or b, since x is overwritten before y and z read it.
   */
  public final void cross(Vector3 a, Vector3 b)
  {
    x = a.y * b.z - b.y * a.z;
    y = a.z * b.x - b.z * a.x;
    z = a.x * b.y - b.x * a.y;
  }
  
  /**
   * Normalize the vector. 
   *
   * @return Zero if the magnitude was zero before the call, or an integer
   *     representing the ceiling of the magnitude before normalization.
   */
  public final int normal()
  {
    // A magnitude of 2.3 returns 3. A zero vector is left unchanged and returns 0.
    float mag = (float)Math.sqrt(dot(this));
    if (mag == 0)
      return 0;
    float imag = 1 / mag;
    x *= imag;
    y *= imag;
    z *= imag;
    return (int)Math.ceil(mag);
  }
       
  /**
   * This is the unit normal of (a - b) x (c - d), and it stays zero when the two differences are
   * parallel.
   */
  public final void crossNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 d)
  {
    //v = (a - b), w = (c - d)
    x = (a.y - b.y) * (c.z - d.z) - (c.y - d.y) * (a.z - b.z);
    y = (a.z - b.z) * (c.x - d.x) - (c.z - d.z) * (a.x - b.x);
    z = (a.x - b.x) * (c.y - d.y) - (c.x - d.x) * (a.y - b.y);
    normal();
  }

  /**
   * Measure the physical distance between this vector and vector b.
   * @param b the other vector
   * @param mul multiplication factor applied to result
   * @param units string tag attached to end
   * @return A short distance measurement, or null if the distance is zero.
   */
  public final String measure(Vector3 b, float mul, String units)
  {
    float xx = b.x - x;
    float yy = b.y - y;
    float zz = b.z - z;
    double dist = mul * Math.sqrt(xx*xx + yy*yy + zz*zz);
    if (dist == 0)
      return null;
    // Adding 0.05 rounds to one decimal, so 2.96 gives "3.0" followed by units.
    dist += 0.05;
    int wholepart = (int)dist;    
    int decpart = (int)(10. * (dist - wholepart));
    return new StringBuffer().append(wholepart).append(".").
        append(decpart).append(units).toString();
  }
  
  public String toString()
  {
    return new StringBuffer("(").append(x).append(", ").append(y)
        .append(", ").append(z).append(")").toString();
  }
}
