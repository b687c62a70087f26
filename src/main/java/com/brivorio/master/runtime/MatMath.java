/*
 * Builds, combines, inverts and applies affine transforms stored as float arrays holding a 3x3
 * rotation plus a translation column. Euler angles are in degrees and the axis-angle angle is in
 * radians. Builders fill a caller-supplied array or allocate one, and compose, invert and the
 * matMul variants consume those arrays. toView adds a scale and a projection centre in slots past
 * the twelve matrix entries. interpolateByMinAngle blends two Euler orientations along the
 * shortest rotation between them and converts back the way toEulerAngles does.
 */
package com.brivorio.master.runtime;

public final class MatMath {

    /**
     * Row-major layout: row r occupies indices 4r to 4r+3, the last of which is its translation
     * component, so x' = M00 x + M01 y + M02 z + M03.
     */
    static public final int M00 = 0;
    static public final int M01 = 1;
    static public final int M02 = 2;
    static public final int M03 = 3;
    static public final int M10 = 4;
    static public final int M11 = 5;
    static public final int M12 = 6;
    static public final int M13 = 7;
    static public final int M20 = 8;
    static public final int M21 = 9;
    static public final int M22 = 10;
    static public final int M23 = 11;

    /**
     * Slots written by toView after the 12 matrix entries, so a view array needs at least 15
     * elements.
     */
    static public final int MSCALE = 12;
    static public final int MCX = 13;
    static public final int MCY = 14;

    static public float[] IDENTITY4x3
            = new float[] {1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0};


    static public float[] to4x3(boolean pos, float px, float py, float pz,
                                boolean ori, float th, float ph, float ps,
                                boolean piv, float cx, float cy, float cz) {
        return to4x3(pos, px, py, pz,
                ori, th, ph, ps,
                piv, cx, cy, cz, null);
    }

    /**
     * Builds the inverse of what to4x3 builds from the same position and angles with no pivot: its
     * rotation is the transpose of to4x3's and its translation is minus the rotated position.
     */
    static public float[] to4x3view(float px, float py, float pz,
                                    float th, float ph, float ps,
                                    float[] m4x3) {
        if (m4x3 == null || m4x3.length < 12) {
            m4x3 = new float[12];
        }

        float m00, m01, m02, m03;
        float m10, m11, m12, m13;
        float m20, m21, m22, m23;

        th *= (float) (Math.PI / 180.0f);
        ph *= (float) (Math.PI / 180.0f);
        ps *= (float) (Math.PI / 180.0f);

        float f, f0;
        float f00 = (float) Math.cos(th);
        float f01 = (float) Math.sin(th);
        float f10 = (float) Math.cos(ph);
        float f11 = (float) Math.sin(ph);
        float f20 = (float) Math.cos(ps);
        float f21 = (float) Math.sin(ps);

        // Rows 2 and 0 come straight from the angles; row 1 is then taken as the cross product
        // row2 × row0.
        m20 = -f10 * f01;
        m21 = f11;
        m22 = f10 * f00;
        m00 = f00 * f20 + f21 * f11 * f01;
        m01 = f21 * f10;
        m02 = f01 * f20 - f21 * f11 * f00;
        m10 = m21 * m02 - m01 * m22;
        m11 = m22 * m00 - m02 * m20;
        m12 = m20 * m01 - m00 * m21;


        // Each translation entry is minus the dot product of its rotation row with the position;
        // with zero angles and position (1, 2, 3) it becomes (-1, -2, -3).
        f0 = 0;
        f = f0 - m00 * px;
        f0 = f - m01 * py;
        m03 = f0 - m02 * pz;
        f = 0;
        f0 = f - m10 * px;
        f = f0 - m11 * py;
        m13 = f - m12 * pz;
        f0 = 0;
        f = f0 - m20 * px;
        f0 = f - m21 * py;
        m23 = f0 - m22 * pz;

        m4x3[0] = m00;
        m4x3[1] = m01;
        m4x3[2] = m02;
        m4x3[3] = m03;
        m4x3[4] = m10;
        m4x3[5] = m11;
        m4x3[6] = m12;
        m4x3[7] = m13;
        m4x3[8] = m20;
        m4x3[9] = m21;
        m4x3[10] = m22;
        m4x3[11] = m23;

        return m4x3;
    }

