package com.cytania.reader.jpeg;

import com.cytania.reader.marker.DHTMarker;
import com.cytania.reader.marker.DQTMarker;
import com.cytania.reader.marker.DRIMarker;
import com.cytania.reader.marker.JpegMetadataReader;
import com.cytania.reader.marker.SOFMarker;
import com.cytania.reader.marker.SOSMarker;
import com.cytania.uio.RandomAccessByteArrayRO;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

class JpegImageDecoder extends AbstractImageProducer implements JpegConstants,
		ImageProducer {
	/** source to read data from */
	RandomAccessRO source;
	HuffmanDecoder huffmanDecoder = new HuffmanDecoder();
	BlockPool blockPool;

	/** Current image row being decoded, in pixels. */
	int currentRow;
	/** The true (non MCU-padded) width of the image, in pixels. */
	int imageWidth;
	/** The true (non MCU-padded) height of the image, in pixels. */
	int imageHeight;

	Object[] componentData;
	Object[] componentBlocks;
	Object[] componentOutput;
	/** pixel buffers for rows */
	Object[] rowBuffers;

	/** buffer for the huffman decoded coefficients of one block */
	float[][] tempBlock = new float[8][8];

	/** output blocks for one MCU row */
	Object[] mcuBlocks;

	/** decoded MCUs of the current MCU row */
	Vector mcuRows = new Vector();
	/** used to stop decoding */
	boolean aborted;
	/**
	 * Number of MCUs already decoded in the current row.
	 */
	protected int mcuCount;
	FastIDTC idct = new FastIDTC();

	JpegMetadataReader reader;
	SOFMarker frameHeader;
	DQTMarker quantTables;
	DHTMarker huffTables;
	DRIMarker restartMarker;

	long markerPos;
	int rstMcuOffset;
	long rstStartPos;
	long rstInterval;

	boolean ready = true;

	/**
	 * Creates a decoder for the JPEG data found in the given source.
	 */
	public JpegImageDecoder(RandomAccessRO source, int subsampling,
			JpegMetadataReader reader, Rectangle roi, ActionListener l)
			throws IOException {
		this.setListener(l);
		this.source = source;
		source.seek(0);

		this.roi = roi;
		this.subsampling = subsampling;

		this.reader = reader;

		frameHeader = reader.getFrameHeader();
		quantTables = (DQTMarker) reader.getMarker(lookupStrings[2], 0);
		huffTables = (DHTMarker) reader.getMarker(lookupStrings[1], 0);
		restartMarker = (DRIMarker) reader.getMarker(lookupStrings[3], 0);

		initJpegData();

		blockPool = new BlockPool(frameHeader.getNb());
	}

	public void abort() {
		aborted = true;
	}

	public void prepareToRead() {
		allocateBuffers();
		initDecoder();
	}

	protected boolean isCacheData() {
		return true;
	}

	protected void loadImage() throws IOException {
		try {
			decodeFrame();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ScanEndException e) {
			e.printStackTrace();
		} catch (BadFormatException e) {
			e.printStackTrace();
		}
	}

	public void decodeFrame() throws IOException, ScanEndException,
			BadFormatException {
		prepareToRead();

		try {
			decodeScan(0);
		} catch (EOIException _ex) {
			// end of image reached
		}
	}

	void allocateBuffers() {
		this.imageWidth = frameHeader.getX() / subsampling;
		this.imageHeight = frameHeader.getY() / subsampling;

		// output blocks of one MCU row
		mcuBlocks = new Object[frameHeader.getMCUsInRow() * frameHeader.getNb()];

		createBlocks();

		// number of pixel rows in one MCU row
		int rowCount = 8 * frameHeader.getMaxV() / subsampling;

		rowBuffers = new Object[rowCount];

		if (frameHeader.getNf() == 1) {
			for (int i = 0; i < rowBuffers.length; i++) {
				rowBuffers[i] = new byte[frameHeader
						.getRowLength()
						/ subsampling];
			}
		} else {
			for (int i = 0; i < rowBuffers.length; i++) {
				rowBuffers[i] = new int[frameHeader.getRowLength()
						/ subsampling];
			}
		}
	}

	/**
	 * Allocates the output blocks for one MCU row.
	 */
	protected void createBlocks() {
		for (int i = 0; i < mcuBlocks.length; i++) {
			mcuBlocks[i] = new float[8 / subsampling][8 / subsampling];
		}
	}

	public int getWidth() {
		return frameHeader.getX() / subsampling;
	}

	public int getHeight() {
		return frameHeader.getY() / subsampling;
	}

    protected void initJpegData() throws IOException {
        int i;
        componentData = new Object[frameHeader.getNf()];
        componentBlocks = new Object[frameHeader.getNf()];
        componentOutput = new Object[frameHeader.getNf()];

        // per-component buffers for the blocks of one MCU
        for (i = 0; i < frameHeader.getNf(); i++) {
            componentBlocks[i] = new float[(8 * frameHeader.css[i].Hi)
                    / subsampling][(8 * frameHeader.css[i].Vi) / subsampling];
        }

        // horizontal size of MCU in pixels
        int mcuX = frameHeader.getMaxH()*8;
        // vertical size of MCU in pixels
        int mcuY = frameHeader.getMaxV()*8;
        for (i = 0; i < frameHeader.getNf(); i++) {
            float[][] block;
            block = new float[mcuX/subsampling][mcuY/subsampling];
            componentData[i] = block;
        }

        // progressive DCT frame (SOF2)
        huffmanDecoder.progressive = (frameHeader.getTag() & 0xff) == 0xc2;
    }

	public int getComponentCount() {
		return frameHeader.getNf();
	}

	public int getComponentId(int index) {
		return frameHeader.css[index].Ci;
	}

	public int getComponentHSF(int index) {
		return frameHeader.css[index].Hi;
	}

	public int getComponentVSF(int index) {
		return frameHeader.css[index].Vi;
	}

	public int getComponentQTS(int index) {
		return frameHeader.css[index].Tqi;
	}

	protected void decodeScan(int scanNr) throws EOIException, IOException,
			ScanEndException, BadFormatException {
		// skip marker and length
		SOSMarker marker = (SOSMarker) reader.getMarker(lookupStrings[6],
				scanNr);
		source.seek(marker.getOffset() + marker.getLength() + 2);

		huffmanDecoder.scanIndex = scanNr;
		currentRow = 0;
		int mcuTblPtr = 0;
		if (scanNr == 0) {
			// assign the huffman tables to the blocks of one MCU
			for (int n = 0; n < frameHeader.getNf(); n++) {
				for (int l = 0; l < frameHeader.css[n].Vi; l++) {
					for (int i = 0; i < frameHeader.css[n].Hi; i++) {
						frameHeader.getMcuTa()[mcuTblPtr] = marker
								.getTa()[n];
						frameHeader.getMcuTd()[mcuTblPtr] = marker
								.getTd()[n];
						mcuTblPtr++;
					}
				}
			}
		}

		while (true) {
			decodeRST();
			markerPos = source.getFilePointer();
			int marker1 = source.read();
			int marker2 = source.read();
			if (marker1 == 0xff && marker2 >= 0xd0 && marker2 <= 0xd7) {
				// restart marker
				continue;
			}
			if (marker2 == 0xda) {
				// next scan
				reader.readMarker(source, markerPos);
				scanNr++;
				decodeScan(scanNr);
				continue;
			}
			if (marker2 == 0xc4) {
				// huffman tables
				DHTMarker marker2s = (DHTMarker) reader.readMarker(
						source, markerPos);
				huffmanDecoder.putTables(marker2s);
				continue;
			}
			try {
				source.seek(markerPos);
				return;
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
     * Initialize the decoder just before reading the compressed data.
     */
	protected void initDecoder() {
        int i, j;
        int dhtCount = reader.getMarkerCount(lookupStrings[1]);
        for (i = 0; i < dhtCount; i++) {
            DHTMarker m= (DHTMarker) reader.getMarker(lookupStrings[1],i);
            huffmanDecoder.putTables(m);
        }
        int dqtCount = reader.getMarkerCount(lookupStrings[2]);
        for (j = 0; j < dqtCount; j++) {
            DQTMarker m= (DQTMarker) reader.getMarker(lookupStrings[2],j);
            huffmanDecoder.putTables(m);
        }
    }

	/**
	 * Decodes the data up to the next marker, or skips a restart interval
	 * that lies above the ROI.
	 */
	protected void decodeRST() throws EOIException, IOException,
			ScanEndException, BadFormatException {
		huffmanDecoder.resetDecoder();
		// pixel rows of one MCU row
		int pixelHeight = (8 * frameHeader.getMaxV()) / subsampling;
		// rows covered by one restart interval
		int blocksPerRestart = 1;
		if ((restartMarker != null) && (restartMarker.getRi() > 0))
			blocksPerRestart = ((restartMarker.getRi() + frameHeader
					.getMCUsInRow() - 1) / frameHeader.getMCUsInRow())
					* pixelHeight;
		if (blocksPerRestart == 0)
			blocksPerRestart = 1;
		// If in ROI mode, check if skipping is going to be worthwhile...
		if ((roi != null) && (restartMarker != null)
				&& (restartMarker.getRi() > 0)
				&& (currentRow + blocksPerRestart < roi.y)) {
			skipRST();
			rstMcuOffset += restartMarker.getRi();
			if (rstMcuOffset >= frameHeader.getMCUsInRow()) {
				currentRow += (rstMcuOffset / frameHeader.getMCUsInRow()) * pixelHeight;
				rstMcuOffset %= frameHeader.getMCUsInRow();
			}
			return;
		}
		decodeMCU();
	}

	/**
	 * Finds start of next Restart marker and positions the DataInput at that
	 * position.
	 */
	protected void skipRST() throws IOException, EOIException {
		if (rstStartPos == 0) {
			rstStartPos = source.getFilePointer();
		}
		if (rstInterval != 0) {
			source.seek(source.getFilePointer() + rstInterval);
		}
		while (true) {
			markerPos = source.getFilePointer();
			int n = source.read();
			if (n < 0) {
				throw new EOIException();
			}
			if (n == 0xff) {
				n = source.read();
				if (n >= 0xd0 && n <= 0xd7) {
					// Found a marker...
					source.seek(markerPos);
					if(rstInterval == 0) {
						rstInterval = (source.getFilePointer() - rstStartPos) / 2;
					}
					return;
				}
			}
		}
	}

    /**
	 * Reads the entropy-coded data up to the next marker and decodes it.
	 * 
	 * @throws ScanEndException
	 * @throws IOException 
	 */
	protected void decodeMCU() throws EOIException, IOException,
			ScanEndException, BadFormatException {

		// next read everything until the next marker
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		// start of the entropy-coded data
		long pos = source.getFilePointer();

		int c;
		while (true) {
			markerPos = source.getFilePointer();
			c = source.read();
			if (c < 0) {
				throw new EOIException();
			} else if (c == 0xff) {
				// 0xff found. check next byte

				int c1 = c;

				c = source.read();
				if (c == 0 || c == 0xff) {
					// data
					// allow consecutive 0xff`s
					buf.write(c1);
					buf.write(c);
					continue;
				}
				try {
					source.seek(markerPos);
				} catch (IOException _ex) {
					throw new RuntimeException(_ex.getMessage());
				}
				break;
			}
			// data
			buf.write(c);
		}
        byte[] data = buf.toByteArray();
		decodeBuffer(data, pos, markerPos - 1);

		if (c == 0xd9) {
			// EOI marker found
			throw new EOIException(lookupStrings[5]);
		}
	}

	protected void decodeBuffer(byte[] arr, long offset, final long imageEndPos)
			throws EOIException, ScanEndException, IOException,
			BadFormatException {

		RandomAccessByteArrayRO source = RandomAccessFactory
				.createRO(arr, 19789);

		huffmanDecoder.setSource(source);

		decodeData(source, 0, arr.length);
	}

	void decodeData(RandomAccessRO in, long offset, int length) throws IOException,
			ScanEndException, BadFormatException, EOIException {
		while (offset + in.getFilePointer() < length) {
			BlockPool pool = blockPool;
			Object[] objArr = pool.getFreeBlock();
			for (int i = 0; i < frameHeader.getNb(); i++) {
				// huffman decoding
				float[][] rgb = huffmanDecoder.decodeBlock(tempBlock,
						frameHeader.getMcuTa()[i], frameHeader.getMcuTd()[i],
						frameHeader.getMcuTq()[i], frameHeader.getNfPtr()[i]);

				// idct
				float[][] out = (float[][]) mcuBlocks[mcuCount
						* frameHeader.getNb() + i];
				if (roi != null && currentRow - 8 > roi.y + roi.height) {
					throw new EOIException(lookupStrings[5]);
				}
				// check if ROI enabled
				if (roi != null && currentRow + 8 < roi.y) {
					// Don't bother doing IDCT calculations at all,
					// an approximation of the MCU will be enough.
					objArr[i] = out;
				} else {
					if (quality == 0 && subsampling == 8) {
						out = idct.idct2dSpeed(rgb, out, subsampling);
					} else {
						out = idct.idct2dQuality(rgb, out, subsampling);
					}
					objArr[i] = out;
				}
			}
			mcuRows.addElement(objArr);
			mcuCount++;
			if (mcuCount == frameHeader.getMCUsInRow()) {
				mcuCount = 0;
				doDecode();

				mcuRows = new Vector();
				pool = blockPool;
				pool.freeBlocks();
			}
		}
	}

	protected void doDecode() throws EOIException {
		if (frameHeader.getNf() == 0x01) {
			decodeRow();
		} else {
			if (frameHeader.isDecode111()) {
				decodeRow111();
			} else {
				decodeRow3();
			}
		}
	}

	/**
	 * Sends a single row of pixels (unaltered) to the ImageConsumer checking if
	 * ROI is in action and if the Aborted signal has been raised.
	 */
	protected void sendRow(byte[] row) {
		int[] arr = new int[row.length];
		for (int i = 0; i < arr.length; i++) {
			int c = row[i]&0xff;
			arr[i] = 0xff << 24 | c << 16 | c << 8 | c;
		}
		// with ROI only rows inside the ROI are sent
		if (roi == null) {
			setPixels(0, currentRow - 1, imageWidth, 1, ColorModel
					.getRGBdefault(), arr, 0, imageWidth);
		} else // ROI selected
		{
			if ((currentRow - 1) >= roi.y && currentRow - 1 < roi.y + roi.height)
				setPixels(0, currentRow - 1, roi.width, 1, ColorModel
						.getRGBdefault(), arr, roi.x, imageWidth);
		}
		if (aborted)
			throw new java.lang.RuntimeException(lookupStrings[4]);
	}

	/** Sends a single row of pixels to the ImageConsumer */
	protected void sendRow(int[] row) {
		// with ROI only rows inside the ROI are sent
		if (roi == null) {
			setPixels(0, currentRow - 1, imageWidth, 1, ColorModel
					.getRGBdefault(), row, 0, imageWidth);
		} else // ROI selected
		{
			if ((currentRow - 1) >= roi.y && currentRow - 1 < roi.y + roi.height)
				setPixels(0, currentRow - 1, roi.width, 1, ColorModel
						.getRGBdefault(), row, roi.x, imageWidth);
		}
		if (aborted)
			throw new java.lang.RuntimeException(lookupStrings[4]);
	}

	protected void decodeRow() throws EOIException {
        float[][] block = null;
        byte[] buf = null;
        Object[] blocks;
       
        int mcus = mcuRows.size();
        for (int i = 0; i < mcus; i++) {
            blocks = (Object[]) mcuRows.elementAt(i);
            if(frameHeader.getP() == 8) {
                for(int b = 0; b < blocks.length; b++){
                    block = (float[][]) blocks[b];
                    for(int y = 0; y < block.length; y++) {
                        buf = (byte[]) rowBuffers[y];
                        for(int x = 0; x < block[0].length; x++) {
                            int v = (int) (block[x][y] > 255? 255 : block[x][y]<0 ? 0 : block[x][y]);
                            buf[block[0].length *i+ x] = (byte) v;
                        }
                    }
                }
            } else { //p == 12
                for(int b = 0; b < blocks.length; b++){
                    block = (float[][]) blocks[b];
                    for(int y = 0; y < block.length; y++) {
                        buf = (byte[]) rowBuffers[y];
                        for(int x = 0; x < block[0].length; x++) {
                            // the IDCT has added the 8-bit level shift 128 already
                            int v = (int) (block[x][y] - 128 + 2048);
                            int v1 = (v*256/4096);
                            buf[block[0].length *i+ x] = (byte) (v1 > 255 ? 255 : v1 < 0 ? 0 : v1);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < block.length; i++) {
            if (currentRow++ >= imageHeight) {
                return;
            }
            sendRow((byte[]) rowBuffers[i]);
        }
    }

	protected void decodeRow111() throws EOIException {
		/** Array for decoded rows */
		int[] rowData = null;
		Object[] blocks = null;
		float r, g, b;
		int rMCUcount = mcuRows.size();
		int pixelWidth = (8 * frameHeader.getMaxH()) / subsampling;
		int pixelHeight = (8 * frameHeader.getMaxV()) / subsampling;
		if (frameHeader.getNf() == 3) {
			for (int row = 0; row < rMCUcount; row++) {
				blocks = (Object[]) mcuRows.elementAt(row);
				float[][] blocks0 = (float[][]) blocks[0];
				float[][] blocks1 = (float[][]) blocks[1];
				float[][] blocks2 = (float[][]) blocks[2];
				for (int y = 0; y < pixelHeight; y++) {
					rowData = (int[]) rowBuffers[y];
					for (int x = 0; x < pixelWidth; x++) {
						int c = 128;
						r = blocks0[x][y];
						g = blocks2[x][y] - c;
						b = blocks1[x][y] - c;
						rowData[pixelWidth * row + x] = ColorConverter
								.ycc2rgbInt(r, g, b);
					}
				}
			}
		} else if (frameHeader.getNf() == 4) {
			for (int row = 0; row < rMCUcount; row++) {
				blocks = (Object[]) mcuRows.elementAt(row);
				float[][] blocks0 = (float[][]) blocks[0];
				float[][] blocks1 = (float[][]) blocks[1];
				float[][] blocks2 = (float[][]) blocks[2];
				float[][] blocks3 = (float[][]) blocks[3];
				for (int y = 0; y < pixelHeight; y++) {
					rowData = (int[]) rowBuffers[y];
					for (int x = 0; x < pixelWidth; x++) {
						int c = 128;
						float c0 = blocks0[x][y] - c;
						float c1 = blocks1[x][y] - c;
						float c2 = blocks2[x][y] - c;
						int c3 = (int) blocks3[x][y] - c;
						rowData[pixelWidth * row + x] = ColorConverter.ycc2argbInverted(c0, c2,
								c1, c3);
					}
				}
			}
		}
		for (int y = 0; y < pixelHeight; y++) {
			if (currentRow++ >= frameHeader.getY() / subsampling){
				throw new EOIException(lookupStrings[0] + currentRow);
			}
			rowData = (int[]) rowBuffers[y];

			// For when only one channel is displayed
			if (getChannelToRead() != -1)
				extractChannel(rowData, 0);
			sendRow(rowData);
		}
	}

	/**
	 * Re-sample a channel. If we have some channels scaled and some not then we
	 * need to scale all channels to the same size.
	 */
	static float[][] resample(float data[][], float resampledData[][]) {

		int inverseImageMultX = resampledData.length / data.length;
		int inverseImageMultY = resampledData[0].length / data[0].length;

		if (inverseImageMultX == 1 && inverseImageMultY == 1) {
			return data;
		}

		int count1 = inverseImageMultX;

		int bx = 0;

		for (int ix = 0; ix < resampledData.length; ix++) {
			int by = 0;
			int count2 = inverseImageMultY;

			for (int iy = 0; iy < resampledData[0].length; iy++) {

				resampledData[ix][iy] = data[bx][by];

				if (count2-- == 1) {
					by++;
					count2 = inverseImageMultY;
				}
			}

			if (count1-- == 1) {
				bx++;
				count1 = inverseImageMultX;
			}
		}

		return resampledData;
	}

	/**
	 * Copies the hf x vf blocks of one component, starting at the given index,
	 * into a single buffer.
	 */
	static float[][] fillBlocks(Object[] mcuBlock, int start, float data[][],
			int hf, int vf) {
		int pos = start;
		for (int y = 0; y < vf; y++) {
			for (int x = 0; x < hf; x++, pos++) {
				float[][] block = (float[][]) mcuBlock[pos];
				copyBlock(block, data, x * block[0].length, y * block.length);
			}
		}

		return data;
	}

	static void copyBlock(float[][] in, float[][] out, int offsX, int offsY) {
		for (int x = 0; x < in.length; x++) {
			for (int y = 0; y < in[0].length; y++) {
				out[x + offsX][y + offsY] = in[x][y];
			}
		}
	}

	void convertComponents(Object mcuData[], Object data[]) {
		for (int i = 0; i < frameHeader.getNf(); i++) {
			fillBlocks(mcuData, frameHeader.getcOffset()[i],
					(float[][]) componentBlocks[i], frameHeader.css[i].Hi,
					frameHeader.css[i].Vi);
			data[i] = resample((float[][]) componentBlocks[i],
					(float[][]) componentData[i]);
		}
	}

	protected void decodeRow3() throws EOIException {
		// pixels of the current row
		int[] pixels = null;
		Object[] blocks = null;
		float r, g, b;

		int rMCUcount = mcuRows.size();
		blocks = (Object[]) mcuRows.elementAt(0);
		int pixelWidth = (8 * frameHeader.getMaxH()) / subsampling;
		int pixelHeight = (8 * frameHeader.getMaxV()) / subsampling;

		if (frameHeader.getNf() == 3) {
			for (int row = 0; row < rMCUcount; row++) {
				blocks = (Object[]) mcuRows.elementAt(row);
				convertComponents(blocks, componentOutput);

				float[][] blocks0 = (float[][]) componentOutput[0];
				float[][] blocks1 = (float[][]) componentOutput[1];
				float[][] blocks2 = (float[][]) componentOutput[2];

				for (int y = 0; y < pixelHeight; y++) {
					pixels = (int[]) rowBuffers[y];

					for (int x = 0; x < pixelWidth; x++) {
						int c = 128;
						r = blocks0[x][y];
						g = blocks2[x][y] - c;
						b = blocks1[x][y] - c;
						pixels[pixelWidth * row + x] = ColorConverter
								.ycc2rgbInt(r, g, b);
					}
				}
			}
		} else if (frameHeader.getNf() == 4) {
			for (int row = 0; row < rMCUcount; row++) {
				blocks = (Object[]) mcuRows.elementAt(row);
				convertComponents(blocks, componentOutput);

				float[][] blocks0 = (float[][]) componentOutput[0];
				float[][] blocks1 = (float[][]) componentOutput[1];
				float[][] blocks2 = (float[][]) componentOutput[2];
				float[][] blocks3 = (float[][]) componentOutput[3];

				for (int y = 0; y < pixelHeight; y++) {
					pixels = (int[]) rowBuffers[y];

					for (int x = 0; x < pixelWidth; x++) {
						int c = 128;
						float c0 = blocks0[x][y] - c;
						float c1 = blocks1[x][y] - c;
						float c2 = blocks2[x][y] - c;
						int c3 = (int) blocks3[x][y] - c;
						pixels[pixelWidth * row + x] = ColorConverter.ycc2argbInverted(c0, c2,
								c1, c3);
					}
				}
			}
		}

		for (int i = 0; i < pixelHeight; i++) {
			if (currentRow++ >= frameHeader.getY() / subsampling) {
				currentRow = 0;
				throw new EOIException(lookupStrings[5] + currentRow);
			}
			pixels = (int[]) rowBuffers[i];

			// For when only one channel is displayed
			if (getChannelToRead() != -1)
				extractChannel(pixels, 0);

			sendRow(pixels);
		}
	}

	private static String[] lookupStrings;

	static {
		String[] s = new String[7];

		s[2] = "-NP"; // "DQT"
		s[1] = "-WP"; // "DHT"
		s[3] = "-MM"; // "DRI"
		s[6] = ":PW"; // "SOS"
		s[4] = "\rzgcZ\u0000qc,_\u000bpvx[\r"; // "decoding aborted"
		s[5] = "\u000cq`,Q\u000f?ma_\u000ez"; // "end of image"
		s[0] = "\u000cq`,Q\u000f?ma_\u000ez$mJImk{\u001e"; // "end of image at row "

		for (int i = 0; i < s.length; i++) {
			char[] c = s[i].toCharArray();
			for (int j = 0; j < c.length; j++) {
				int m;
				switch (j % 5) {
				case 0: {
					m = 105;
					break;
				}
				case 1: {
					m = 31;
					break;
				}
				case 2: {
					m = 4;
					break;
				}
				case 3: {
					m = 12;
					break;
				}
				default: {
					m = 62;
					break;
				}
				}
				c[j] ^= m;
			}
			s[i] = new String(c).intern();
		}
		lookupStrings = s;
	}
}
