/*
 * Compresses a Mesh into a byte array with an interval encoder and two tag encoders that share its
 * bit stream. initialize must run first: it processes the mesh and trains the first encoder over
 * the full value range. encodeOptimal then runs one or two dry passes. Each pass feeds the written
 * values into nextEncoder, which is finalized and swapped in. The last pass writes a header and
 * the data through a BitWriter, and each material's faces go to a FaceGroupEncoder that receives
 * this encoder.
 */
package com.brivorio.compress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;

public class MeshEncoder {
	// Print compression results:
	public static final boolean PRINT = false;

	// compression modes:
	public static final int FAST = 0; // 4 bits/vector component, single optimization pass
	public static final int NORMAL = 1; // 6 bits/vector component, two optimization passes
	public static final int BEST = 2; // 7 bits/vector component, two optimization passes
	/**
	 * Static, so setMode affects every MeshEncoder in the process.
	 */
	static int mode = NORMAL;
	/**
	 * Bit 0 selects the two-part form in encodeLongData; encodeOptimal sets it from the dry runs
	 * and writeHeader records it.
	 */
	int flags = 1;
	Mesh mesh;
	private IntervalEncoder2 encoder;
	private IntervalEncoder2 nextEncoder;
	public ControlCodeEncoder tagsFaceEncoder;
	public ControlCodeEncoder tagsVertexEncoder;
	private int quantBits; // quantization bits per vector component
	private int vectorCounter;
	IndexMap vertexHistory;
	IndexMap texHistory;
	private int[][] testFaces;
	private int testCount;
	private int vertexHistorySize;
	private int texHistorySize;
	
	PrintWriter log = null;
	private int trackStart;
	
	public MeshEncoder(int[] nTextPerMaterial, float[] vert, float[] uv, int[] face, int[] mat, int[] qXYZ, int qUV, int ord) {
		super();
		quantBits = 6;
		vectorCounter = 0;
		mesh = new Mesh(nTextPerMaterial, vert, uv, face, mat, qXYZ, qUV, ord);
	}
	
	private int[] faceTrack;
	private int trackCount;
	/**
	 * Sized from getFacesNumber, which shrinks when process drops degenerate faces, so calling
	 * this before initialize leaves spare slots; trackFace past the size throws.
	 */
	public void setTrackingMode() {
		faceTrack = new int[ mesh.getFacesNumber() ];
		trackCount = 0;
	}
	
	public boolean isTrackingMode() {
		return faceTrack != null;
	}
	
	public void trackFace(int f) {
		if (faceTrack != null)
			faceTrack[trackCount++] = f;
	}
	
	public int[] getFaceTrack() {
		return faceTrack;
	}
	
    /**
     * The parameter shadows the static field, hence the class-qualified assignment.
     */
    public void setMode(int mode) {
    	if (mode < FAST) mode = FAST;
    	if (mode >= BEST) mode = BEST;
    	MeshEncoder.mode = mode;
    }
	
	public void setLogFile (java.io.PrintWriter log) {
		this.log = log;
	}
	
	public void closeLog() {
		if (log != null) log.close();
	}
	
	/**
	 * Example: S=63 trains the first encoder on -63..63. maxEncodedValue is read after process
	 * because minQuant, maxQuant and the smoothing groups are filled there.
	 */
	public void initialize() throws Exception {
		if (mode == FAST) quantBits = 4;
		else if (mode == NORMAL) quantBits = 6;
		else if (mode == BEST) quantBits = 7;
		mesh.process();
		// init encoder:
		encoder = new IntervalEncoder2(quantBits);
		int S = mesh.maxEncodedValue(); // scaling factor
		encoder.trainEncoder(-S, S); // spread over the whole range of possible encoded values
		tagsFaceEncoder = new ControlCodeEncoder(encoder.getBitStream());
		tagsVertexEncoder = new ControlCodeEncoder(encoder.getBitStream());
		nextEncoder = new IntervalEncoder2(quantBits);
		vertexHistory = new IndexMap(mesh.vertexCount);
		texHistory = new IndexMap(mesh.tVertexCount);
	}
	
