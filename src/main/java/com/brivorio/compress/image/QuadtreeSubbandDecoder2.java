/*
 * Decodes one rectangular block of wavelet coefficients by splitting it recursively into halves or
 * quadrants. It writes the dequantized values into an int or short array whose rows are scanWidth
 * apart. init reads the quantizer step and, when noise is enabled, a noise histogram. decode then
 * optionally fills the block with pseudo-random noise drawn from that histogram and, when
 * waveletNoise is at most 1, decodes the tree over it. Split flags are read from the BitReader
 * obtained from the StreamDecoder, and leaf values come from the StreamDecoder itself. Short
 * output is scaled by sharpenValue / sharpenDivisor, and with an ROI mask, leaves inside the ROI
 * use a smaller step.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.StreamDecoder;

import java.io.IOException;

public class QuadtreeSubbandDecoder2 {

    private int sharpenValue = 100;
    private int sharpenDivisor = 100;
    /**
     * TEST is static, so setTestMode switches trace output for every instance at once.
     */
    public static boolean TEST = false;
    private int waveletNoise = 0;
    private int intCoefficients[];
    private short shortCoefficients[];
    private int originX;
    private int originY;
    private int blockWidth;
    private int blockHeight;
    private int scanWidth;
    private StreamDecoder dataDecoder;
    private BitReader bitStream;
    private int multiplier = 1;
    private int stripY = 0;
    private boolean flagSet = false;
    private RoiMaskDecoder roiMask;
    private int quantizerStep;
    private int noiseDistribution[];
    private int noiseMin;
    private int noiseMax;
    private int roiScale;
    private int roiEnhancement;

    /**
     * bitStream is only set when a StreamDecoder is given, and both init and decode read from it.
     */
    public QuadtreeSubbandDecoder2(int waveletCoef[], int OriginX, int OriginY, int BlockWidth, int BlockHeight, int ScanWidth, StreamDecoder DataDecoder, RoiMaskDecoder roiMask, int roiScale, int roiEnhancement) throws IOException {
        this.intCoefficients = waveletCoef;
        this.originX = OriginX;
        this.originY = OriginY;
        this.blockWidth = BlockWidth;
        this.blockHeight = BlockHeight;
        this.scanWidth = ScanWidth;
        this.dataDecoder = DataDecoder;
        if (this.dataDecoder != null) {
            this.bitStream = dataDecoder.getBitStream();
        }
        this.roiMask = roiMask;
        this.roiScale = roiScale;
        this.roiEnhancement = roiEnhancement;
    }

    public QuadtreeSubbandDecoder2(short waveletCoef[], int OriginX, int OriginY, int BlockWidth, int BlockHeight, int ScanWidth, StreamDecoder DataDecoder, RoiMaskDecoder roiMask, int roiScale, int roiEnhancement) throws IOException {
        // Passing a null int array makes every write go to shortCoefficients, because the decode
        // paths test intCoefficients for null.
        this((int[]) null, OriginX, OriginY, BlockWidth, BlockHeight, ScanWidth, DataDecoder, roiMask, roiScale, roiEnhancement);
        this.shortCoefficients = waveletCoef;
    }

    public QuadtreeSubbandDecoder2(short waveletCoef[], int OriginX, int OriginY, int BlockWidth, int BlockHeight, int ScanWidth, StreamDecoder DataDecoder) throws IOException {
        this((int[]) null, OriginX, OriginY, BlockWidth, BlockHeight, ScanWidth, DataDecoder, null, 0, 0);
        this.shortCoefficients = waveletCoef;
    }

    public void setTestMode(boolean Test) {
        this.TEST = Test;
    }

    public void setWaveletNoise(int waveletNoise) {
        this.waveletNoise = waveletNoise;
    }

    public void setSharpen(int sharpenValue, int sharpenDivisor) {
        this.sharpenValue = sharpenValue;
        this.sharpenDivisor = sharpenDivisor;
    }

    private void readHeader() throws IOException {
        // The step is an 8-bit value, so it lies between 0 and 255.
        quantizerStep = bitStream.readBits(8);
        if (TEST) {
            System.out.println("SubbandDecoderQuadtreeJWL.decode quantizerStep=" + quantizerStep
                    + " WAVELET_NOISE=" + waveletNoise);
        }
        if (waveletNoise > 0) {
            noiseMin = bitStream.readBits(8);
            // sign-extend the 8-bit value
            if ((noiseMin & 0x80) != 0) {
                noiseMin |= 0xFFFFFF00;
            }
            if (TEST) {
                System.out.println("SubbandDecoderQuadtreeJWL.decode noiseMin=" + noiseMin);
            }
            noiseMax = bitStream.readBits(8);
            if (TEST) {
                System.out.println("SubbandDecoderQuadtreeJWL.decode noiseMax=" + noiseMax);
            }
            int len = bitStream.readBits(8);
            // The table has one slot for each value from noiseMin to noiseMax. For example, -3 to
            // 3 gives 7 slots. Only the first len slots are read, and the rest stay 0.
            noiseDistribution = new int[noiseMax - noiseMin + 1];
            for (int j = 0; j < len; j++) {
                noiseDistribution[j] = bitStream.readBits(8);
                if (TEST) {
                    System.out.println("SubbandDecoderQuadtreeJWL.decode waveletNoiseDistribution[j]=" + noiseDistribution[j]);
                }
            }
        }
    }

    /**
     * init must run before decode(x0, y0, w, h), because it sets quantizerStep and the noise
     * table. The no-argument decode runs both steps.
     */
    public void init() throws IOException {
        readHeader();
    }

    public void decode() throws IOException {
        init();
        decode(originX, originY, blockWidth, blockHeight);
    }

    public void setStripY(int stripY) {
        this.stripY = stripY;
    }

    public final void decode(int x0, int y0, int w, int h) throws IOException {
        // With noise enabled, the block is first filled with noise. When waveletNoise is 1,
        // decoded leaves then overwrite their coefficients and the rest keep noise. Above 1, only
        // noise is written.
        if (waveletNoise > 0) {
            addWaveletNoise(noiseDistribution, x0, y0, w, h, scanWidth);
        }
        if (waveletNoise <= 1) {
            decode(true, x0, y0, w, h);
        }

    }

    /**
     * When allOnes is true, a quadrant split first reads a single bit that can mark all four
     * children present at once. The half splits always pass false to their children.
     */
    public final void decode(boolean allOnes, int x0, int y0, int w, int h) throws IOException {
        if (TEST) {
            System.out.println("DecoderQuadTree: " + x0 + " " + y0 + " " + w + " " + h + " scan=" + scanWidth + " quantizerStep=" + quantizerStep);
        }
        int pixelPattern;
        int q;
        if (w == 1 && h == 1) {
            q = dataDecoder.decodeData(true);
            if (TEST) {
                System.out.println("DecoderQuadTree: q=" + q);
            }

            // Under DEAD_ZONE, positive levels are pushed up by one, so 2 becomes 3; zero and
            // negative values stay as they are.
            if (Quantizer2.DEAD_ZONE && q > 0) {
                q++;
            }

            if (this.intCoefficients != null) {
                intCoefficients[y0 * scanWidth + x0] = q * quantizerStep;
            } else {
                if (roiMask == null) {
                    // For example, q = 3, step 10 and sharpen 120/100 give 3 * 10 * 120 / 100 =
                    // 36; the cast to short then truncates to 16 bits.
                    shortCoefficients[y0 * scanWidth + x0] = (short) (q * quantizerStep * sharpenValue / sharpenDivisor);
                } else {
                    int qs = quantizerStep;
                    // The ROI lookup uses the offset from the block origin scaled by roiScale,
                    // plus stripY vertically. The step is divided by roiEnhancement and kept at
                    // least 1; for example, 10 / 4 gives 2.
                    if (roiMask.belongsToROI((x0 - originX) * roiScale, stripY + (y0 - originY) * roiScale)) {
                        qs = qs / roiEnhancement;
                        if (qs == 0) {
                            qs = 1;
                        }
                    }
                    if (TEST) {
                        System.out.println("DecoderQuadTree: qs=" + qs + " decoded=" + q * qs);
                    }
                    shortCoefficients[y0 * scanWidth + x0] = (short) (q * qs * sharpenValue / sharpenDivisor);
                }
            }

        } else if (w == 1 || h / w >= 2) {
            int h1 = (h + 1) / 2;
            int h2 = h - h1;

            int y1 = y0 + h1;

            pixelPattern = bitStream.readBits(2);

            if ((pixelPattern & 2) != 0) {
                decode(false, x0, y0, w, h1);
            }
            if ((pixelPattern & 1) != 0) {
                decode(false, x0, y1, w, h2);
            }
        } else if (h == 1 || w / h >= 2) {
            int w1 = (w + 1) / 2;
            int w2 = w - w1;

            int x1 = x0 + w1;

            pixelPattern = bitStream.readBits(2);

            if ((pixelPattern & 2) != 0) {
                decode(false, x0, y0, w1, h);
            }
            if ((pixelPattern & 1) != 0) {
                decode(false, x1, y0, w2, h);
            }
        } else {
            // Quadrant bits are 8 for top-left, 4 for top-right, 2 for bottom-left and 1 for
            // bottom-right; absent quadrants are not written at all.
            int w1 = (w + 1) / 2;
            int w2 = w - w1;
            int h1 = (h + 1) / 2;
            int h2 = h - h1;

            int x1 = x0 + w1;
            int y1 = y0 + h1;

            // A 1 bit means all four children are present, and they stay in this mode. A 0 bit
            // switches this node and all nodes below it to explicit 4-bit patterns.
            if (allOnes) {
                // a single bit tells whether all four quadrants are present
                if (bitStream.readBit() == 1) {
                    pixelPattern = 15;
                } else {
                    allOnes = false;
                    pixelPattern = bitStream.readBits(4);
                }
            } else {
                pixelPattern = bitStream.readBits(4);
            }

            if ((pixelPattern & 8) != 0) {
                decode(allOnes, x0, y0, w1, h1);
            }
            if ((pixelPattern & 4) != 0) {
                decode(allOnes, x1, y0, w2, h1);
            }
            if ((pixelPattern & 2) != 0) {
                decode(allOnes, x0, y1, w1, h2);
            }
            if ((pixelPattern & 1) != 0) {
                decode(allOnes, x1, y1, w2, h2);
            }
        }

    }

    /**
     * If any histogram bin is 95 or more, or all bins are zero, no noise is written. Otherwise
     * each value noiseMin + j is repeated distr[j] times in a lookup table, so distr {2, 1} with
     * noiseMin -1 gives {-1, -1, 0}. Each coefficient gets a uniform pick from the table times
     * waveletNoise * sharpenValue / sharpenDivisor. The block is filled from bottom-right to
     * top-left, and that order fixes which random value each coefficient receives.
     */
    private void addWaveletNoise(int distr[], int x0, int y0, int w, int h, int scanWidth) {
        int sum = 0;
        int min = noiseMin;
        for (int j = 0; j < distr.length; j++) {
            if (distr[j] >= 95) {
                return;
            }
            sum += distr[j];
        }
        if (sum == 0) {
            return;
        }
        int noise[] = new int[sum];
        int ind = 0;
        for (int j = 0; j < distr.length; j++) {
            for (int k = 0; k < distr[j]; k++) {
                noise[ind++] = min;
            }
            min++;
        }
        int n = noise.length;
        int noiseMultiplier = (waveletNoise) * sharpenValue / sharpenDivisor;
        for (int y = y0 + h - 1; y >= y0; y--) {
            for (int x = x0 + w - 1; x >= x0; x--) {
                if (this.intCoefficients != null) {
                    intCoefficients[y * scanWidth + x] = noise[nextRandom(n)] * noiseMultiplier;
                } else {
                    shortCoefficients[y * scanWidth + x] = (short) (noise[nextRandom(n)] * noiseMultiplier);
                }
            }
        }

    }
    /**
     * The seed is per instance and starts at 7919, so each decoder produces the same sequence from
     * its first call.
     */
    private int rand_seed = 7919;

    private int nextRandom(int n) {
        // The seed stays between 0 and 714024. The largest intermediate, 1366 * 714024 + 150889,
        // is about 975 million, which fits in an int without overflow.
        rand_seed = (1366 * rand_seed + 150889) % 714025;
        return rand_seed % n;
    }
}
