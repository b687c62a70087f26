package com.brivorio.compress;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Performs data encoding with interal coding semi-adaptive scheme.
 * Represents model built for the sample of values.
 * Distinct numbers are scaled into intervals containing a power of 2 integers.
 * Values are encoded as an index of interval they fall into plus an offset within an interval.
 * Indices are encoded using Huffman encoder.
 * Offset is encoded as a fixed number of bits for an interval.
 **/
public class IntervalEncoder2 {

    /**
     * Default debug status.
     */
    final static boolean debugEnabled = false;

    /**
     * Bit output stream object where all operations are performed.
     */
    BitWriter bitStream;

    /**
     * Minimum value in the original data stream.
     */
    private int minValue;

    /**
     * Maximum value in the original data stream.
     */
    private int maxValue;

    /**
     * Number of intervals to encode.
     */
    private int intervalCount;

    /**
     * Number of bits required to encode interval number field.
     */
    private int indexBits;
    
    /**
     * Frequency count for every value (or value distance)
     * of the data being encoded.
     */
    private int[] frequencies;
    
    /**
     * Cumulative frequency count computed from the frequencies array.
     */
    private int[] cumulative;
	
	/**
	 * Total number of values counted into the frequencies array.
	 */
	private int valueCount;
    
    /**
     * Number of bits occupied by the offset within a interval
     * for every interval.
     */
    private int[] intervalBits;
    
    /**
     * Absolute end of every interval relative to 0.
     */
    private int[] intervalEnds;
    
    /**
     * Number of bits occupied by the offset within a interval
     * for every interval. Keeps values for the intrevals that
     * have the best results.
     */
    private int[] bestIntervalBits;
    
    /**
     * Absolute end marks of the intervals that give the best results.
     */
    private int[] bestIntervalEnds;
    
    /**
     * Smallest estimated length, in bits, found by optimizeIntervals.
     */
    private int bestLength = Integer.MAX_VALUE;
    
    /**
     * Maximum number of bits a number can possibly take in the data set.
     */
    private int maxBits;

    /**
     * Keeps the data to be encoded.
     */
    private int[] values;

    /**
     * Tags keep data about bitlevels for every value read.
     */
    private byte[] tags;
    
    /**
     * Number of values to be encoded.
     */
    private int size;
	
	/**
     * Value that must be subtracted from each value in the
     * values array.
     */
	private int offset;
	
	/**
     * Entropy of the original data set, before values are folded into distances.
     */
	private double entropy;
	
	/**
	 * Number of values per interval.
	 */
	private int[] intervalCounts;
		
	/**
	 * Huffman codes for every interval.
	 */
	private int[] codes;
	
	/**
	 * Huffman code lengths for every interval.
	 */
	private int[] lengths;
    
    /**
     * Number of interval configurations evaluated.
     */
    int iterations = 0;
    
    /**
     * Keeps the tree built to compute codes and lengths.
     */
    HuffmanTree huffmanTree;


    /**
     * Constructs empty buffer for encoding operation without assigning
     * the output stream that will take encoded data.
     */
    public IntervalEncoder2(int nIntervals) {
        // Grows by doubling in put; tags, once created, grow along with it.
        values = new int[2048];
        size = 0;
		valueCount = 0;

        intervalCount = nIntervals;
        intervalBits = new int[nIntervals];
        intervalEnds = new int[nIntervals];
        
        bestIntervalBits = new int[nIntervals];
        bestIntervalEnds = new int[nIntervals];

        intervalCounts = new int[nIntervals];

        // Both bounds are still 0 here, so this yields 0; initialize recomputes it.
        maxBits = ceilLog2(maxValue - minValue + 1);
        // With no stream set, the writer counts bits but emits nothing.
        bitStream = new BitWriter(null);
    }

    /**
     * Binds the encoder to a new bit writer over the given byte output stream.
     */
    public void setOutputStream(DataOutputStream stream) {
        // Starts a fresh writer; bits still pending in the previous one are not carried over.
        bitStream = new BitWriter(stream);
    }


    public void setOutputStream(BitWriter writer) {
        this.bitStream = writer;
    }
	
	public BitWriter getBitStream() {
		return bitStream;
	}
	