	/**
	 * Each call with true discards the recorded faces and restarts at 0, which is why encode calls
	 * it at the start of every pass.
	 */
	public void setTestMode(boolean testMode) {
		if (testMode) {
			testFaces = new int[ mesh.getFacesNumber() ][4];
			testCount = 0;
		}
		else
			testFaces = null;
	}
	
	public int[][] getEncodedFaces() {
		return testFaces;
	}

	/**
	 * A negative vertex index prints the face and ends the JVM with status 1.
	 */
	void recordTestFace(int v0, int v1, int v2, int smgr) {
		if (testFaces == null)
			return;
		testFaces[testCount][0] = v0;
		testFaces[testCount][1] = v1;
		testFaces[testCount][2] = v2;
		testFaces[testCount][3] = smgr;
		if (v0 < 0 || v1 < 0 || v2 < 0) {
			System.out.println("*********************** Fatal Error ***********************");
			System.out.println("####################### Added to Test Set: face="+testCount+" : "+v0+" "+v1+" "+v2+" "+smgr);
			System.exit(1);
		}
		
		++testCount;
	}
	
	public Mesh getMesh() {
		return mesh;
	}
	
	public int encodeUnsignedData(int value, boolean write) throws Exception {
		return encodeData(value, false, write);
	}
	
	public int encodeData(int value, boolean write) throws Exception {
		return encodeData(value, true, write);
	}
	
	/**
	 * When writing, the value is also buffered in nextEncoder so the next pass trains on the
	 * values actually used. A failure during a write ends the process; otherwise Integer.MAX_VALUE
	 * is returned as the cost.
	 */
	public int encodeData(int value, boolean signed, boolean write) throws Exception {
		if (write)
			nextEncoder.put(value); // buffer the values for training the next encoder
		try {
			return encoder.encodeData(value, signed, write);
		} catch (Exception e) {
			if (write) {
				e.printStackTrace(System.out);
				System.exit(1);
			}
			else {
				e.printStackTrace(System.out);
				return Integer.MAX_VALUE;
			}
		}
		return 0;
	}

	int shortCount = 0;
	int longCount = 0;
	/**
	 * Splits value by the encoder's maximum. With max 64, value 40 has quotient 0 and goes out as
	 * one signed 40; value 200 has quotient 3 and remainder 8, sent as signed -3 then unsigned 8.
	 * A quotient above max throws. shortCount and longCount decide the flags bit.
	 */
	public int encodeLongData(int value, boolean write) throws Exception {
		int max = encoder.getMaxValue();
		if (write && (flags&1) == 0)
			return encodeUnsignedData(value, write);
		int v0 = value / max;
		if (v0 > max)
			throw new Exception("Too few quantization levels to encode the high-polygon mesh");
		int v1 = value % max;
		int bitLength;
		if (v0 == 0) {
			++shortCount;
			bitLength = encodeData(v1, write);
		}
		else {
			++longCount;
			bitLength = encodeData(-v0, write);
			bitLength += encodeUnsignedData(v1, write);
		}
		return bitLength;
	}
	
	public int encodeVertexTag(int value, boolean write) throws Exception {
		return tagsVertexEncoder.encodeCode(value, write);
	}
	
	public int encodeFaceTag(int value, boolean write) throws Exception {
		return tagsFaceEncoder.encodeCode(value, write);
	}

