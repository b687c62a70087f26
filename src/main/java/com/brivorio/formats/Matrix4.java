package com.brivorio.formats;

/**
  A 4 x 4 matrix.
 */

public class Matrix4
{
  /**
   * Row-vector layout: a point is multiplied as v * matrix, so row 3 holds the translation and
   * column i of rows 0-2 gives output component i.
   */
  public float[][] matrix = new float[4][4];
  /**
   * Offset added to a point before the matrix applies: p' = (p + preTranslation) * matrix. Null
   * means zero.
   */
  Vec3 preTranslation = null;

  public Matrix4()
  {
    for (int y = 0; y < 4; y++)
      for (int x = 0; x < 4; x++)
        matrix[y][x] = (x == y? 1: 0);
  }

  /**
  * Copies the matrix and its pre-translation.
  * @param m matrix to copy
  */
  public Matrix4(Matrix4 m) {
    for (int y = 0; y < 4; y++)
      for (int x = 0; x < 4; x++)
        matrix[y][x] = m.matrix[y][x];
    if (m.preTranslation != null) {
      preTranslation = new Vec3(m.preTranslation);
   }
 }

  /**
   * Print the pre-translation, if any, and all rows of the matrix.
   */

  public String toString() {
   StringBuffer s = new StringBuffer();
   if (preTranslation != null) {
  	 s.append(" Pre{ " + preTranslation.x + " " + preTranslation.y + " " + preTranslation.z + "} ");
   }
   for (int y = 0; y < 4; y++) {
     if (y > 0) {
  	   s.append(" \n");
     }
     for (int x = 0; x < 4; x++) {
  	   s.append(" " + matrix[y][x]);
     }
   }
   return s.toString();
 }

  void setTranslation( Vec3 p)
  {
    matrix[3][0] = p.x;
    matrix[3][1] = p.y;
    matrix[3][2] = p.z;
  }

  Vec3 getTranslation()
  {
    return new Vec3(matrix[3][0], matrix[3][1], matrix[3][2]);
  }

  Vec3 getPreTranslation() {
      // The stored vector itself is returned, so changing it changes this matrix; the zero vector
      // returned when none is set is detached.
      return (preTranslation == null? new Vec3(): preTranslation);
  }

  void setPreTranslation(Vec3 p) {
	  // A zero offset is stored as null so flatten can return this unchanged; any other offset is
	  // copied.
	  if (p.dot(p) == 0.0f)
		  preTranslation = null;
	  else
		  preTranslation = new Vec3(p);
  }

  public void translation(float[] p) {
    matrix[3][0] = p[0];
    matrix[3][1] = p[1];
    matrix[3][2] = p[2];
  }

 /**
  * Writes only the 3x3 part, each axis of r into one row; the translation row and preTranslation
  * are kept.
  */
 public void rotation(RotationMatrix r)
 {
  	matrix[0][0] = r.x.x;
   matrix[0][1] = r.x.y;
   matrix[0][2] = r.x.z;
   matrix[1][0] = r.y.x;
   matrix[1][1] = r.y.y;
   matrix[1][2] = r.y.z;
   matrix[2][0] = r.z.x;
   matrix[2][1] = r.z.y;
   matrix[2][2] = r.z.z;
  }

  /**
  * Find a rotation matrix given in an axis and an angle.
  * @param nn  Axis
  * @param radians  Angle
  */
  public void rotation(Vec3 nn, float radians)
  {
    Vec3 n = new Vec3(nn);
    // Normalized on a copy so nn is untouched. A zero axis stays zero, leaving c on the diagonal
    // and zeros elsewhere.
    n.normal();
    float s = (float) Math.sin(radians);
    float c = (float) Math.cos(radians);

   matrix[0][0] = c + n.x * n.x * (1 - c);
   matrix[0][1] = n.x * n.y * (1 - c) - n.z * s;
   matrix[0][2] = n.z * n.x * (1 - c) + n.y * s;
   matrix[1][0] = n.x * n.y * (1 - c) + n.z * s;
   matrix[1][1] = c + n.y * n.y * (1 - c);
   matrix[1][2] = n.z * n.y * (1 - c) - n.x * s;
   matrix[2][0] = n.x * n.z * (1 - c) - n.y * s;
   matrix[2][1] = n.z * n.y * (1 - c) + n.x * s;
   matrix[2][2] = c + n.z * n.z * (1 - c);
  }

  // folds the pre-translation into the translation row
  Matrix4 flatten() {
	  if (preTranslation == null)
		  return this;
	  Matrix4 flat = new Matrix4(this);
	  flat.preTranslation = null;
	  // Translation is cleared and preTranslation dropped before preMultiply so the offset is only
	  // rotated: (p + t)M = pM + tR. Clearing preTranslation first keeps t from being added twice.
	  flat.matrix[3][0] = flat.matrix[3][1] = flat.matrix[3][2] = 0;
	  Vec3 t = flat.preMultiply(preTranslation);
	  flat.matrix[3][0] = matrix[3][0] + t.x;
	  flat.matrix[3][1] = matrix[3][1] + t.y;
	  flat.matrix[3][2] = matrix[3][2] + t.z;
	  return flat;
  }

