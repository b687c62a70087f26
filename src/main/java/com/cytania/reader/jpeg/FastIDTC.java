/*
 * Reconstructs 8x8 sample blocks from frequency coefficients with a separable inverse DCT. Each
 * public method runs the one-dimensional idct1d over the eight rows into blockBuffer, then over
 * columns, and converts each result to a sample shifted up by 128. The Speed methods shrink the
 * output for a scale factor by transforming only every scale-th column and keeping every scale-th
 * output. The Quality methods transform the full block and fold it into the smaller output by
 * integer division of the indices. All methods reuse the instance's scratch arrays, so calls on
 * one instance must not overlap, and overloads differ only in array element type.
 */
package com.cytania.reader.jpeg;

import java.util.Vector;

public class FastIDTC
{
    /**
     * Constants used by the rotations in idct1d; cosQuarterPi and cosQuarterPiB hold the same
     * value.
     */
    static final double cosQuarterPi = Math.cos(Math.PI / 4);
    static final double cosOddDifference = Math.cos(Math.PI / 8) -
            Math.cos(3 * Math.PI / 8);
    static final double cosQuarterPiB = Math.cos(Math.PI / 4);
    static final double cosOddSum = Math.cos(Math.PI / 8) +
            Math.cos(3 * Math.PI / 8);
    static final double cosThreeEighthsPi = Math.cos(3 * Math.PI / 8);
    static double[][] basisTable = new double[8][8];
    static double[] scaleFactors = new double[8];
    /**
     * Per-instance scratch arrays shared by every call, so each call overwrites what the previous
     * one left.
     */
    double[] workBuffer = new double[8];
    double[][] blockBuffer = new double[8][8];
    Vector pending = new Vector(3);
    double[] rowBuffer = new double[8];
    double[] outBuffer = new double[8];

    static
    {
        for (int k = 0; k < 8; k++)
        {
            // Scale for frequency k is 2cos(k*pi/16), e.g. k = 4 gives 2cos(pi/4), about 1.414.
            scaleFactors[k] =
                    2.0 * Math.cos(k * (Math.PI / 8) / 2.0);
        }
        // For k = 0 the loop gives 2, which becomes 2 / 2 * sqrt(2) = sqrt(2).
        scaleFactors[0] =
                scaleFactors[0] / 2.0 * Math.sqrt(2.0);
    }

