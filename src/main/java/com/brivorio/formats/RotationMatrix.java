package com.brivorio.formats;

//
// A class for representing a rotational frame of reference whose origin
// always coincides with the origin of the underlying frame of reference.
//
// The RotationMatrix is useful for computing all of the trigonometric
// functions associated with a given angular orientation at once, then reusing
// those values to transform multiple vectors.
//
// Additionally, the RotationMatrix can take arguments in the format of
// either rotations about each of the 3 axes, in which case all of the
// functions are computed immediately, or as the angles that define the
// frame relative to the underlying frame
public final class RotationMatrix {

  // The coordinate system axes in vector form.
  public Vec3 x;
  /**
   * x, y and z are the rows, and xcol, ycol and zcol are their transpose. Every mutator ends with
   * setColumns(). Writing the public row fields directly leaves the columns stale until
   * setColumns() is called.
   */
  public Vec3 y;
  public Vec3 z;
  public Vec3 xcol;
  public Vec3 ycol;
  public Vec3 zcol;

  // The angles that define the frame.
  public Vec3 angles;

  public RotationMatrix(float theta, float phi, float psi) {
    x = new Vec3();
    y = new Vec3();
    z = new Vec3();
    xcol = new Vec3();
    ycol = new Vec3();
    zcol = new Vec3();
    angles = new Vec3();
    setAngles(theta, phi, psi);
  }

  public RotationMatrix(RotationMatrix m) {
    x = new Vec3(); x.set(m.x);
    y = new Vec3(); y.set(m.y);
    z = new Vec3(); z.set(m.z);
    xcol = new Vec3(); xcol.set(m.xcol);
    ycol = new Vec3(); ycol.set(m.ycol);
    zcol = new Vec3(); zcol.set(m.zcol);
    angles = new Vec3(); angles.set(m.angles);
  }

  // Sets this matrix to a rotation by the given angle about the given axis.
  public RotationMatrix setAxisAngle(float x, float y, float z, float radians) {
    // normalize
    double len = Math.sqrt(x*x + y*y + z*z);
    len = 1/len;
    x = (float)(len*x);
    y = (float)(len*y);
    z = (float)(len*z);
    
    float c = (float)Math.cos(radians);
    float s = (float)Math.sin(radians);
    float t = 1-c;
    
    // With radians 0, c is 1 and t is 0, so this gives the identity.
    float m00 = c + x*x*t;
    float m11 = c + y*y*t;
    float m22 = c + z*z*t;
    
    float tmp1 = x*y*t;
    float tmp2 = z*s;
    
    float m01 = tmp1 - tmp2;
    float m10 = tmp1 + tmp2;
    tmp1 = x*z*t;
    tmp2 = y*s;
    float m02 = tmp1 + tmp2;
    float m20 = tmp1 - tmp2;
    tmp1 = y*z*t;
    tmp2 = x*s;
    float m12 = tmp1 - tmp2;
    float m21 = tmp1 + tmp2;
    
    this.x.set(m00,m01,m02);
    this.y.set(m10,m11,m12);
    this.z.set(m20,m21,m22);
    
    setColumns();
    
    return this;
  }

  // Sets the angular components of this matrix.
  public void setAngles(float theta, float phi, float psi) {
    angles.x = theta;
    angles.y = phi;
    angles.z = psi;

    float cosphi = (float)Math.cos(phi);
    float sinphi = (float)Math.sin(phi);
    float costhe = (float)Math.cos(theta);
    float sinthe = (float)Math.sin(theta);
    float cospsi = (float)Math.cos(psi);
    float sinpsi = (float)Math.sin(psi);

    // With all angles 0, z is (0,0,1) and x is (1,0,0).
    z.set(-(cosphi*sinthe), sinphi, cosphi*costhe);
    x.set(costhe*cospsi+sinpsi*sinphi*sinthe, sinpsi*cosphi,
          sinthe*cospsi-sinpsi*sinphi*costhe);
    y.cross(z, x);

    setColumns();
  }

  public RotationMatrix(Vec3 ori) {
    this(ori.x, ori.y, ori.z);
  }

  public RotationMatrix() {
    x = new Vec3();
    y = new Vec3();
    z = new Vec3();
    xcol = new Vec3();
    ycol = new Vec3();
    zcol = new Vec3();
    angles = new Vec3();
  }

  // Sets the values of this matrix from a product of two matrices.
  public void compose(RotationMatrix m1, RotationMatrix m2) {
    // Row i of the result is m2's row i times m1, so the result is m2·m1. This must not be m2,
    // since preMultiply would overwrite a row it is still reading. This may be m1, because m1's
    // columns only change at setColumns().
    m1.preMultiply(m2.x, x);
    m1.preMultiply(m2.y, y);
    m1.preMultiply(m2.z, z);

    setColumns();
  }

  // Post multiplies this matrix by a diagonal one represented by
  // the given vector.
  public void scale(Vec3 v) {
    // Each row is scaled by the matching component, so v=(2,1,1) doubles the x row.
    x.scale(v.x);
    y.scale(v.y);
    z.scale(v.z);

    setColumns();
  }

  // Sets this matrix's columns.
  public void setColumns() {
    xcol.set(x.x, y.x, z.x);
    ycol.set(x.y, y.y, z.y);
    zcol.set(x.z, y.z, z.z);
  }

  // Sets the angular components of this matrix.
  public void setAngles(Vec3 a) {
    setAngles(a.x, a.y, a.z);
  }

  // Transforms the given vector.
  public void postMultiply(Vec3 v1, Vec3 v2) {
    // Computes M·v1. preMultiply below computes the transpose product. In both, v2 must be a
    // different object from v1.
    v2.x = x.dot(v1);
    v2.y = y.dot(v1);
    v2.z = z.dot(v1);
  }

  // Transforms the given vector.
  public void preMultiply(Vec3 v1, Vec3 v2) {
    v2.x = xcol.dot(v1);
    v2.y = ycol.dot(v1);
    v2.z = zcol.dot(v1);
  }
  
  // Transforms the given vector to eye coordinates based on
  // the eye transform.
  public void eyeTransform(Vec3 v1, Vec3 v2, Vec3 v3) {
    v3.x = x.subdot(v1, v2);
    v3.y = y.subdot(v1, v2);
    v3.z = z.subdot(v1, v2);
  }
  
  /**
   * v3 = Mᵀ·v1 + v2. v3 must differ from both v1 and v2, or the inputs are overwritten before use.
   */
  public void objTransform(Vec3 v1, Vec3 v2, Vec3 v3) {
    preMultiply(v1, v3); // put the object in eye coords
    v3.add(v2);          // move the object in eye coords
  }
}
