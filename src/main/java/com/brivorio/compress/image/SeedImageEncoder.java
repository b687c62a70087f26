/*
 * Entropy-codes the rounded values of three or four float coefficient planes into a byte array.
 * Each plane is scanned row by row using stride. The first row and column are coded as they are,
 * and every other sample as its difference from a median edge-detector prediction. Plane 0 goes to
 * one IntervalEncoder2 and the remaining planes to a second; both are then written in that order
 * through one BitWriter. The bytes are returned and kept for getEncodedlength. restoreCoeffs
 * rounds the planes in place to the same integers that were coded.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class SeedImageEncoder {

    private float[] coeffPlane0;
    private float[] coeffPlane1;
    private float[] coeffPlane2;
    private float[] coeffPlane3;
    private int stride;
    private int width;
    private int height;
    private int transformLevel;
    private byte[] encodedSeed;
    private byte[] spareBytes;

    public SeedImageEncoder(int transformLevel, float coeffPlane0[],
            float coeffPlane1[], float coeffPlane2[], float coeffPlane3[],
            int width, int height, int stride) {
        this.transformLevel = transformLevel;
        this.coeffPlane0 = coeffPlane0;
        this.coeffPlane1 = coeffPlane1;
        this.coeffPlane2 = coeffPlane2;
        this.coeffPlane3 = coeffPlane3;
        this.stride = stride;
        this.width = width;
        this.height = height;
    }

    public byte[] encodeSeedImage() {

        int len = 1;
        int signBits = 0;
        IntervalEncoder2 encoder0 = null;
		IntervalEncoder2 encoder1 = null;
        IntervalEncoder2 test0 = new IntervalEncoder2(6);
        IntervalEncoder2 test1 = new IntervalEncoder2(6);

        // the first plane has its own encoder, the others share one
        encodePlane(coeffPlane0, test0, width, height);
        encodePlane(coeffPlane1, test1, width, height);
        encodePlane(coeffPlane2, test1, width, height);
        if (coeffPlane3 != null) {
			encodePlane(coeffPlane3, test1, width, height);
		}
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        BitWriter writer = new BitWriter(dout);
        // An exception while writing is printed to standard output and not rethrown, and the bytes
        // that were written so far are still returned.
        try {

            test0.encode(writer);
            test1.encode(writer);
            
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        encodedSeed = bout.toByteArray();
        len = encodedSeed.length;

        return encodedSeed;
    }

    private void encodePlane(float coef[], IntervalEncoder2 encoder, int width, int height) {

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Neighbours are rounded in the same way, so both the prediction and the residual
                // work on integers.
                int v = Math.round(coef[y * stride + x]);
                // Samples in the first row or the first column have no full set of neighbours and
                // are coded as they are.
                if (y < 1 || x < 1) {
                    encoder.put(v);
                } else {
                    // median edge detector prediction from left, upper-left and upper neighbours
                    int A = Math.round(coef[y * stride + x - 1]);
                    int B = Math.round(coef[(y - 1) * stride + x - 1]);
                    int C = Math.round(coef[(y - 1) * stride + x]);
                    int predicted;
                    // If B is at least both A and C, the smaller of A and C is used; if B is at
                    // most both, the larger. Otherwise the gradient A - B + C is used. For
                    // example, A = 10, B = 12, C = 7 predicts 7, and A = 10, B = 12, C = 14
                    // predicts 12.
                    if (B >= A && B >= C) {
                        predicted = (A < C ? A : C);
                    } else if (B <= A && B <= C) {
                        predicted = (A > C ? A : C);
                    } else {
                        predicted = A - B + C;
                    }
                    encoder.put(v - predicted);
                }
            }
        }
    }

    /**
     * Only the width by height area is rounded, and any stride padding is left unchanged.
     */
    public void restoreCoeffs() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                coeffPlane0[y * stride + x] = Math.round(coeffPlane0[y * stride + x]);
                coeffPlane1[y * stride + x] = Math.round(coeffPlane1[y * stride + x]);
                coeffPlane2[y * stride + x] = Math.round(coeffPlane2[y * stride + x]);
                if (coeffPlane3 != null) {
                    coeffPlane3[y * stride + x] = Math.round(coeffPlane3[y * stride + x]);
                }
            }
        }
    }

    /**
     * This is valid only after encodeSeedImage has run, because encodedSeed is set there.
     */
    public int getEncodedlength() {
        return encodedSeed.length;
    }
}
