package com.brivorio.formats;

/**
  Simple class for 3D vectors.
 */

public final class Vec3 {
    public float x;
    public float y;
    public float z;

    public Vec3() {
    }

    public Vec3(float X, float Y, float Z) {
	x = X;
	y = Y;
	z = Z;
    }

    public Vec3(Vec3 v) {
	x = v.x;
	y = v.y;
	z = v.z;
    }

    /**
       Make a Vec3 out of a base64 encoded string.
     */

    public Vec3(String b64) {
        // Inverse of base64(): reads the first 16 chars, each 63 plus six bits. Char 0 holds the
        // top 6 bits of x's bit pattern; chars 1-5, 6-10 and 11-15 each hold 30 further bits.
        // Needs at least 16 chars.
        byte[] b = new byte[16];
        // This deprecated getBytes keeps only the low 8 bits of each char.
        b64.getBytes(0, 16, b, 0);
        int iw = b[0] - 63;
        int ix = 0, iy = 0, iz = 0;
        int i = 1;
        for (;;) {
            ix |= b[i] - 63;
            iy |= b[i+5] - 63;
            iz |= b[i+10] - 63;
            if (i == 5) {
               // ix holds 26 bits of x then 4 of y, iy 28 of y then 2 of z, iz 30 of z.
               x = Float.intBitsToFloat(iw<<26 | ix>>>4);
               y = Float.intBitsToFloat(ix<<28 | iy>>>2);
               z = Float.intBitsToFloat(iy<<30 | iz);
               return;
            }
            i++;
            ix = ix << 6;
            iy = iy << 6;
            iz = iz << 6;
        }

    }

    /**
       Produce a base64 encoded string for the vector.
       Not very efficient, but otherwise this is straightforward implementation.
     */

    public String base64() {
       try {
       int ix = Float.floatToIntBits(x);
       int iy = Float.floatToIntBits(y);
       int iz = Float.floatToIntBits(z);
       int iw = ix>>>26;
       ix = (ix<<4) | (iy>>>28);
       iy = (iy<<2) | (iz>>>30);
       byte[] b = new byte[16];
       b[0] = (byte) (63+iw);
       int i = 5;
       for (;;) {
	  b[i] = (byte) (63+(ix&63));
	  b[i+5] = (byte) (63+(iy&63));
	  b[i+10] = (byte) (63+(iz&63));
	  if (i == 1)
	     return new String(b);
	  i--;
	  // Sign bits brought in by the arithmetic shift are harmless, since each step keeps only the
	  // low 6 bits.
	  ix = ix >> 6;
	  iy = iy >> 6;
	  iz = iz >> 6;
       }
       } catch (ArrayIndexOutOfBoundsException e) {
          return "";
       }
    }


    public float dot( Vec3 v) {
	return (v.x * x + v.y * y + v.z * z);
    }

    public float subdot( Vec3 v, Vec3 w) {
	return ((v.x - w.x) * x + (v.y - w.y) * y + (v.z - w.z) * z);
    }

    public boolean equals(Vec3 v) {
       // Overloads rather than overrides equals(Object), so collections still compare by identity.
       // Each component may differ by under 0.001.
       return Math.abs(v.x - x) < 0.001 && Math.abs(v.y - y) < 0.001 && Math.abs(v.z - z) < 0.001;
    }

    /**
      Subract a vector.
     */

    public void subtract(Vec3 v) {
	x -= v.x;
	y -= v.y;
	z -= v.z;
    }

    /**
       Add a vector.
     */

    public void add(Vec3 v) {
	x += v.x;
	y += v.y;
	z += v.z;
    }

    public void add(Vec3 v, Vec3 w) {
	x = v.x + w.x;
	y = v.y + w.y;
	z = v.z + w.z;
    }

    public void subtract(Vec3 v, Vec3 w) {
	x = v.x - w.x;
	y = v.y - w.y;
	z = v.z - w.z;
    }

    /**
      Set this vector from another vector

      @param v  Vector to be copied.
     */

    public boolean set(Vec3 v) {
      if (v != null) {
       x =  v.x;
       y =  v.y;
       z =  v.z;
       return true;
      }
      return false;
    }

    public void set(float a, float b, float c) {
	x = a;
	y = b;
	z = c;
    }

    /**
      A scale operation
      @param s scale amount
     */

    public void scale(float s) {
	// vec * scalar
	x *= s;
	y *= s;
	z *= s;
    }

    public void scale(Vec3 v) {
	// vec * vec
	x *= v.x;
	y *= v.y;
	z *= v.z;
    }

    /**
       Calculate a cross product.

       @param v  first vector.
       @param w  second vector.
     */

    public void cross( Vec3 v, Vec3 w) {
	// this must not be v or w: x is written before y reads v.x and w.x.
	x = v.y * w.z - w.y * v.z;
	y = v.z * w.x - w.z * v.x;
	z = v.x * w.y - w.x * v.y;
    }

    /**
      Make a vector normalized.
      @return the magnitude of the vector before normalizing, rounded up
     */

    public int normal() {
	float mag = (float) Math.sqrt( dot(this));
        // A zero vector is left unchanged and reports 0.
        if (mag == 0.0F) return 0;
	float imag = 1.0F/mag;
	x *= imag;
	y *= imag;
	z *= imag;
	// E.g. (3,4,0) returns 5; (1,1,0), magnitude 1.414, returns 2.
	return (int) Math.ceil(mag);
    }

    /**
      Calculate a normalized cross product.
      Calculates the normalized cross product of (p - q) and (r - s).

      @param p  start of the first difference.
      @param q  subtracted from p.
      @param r  start of the second difference.
      @param s  subtracted from r.
     */

    public void crossNormal( Vec3 p, Vec3 q, Vec3 r, Vec3 s) {
	x = (p.y-q.y)*(r.z-s.z) - (r.y-s.y)*(p.z-q.z);
	y = (p.z-q.z)*(r.x-s.x) - (r.z-s.z)*(p.x-q.x);
	z = (p.x-q.x)*(r.y-s.y) - (r.x-s.x)*(p.y-q.y);
	// Parallel differences give a zero vector, which normal leaves as is.
	normal();
    }

    public String measure(Vec3 v, float mul, String units) {
	//calculate distance and multiply by mul and format as a string.
        float xx = v.x - x, yy = v.y - y, zz = v.z - z;
        double d = mul * Math.sqrt(xx*xx + yy*yy + zz*zz);
        // Coincident points return null rather than "0.0".
        if (d == 0) return null;
        // Rounds to one decimal by adding 0.05 and truncating: 2.46 gives "2.5", 1.96 gives "2.0".
        // units follows with no space.
        d += 0.05;
        int i = (int) d;
        int f = ((int) (10 * (d - i)));

        return "" + i + "." + f + units;
    }

    /**
      Return the vector as a string.
     */

    public String toString() {
	return "(" + x + ", " + y + ", " + z + ")";
    }
}