    // 8-point inverse DCT of c, result written into s
    double[] idct1d(double c[], double s[])
    {
        // Divides out the per-frequency scale first; c is only read, and all intermediate values
        // live in workBuffer.
        for (int k = 0; k < 8; k++)
        {
            workBuffer[k] = c[k] / scaleFactors[k];
        }

        // Odd part: the coefficient pairs (5,3) and (1,7) become sums and differences in place.
        double t1 = workBuffer[5] - workBuffer[3];
        double t2 = workBuffer[1] + workBuffer[7];
        double t3 = workBuffer[1] - workBuffer[7];
        double t4 = workBuffer[5] + workBuffer[3];

        workBuffer[5] = t1;
        workBuffer[1] = t2;
        workBuffer[7] = t3;
        workBuffer[3] = t4;

        // Even part: the same butterfly for coefficients 2 and 6.
        double t5 = workBuffer[2] - workBuffer[6];
        double t6 = workBuffer[2] + workBuffer[6];
        workBuffer[2] = t5;
        workBuffer[6] = t6;

        double t7 = workBuffer[1] - workBuffer[3];
        double t8 = workBuffer[1] + workBuffer[3];
        workBuffer[1] = t7;
        workBuffer[3] = t8;

        workBuffer[2] *= cosQuarterPi;

        // t10 is shared by both rotated outputs, so the rotation takes three multiplications
        // instead of four. Expanding with the values from before this step gives w5 =
        // -cos(pi/8)*w5 - cos(3pi/8)*w7 and w7 = -cos(3pi/8)*w5 + cos(pi/8)*w7.
        double t10 = -cosThreeEighthsPi * (workBuffer[5] + workBuffer[7]);

        workBuffer[5] = t10 - cosOddDifference * workBuffer[5];
        workBuffer[1] *= cosQuarterPiB;
        workBuffer[7] = t10 + cosOddSum * workBuffer[7];

        double t11 = workBuffer[0] + workBuffer[4];
        double t12 = workBuffer[0] - workBuffer[4];

        workBuffer[0] = t11;
        workBuffer[4] = t12;

        workBuffer[6] += workBuffer[2];


        // Merges the DC/4 butterfly with the even rotation into the four even terms.
        double t9 = workBuffer[0] + workBuffer[6];
        double t13 = workBuffer[2] + workBuffer[4];
        double t14 = workBuffer[4] - workBuffer[2];
        double t15 = workBuffer[0] - workBuffer[6];

        workBuffer[0] = t9;
        workBuffer[4] = t13;
        workBuffer[2] = t14;
        workBuffer[6] = t15;


        workBuffer[3] += workBuffer[7];
        workBuffer[7] += workBuffer[1];
        workBuffer[1] -= workBuffer[5];
        workBuffer[5] = -workBuffer[5];

        // Output k and output 7-k are the sum and the difference of one even and one odd term.
        // With only c[0] set, every output is c[0]/sqrt(2), twice the orthonormal DCT value, which
        // is why the 2D methods divide by 4 after two passes.
        s[0] = workBuffer[0] + workBuffer[3];
        s[1] = workBuffer[4] + workBuffer[7];
        s[2] = workBuffer[2] + workBuffer[1];
        s[3] = workBuffer[6] + workBuffer[5];
        s[4] = workBuffer[6] - workBuffer[5];
        s[5] = workBuffer[2] - workBuffer[1];
        s[6] = workBuffer[4] - workBuffer[7];
        s[7] = workBuffer[0] - workBuffer[3];

        // Returns s itself, so callers reassign outBuffer without allocating.
        return s;
    }

    // sample = (short) (idct / 4 + 128 + 0.5)
    public short[][] idct2dSpeed(short[][] c, short[][] s, int scale)
    {
        double[] rowBuffer = this.rowBuffer;
        double[][] blockBuffer = this.blockBuffer;

        double[] outBuffer = this.outBuffer;
        // With scale 2, blockEnd is 4: only columns 0, 2, 4, 6 are transformed and only rows 0, 2,
        // 4, 6 of each are kept, giving 4x4. Scale 0 throws ArithmeticException, and a scale above
        // 8 leaves s untouched.
        int blockEnd = 8 / scale;

        // The row pass always covers all 64 coefficients, because each column pass reads a full
        // column of row results.
        for (int row = 0; row < 8; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                rowBuffer[column] = c[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int column = 0; column < 8; column++)
            {
                blockBuffer[row][column] = outBuffer[column];
            }
        }

        for (int column = 0; column < blockEnd; column++)
        {
            for (int row = 0; row < 8; row++)
            {
                rowBuffer[row] = blockBuffer[row][column * scale];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int row = 0; row < blockEnd; row++)
            {
                // The first index of s follows the second index of c. With only DC 80, both passes
                // give 80/2 = 40, then 40/4 + 128 + 0.5 = 138.5, which casts to 138. Results are
                // not limited to 0..255.
                s[column][row] = (short) (outBuffer[row * scale] / 4.0 + 128.0 + 0.5);
            }
        }
        return s;
    }

    public int[][] idct2dSpeed(int[][] c, int[][] s, int scale)
    {
        double[] rowBuffer = this.rowBuffer;
        double[][] blockBuffer = this.blockBuffer;

        double[] outBuffer = this.outBuffer;
        // Same steps and subsampling as the short overload.
        int blockEnd = 8 / scale;

        for (int row = 0; row < 8; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                rowBuffer[column] = c[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int column = 0; column < 8; column++)
            {
                blockBuffer[row][column] = outBuffer[column];
            }
        }

        for (int column = 0; column < blockEnd; column++)
        {
            for (int row = 0; row < 8; row++)
            {
                rowBuffer[row] = blockBuffer[row][column * scale];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int row = 0; row < blockEnd; row++)
            {
                // The cast to short before widening to int wraps values outside the 16-bit range.
                s[column][row] = (short) (outBuffer[row * scale] / 4.0 + 128.0 + 0.5);
            }
        }
        return s;
    }