	/**
	 * Returns upper bound of the range histogram was loaded with.
	 */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Returns total number of bits occupied by embedded bitstrings.
     */
    public int getBitsCount() {
        // Tags exist only after putUnsigned or putBits. Positive tags are raw bit-string lengths,
        // while 0 and -1 mark numbers.
        if (tags == null) return 0;
        int sum = 0;
        for (int j = 0; j < size; j++) {
            if (tags[j] > 0) sum += tags[j];
        }
        return sum;
    }

    /**
     * Returns total number of integers embedded into the stream.
     */
    public int getEncodedValuesCount() {
        if (tags == null) return 0;
        int sum = 0;
        for (int j = 0; j < size; j++) {
            if (tags[j] <= 0) sum++;
        }
        return sum;
    }

    /**
     * Places the number to the data stream,
     * encoding is performed later by 
     * <CODE>encode()</CODE> method.
     * @param value Value to add.
     */
    public void put(int value) {
		// tags must stay as long as values, because both are indexed by the same position.
		if (size >= values.length) {
		    int[] newValues = new int[values.length * 2];
		    System.arraycopy(values, 0, newValues, 0, size);
		    values = newValues;
		    if (tags != null) {
		        byte[] newTags = new byte[values.length];
		        System.arraycopy(tags, 0, newTags, 0, size);
		        tags = newTags;
		    }
		}
        values[size++] = value;
    }

    /**
     * Places the number to the data stream, treating it as 
     * always unsigned value to exclude sign bit,
     * encoding is performed later by 
     * <CODE>encode()</CODE> method.
     * @param value Value to add.
     */
    public void putUnsigned(int value) {
        // Tags are created before put so the new slot exists; a default tag of 0 marks a signed
        // number.
        if (tags == null) tags = new byte[values.length];
        put(value);
        tags[size - 1] = -1;
    }

    /**
     * Places the number to the data stream,
     * treating it as a bit string containing <CODE>length</CODE> bits
     * to be outputted as part of the header, encoding
     * is performed later by <CODE>encode()</CODE> method.
     * @param value Value to add.
     */
    public void putBits(int value, int length) {
        // The length is stored as a byte and must be 1..127 to be read as a bit string; 0 or less
        // is taken as a number.
        if (tags == null) tags = new byte[values.length];
		put(value);
        tags[size - 1] = (byte)length;
    }
	
	/**
	 * Builds the model: range, entropy, magnitude histogram and the chosen interval layout. Raw
	 * bit strings take no part. With nothing put, the bounds stay at their sentinels and no layout
	 * is chosen.
	 */
	public void initialize() {    
        minValue = Integer.MAX_VALUE;
        maxValue = -Integer.MAX_VALUE;
        if (size == 0) return;
        int j;
        for (j = 0; j < size; j++) {
            if (tags == null || tags[j] <= 0) {
                if (values[j] < minValue) minValue = values[j];
                if (values[j] > maxValue) maxValue = values[j];
			    valueCount++;
            }
        }
        // If every entry is a bit string, a single-value range keeps the arrays nonempty.
        if (valueCount == 0) { minValue = 0; maxValue = 0; }
        frequencies = new int[maxValue - minValue + 1];
        cumulative = new int[maxValue - minValue + 1];
        maxBits = ceilLog2(maxValue - minValue + 1);
        for (j = 0; j < size; j++) {
            if (tags == null || tags[j] <= 0) {
		        int index = values[j] - minValue;
		        frequencies[index]++;
			}
	    }
		accumulate();
        entropy = computeEntropy();
		
		// compute optimized ranges
		
		offset = 0;
		
		// Get max distance of number from 0
		maxValue = Math.max(Math.abs(minValue), Math.abs(maxValue));
		
		// From here the model works on magnitudes with 0 as the lower bound, and the sign travels
		// as a separate bit. Example: -3, 1, 2 give maxValue 3 and a histogram of length 4 with
		// counts at 3, 1 and 2.
		minValue = 0;
		
		
        frequencies = new int[maxValue - minValue + 1];
        cumulative = new int[maxValue - minValue + 1];
        maxBits = ceilLog2(maxValue - minValue + 1);
        
		for (j = 0; j < frequencies.length; j++) {
			frequencies[j] = 0;
		}
		
        int index = 0;
		for (j = 0; j < size; j++) {
            if (tags == null || tags[j] <= 0) {
		        index = Math.abs(values[j] - offset);
		        frequencies[index]++;
			}
	    }
		
		// cumulative must match the folded histogram before intervals are laid out, since
		// computeLength reads it.
		accumulate();
		initializeIntervals();
		computeIntervals();
		optimizeIntervals();
		
		noteSign(1);
    }
    
