/*
 * Writes small files byte by byte — CIFF, a TIFF wrapping a JPEG strip, MRW, PSD and a 12-bit JPEG
 * — or through ImageIO for JPEGs with restart intervals. It checks the reader that
 * ReaderFactory.createReader picks for each file, or one built directly from bytes. Pixels come
 * from each reader's ImageProducer through grab and are compared with the colours halves drew,
 * within a tolerance that covers JPEG loss. Files go to a temporary folder whose newFile refuses
 * an existing name, so each file gets a name of its own.
 */
package com.cytania.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytania.reader.crw.CR2Reader;
import com.cytania.reader.crw.CRWReader;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.jpeg.MCUChannel;
import com.cytania.reader.mng.nEEDchunk;
import com.cytania.reader.mrw.MRWReader;
import com.cytania.reader.ps6.PSDReader;
import com.cytania.uio.RandomAccessFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The readers ReaderFactory picks, on small files written here.
 */
public class ReadersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int RED = 0xffd01010;
	static final int BLUE = 0xff1020d0;

	/** left half red, right half blue */
	static BufferedImage halves(int w, int h, int type) {
		// The right part gets w - w / 2 columns so that an odd width is filled too: 21 gives 10
		// red and 11 blue.
		BufferedImage image = new BufferedImage(w, h, type);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(RED));
		g.fillRect(0, 0, w / 2, h);
		g.setColor(new Color(BLUE));
		g.fillRect(w / 2, 0, w - w / 2, h);
		g.dispose();
		return image;
	}

	static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer takes the image, and that must fail here
		// rather than give an empty array.
		assertTrue(ImageIO.write(image, "jpg", out));
		return out.toByteArray();
	}

	/** a JPEG with a restart marker after every interval MCUs, as cameras write them */
	static byte[] jpegWithRestarts(BufferedImage image, int interval) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
		// The dri node goes first in markerSequence of the native JPEG metadata, so the writer
		// emits a restart interval of the given number of MCUs.
		Element root = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
		Node markers = root.getElementsByTagName("markerSequence").item(0);
		IIOMetadataNode dri = new IIOMetadataNode("dri");
		dri.setAttribute("interval", String.valueOf(interval));
		markers.insertBefore(dri, markers.getFirstChild());
		metadata.setFromTree("javax_imageio_jpeg_image_1.0", root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(new IIOImage(image, null, metadata));
		ios.close();
		return out.toByteArray();
	}

	/**
	 * TemporaryFolder.newFile throws when the name exists.
	 */
	File write(String name, byte[] data) throws IOException {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * grabPixels waits up to 10 seconds and returns false on timeout, abort or error. Pixels the
	 * producer never sends stay 0, which several tests rely on.
	 */
	static int[] grab(ImageProducer producer, int w, int h) throws InterruptedException {
		int[] pixels = new int[w * h];
		PixelGrabber pg = new PixelGrabber(producer, 0, 0, w, h, pixels, 0, w);
		assertTrue(pg.grabPixels(10000));
		assertEquals(0, pg.getStatus() & java.awt.image.ImageObserver.ABORT);
		return pixels;
	}

	/**
	 * Compares blue, green and red at shifts 0, 8 and 16, each within the tolerance. Alpha is
	 * ignored, so expected values may omit it, as 0xfafafa does below.
	 */
	static void assertColor(int expected, int actual, int tolerance) {
		for (int shift = 0; shift < 24; shift += 8) {
			int e = (expected >> shift) & 0xff;
			int a = (actual >> shift) & 0xff;
			if (Math.abs(e - a) > tolerance) {
				fail("expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual));
			}
		}
	}

	static ByteBuffer buffer(int size, ByteOrder order) {
		return ByteBuffer.allocate(size).order(order);
	}

	/** CIFF: the JPEG (0x2007) in the root heap, the thumbnail (0x2008) in a sub-heap */
	static byte[] crw(byte[] image, byte[] thumb) {
		// The sub-heap holds the thumbnail bytes, then a table of one 10-byte record (tag, size,
		// offset 0), then the table's own offset, thumb.length, as its last 4 bytes.
		ByteBuffer sub = buffer(thumb.length + 2 + 10 + 4, ByteOrder.LITTLE_ENDIAN);
		sub.put(thumb).putShort((short) 1).putShort((short) 0x2008).putInt(thumb.length).putInt(0).putInt(thumb.length);
		ByteBuffer b = buffer(26 + image.length + sub.capacity() + 2 + 20 + 4, ByteOrder.LITTLE_ENDIAN);
		// The 26-byte header holds the byte order, the header length 26, the heap type bytes, a
		// 4-byte value and 8 zero bytes, and the root heap follows it.
		b.put((byte) 'I').put((byte) 'I').putInt(26).put("HEAPCCDR".getBytes()).putInt(0x00010002).putLong(0);
		// Offsets in the root table count from here, so the JPEG sits at 0 and the sub-heap at
		// image.length.
		b.put(image).put(sub.array());
		// Two 10-byte records follow: the JPEG, and one pointing at the sub-heap with its size and
		// offset. The closing int gives the table's offset, image.length + sub.capacity().
		b.putShort((short) 2);
		b.putShort((short) 0x2007).putInt(image.length).putInt(0);
		b.putShort((short) 0x300a).putInt(sub.capacity()).putInt(image.length);
		b.putInt(image.length + sub.capacity());
		return b.array();
	}

	@Test
	public void crwGivesItsJpegAndThumbnail() throws Exception {
		byte[] image = jpeg(halves(40, 21, BufferedImage.TYPE_INT_RGB));
		byte[] thumb = jpeg(halves(12, 9, BufferedImage.TYPE_BYTE_GRAY));
		File f = write("a.crw", crw(image, thumb));

		ImageReader reader = ReaderFactory.createReader(f.getPath());
		assertTrue(reader instanceof CRWReader);
		assertEquals(7L, reader.getOriginalChannels(0));
		assertEquals(0x10000L, reader.getAvailableChannels(2));
		assertEquals(40, reader.getWidth(0));
		assertEquals(21, reader.getHeight(0));
		// (5, 20) is on the last row of an image whose height, 21, is not a multiple of 8, and
		// (34, 3) is in the blue half.
		int[] p = grab(reader.getProducer(0), 40, 21);
		assertColor(RED, p[20 * 40 + 5], 12);
		assertColor(BLUE, p[3 * 40 + 34], 12);

		// Index 1 has no producer; index 2 is the thumbnail from the sub-heap.
		assertNull(reader.getProducer(1));
		int[] t = grab(reader.getProducer(2), 12, 9);
		// The expected grey is read from the same grey image the thumbnail was encoded from, then
		// set into all three channels.
		int redGrey = halves(12, 9, BufferedImage.TYPE_BYTE_GRAY).getRaster().getSample(1, 1, 0);
		assertColor(0xff000000 | redGrey * 0x10101, t[4 * 12 + 1], 8);
	}

	/** TIFF, little-endian: width, height, Make, one strip holding the JPEG */
	static byte[] cr2(String make, byte[] jpeg, int w, int h) {
		byte[] makeBytes = (make + "\0").getBytes();
		// The Make string starts after 8 header bytes, the 2-byte entry count, five 12-byte
		// entries and the 4-byte link to the next IFD, 74 bytes in all. The JPEG strip follows the
		// string.
		int data = 8 + 2 + 5 * 12 + 4;
		ByteBuffer b = buffer(data + makeBytes.length + jpeg.length, ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		b.putShort((short) 5);
		// Each entry holds tag, type, count and a 4-byte value or offset. Tags 256, 257, 271, 273
		// and 279 are the TIFF width, height, Make, strip offsets and strip byte counts, and types
		// 3, 2 and 4 are SHORT, ASCII and LONG. A SHORT written with putInt still lands in the
		// first two bytes, little-endian.
		b.putShort((short) 256).putShort((short) 3).putInt(1).putInt(w);
		b.putShort((short) 257).putShort((short) 3).putInt(1).putInt(h);
		b.putShort((short) 271).putShort((short) 2).putInt(makeBytes.length).putInt(data);
		b.putShort((short) 273).putShort((short) 4).putInt(1).putInt(data + makeBytes.length);
		b.putShort((short) 279).putShort((short) 4).putInt(1).putInt(jpeg.length);
		// A zero next-IFD offset ends the chain.
		b.putInt(0);
		b.put(makeBytes).put(jpeg);
		return b.array();
	}

	@Test
	public void cr2GivesTheJpegStripOfACanonTiff() throws Exception {
		byte[] image = jpegWithRestarts(halves(32, 16, BufferedImage.TYPE_INT_RGB), 1);
		File f = write("b.cr2", cr2("Canon EOS 350D DIGITAL", image, 32, 16));
		ImageReader reader = ReaderFactory.createReader(f.getPath());
		assertTrue(reader instanceof CR2Reader);
		assertEquals(32, reader.getWidth(0));
		int[] p = grab(reader.getProducer(0), 32, 16);
		// (2, 8) is in the red half, and (31, 15), the last pixel, is in the blue half.
		assertColor(RED, p[8 * 32 + 2], 12);
		assertColor(BLUE, p[15 * 32 + 31], 12);

		try {
			// The same file with another Make is refused by the constructor with this message.
			new CR2Reader(cr2("NIKON", image, 32, 16));
			fail("a TIFF from another maker is no CR2");
		} catch (IOException expected) {
			assertEquals("not a Canon CR2 file", expected.getMessage());
		}
	}

	/** grey, two 8-row MCU rows per restart interval; colour (4:2:0), one 16-row MCU row per interval */
	@Test
	public void jpegGivesTheRowsOfARegion() throws Exception {
		for (int[] typeAndInterval : new int[][] { { BufferedImage.TYPE_BYTE_GRAY, 4 }, { BufferedImage.TYPE_INT_RGB, 1 } }) {
			JpegReader reader = new JpegReader(jpegWithRestarts(halves(16, 64, typeAndInterval[0]), typeAndInterval[1]));
			// Both cases give 16-row restart intervals. Grey MCUs are 8x8, two across 16 columns,
			// so 4 MCUs span two MCU rows; colour MCUs are 16 rows high. Rows 40 to 47 lie in the
			// interval covering rows 32 to 47.
			reader.setROI(0, new Rectangle(0, 40, 16, 8));
			int[] p = grab(reader.getProducer(0), 16, 64);
			// Rows outside the region are not delivered, so the array keeps 0 there, while
			// delivered rows carry alpha 0xff.
			assertEquals("row above the region", 0, p[39 * 16]);
			assertEquals("first row of the region", 0xff, p[40 * 16] >>> 24);
			assertEquals("last row of the region", 0xff, p[47 * 16] >>> 24);
		}
	}

	/** the region lies past the end of a file cut after its second restart marker */
	@Test(timeout = 20000)
	public void jpegCutAboveItsRegionStillEnds() throws Exception {
		// An interval of 2 MCUs, with two 8x8 MCUs per row, makes each interval one 8-row band.
		byte[] full = jpegWithRestarts(halves(16, 48, BufferedImage.TYPE_BYTE_GRAY), 2);
		int end = 0;
		// Finds the first FF D1, the second restart marker after FF D0. The copy keeps it and one
		// byte more, so the data stops inside the band of rows 16 to 23.
		while (full[end] != (byte) 0xff || full[end + 1] != (byte) 0xd1) {
			end++;
		}
		JpegReader reader = new JpegReader(Arrays.copyOf(full, end + 3));
		reader.setROI(0, new Rectangle(0, 40, 16, 8));
		// The reader must finish rather than wait for rows 40 to 47, and it must leave them 0.
		assertEquals(0, grab(reader.getProducer(0), 16, 48)[40 * 16]);
	}

	/**
	 * An extended (SOF1) 12-bit grey JPEG of one flat 8x8 block: a DC code for size 14 only (dc from 8192 to
	 * 16383), and an AC code for the end of block only; the samples are 2048 + dc * quantizer / 8
	 */
	static byte[] jpeg12(int dc, int quantizer) {
		// The segment lengths are SOI 2, DQT 69, SOF1 13, two DHTs of 22, SOS 10, 2 bytes of scan
		// data and EOI 2.
		ByteBuffer b = buffer(2 + 69 + 13 + 2 * 22 + 10 + 2 + 2, ByteOrder.BIG_ENDIAN);
		// One 8-bit quantization table, id 0, with all 64 entries equal to quantizer.
		b.putShort((short) 0xffd8).putShort((short) 0xffdb).putShort((short) 67).put((byte) 0);
		for (int i = 0; i < 64; i++) {
			b.put((byte) quantizer);
		}
		// SOF1 at 12-bit precision, 8x8, with one component sampled 1x1 on table 0.
		b.putShort((short) 0xffc1).putShort((short) 11).put((byte) 12).putShort((short) 8).putShort((short) 8);
		b.put((byte) 1).put((byte) 1).put((byte) 0x11).put((byte) 0);
		for (int table = 0; table < 2; table++) {
			// Table 0 is DC (class 0) and table 1 is AC (0x10). Each has a single 1-bit code,
			// whose symbol is DC size 14 or the AC end of block.
			b.putShort((short) 0xffc4).putShort((short) 20).put((byte) (table << 4)).put((byte) 1).put(new byte[15]);
			b.put((byte) (table == 0 ? 14 : 0));
		}
		// One component using DC and AC table 0, with spectral range 0 to 63.
		b.putShort((short) 0xffda).putShort((short) 8).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 0);
		b.put((byte) 63).put((byte) 0);
		// DC code 0, the 14 bits of the DC coefficient, AC code 0
		b.putShort((short) (dc << 1)).putShort((short) 0xffd9);
		return b.array();
	}

	@Test
	public void twelveBitGreyKeepsItsBrightSamples() throws Exception {
		// dc = 8 * 1952 = 15616 with quantizer 1 gives 2048 + 15616 / 8 = 4000, and 4000 / 16 =
		// 250 = 0xfa, the expected 8-bit grey.
		int[] p = grab(new JpegReader(jpeg12(8 * (4000 - 2048), 1)).getProducer(0), 8, 8);
		assertColor(0xfafafa, p[0], 1);
		assertColor(0xfafafa, p[63], 1);
		// 6048, past the 12-bit range
		p = grab(new JpegReader(jpeg12(8 * (6048 - 2048) / 2, 2)).getProducer(0), 8, 8);
		// dc = 16000 with quantizer 2 gives 2048 + 4000 = 6048, which must come out as pure white
		// with no tolerance.
		assertColor(0xffffff, p[0], 0);
	}

	/** a region past the grid fails the rotation and leaves the blocks as they were */
	@Test
	public void rotatingARegionPastTheGridKeepsTheBlocks() {
		MCUChannel channel = new MCUChannel(1, 1);
		short[][][] mcu = { new short[8][8] };
		channel.setMcu(0, 0, mcu, 0);
		// The region reaches past the single stored block. rotate90 must throw, and the stored
		// block must still be the same array, so nothing was replaced before the failure.
		channel.setRoi(0, 0, 2, 2);
		try {
			channel.rotate90();
			fail("rotated a region past the grid");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		short[][][] back = new short[1][][];
		channel.getMcu(0, 0, back, 0);
		assertSame(mcu[0], back[0]);
	}

	/** the keywords of a nEED chunk, from its data or from the file */
	@Test
	public void mngNeedChunkSplitsItsKeywords() throws Exception {
		// Keywords are NUL-separated and the last has no terminator; ISO-8859-1 maps each
		// character to one byte.
		byte[] data = "MNG-1.0\0CACHEOFF\0draft 99".getBytes("ISO-8859-1");
		// The same chunk is built from the bytes directly and from a read-only RandomAccess over
		// them with offset 0 and the length. Both must split alike.
		nEEDchunk[] chunks = { new nEEDchunk(0x6e454544, data, 0),
				new nEEDchunk(0x6e454544, RandomAccessFactory.createRO(data), 0, data.length) };
		for (nEEDchunk chunk : chunks) {
			assertEquals(3, chunk.getKeywordCount());
			assertEquals("MNG-1.0", chunk.getKeyword(0));
			assertEquals("CACHEOFF", chunk.getKeyword(1));
			assertEquals("draft 99", chunk.getKeyword(2));
		}
	}

	/** MRW: MRM, PRD, TTW, WBG, RIF, PAD blocks, then 16-bit samples, R G / G B */
	public static byte[] mrw(int w, int h, int r, int g, int b) {
		// The outer block's 92 bytes are the five inner blocks, each an 8-byte tag and length plus
		// its body: 32 + 16 + 20 + 12 + 12 = 92. The 16-bit samples follow.
		ByteBuffer buf = buffer(8 + 92 + 2 * w * h, ByteOrder.BIG_ENDIAN);
		buf.putInt(0x004D524D).putInt(92);
		buf.putInt(0x00505244).putInt(24).put("21860002".getBytes());
		// The PRD body is 8 bytes of text, height and width twice, then single-byte and 2-byte
		// fields, 24 bytes in all.
		buf.putShort((short) h).putShort((short) w).putShort((short) h).putShort((short) w);
		buf.put((byte) 12).put((byte) 16).put((byte) 0x59).put((byte) 0).putShort((short) 0).putShort((short) 1);
		buf.putInt(0x00545457).putInt(8).putLong(0);
		buf.putInt(0x00574247).putInt(12).putInt(0);
		buf.putShort((short) 400).putShort((short) 256).putShort((short) 256).putShort((short) 300);
		buf.putInt(0x00524946).putInt(4).putInt(0);
		buf.putInt(0x00504144).putInt(4).putInt(0);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// c is 0 where row and column are both even (red), 1 where exactly one is odd
				// (green) and 2 where both are odd (blue).
				int c = (x & 1) + (y & 1);
				buf.putShort((short) (c == 0 ? r : c == 1 ? g : b));
			}
		}
		return buf.array();
	}

	@Test
	public void mrwInterpolatesTheBayerRaster() throws Exception {
		File f = write("c.mrw", mrw(6, 4, 4000, 2000, 1000));
		ImageReader reader = ReaderFactory.createReader(f.getPath());
		assertTrue(reader instanceof MRWReader);
		assertEquals(6, reader.getWidth(0));
		assertEquals(4, reader.getHeight(0));
		int[] p = grab(reader.getProducer(0), 6, 4);
		// A flat Bayer field must interpolate to the same colour everywhere. 4000, 2000 and 1000
		// shifted right by 4 give 250, 125 and 62, so every pixel is 0xfffa7d3e.
		int expected = 0xff000000 | (4000 >> 4) << 16 | (2000 >> 4) << 8 | (1000 >> 4);
		for (int i = 0; i < p.length; i++) {
			assertEquals(Integer.toHexString(expected), Integer.toHexString(p[i]));
		}
		// the raw samples, as greys of the 12-bit ramp
		p = grab(((MRWReader) reader).getBayer(), 6, 4);
		// p[0] is a red site, p[1] a green one and p[7], at (1, 1), a blue one, and the greys fall
		// as the samples do.
		assertEquals("fffcfcfc", Integer.toHexString(p[0]));
		assertEquals("ffb2b2b2", Integer.toHexString(p[1]));
		assertEquals("ff7e7e7e", Integer.toHexString(p[7]));
	}

	/** PSD, RGB, 8 bits; compression 0 (planes) or 1 (PackBits rows) */
	public static byte[] psd(int w, int h, int[] rgb, boolean rle) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The raw layout is three full planes in R, G, B order. Shifting by 16, 8 and then 0 puts
		// each channel in the low byte, which write keeps.
		if (!rle) {
			for (int c = 0; c < 3; c++) {
				for (int i = 0; i < w * h; i++) {
					data.write(rgb[i] >> (16 - 8 * c));
				}
			}
		} else {
			// In PackBits a header n from 0 to 127 copies the next n + 1 bytes, so 0 covers the
			// first byte and w - 2 the other w - 1. A row is 1 + 1 + 1 + (w - 1) = w + 2 bytes, 6
			// for w = 4, and needs w >= 2. One big-endian count per row and channel precedes all
			// rows.
			ByteArrayOutputStream rows = new ByteArrayOutputStream();
			ByteBuffer counts = buffer(3 * h * 2, ByteOrder.BIG_ENDIAN);
			for (int c = 0; c < 3; c++) {
				for (int y = 0; y < h; y++) {
					// first byte as a run of one, the rest as a literal
					rows.write(0);
					rows.write(rgb[y * w] >> (16 - 8 * c));
					rows.write(w - 2);
					for (int x = 1; x < w; x++) {
						rows.write(rgb[y * w + x] >> (16 - 8 * c));
					}
					counts.putShort((short) (w + 2));
				}
			}
			data.write(counts.array());
			data.write(rows.toByteArray());
		}
		ByteBuffer b = buffer(26 + 12 + 2 + data.size(), ByteOrder.BIG_ENDIAN);
		// The 26-byte header holds the signature, version 1, 6 reserved bytes, 3 channels, height,
		// width, depth 8 and mode 3. Three zero lengths then skip the colour-mode, resource and
		// layer sections, and the compression value follows.
		b.put("8BPS".getBytes()).putShort((short) 1).put(new byte[6]);
		b.putShort((short) 3).putInt(h).putInt(w).putShort((short) 8).putShort((short) 3);
		b.putInt(0).putInt(0).putInt(0);
		b.putShort((short) (rle ? 1 : 0)).put(data.toByteArray());
		return b.array();
	}

	/** the composite whole, the rows of a region, a single channel */
	@Test
	public void psdGivesTheRawAndThePackBitsComposite() throws Exception {
		int[] rgb = { 0xff0000, 0x00ff00, 0x0000ff, 0x102030, 0xffffff, 0x000000, 0x808080, 0x123456, 0xabcdef,
				0x010203, 0xfedcba, 0x7f7f00 };
		for (boolean rle : new boolean[] { false, true }) {
			// Each run needs a new name, since newFile refuses an existing one.
			File f = write(rle ? "e.psd" : "d.psd", psd(4, 3, rgb, rle));
			ImageReader reader = ReaderFactory.createReader(f.getPath());
			assertTrue(reader instanceof PSDReader);
			assertEquals(3, reader.getHeight(0));
			int[] p = grab(reader.getProducer(0), 4, 3);
			for (int i = 0; i < p.length; i++) {
				assertEquals(Integer.toHexString(0xff000000 | rgb[i]), Integer.toHexString(p[i]));
			}
			// With the region at rows 1 and 2, only indices 4 and up are checked; row 0 is left
			// unchecked.
			reader.setROI(0, new Rectangle(0, 1, 4, 2));
			p = grab(reader.getProducer(0), 4, 3);
			for (int i = 4; i < p.length; i++) {
				assertEquals(Integer.toHexString(0xff000000 | rgb[i]), Integer.toHexString(p[i]));
			}
			reader.setROI(0, null);
			// getProducer(0, 1) gives one channel as grey. Its value is green, bits 8 to 15 of
			// each colour, repeated in all three bytes.
			p = grab(reader.getProducer(0, 1), 4, 3);
			for (int i = 0; i < p.length; i++) {
				assertEquals(Integer.toHexString(0xff000000 | (rgb[i] >> 8 & 0xff) * 0x10101), Integer.toHexString(p[i]));
			}
		}
	}

}