    /**
     * Maps a point x to R(x - c) + c + p, where R is the identity when ori is false and p and c
     * count as zero when their flags are false.
     */
    static public float[] to4x3(
            boolean pos, float px, float py, float pz,
            boolean ori, float th, float ph, float ps,
            boolean piv, float cx, float cy, float cz,
            float[] m4x3) {
        if (m4x3 == null || m4x3.length < 12) {
            m4x3 = new float[12];
        }

        float m00 = 1, m01 = 0, m02 = 0, m03 = 0;
        float m10 = 0, m11 = 1, m12 = 0, m13 = 0;
        float m20 = 0, m21 = 0, m22 = 1, m23 = 0;

        if (!(pos || ori || piv)) {  // if no transform specified, return identity
            m4x3[0] = m00;
            m4x3[1] = m01;
            m4x3[2] = m02;
            m4x3[3] = m03;
            m4x3[4] = m10;
            m4x3[5] = m11;
            m4x3[6] = m12;
            m4x3[7] = m13;
            m4x3[8] = m20;
            m4x3[9] = m21;
            m4x3[10] = m22;
            m4x3[11] = m23;
            return m4x3;
        }

        if (pos) {
            m03 = px;
            m13 = py;
            m23 = pz;
        }
        // Uses the formulas of to4x3view laid out by columns instead of rows, so for equal angles
        // the two rotations are transposes; column 1 is column 2 × column 0.
        if (ori) {
            ph *= (float) (Math.PI / 180.0f);
            th *= (float) (Math.PI / 180.0f);
            ps *= (float) (Math.PI / 180.0f);
            float f00 = (float) Math.cos(ph);
            float f01 = (float) Math.sin(ph);
            float f10 = (float) Math.cos(th);
            float f11 = (float) Math.sin(th);
            float f20 = (float) Math.cos(ps);
            float f21 = (float) Math.sin(ps);
            m02 = -f00 * f11;
            m12 = f01;
            m22 = f00 * f10;
            m00 = f10 * f20 + f21 * f01 * f11;
            m10 = f21 * f00;
            m20 = f11 * f20 - f21 * f01 * f10;
            m01 = m12 * m20 - m10 * m22;
            m11 = m22 * m00 - m20 * m02;
            m21 = m02 * m10 - m00 * m12;
        }
        // Adds c - Rc to the translation so the rotation turns about the pivot; with no rotation
        // this adds nothing.
        if (piv) {
            float f, f0;
            f0 = cx - m00 * cx;
            f = f0 - m01 * cy;
            m03 = f - m02 * cz + m03;
            f = cy - m10 * cx;
            f0 = f - m11 * cy;
            m13 = f0 - m12 * cz + m13;
            f0 = cz - m20 * cx;
            f = f0 - m21 * cy;
            m23 = f - m22 * cz + m23;
        }
        m4x3[0] = m00;
        m4x3[1] = m01;
        m4x3[2] = m02;
        m4x3[3] = m03;
        m4x3[4] = m10;
        m4x3[5] = m11;
        m4x3[6] = m12;
        m4x3[7] = m13;
        m4x3[8] = m20;
        m4x3[9] = m21;
        m4x3[10] = m22;
        m4x3[11] = m23;

        return m4x3;
    }