    /**
     * Computes distribution statistics
     * and performs encoding of the value.
     * If the output stream is set produces bit stream of
     * encoded data.
     */
    public void encode() throws Exception {
        // A null writer keeps the current one.
        encode((BitWriter)null);
    }
	
	public void encode(DataOutputStream stream) throws Exception {
	    if (stream != null) setOutputStream(stream);
		initialize();
		writeHeader();
		writeValues();
	}
    
    /**
     * Computes distribution statistics
     * and performs encoding of the value.
     * If the output stream is set produces bit stream of
     * encoded data.
     */
    public void encode(BitWriter writer) throws Exception {
        if (writer != null) setOutputStream(writer);
		initialize();
		writeHeader();
		writeValues();
    }
    
    /**
     * Encodes and writes header for this buffer
     * into the output stream.
     */
    public void writeHeader() throws IOException {
        // Header: marker, version, interval count and a constant byte, then an 8-bit code and an
        // 8-bit length per interval. These are followed by a 32-bit maxValue, a 32-bit size, an
        // 8-bit offset width per interval and two 16-bit end marks. With 4 intervals that is 128 +
        // 24*4 = 224 bits.
        indexBits = bitsNeeded(intervalCount - 1);
        // start of a block  0xAD
        bitStream.writeBits(0xAD, 8, true);
		// write version
		bitStream.writeBits(1, 8, true);
        // number of the intervals represented
        bitStream.writeBits(intervalCount, 8, true);
		bitStream.writeBits(1, 8, true);
        // Huffman code and code length for every interval
        if (size == 0) {
		    for (int j = 0; j < intervalCount; j++) {
		        bitStream.writeBits(0, 8, true);
				bitStream.writeBits(0, 8, true);
			}
		}
		else {
            // codes.length equals intervalCount because the tree is built over intervalCounts. A
            // code longer than 8 bits keeps only its low 8 bits in this field.
            for (int j = 0; j < codes.length; j++) {
                bitStream.writeBits(codes[j], 8, true);
				bitStream.writeBits(lengths[j], 8, true);
            }
		}
        // max data value
        bitStream.writeBits(maxValue, 32, true);
        // total number of values
        bitStream.writeBits(size, 32, true);
        // intervals definitions
        // repeated "intervalCount" times
        for (int j = 0; j < intervalCount; j++) {
            if(j < bestIntervalBits.length) {
                bitStream.writeBits(bestIntervalBits[j], 8, true);
            } else {
                bitStream.writeBits(0, 8, true);
            }
        }
        // end of a block  0xFFFF
        bitStream.writeBits(0xFFFF, 16, true);
        bitStream.writeBits(0xFFFF, 16, true);
    }
    
    /**
     * Encodes values in the buffer ands outputs
     * them into the output stream.
     * Called by encode() methods.
     */
    private void writeValues() throws Exception {
        // No tags means every entry is a signed number; tag -1 is unsigned, 0 is signed, and a
        // positive tag is a raw bit string of that length.
        int bits = 0;
        for (int j = 0; j < size; j++) {	
            if (tags == null) {
                bits += encodeData(values[j]);
            }
            else if (tags[j] == -1) {
                bits += encodeUnsignedData(values[j]);
            }
            else if (tags[j] == 0) {
                bits += encodeData(values[j]);
            }
            else {
                bits += bitStream.writeBits(values[j], tags[j], true);
            }
        }
        // Pads the last byte so the whole block reaches the stream.
        bitStream.flush(true);
    }
    
    /**
     * Encodes given value and outputs the result into the buffer's output stream
     * if <CODE>encode=true</CODE>.
     * @return Number of bits occupied by the given value in the output stream.
     */
    public int encodeData(int value) throws Exception {
        return encodeData(value, true);
    }

