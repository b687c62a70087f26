/*
 * Stand-in for com.fmsware.gif.rb, the obfuscated NeuQuant colour quantizer
 * (Kohonen self-organising map, A. Dekker 1994) of the fmsware GIF tools, as
 * com.brivorio.compress.image.ColorReducer calls it: BGR bytes in, a palette of
 * netsize colours (1..256) out, and the nearest palette index of a colour.
 */
package com.fmsware.gif;

public class rb {

    private static final int CYCLES = 100;
    private static final double BETA = 1.0 / 1024;
    private static final double GAMMA = 1024.0;
    private static final int[] PRIMES = {499, 491, 487, 503};

    private final byte[] pixels;
    private final int length;
    private final int sample;
    private final int netsize;

    /** neurons: b, g, r as doubles while learning */
    private final double[][] network;
    private final double[] freq;
    private final double[] bias;
    /** final palette as ints, sorted by green for the search */
    private int[][] palette;
    private int[] order;

    public rb(byte[] bgr, int len, int sample, int netsize) {
        this.pixels = bgr;
        this.length = len;
        this.sample = Math.max(1, sample);
        this.netsize = Math.max(1, Math.min(256, netsize));
        // Learning runs in doubles here, whereas NeuQuant works in fixed-point integers, so a
        // trained palette need not match the library's colour for colour.
        network = new double[this.netsize][3];
        freq = new double[this.netsize];
        bias = new double[this.netsize];
        for (int i = 0; i < this.netsize; i++) {
            double v = (this.netsize == 1) ? 128.0 : i * 255.0 / (this.netsize - 1);
            network[i][0] = v;
            network[i][1] = v;
            network[i][2] = v;
            freq[i] = 1.0 / this.netsize;
        }
    }

    /** Trains the network and returns the palette, 3 bytes (b, g, r) per colour. */
    public byte[] process() {
        learn();
        palette = new int[netsize][3];
        for (int i = 0; i < netsize; i++) {
            for (int c = 0; c < 3; c++) {
                int v = (int) Math.round(network[i][c]);
                palette[i][c] = Math.max(0, Math.min(255, v));
            }
        }
        buildOrder();
        byte[] map = new byte[3 * netsize];
        for (int i = 0; i < netsize; i++) {
            map[3 * i] = (byte) palette[i][0];
            map[3 * i + 1] = (byte) palette[i][1];
            map[3 * i + 2] = (byte) palette[i][2];
        }
        return map;
    }

    /** Index of the palette colour nearest to (b, g, r). */
    public int map(int b, int g, int r) {
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        // palette sorted by green: start at the closest green and walk both ways
        int lo = 0, hi = netsize - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (palette[order[mid]][1] < g) lo = mid + 1; else hi = mid;
        }
        int down = lo - 1, up = lo;
        while (up < netsize || down >= 0) {
            if (up < netsize) {
                int[] p = palette[order[up]];
                int dg = p[1] - g;
                if (dg * dg >= bestDist) {
                    up = netsize;
                } else {
                    int d = dist(p, b, g, r);
                    if (d < bestDist) { bestDist = d; best = order[up]; }
                    up++;
                }
            }
            if (down >= 0) {
                int[] p = palette[order[down]];
                int dg = g - p[1];
                if (dg * dg >= bestDist) {
                    down = -1;
                } else {
                    int d = dist(p, b, g, r);
                    if (d < bestDist) { bestDist = d; best = order[down]; }
                    down--;
                }
            }
        }
        return best;
    }

    /**
     * Squared Euclidean distance, whereas NeuQuant's palette search sums the absolute channel
     * differences, so a colour between two entries may map to a different index than in the
     * library.
     */
    private static int dist(int[] p, int b, int g, int r) {
        int db = p[0] - b, dg = p[1] - g, dr = p[2] - r;
        return db * db + dg * dg + dr * dr;
    }

    private void buildOrder() {
        Integer[] idx = new Integer[netsize];
        for (int i = 0; i < netsize; i++) idx[i] = i;
        java.util.Arrays.sort(idx, (a, c) -> palette[a][1] - palette[c][1]);
        order = new int[netsize];
        for (int i = 0; i < netsize; i++) order[i] = idx[i];
    }

    private void learn() {
        int count = length / 3;
        if (count == 0) return;
        int samples = Math.max(1, count / sample);
        int delta = Math.max(1, samples / CYCLES);
        double alpha = 1.0;
        double alphaDecay = 30.0 / (30 + sample);
        double radius = netsize / 8.0;
        if (radius < 1) radius = 0;
        int step = 3;
        for (int p : PRIMES) {
            if (count % p != 0) { step = 3 * p; break; }
        }
        if (count < 1509) step = 3;
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            double b = pixels[pos] & 0xff;
            double g = pixels[pos + 1] & 0xff;
            double r = pixels[pos + 2] & 0xff;
            int winner = contest(b, g, r);
            move(winner, alpha, b, g, r);
            int rad = (int) radius;
            if (rad > 0) moveNeighbours(winner, rad, alpha, b, g, r);
            pos += step;
            if (pos >= 3 * count) pos -= 3 * count;
            if (pos + 2 >= length) pos = 0;
            if ((i + 1) % delta == 0) {
                // NeuQuant lowers alpha by alpha / (30 + (sample - 1) / 3) at each step, but this
                // stub divides by CYCLES * alphaDecay / 3 + 1 instead. With sample 10, alpha
                // shrinks by 1/26 here and by 1/33 in NeuQuant.
                alpha -= alpha / (CYCLES * alphaDecay / 3.0 + 1);
                radius -= radius / 30.0;
                if (radius < 1) radius = 0;
            }
        }
    }

    /** Closest neuron, with a bias against neurons that win too often. */
    private int contest(double b, double g, double r) {
        double bestD = Double.MAX_VALUE, bestBiasD = Double.MAX_VALUE;
        int best = 0, bestBias = 0;
        for (int i = 0; i < netsize; i++) {
            double[] n = network[i];
            double d = Math.abs(n[0] - b) + Math.abs(n[1] - g) + Math.abs(n[2] - r);
            if (d < bestD) { bestD = d; best = i; }
            double bd = d - bias[i];
            if (bd < bestBiasD) { bestBiasD = bd; bestBias = i; }
            freq[i] -= BETA * freq[i];
            bias[i] = GAMMA * (1.0 / netsize - freq[i]);
        }
        freq[best] += BETA;
        bias[best] = GAMMA * (1.0 / netsize - freq[best]);
        return bestBias;
    }

    private void move(int i, double alpha, double b, double g, double r) {
        double[] n = network[i];
        n[0] -= alpha * (n[0] - b);
        n[1] -= alpha * (n[1] - g);
        n[2] -= alpha * (n[2] - r);
    }

    private void moveNeighbours(int i, int rad, double alpha, double b, double g, double r) {
        for (int k = 1; k < rad; k++) {
            double a = alpha * (1.0 - (double) (k * k) / (rad * rad));
            if (i - k >= 0) move(i - k, a, b, g, r);
            if (i + k < netsize) move(i + k, a, b, g, r);
        }
    }
}