    /**
     * Writes a rotation of angle radians about the axis into the nine rotation entries only;
     * entries 3, 7 and 11 keep whatever the array held. An array whose length is not exactly 12 is
     * replaced.
     */
    static public float[] /* mat4x3 */ toAxisAngle4x3(float ax, float ay, float az, float angle, /* mat4x3 */ float[] m4x3) {

        if (m4x3 == null || m4x3.length != 12) {
            m4x3 = new float[12];
        }

        // normalize axis
        double rsq = (1 / Math.sqrt(ax * ax + ay * ay + az * az));
        ax *= rsq;
        ay *= rsq;
        az *= rsq;

        // precompute trig functions for angle
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float omc = 1 - c;

        m4x3[0] = ax * ax * omc + c;
        m4x3[5] = ay * ay * omc + c;
        m4x3[10] = az * az * omc + c;

        float t1 = ax * ay * omc;
        float t2 = az * s;
        m4x3[1] = t1 - t2;
        m4x3[4] = t1 + t2;
        t1 = ax * az * omc;
        t2 = ay * s;
        m4x3[2] = t1 + t2;
        m4x3[8] = t1 - t2;
        t1 = ay * az * omc;
        t2 = ax * s;
        m4x3[6] = t1 - t2;
        m4x3[9] = t1 + t2;

        return m4x3;
    }

    /**
     * viewMat must already hold at least 15 elements, because the array returned by to4x3view is
     * discarded and MSCALE, MCX and MCY are written to viewMat directly.
     */
    static public void toView(
            float cx, float cy, float cz,
            float th, float ph, float ps,
            float D, float fov, float viewAspect,
            float vWidth, float vWidth2,
            float pivCX, float pivCY,
            float cCX, float cCY,
            float[] viewMat) {

        to4x3view(
                cx, cy, cz,
                th, ph, ps,
                viewMat);

        viewMat[11] += D;

        float scale = ViewRuntime.FOVToScale(fov);

        // The distances from the pivot to the nearer horizontal and vertical edges, the widest
        // extent that stays symmetric around it.
        float useW = Math.min(vWidth - pivCX, pivCX);
        float useH = Math.min(vWidth2 - pivCY, pivCY);

        float modelAspect = useW / useH;
        float adjustX = (useW + useW) / vWidth;
        float adjustY = (useH + useH) / vWidth2;
        // The axis that is relatively too wide is shrunk: for 800x600 pivoted at (400, 300) both
        // adjusts start at 1, and viewAspect 1 cuts adjustX to 0.75, which also scales MSCALE.
        if (viewAspect < modelAspect) {
            adjustX *= viewAspect / modelAspect;
        } else if (viewAspect != modelAspect) {
            adjustY *= modelAspect / viewAspect;
        }

        // cCX is measured in usable spans with 0.5 at the pivot; in that example cCX = 0.5 gives
        // MCX = 400 / 800 = 0.5.
        viewMat[MCX] = (adjustX * (cCX - 0.5f)) + pivCX / vWidth;
        viewMat[MCY] = (adjustY * (cCY - 0.5f)) + pivCY / vWidth2;

        scale *= adjustX;
        viewMat[MSCALE] = scale;
    }

    public static float[] compose(float[] a, float[] b) {
        return compose(a, b, null);
    }

    /**
     * Multiplies m1 by m2 as 4x4 matrices with bottom row (0, 0, 0, 1), so m2 applies first. When
     * the output is m1, or else m2, that input is cloned so the writes do not disturb later reads.
     */
    public static float[] compose(float[] m1, float[] m2, float[] m) {
        if (m == null || m.length < 12) {
            m = new float[12];
        } else if (m == m1) {
            m1 = m1.clone();
        } else if (m == m2) {
            m2 = m2.clone();
        }

        for (int row = 0; row <= 8; row += 4) {
            for (int col = 0; col <= 3; col++) {
                m[row + col] =
                        m1[row + 0] * m2[col + 0] + m1[row + 1] * m2[col + 4] + m1[row + 2] * m2[col + 8];
            }
            // Supplies the implicit 1 of m2's bottom row for column 3, which the three-term sum
            // above leaves out.
            m[row + 3] += m1[row + 3];
        }
        return m;
    }