    public int encodeData(int value, boolean write) throws Exception {
        return encodeData(value, true, write);
    }

    public int encodeUnsignedData(int value) throws Exception {
        return encodeUnsignedData(value, true);
    }

    public int encodeUnsignedData(int value, boolean write) throws Exception {
        return encodeData(value, false, write);
    }

    /**
     * Writes the interval code, then a sign bit, then the offset within the interval. Example:
     * ends {0, 2, 6} with widths {0, 1, 2}: -5 has distance 5, falls in interval 2, and is written
     * as that code, sign 1, then offset 5 - 3 = 2 in 2 bits. Unsigned values skip the sign bit, so
     * a negative one encodes like its magnitude.
     */
    public int encodeData(int value, boolean signed, boolean write) throws Exception {
        int bits = 0;
        int distance = Math.abs(value - offset);
        for (int i = 0; i < bestIntervalBits.length; i++) {
            if (distance <= bestIntervalEnds[i]) {
                bits += bitStream.writeBits(codes[i], lengths[i], write);
                // Interval 0 of width 0 holds only distance 0 and needs no sign. After
                // optimizeIntervals, intervalBits and bestIntervalBits hold the same layout.
                // computeLength charges the sign under the same rule.
                if(i != 0 || intervalBits[i] != 0) {
                    // Encode sign
                    if(signed) {
                        if(value >= 0) {
                            bits += bitStream.writeBits(0, 1, write);
                        } else {
                            bits += bitStream.writeBits(1, 1, write);
                        }
                    }
                }
                if (bestIntervalBits[i] > 0) {
                    if (i == 0) {
                        bits += bitStream.writeBits(distance, bestIntervalBits[i], write);
                    } else {
                        bits += bitStream.writeBits(distance - (bestIntervalEnds[i - 1] + 1), bestIntervalBits[i], write);
                    }
                }
                return bits;
            }
        }
        // minValue is 0 after initialize, so the range shown is the magnitude range.
        throw new Exception("Value " + value + " to encode is out of a valid range [" + minValue + "," + maxValue + "]");
    }

    public boolean isValid(int value) {
        // Same bound as encodeData, since the last interval ends at maxValue.
        return (Math.abs(value - offset) > maxValue ? false : true);
    }
    
    static void printBits(long longBuffer) {
        for (int j = 63; j >= 0; j--) {
            if ((j + 1) % 8 == 0) System.out.print(' ');
            System.out.print((longBuffer >> j) & 1L);
        }
        System.out.println();
    }
    
    /**
     * Writes a sequence of delayed bits, writer buffer will be empty
     * and ready for encoding the next sequence of numbers. 
     */
    public void flush() throws IOException {
        bitStream.flush(true);
    }
    
    /**
     * Finds number of bits necessary to represent values up to <CODE>value</CODE>.
     * This value is used to allocate bit strings to represent indices of the intervals.
     */
    private int bitsNeeded(int value) {
        // Smallest i with 2^i > value, capped at 24: 0 gives 0, 3 gives 2, 4 gives 3.
        int j = 1;
        for (int i = 0; i < 24; i++) {
            if (j > value) return i;
            j <<= 1;
        }
        return 24;
    }
    
    /**
     * Computes entropy for the initial data set
     * stored in the histogram array.
     */
    private double computeEntropy() {
        double sum = 0;
        for (int j = 0; j < frequencies.length; j++) {
            if (frequencies[j] > 0) {
                // valueCount counts numbers only, not bit strings.
                double prob = (double)frequencies[j] / valueCount;
                sum += -(prob * log2(prob));
            }
        }
        return sum;
    }
    
    /**
     * Returns entropy of the initial data set.
     */
    public double getEntropy() {
        return entropy;
    }
	
    /**
     * Called to initialize all the arrays before the actual
     * optimization is started.
     */
    public void initializeIntervals() {
        for(int j = 0; j < intervalBits.length - 1; j++) {
            intervalBits[j] = 0;
        }
        computeIntervals();
    }
    
    /**
     * Computes cumulative sums in the freq array and 
     * stores it into the cumulative array.
     */
    private void accumulate() {
        int cum = 0;
        for (int j = 0; j < frequencies.length; j++) {
            cum += frequencies[j];
            cumulative[j] = cum;
        }
    }