	public byte[] encodeOptimal() throws Exception {
		int minLength = Integer.MAX_VALUE, bitLength = 0;
		int N = 2;
		if (mode == FAST) N = 1;
		// Each pass encodes with the current encoder only to measure and to collect values for
		// nextEncoder.
		for (int j = 0; j < N; ++j) { // iterative optimization
			shortCount = 0;
			longCount = 0;
			if (testFaces != null) setTestMode(true);
			bitLength = encode(null); // dummy write of the entire mesh
			
			int maxEncodedValue = mesh.maxEncodedValue();
			// final setup for the 2nd IntervalEncoder that should now be polished up after the "dummy" encoding
			nextEncoder.put(-maxEncodedValue); // record -S and S as the range for all vector components
			nextEncoder.put(maxEncodedValue);
			nextEncoder.initialize();
			// A fresh encoder collects values for the next pass, and the tag encoders are reset
			// and moved onto the new encoder's bit stream.
			encoder = nextEncoder;
			nextEncoder = new IntervalEncoder2(quantBits); // fresh encoder for the next pass
			tagsFaceEncoder.initialize();
			tagsFaceEncoder.setBitStream(encoder.getBitStream());
			tagsVertexEncoder.initialize();
			tagsVertexEncoder.setBitStream(encoder.getBitStream());
			// Sizes from the latest pass are kept for the header before the histories restart
			// empty.
			vertexHistorySize = vertexHistory.size();
			texHistorySize = texHistory.size();
			vertexHistory = new IndexMap(mesh.vertexCount);
			texHistory = new IndexMap(mesh.tVertexCount);
		}
		
		// prepare to write to the output stream:
		vertexHistory = new IndexMap(mesh.vertexCount);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(100000);
		BitWriter writer = new BitWriter(new DataOutputStream(byteStream));
		encoder.setOutputStream(writer);
		tagsFaceEncoder.setBitStream(writer);
		tagsVertexEncoder.setBitStream(writer);
		// If any dry-run value needed the two-part form, bit 0 stays as it is; otherwise it is
		// cleared so encodeLongData sends whole values.
		if (longCount > 0)
			flags &= 1; // flags will be recorded with the bit-stream
		else
			flags &= ~1;
		writeHeader(writer);
		encoder.writeHeader();
		
		bitLength = encode(writer); // encode the whole mesh into the byte stream
		encoder.flush();
		
		// return the byte array
		byte[] encodedBytes = byteStream.toByteArray();
		return encodedBytes;
	}
    
	/**
	 * Encodes materials in order, each over its surviving face count, and returns the summed bit
	 * length.
	 */
	public int encode(BitWriter writer) throws Exception {
		int bitLength = 0;
		if (testFaces != null)
			setTestMode(true);
		for (int mat = 0; mat < mesh.materialCount; ++mat)
			bitLength += encode(mat, mesh.faceCountPerMaterial[mat]);
		return bitLength;
	}
	
	public int encode(int mat, int nFaces) throws Exception {
		return new FaceGroupEncoder(this, mat, nFaces).encodeFaces();
	}
	
	public int getNewVectorNo() {
		return vectorCounter++;
	}
	