    public float[][] idct2dSpeed(float[][] c, float[][] s, int scale)
    {
        double[] rowBuffer = this.rowBuffer;
        double[][] blockBuffer = this.blockBuffer;

        double[] outBuffer = this.outBuffer;
        // Same steps as the short overload; the double result passes through short before widening
        // to float.
        int blockEnd = 8 / scale;

        for (int row = 0; row < 8; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                rowBuffer[column] = c[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int column = 0; column < 8; column++)
            {
                blockBuffer[row][column] = outBuffer[column];
            }
        }

        for (int column = 0; column < blockEnd; column++)
        {
            for (int row = 0; row < 8; row++)
            {
                rowBuffer[row] = blockBuffer[row][column * scale];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int row = 0; row < blockEnd; row++)
            {
                s[column][row] = (short) (outBuffer[row * scale] / 4.0 + 128.0 + 0.5);
            }
        }
        return s;
    }

    public short[][] idct2dQuality(short[][] c, short[][] s, int scale)
    {
        double[] rowBuffer = this.rowBuffer;
        double[][] blockBuffer = this.blockBuffer;

        double[] outBuffer = this.outBuffer;
        // Unlike the Speed path, both passes run over the whole block whatever the scale.
        for (int row = 0; row < 8; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                rowBuffer[column] = c[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int column = 0; column < 8; column++)
            {
                blockBuffer[row][column] = outBuffer[column];
            }
        }

        for (int column = 0; column < 8; column++)
        {
            for (int row = 0; row < 8; row++)
            {
                rowBuffer[row] = blockBuffer[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int row = 0; row < 8; row++)
            {
                // Several samples map to one cell of s and the last write wins, so with scale 2
                // cell [i][j] keeps column 2i+1, row 2j+1. s needs 7/scale + 1 entries per
                // dimension, and scale 0 throws here.
                s[column / scale][row / scale] = (short) (outBuffer[row] / 4.0 + 128.0 + 0.5);
            }
        }
        return s;
    }

    public int[][] idct2dQuality(int[][] c, int[][] s, int scale)
    {
        double[] rowBuffer = this.rowBuffer;
        double[][] blockBuffer = this.blockBuffer;

        double[] outBuffer = this.outBuffer;
        // Same full-block passes as the short overload.
        for (int row = 0; row < 8; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                rowBuffer[column] = c[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int column = 0; column < 8; column++)
            {
                blockBuffer[row][column] = outBuffer[column];
            }
        }

        for (int column = 0; column < 8; column++)
        {
            for (int row = 0; row < 8; row++)
            {
                rowBuffer[row] = blockBuffer[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int row = 0; row < 8; row++)
            {
                // The short cast wraps out-of-range values before they are widened back to int.
                s[column / scale][row / scale] = (short) (outBuffer[row] / 4.0 + 128.0 + 0.5);
            }
        }
        return s;
    }

    public float[][] idct2dQuality(float[][] c, float[][] s, int scale)
    {
        double[] rowBuffer = this.rowBuffer;
        double[][] blockBuffer = this.blockBuffer;

        double[] outBuffer = this.outBuffer;
        for (int row = 0; row < 8; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                rowBuffer[column] = c[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int column = 0; column < 8; column++)
            {
                blockBuffer[row][column] = outBuffer[column];
            }
        }

        for (int column = 0; column < 8; column++)
        {
            for (int row = 0; row < 8; row++)
            {
                rowBuffer[row] = blockBuffer[row][column];
            }
            outBuffer = idct1d(rowBuffer, outBuffer);

            for (int row = 0; row < 8; row++)
            {
                // As in the other overloads, the value is cut to short before being stored as
                // float.
                s[column / scale][row / scale] = (short) (outBuffer[row] / 4.0 + 128.0 + 0.5);
            }
        }
        return s;
    }
}