    /*
     * Computes indices of the intervals based on current
     * bits-per-interval configuration.
     * Returns true if configuration produces acceptable
     * interval layout, or false if the number of intervals
     * must be reduced.
     * Last interval always captures the rest of the range.
     */
    private boolean computeIntervals() {
        // Each interval but the last covers 1 << bits distances after the previous one. Ends are
        // clamped to the span so cumulative lookups stay in range. Example: widths {0, 1, 2} give
        // ends 0, 2 and 6. The last interval always ends at the span.
        int end = -1;
        int j;
        for (j = 0; j < intervalBits.length - 1; j++) {
            end += (1 << intervalBits[j]);
            intervalEnds[j] = end;
            if (intervalEnds[j] > maxValue - minValue) intervalEnds[j] = maxValue - minValue;
        }
        intervalEnds[intervalBits.length - 1] = maxValue - minValue;
        // false tells optimizeIntervals to reset this position and carry into the previous one.
        if (maxValue - minValue + 1 - end < 0) return false;
        else if (maxValue - minValue + 1 - end <= 0) intervalBits[intervalBits.length - 1] = 0;
        else intervalBits[intervalBits.length - 1] = ceilLog2(maxValue - minValue + 1 - end);
        return true;
    }
        
    /**
     * Sets up intervals optimization. 
     * Stores resulting optimized interval configuration
     * into bestIntervalBits and bestIntervalEnds.
     */
    private void optimizeIntervals() {
        // check special case for an empty buffer
        if (size == 0) {
            // For an empty buffer the current layout becomes the best.
            System.arraycopy(intervalBits, 0, bestIntervalBits, 0, intervalBits.length);
            System.arraycopy(intervalEnds, 0, bestIntervalEnds, 0, intervalEnds.length);
            return;
        }
        boolean minHasBeenFound = false;
        // Enumerates widths for every interval but the last, like an odometer. The second-to-last
        // position counts up; when the layout no longer fits, or a position reaches its cap, that
        // position is reset and the one before it is incremented. computeIntervals derives the
        // last width. At least two intervals are required.
        int limit = ceilLog2(maxValue - minValue + 1);
        iterations = 0;
        bestLength = Integer.MAX_VALUE;
        for (;;) {
            intervalBits[intervalBits.length - 2]++;
            boolean ok = computeIntervals();
            int j = intervalBits.length - 2;
            while (!ok) {
                intervalBits[j] = 0;
                // The carry went past position 0, so every layout has been tried.
                if (--j < 0) {
                    // Computation completed, restore all the bits data for every interval
                    if (bestLength == Integer.MAX_VALUE) {
                        // No layout was evaluated, so the current one is kept as the best.
                        bestLength = estimateLength();
                    }
                    // The Huffman arrays are shared with the tree and last reflect another
                    // candidate, so codes are rebuilt for the chosen layout before returning.
                    if (minHasBeenFound) {
                        System.arraycopy(bestIntervalBits, 0, intervalBits, 0, intervalBits.length);
                        System.arraycopy(bestIntervalEnds, 0, intervalEnds, 0, intervalEnds.length);
                    } else {
                        System.arraycopy(intervalBits, 0, bestIntervalBits, 0, intervalBits.length);
                        System.arraycopy(intervalEnds, 0, bestIntervalEnds, 0, intervalEnds.length);
                    }
                    // recompute codes and lengths for the chosen configuration
                    computeLength(true);
                    return;
                }
                intervalBits[j]++;
                // The cap on a width depends on MeshEncoder.mode. Mode 0 keeps it below limit - (n
                // - 1 - 2j), modes 1 and 2 below limit - (n - 1 - j), and other modes use only the
                // fit test. A width at its cap leaves ok false and the carry continues.
                if (MeshEncoder.mode == 0
                        ? intervalBits[j] < limit - (intervalBits.length - 1 - 2 * j)
                        : (MeshEncoder.mode != 1 && MeshEncoder.mode != 2) || intervalBits[j] < limit - (intervalBits.length - 1 - j)) {
                    ok = computeIntervals();
                }
            }
            // compute code lengths for every interval
            iterations++;
            // Only a strictly smaller length replaces the best, so among equal lengths the first
            // layout found wins.
            int length = estimateLength();
            double bitsPerNumber = (double)length / valueCount;
            // check if bit length is minimal
            if (length < bestLength) {
                bestLength = length;
                System.arraycopy(intervalBits, 0, bestIntervalBits, 0, intervalBits.length);
                System.arraycopy(intervalEnds, 0, bestIntervalEnds, 0, intervalEnds.length);
                minHasBeenFound = true;
            }
        }
    }
    