	/**
	 * Field widths: 8-bit marker, 4-bit version and flags, 24-bit face and history counts, 16-bit
	 * material count and range, 24 bits per material face count, 8-bit texture layer counts,
	 * 32-bit quantization levels, six bound floats, then the smoothing masks and both tag tables.
	 * Empty materials at either end are skipped: with two materials that are both empty, the range
	 * is written as 2..1 and no counts follow.
	 */
	private int writeHeader(BitWriter writer) throws Exception {
		int bits = 0;
		bits += writer.writeBits(0xAD, 8, true);
		bits += writer.writeBits(1, 4, true); // version number
		bits += writer.writeBits(flags, 4, true); // flags
		bits += writer.writeBits(mesh.getFacesNumber(), 24, true); // total number of faces
		bits += writer.writeBits(vertexHistorySize, 24, true); // number of vertices ever in memory
		bits += writer.writeBits(texHistorySize, 24, true); // number of texture vertices ever in memory
		bits += writer.writeBits(mesh.materialCount, 16, true);
		if (mesh.materialCount > 0) {
			int minMatNo = 0, maxMatNo = mesh.materialCount-1; // index range of non-empty materials
			for (; minMatNo <= maxMatNo && mesh.faceCountPerMaterial[minMatNo] == 0; ++minMatNo);
			for (; maxMatNo >= minMatNo && mesh.faceCountPerMaterial[maxMatNo] == 0; --maxMatNo);
			bits += writer.writeBits(minMatNo, 16, true);
			bits += writer.writeBits(maxMatNo, 16, true);
			// encode nFaces per material:
			for (int j = minMatNo; j <= maxMatNo; ++j)
				bits += writer.writeBits(mesh.faceCountPerMaterial[j], 24, true);
		}
		bits += writer.writeBits(mesh.textureCount, 8, true);
		if (mesh.textureCount > 0) {
			for (int j = 0; j < mesh.nTextPerMaterial.length; ++j) {
				bits += writer.writeBits(mesh.nTextPerMaterial[j], 8, true);
			}
		}
		
		for (int j = 0; j < 3; ++j)
			bits += writer.writeBits(mesh.qXYZ[j], 32, true);
		
		bits += writer.writeFloat(mesh.minX, true);
		bits += writer.writeFloat(mesh.maxX, true);
		bits += writer.writeFloat(mesh.minY, true);
		bits += writer.writeFloat(mesh.maxY, true);
		bits += writer.writeFloat(mesh.minZ, true);
		bits += writer.writeFloat(mesh.maxZ, true);
		
		if (mesh.textureCount > 0)
			bits += writer.writeBits(mesh.qUV, 32, true);
		
		bits += writer.writeBits(mesh.smgrs.length, 16, true); // number of different smoothing groups
		for (int j = 0; j < mesh.smgrs.length; ++j)
			bits += writer.writeBits(mesh.smgrs.element[j], 32, true); // smoothing group spec: all bits are 0 or 1
		
		bits += tagsFaceEncoder.writeTable(true);
		bits += tagsVertexEncoder.writeTable(true);
		
		return bits;
	}
	
	/**
	 * Prints the face number and a letter for known tag codes, then S, B and T for each flag that
	 * is set, with a space for each unset one so the flags keep a width of three: toStack alone
	 * prints "S  ".
	 */
	void logTag (int nTr, int tag, boolean toStack, boolean adjancentBase, boolean adjancentTop) {
		if (log == null)
			return;
		log.print(""+nTr+": ");
		switch (tag) {
		case 0: log.print('L'); break;
		case 8: log.print('R'); break;
		case 16: log.print('Q'); break;
		case 24: log.print('S'); break;
		case 25: log.print("G"); break;
		case 26: log.print("I"); break;
		case 27: log.print("U"); break;
	}
	
	int nsp=0; // count of space chars
	if (toStack) log.print('S');
	else ++nsp;
	if (adjancentBase) log.print('B');
	else ++nsp;
	if (adjancentTop) log.print('T');
	else ++nsp;
	
	for (int j = 0; j < nsp; ++j) log.print(' ');
}

void logInt(int v) {
	if (log == null)
		return;
	log.print(v);
}

void logBracketed(int v) {
	if (log == null)
		return;
	log.print('[');
	log.print(v);
	log.print(']');
}

void logTriple(String prefix, int v0, int v1, int v2) {
	if (log == null)
		return;
	log.print(prefix);
	log.print('(');
	log.print(v0);
	log.print(',');
	log.print(v1);
	log.print(',');
	log.print(v2);
	log.print(')');
}

void logPair(String prefix, int v0, int v1) {
	if (log == null)
		return;
	log.print(prefix);
	log.print('(');
	log.print(v0);
	log.print(',');
	log.print(v1);
	log.print(')');
}

/**
 * Reports the bits written since markBits, then ends the log line.
 */
void logBits() {
		if (log == null)
			return;
		int bits = encoder.getBitStream().getBitsWritten() - trackStart;
		log.print("  ="+bits+" bits");
		log.print('\n');
	}
	
	void logTagName(int tag) {
		if (log == null)
			return;
		log.print(' ');
		switch(tag) {
			case 0: log.print("PP:"); break;
			case 1: log.print("R0:"); break;
			case 2: log.print("R1:"); break;
			case 3: log.print("AB:"); break;
			case 4: log.print("AR:"); break;
			case 5: log.print("BR:"); break;
		}
	}
	void markBits() {
		trackStart = encoder.getBitStream().getBitsWritten();
	}
}