    /**
     * returns TRUE if m1 and m2 are within threshold
     */
    public static final boolean nearlyEqual(float[] m1, float[] m2, float threshold) {
        if (m1 == null || m2 == null) {
            return false;
        }
        // Bounds are inclusive: with threshold 0.01 a difference of exactly 0.01 still matches;
        // only entries 0 to 11 are compared.
        float nep = -threshold;
        float pep = threshold;
        for (int i = 0; i < 12; i++) {
            float d = m1[i] - m2[i];
            if ((nep > d) || (pep < d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Transforms a point including translation into res[idx] through res[idx + 2]; the NP variants
     * drop the translation, as for directions.
     */
    public static final void matMul(float vx, float vy, float vz, float[] mat4x3, float[] res, int idx) {
        res[idx] = vx * mat4x3[0] + vy * mat4x3[1] + vz * mat4x3[2] + mat4x3[3];
        res[idx + 1] = vx * mat4x3[4] + vy * mat4x3[5] + vz * mat4x3[6] + mat4x3[7];
        res[idx + 2] = vx * mat4x3[8] + vy * mat4x3[9] + vz * mat4x3[10] + mat4x3[11];
    }

    public static final void matMulNP(float vx, float vy, float vz, float[] mat4x3, float[] res, int idx) {
        res[idx] = vx * mat4x3[0] + vy * mat4x3[1] + vz * mat4x3[2];
        res[idx + 1] = vx * mat4x3[4] + vy * mat4x3[5] + vz * mat4x3[6];
        res[idx + 2] = vx * mat4x3[8] + vy * mat4x3[9] + vz * mat4x3[10];
    }

    /**
     * Subtracts the translation and multiplies by the rotation's transpose, which undoes matMul
     * only when the 3x3 part is a pure rotation.
     */
    public static final void matMulInverse(float vx, float vy, float vz, float[] mat4x3, float[] res, int idx) {
        vx = vx - mat4x3[3];
        vy = vy - mat4x3[7];
        vz = vz - mat4x3[11];
        res[idx] = vx * mat4x3[0] + vy * mat4x3[4] + vz * mat4x3[8];
        res[idx + 1] = vx * mat4x3[1] + vy * mat4x3[5] + vz * mat4x3[9];
        res[idx + 2] = vx * mat4x3[2] + vy * mat4x3[6] + vz * mat4x3[10];
    }

    public static final void matMulInverseNP(float vx, float vy, float vz, float[] mat4x3, float[] res, int idx) {
        res[idx] = vx * mat4x3[0] + vy * mat4x3[4] + vz * mat4x3[8];
        res[idx + 1] = vx * mat4x3[1] + vy * mat4x3[5] + vz * mat4x3[9];
        res[idx + 2] = vx * mat4x3[2] + vy * mat4x3[6] + vz * mat4x3[10];
    }


    public static final float[] matMul(float vx, float vy, float vz, float[] mat4x3, float[] res) {
        if (res == null || res.length < 3) {
            res = new float[3];
        }
        matMul(vx, vy, vz, mat4x3, res, 0);
        return res;
    }

    /**
     * Inverts under the same pure-rotation condition; a length other than exactly 12 is replaced,
     * so a 15-element view array yields a new array.
     */
    public static float[] invert(float[] m1, float[] m) {
        if (m == null || m.length != 12) {
            m = new float[12];
        } else if (m == m1) {
            m1 = m1.clone();
        }

        // The new translation goes into m[0..2] and moves to slots 3, 7 and 11 before the
        // transpose overwrites m[0..2].
        matMulInverseNP(-m1[3], -m1[7], -m1[11], m1, m, 0);
        m[3] = m[0];
        m[7] = m[1];
        m[11] = m[2];
        m[0] = m1[0];
        m[1] = m1[4];
        m[2] = m1[8];
        m[4] = m1[1];
        m[5] = m1[5];
        m[6] = m1[9];
        m[8] = m1[2];
        m[9] = m1[6];
        m[10] = m1[10];

        return m;
    }

    /**
     * Writes at toIndex the Euler angles, in degrees, of the orientation a fraction alpha along
     * the shortest rotation from the first triple to the second.
     */
    public final static void interpolateByMinAngle(float th0, float ph0, float ps0,
                                                   float th1, float ph1, float ps1,
                                                   float[] thola, float[] phola, float[] psola, int toIndex,
                                                   float alpha) {

        double a00, a01, a02, a10, a11, a12, a20, a21, a22;
        double b00, b01, b02, b10, b11, b12, b20, b21, b22;
        double c00, c01, c02, c10, c11, c12, c20, c21, c22;

        {
            double phi = (double) (ph0 * (float) (Math.PI / 180.0f));
            double the = (double) (th0 * (float) (Math.PI / 180.0f));
            double psi = (double) (ps0 * (float) (Math.PI / 180.0f));

            double f00 = Math.cos(phi);
            double f01 = Math.sin(phi);
            double f10 = Math.cos(the);
            double f11 = Math.sin(the);
            double f20 = Math.cos(psi);
            double f21 = Math.sin(psi);
            a20 = -f00 * f11;
            a21 = f01;
            a22 = f00 * f10;
            a00 = f10 * f20 + f21 * f01 * f11;
            a01 = f21 * f00;
            a02 = f11 * f20 - f21 * f01 * f10;
            a10 = a21 * a02 - a01 * a22;
            a11 = a22 * a00 - a02 * a20;
            a12 = a20 * a01 - a00 * a21;
        }
        {
            double phi = (double) (ph1 * (float) (Math.PI / 180.0f));
            double the = (double) (th1 * (float) (Math.PI / 180.0f));
            double psi = (double) (ps1 * (float) (Math.PI / 180.0f));

            double f00 = Math.cos(phi);
            double f01 = Math.sin(phi);
            double f10 = Math.cos(the);
            double f11 = Math.sin(the);
            double f20 = Math.cos(psi);
            double f21 = Math.sin(psi);
            b20 = -f00 * f11;
            b21 = f01;
            b22 = f00 * f10;
            b00 = f10 * f20 + f21 * f01 * f11;
            b01 = f21 * f00;
            b02 = f11 * f20 - f21 * f01 * f10;
            b10 = b21 * b02 - b01 * b22;
            b11 = b22 * b00 - b02 * b20;
            b12 = b20 * b01 - b00 * b21;
        }

        // C = A^T B, the relative rotation with A C = B; both were built in to4x3view's row
        // layout.
        c00 = a00 * b00 + a10 * b10 + a20 * b20;
        c01 = a00 * b01 + a10 * b11 + a20 * b21;
        c02 = a00 * b02 + a10 * b12 + a20 * b22;
        c10 = a01 * b00 + a11 * b10 + a21 * b20;
        c11 = a01 * b01 + a11 * b11 + a21 * b21;
        c12 = a01 * b02 + a11 * b12 + a21 * b22;
        c20 = a02 * b00 + a12 * b10 + a22 * b20;
        c21 = a02 * b01 + a12 * b11 + a22 * b21;
        c22 = a02 * b02 + a12 * b12 + a22 * b22;

        // Cosine from the trace and sine from half the antisymmetric part's length; as sin is
        // never negative, the angle lies between 0 and pi, the shorter way round.
        double cos = 0.5 * (c00 + c11 + c22 - 1);
        double sin;

        double ax = c21 - c12;
        double ay = c02 - c20;
        double az = c10 - c01;
        sin = (double) (0.5 * Math.sqrt(ax * ax + ay * ay + az * az));

        double angle = Math.atan2(sin, cos);

        if (angle == -Math.PI) {
            angle = Math.PI;
        }

        angle *= alpha;


        // normalize axis
        double n = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis means equal orientations (or, in exact arithmetic, a half-turn apart); the
        // start angles are written unchanged.
        if (Math.abs(n) == 0) {
            thola[toIndex] = th0;
            psola[toIndex] = ps0;
            phola[toIndex] = ph0;
            System.err.println("zero-div");
            return;
        }
        n = (1 / n);
        ax *= n;
        ay *= n;
        az *= n;

        // precompute trig functions for angle
        double c = (double) Math.cos(angle);
        double s = (double) Math.sin(angle);
        double omc = 1 - c;

        // Rebuilds C as the rotation by the scaled angle, with the same formulas as
        // toAxisAngle4x3.
        c00 = ax * ax * omc + c;
        c11 = ay * ay * omc + c;
        c22 = az * az * omc + c;

        double t1 = (double) (ax * ay * omc);
        double t2 = (double) (az * s);
        c01 = t1 - t2;
        c10 = t1 + t2;
        t1 = (double) (ax * az * omc);
        t2 = (double) (ay * s);
        c02 = t1 + t2;
        c20 = t1 - t2;
        t1 = (double) (ay * az * omc);
        t2 = (double) (ax * s);
        c12 = t1 - t2;
        c21 = t1 + t2;

        // Only the five entries of A C needed for Euler extraction are computed; a01 is
        // overwritten before a11, which does not read it.
        a01 = a00 * c01 + a01 * c11 + a02 * c21;
        a11 = a10 * c01 + a11 * c11 + a12 * c21;
        b20 = a20 * c00 + a21 * c10 + a22 * c20;
        b21 = a20 * c01 + a21 * c11 + a22 * c21;
        b22 = a20 * c02 + a21 * c12 + a22 * c22;

        double th = Math.atan2(-b20, b22);
        double ps = Math.atan2(a01, a11);
        double ph = Math.asin(b21);

        // An exact ±pi in th or ps zeroes both and mirrors ph, since (pi, ph, pi) names the same
        // rotation as (0, pi - ph, 0); ph = 30 degrees becomes 150.
        if (th == Math.PI || th == -Math.PI || ps == Math.PI || ps == -Math.PI) {
            th = ps = 0;
            if (ph < 0) {
                ph = -Math.PI - ph;
            } else {
                ph = Math.PI - ph;
            }
        } else {
            // The comparison matches both zeros, so a negative zero is stored as positive.
            if (th == -0.0f) {
                th = 0.0f;
            }
            if (ps == -0.0f) {
                ps = 0.0f;
            }
        }

        thola[toIndex] = (float) th / (float) (Math.PI / 180.0f);
        phola[toIndex] = (float) ph / (float) (Math.PI / 180.0f);
        psola[toIndex] = (float) ps / (float) (Math.PI / 180.0f);
    }

    /**
     * Reads th, ph, ps in degrees from a matrix in to4x3's column layout; entries 2, 10, 6, 4 and
     * 5 match b20, b22, b21, a01 and a11 in interpolateByMinAngle.
     */
    public static float[] toEulerAngles(float[] m, float[] angles) {
        if (angles == null || angles.length != 3) {
            angles = new float[3];
        }

        double th = Math.atan2(-m[2], m[10]);
        double ph = Math.asin(m[6]);
        double ps = Math.atan2(m[4], m[5]);

        if (th == Math.PI || th == -Math.PI || ps == Math.PI || ps == -Math.PI) {
            th = ps = 0;
            if (ph < 0) {
                ph = -Math.PI - ph;
            } else {
                ph = Math.PI - ph;
            }
        } else {
            if (th == -0.0) {
                th = 0.0;
            }
            if (ps == -0.0) {
                ps = 0.0;
            }
        }

        angles[0] = (float) th / (float) (Math.PI / 180.0f);
        angles[1] = (float) ph / (float) (Math.PI / 180.0f);
        angles[2] = (float) ps / (float) (Math.PI / 180.0f);
        return angles;
    }

    /**
     * Rows are separated by a space and entries by a comma, inside one pair of brackets.
     */
    static public String toString4x3(float[] tm) {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("[").append(tm[0]).append(", ").append(tm[1]).append(", ").append(tm[2]).append(", ").append(tm[3]);
        buf.append(" ").append(tm[4]).append(", ").append(tm[5]).append(", ").append(tm[6]).append(", ").append(tm[7]);
        buf.append(" ").append(tm[8]).append(", ").append(tm[9]).append(", ").append(tm[10]).append(", ").append(tm[11]).append("]");
        return buf.toString();
    }
}