    /**
     * Estimates number of bits occupied by the actual values,
     * based on the initial data set.
     * @return Estimated number of bits.
     */
    private int estimateLength() {
        return computeLength(false);
    }
    
    /**
     * Computes Huffman codes for the intervals and the number of bits
     * occupied by the actual values, based on the initial data set.
     * @return Actual number of bits.
     */
    private int computeLength(boolean printCodeTable) {
        int i;
        if (size == 0) return 0;
		int prev = 0;
		int total;
		int length = 0;
        for(i = 0; i < intervalEnds.length; i++) {
			// Numbers per interval come from cumulative differences; bit strings are not in the
			// histogram and cost nothing here.
			total = cumulative[intervalEnds[i]];
			intervalCounts[i] = total - prev;
			prev = total;
		}
        if(huffmanTree == null) {
            huffmanTree = new HuffmanTree();
        }
        // init overwrites the arrays that codes and lengths refer to.
        huffmanTree.init(intervalCounts);
        lengths = huffmanTree.getLengths();
        codes = huffmanTree.getCodes();
		length = 0;
        int sign;
		for(i = 0; i < intervalEnds.length; i++) {
            // Cost per number: the Huffman length, one sign bit unless interval 0 has width 0, and
            // the offset width. Example: counts {10, 6}, lengths {1, 1}, widths {0, 2} give 10*1 +
            // 6*(1 + 1 + 2) = 34. Unsigned numbers are charged the sign bit as well.
            sign = (i == 0 && intervalBits[i] == 0 ? 0 : 1);
			length += intervalCounts[i]*(lengths[i] + sign + intervalBits[i]);
		}
        return length;
    }
    
    /**
     * Obsolete debugging hook, does nothing.
     */
    private void noteSign(int ctx) {
        
    }
    
    /**
     * Log base two, used to compute number 
     * of bits of information for a value.
     */
    private static final double LN2 = Math.log(2);

    /**
     * Returns log base two.
     */
    public static double log2(double value) {
        return Math.log(value) / LN2;
    }
    
    /**
     * Returns upper logarmithm base 2 of the value.
     */
    private int ceilLog2(int value) {
        if (value < 0) return 0;
        // Bits needed to index value distinct offsets: 1 gives 0 and 5 gives 3. Negative values
        // give 0.
        return (int) Math.ceil(log2(value));
    }


	/*
	 * Random source for generated sample distributions.
	 */
	private static Random random = new Random(13337);
	
	/*
	 * Returns gaussian random sample with given mean and deviation.
	 */
	private static int gaussianSample(int mean, int variance) {
		return (int)Math.round(random.nextGaussian() *variance + mean);
    }
	
	/*
	 * Returns Cauchy random sample with given median parameter
	 * and spread factor.
	 * 
	 */
	private static int cauchySample(int median, int spread) {
        // cauchy distr
        double x1, x2;
        // Rejection keeps points inside the unit disc with nonzero x2, and the ratio of their
        // coordinates follows a standard Cauchy distribution. The cast truncates toward zero.
        do {
			x1 = 2 * random.nextDouble() - 1.0;
			x2 = 2 * random.nextDouble() - 1.0;
		} while(x1 * x1 + x2 * x2 >= 1.0 || x2 == 0);
        // sample lies in (-inf, inf)
        double sample = x1 / x2;
		return (int)(spread * sample + median);
	}
	
	public void trainEncoder(int min, int max) {
		for (int j = 0; j < 5000; j++) {
				// The generator has a fixed seed, so each fresh JVM draws the same samples.
				// Samples outside [min, max] are dropped, so fewer than 5000 may be kept.
				int value = cauchySample(0, 2);
				if (value >= min && value <= max) put(value);
        }
		// put marker numbers
		put(min);
		put(max);
		initialize();
	}
    
}