  static public Matrix4 compose(Matrix4 m1, Matrix4 m2) {
	  // Flattened first because transformVector would add a preTranslation to every row, including
	  // the rotation rows.
	  m1 = m1.flatten(); m2 = m2.flatten();
	  Matrix4 result = new Matrix4();
	  for (int y = 0; y < 4; y++) {
		  // Row y of the result is row y of m2 times m1, so result = m2 * m1: points go through m2
		  // first, then m1.
		  m1.transformVector(m2.matrix[y], result.matrix[y]);
	  }

	  return result;
  }
  /**
	* Transform a vector into a new vector.
    * @param v4in
	* @param v4out
	*/

     void transformVector(float[] v4in, float[] v4out)
     {
	  	
       float m[][] = matrix;
       float x = v4in[0];
       float y = v4in[1];
       float z = v4in[2];
       // w scales the translation row: 1 for points, 0 for directions. preTranslation is added to
       // x, y, z whatever w is. All inputs are read before writing, so v4in and v4out may be the
       // same array.
       float w = v4in[3];

  	  if (preTranslation != null) {
  		  x += preTranslation.x;
  		  y += preTranslation.y;
  		  z += preTranslation.z;
  	  }
  	  for (int i = 0; i < 4; i++) {
  		  v4out[i] = m[0][i]*x + m[1][i]*y + m[2][i]*z + m[3][i]*w;
  	  }
 }

	public Vec3 preMultiply( Vec3 v)
	{
		float m[][] = matrix;
		Vec3 ret = new Vec3();
		float x, y, z;
		x = v.x;
		y = v.y;
		z = v.z;
		if (preTranslation != null) {
			x += preTranslation.x;
			y += preTranslation.y;
			z += preTranslation.z;
		}
		// Implicit w of 1: the translation row is always added.
		ret.x = m[0][0]*x + m[1][0]*y + m[2][0]*z + m[3][0];
		ret.y = m[0][1]*x + m[1][1]*y + m[2][1]*z + m[3][1];
		ret.z = m[0][2]*x + m[1][2]*y + m[2][2]*z + m[3][2];
		return ret;
	}

   /**
     Transforms a array of 3 floats by a matrix.

     @param v Vector to transform.

     @param index starting location for first element in vector.
   */

   public void preMultiply( float[] v, int index)
   {
	float m[][] = matrix;
	float x, y, z;
	x = v[index];
	y = v[index+1];
	// Reads v[index..index+2] before writing, so the transform is in place; v must hold index + 3
	// entries.
	z = v[index+2];
	if (preTranslation != null) {
		x += preTranslation.x;
		y += preTranslation.y;
		z += preTranslation.z;
	}
	v[index++] = m[0][0]*x + m[1][0]*y + m[2][0]*z + m[3][0];
	v[index++] = m[0][1]*x + m[1][1]*y + m[2][1]*z + m[3][1];
	v[index] = m[0][2]*x + m[1][2]*y + m[2][2]*z + m[3][2];
   }

	/**
	* Find the placement of a vector.
    * If pos == null, the translation part of the flattened matrix is returned;
    * otherwise pos is transformed by this matrix.
	* @param pos  The position, or null.
	* @return The resulting position.
	*/
	public Vec3 getPos( Vec3 pos) {
		if (pos == null) {
			// flatten makes the pre-translation part of the returned position.
			return flatten().getTranslation();
		} else {
			return preMultiply(pos);
		}
	}
	/**
	 * Find the orientation of a vector.
	* @param ori  The orientation.
	* @return Orientation this vector corresponds to.
	*/
   public Vec3 getOri( Vec3 ori)	{
		if (ori == null) {
			Vec3 offset = new Vec3();
	
			double theta, psi, phi;
			theta = Math.atan2(-matrix[2][0],matrix[2][2]);
			psi= Math.atan2(matrix[0][1],matrix[1][1]);
			phi = Math.asin(matrix[2][1]);
	
			/*
	 		* If theta or psi is at +/- PI, the angles are degenerate:
	 		* set both to zero and reflect phi instead.
	  		* Otherwise -0 is normalized to 0.
	 		*/
			if (theta == Math.PI || theta == -Math.PI || psi == Math.PI || psi == -Math.PI) {
				theta = psi = 0;
				if (phi < 0)
					phi = -Math.PI - phi;
				else
					phi = Math.PI - phi;
			} else {
				if (theta == -0.) theta = 0;
				if (psi == -0.) psi = 0;
			}
			offset.x = (float) theta;
			offset.y = (float) phi;
			offset.z = (float) psi;
			return offset;
		} else {
		// transform orientation by me and extract orientation;
			Matrix4 flat = new Matrix4();
			flat.rotation(new RotationMatrix(ori));
			// Per compose, points go through this matrix first, then the rotation built from ori.
			flat = Matrix4.compose(flat, this);
			return flat.getOri(null);
		}
	}
}
