/*
 * Builds a small textured cube as a zipped XMM archive in memory and loads it into a MasterModel.
 * It exports the model through MasterModelCompressorU3D and inspects the produced bytes. walk
 * splits the U3D stream into {type, offset, data size} triples, from which name, chainContent and
 * BitReader decode block contents. Further tests recolour the hotspot texture with
 * U3DTextureRewriter and embed the result in a hand-written PDF through PdfU3dEmbedder. They also
 * round-trip random values through BitWriter and BitReader, and export an optimized model.
 * U3DExporterLite.USE_PROGRESSIVE is static state shared by all tests, so it is put back to true
 * after each one.
 */
package com.brivorio.formats.u3d.exporterlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.MasterModelCompressorU3D;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.optimize.MasterOptimizer;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * Exports a textured cube (two materials, lights, a view) to U3D with
 * MasterModelCompressorU3D and reads the result back.
 */
public class U3DExportTest {

	private static final String RUNTIME_JS = "/*************** runtime\nfunction Obj(){}\n";
	private static final String UI_JS = "var UI_LOADED = true;\n";

	@After
	public void restoreSwitch() {
		// The switch is static, so a value left behind by one test would leak into the tests that
		// run after it.
		U3DExporterLite.USE_PROGRESSIVE = true;
	}

	@Test
	public void exportsCubeInU3DOrderWithAndWithoutProgressiveMeshes() throws Exception {
		// The same checks run for both modes. The only difference in the expected block list is
		// the trailing ffffff3c block, which appears only when progressive is true.
		for (boolean progressive : new boolean[] { false, true }) {
			MasterModelCompressorU3D compressor = export(progressive, null);
			byte[] u3d = compressor.getU3D();
			List<int[]> blocks = walk(u3d);

			String types = "";
			// toHexString prints negative ints as eight digits, for example 0xFFFFFF15 becomes
			// "ffffff15", while 0x00443355 loses its leading zeros and prints as "443355".
			for (int[] b : blocks) types += Integer.toHexString(b[0]) + " ";
			String expected = "443355 ffffff15 ffffff14 ffffff14 ffffff24 ffffff52 ffffff23 ffffff51 ffffff23 ffffff51 "
					+ "ffffff14 ffffff14 ffffff53 ffffff54 ffffff55 ffffff53 ffffff54 ffffff5c ffffff3b "
					+ (progressive ? "ffffff3c " : "");
			assertEquals(expected, types);
			assertEquals("$$$Root", name(u3d, blocks.get(2)));
			assertEquals("$$$Orientation", name(u3d, blocks.get(3)));
			assertEquals("cube", name(u3d, blocks.get(10)));
			assertEquals("tex.png", name(u3d, blocks.get(14)));

			// the CLOD mesh declaration holds the whole cube
			int[] decl = blocks.get(11);
			ByteBuffer bb = ByteBuffer.wrap(u3d).order(ByteOrder.LITTLE_ENDIAN);
			// chainContent skips the chain block's head and name to reach its first nested block.
			// The 12-byte head of that nested block and its name, a 2-byte length plus the 4 bytes
			// of "cube", are then stepped over.
			int meshDecl = chainContent(bb, decl);
			int p = meshDecl + 12 + 2 + "cube".length();
			// The ints at +8 and +12 after the name must equal the cube's 12 triangles and 8
			// corners as written by cubeXmm.
			assertEquals(12, bb.getInt(p + 8));
			assertEquals(8, bb.getInt(p + 12));

			// the base mesh, decoded with the BitReader
			int[] base = blocks.get(18);
			BitReader r = new BitReader();
			// A block's data starts after its 12-byte head, and base[2] is the data size that walk
			// recorded.
			r.SetDataBlock(u3d, base[1] + 12, base[2]);
			assertEquals("cube", readName(r));
			assertEquals(0, r.ReadU32());
			int faces = r.ReadU32();
			int verts = r.ReadU32();
			int normals = r.ReadU32();
			// These two counts are read only to advance the reader to the texture-coordinate
			// count.
			r.ReadU32();
			r.ReadU32();
			int uvs = r.ReadU32();
			if (progressive) {
				// In progressive mode the base mesh holds fewer than the full 12 faces and 8
				// vertices. The next block must name the same mesh and continue from the base
				// vertex count up to 8.
				assertTrue(faces < 12 && verts < 8);
				int[] prog = blocks.get(19);
				BitReader pr = new BitReader();
				pr.SetDataBlock(u3d, prog[1] + 12, prog[2]);
				assertEquals("cube", readName(pr));
				assertEquals(0, pr.ReadU32());
				assertEquals(verts, pr.ReadU32());
				assertEquals(8, pr.ReadU32());
			} else {
				assertEquals(12, faces);
				assertEquals(8, verts);
				// Skips the float data: 3 floats per position and per normal, and 4 per texture
				// coordinate. This leaves the reader at the face records.
				for (int i = 0; i < 3 * verts + 3 * normals + 4 * uvs; i++) r.ReadF32();
				int[] perShading = new int[2];
				for (int f = 0; f < faces; f++) {
					// Each face first carries its shading index in context 1. Counting them gives
					// 6 and 6, matching the two groups of six faces that cubeXmm assigns to mat1
					// and mat2.
					perShading[r.ReadCompressedU32(1)]++;
					for (int j = 0; j < 3; j++) {
						// Every corner's position index is read in the static context StaticFull +
						// verts and must stay below verts. Its texture index is read in StaticFull
						// + uvs.
						assertTrue(r.ReadCompressedU32(BlockConstants.StaticFull + verts) < verts);
						r.ReadCompressedU32(BlockConstants.StaticFull + uvs);
					}
				}
				assertArrayEquals(new int[] { 6, 6 }, perShading);
			}

			String js = new String(compressor.getJavaScript(), "UTF-8");
			assertTrue(js.startsWith(BlockConstants.COPYRIGHT + " Annotation-Level JavaScript"));
			int runtime = js.indexOf("/***************");
			// The runtime script given to the compressor must appear verbatim, from its marker
			// line up to the point where "var MILLIMETER" begins.
			assertEquals(RUNTIME_JS, js.substring(runtime, js.indexOf("var MILLIMETER")));
			assertTrue(js.contains("OBJECT[\"cube\"] = new Obj(\"\",\"cube\","));
			assertTrue(js.contains("OBJECT_MATERIALS[\"cube\"] = [\"mat1\",\"mat2\","));
			// mat1 keeps its description, colour and texture file, and mat2 has null in place of
			// an image.
			assertTrue(js.contains("MATERIAL[\"mat1\"] = new Material( \"mat1\",\"Textured\",\"ff0000\",\"tex.png\","));
			assertTrue(js.contains("MATERIAL[\"mat2\"] = new Material( \"mat2\",\"Blue\",\"0000ff\",null,"));

			String doc = new String(compressor.getDocumentLevelJavaScript(), "UTF-8");
			assertTrue(doc.startsWith(BlockConstants.COPYRIGHT + " Application-Level JavaScript\n"));
			assertTrue(doc.contains("\nHOTSPOT_TEXTURE=\"HotspotTexture.png\""));
			// The UI script must come last in the document-level script.
			assertTrue(doc.endsWith(UI_JS));
		}
	}

	@Test
	public void hotspotTextureIsRecolouredAndU3DIsEmbeddedInPdf() throws Exception {
		Hashtable hotspot = new Hashtable();
		hotspot.put("id", "hs1");
		hotspot.put("object", "cube");
		hotspot.put("x", "1");
		hotspot.put("y", "1");
		hotspot.put("z", "1");
		hotspot.put("radius", "0.1");
		hotspot.put("mouseOver", "false");
		hotspot.put("text", "Corner");
		MasterModelCompressorU3D compressor = export(true, hotspot);
		byte[] u3d = compressor.getU3D();
		// The hotspot's text property must appear in the generated annotation script.
		assertTrue(new String(compressor.getJavaScript(), "UTF-8").contains("temp.text = \"Corner\";"));

		int before = hotspotPixel(u3d);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new U3DTextureRewriter(new ByteArrayInputStream(u3d), out, "['RGB', 0/255, 0/255, 255/255]", "1.0").perform();
		byte[] recoloured = out.toByteArray();
		// Recolouring must replace the texture in place without adding or dropping blocks.
		assertEquals(walk(u3d).size(), walk(recoloured).size());
		int after = hotspotPixel(recoloured);
		// HOTSPOT_COLOR (yellow, 0.75 opaque) at export, then blue and opaque
		assertEquals(191, before >>> 24);
		assertTrue((before & 0xFF) < ((before >> 16) & 0xFF));
		assertEquals(255, after >>> 24);
		assertTrue((after & 0xFF) > ((after >> 16) & 0xFF) && (after & 0xFF) > ((after >> 8) & 0xFF));

		byte[] js = compressor.getJavaScript();
		byte[] doc = compressor.getDocumentLevelJavaScript();
		byte[] pdf = new PdfU3dEmbedder(template(), recoloured, js, doc).export();
		assertNotNull(pdf);

		PdfReader reader = new PdfReader(pdf);
		assertEquals(1, reader.getNumberOfPages());
		PdfDictionary annot = (PdfDictionary) PdfReader.getPdfObject(reader.getPageN(1).getAsArray(PdfName.ANNOTS).getPdfObject(0));
		assertEquals(new PdfName("3D"), annot.get(PdfName.SUBTYPE));
		PRStream stream = (PRStream) PdfReader.getPdfObject(annot.get(new PdfName("3DD")));
		// The embedder must store the recoloured U3D bytes unchanged as the annotation's 3DD
		// stream, with the annotation script in its OnInstantiate stream.
		assertArrayEquals(recoloured, PdfReader.getStreamBytes(stream));
		PRStream onInstantiate = (PRStream) PdfReader.getPdfObject(stream.get(new PdfName("OnInstantiate")));
		assertArrayEquals(js, PdfReader.getStreamBytes(onInstantiate));
		reader.close();
	}

	@Test
	public void bitReaderReadsBackWhatBitWriterWrites() {
		// A fixed seed makes the 20000-value sequence the same on every run, so a failing index
		// can be reproduced.
		Random random = new Random(7);
		int n = 20000;
		int[] kind = new int[n], ctx = new int[n], val = new int[n];
		BitWriter w = new BitWriter();
		for (int i = 0; i < n; i++) {
			// kind records which write method was used, so the reader below can call the matching
			// read method in the same order. Dynamic contexts only decode correctly when reads
			// follow the writes exactly.
			kind[i] = random.nextInt(5);
			switch (kind[i]) {
			case 0: val[i] = random.nextInt(); w.WriteU32(val[i]); break;
			// dynamic contexts: frequent small values, first occurrences escape, histograms get halved
			case 1: ctx[i] = 1 + random.nextInt(3); val[i] = random.nextInt(random.nextBoolean() ? 3 : 2000); w.WriteCompressedU32(ctx[i], val[i]); break;
			case 2: ctx[i] = 4; val[i] = random.nextInt(); w.WriteCompressedU32(ctx[i], val[i]); break;
			// static contexts, up to the largest range
			case 3: ctx[i] = BlockConstants.StaticFull + 1 + random.nextInt(0x3FFF); val[i] = random.nextInt(ctx[i] - BlockConstants.StaticFull); w.WriteCompressedU32(ctx[i], val[i]); break;
			case 4: ctx[i] = 5; val[i] = random.nextInt(4); w.WriteCompressedU8(ctx[i], val[i]); break;
			}
		}
		byte[] bytes = w.getEncodedData();
		BitReader r = new BitReader();
		r.SetDataBlock(bytes, 0, bytes.length);
		for (int i = 0; i < n; i++) {
			int v = kind[i] == 0 ? r.ReadU32() : kind[i] == 4 ? r.ReadCompressedU8(ctx[i]) : r.ReadCompressedU32(ctx[i]);
			assertEquals("value " + i, val[i], v);
		}

		// uncompressed values are plain little-endian bytes
		w = new BitWriter();
		w.WriteU32(0x12345678);
		w.WriteU16(0xABCD);
		// Six bytes with no padding: 0x12345678 becomes 78 56 34 12 and 0xABCD becomes CD AB.
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12, (byte) 0xCD, (byte) 0xAB }, w.getEncodedData());
	}

	@Test
	public void optimizedModelWithoutItsInitScriptExports() throws Exception {
		// The scripts element names an init script, but unlike export no init script is generated
		// here.
		MasterModel model = load(cubeXmm("<scripts init=\"init\"/>\n"));
		MasterModel optimized = new MasterOptimizer(model).optimize(null, new Vector(), null, 0);
		byte[] u3d = compress(optimized, true, null).getU3D();
		List<int[]> blocks = walk(u3d);
		// 20 blocks with ffffff3b at index 18 is the layout of the progressive export above, which
		// ends with ffffff3c.
		assertEquals(20, blocks.size());
		assertEquals(0xFFFFFF3B, blocks.get(18)[0]);
	}

	// ------------------------------------------------------------------

	private static MasterModelCompressorU3D export(boolean progressive, Hashtable hotspot) throws Exception {
		MasterModel model = load(cubeXmm(""));
		// generateInit runs before compression so the model carries an init script.
		model.getScripts().generateInit();
		return compress(model, progressive, hotspot);
	}

	private static MasterModel load(byte[] xmm) {
		MasterDataSource ds = new MasterDataSource();
		ds.putZIP(new ByteArrayInputStream(xmm));
		MasterModel model = MasterModel.openFromStream(ds, ds.getStream("master.xml"), "cube.xmm");
		assertNotNull(model);
		return model;
	}

	private static MasterModelCompressorU3D compress(MasterModel model, boolean progressive, Hashtable hotspot) throws Exception {
		MasterModelCompressorU3D compressor = new MasterModelCompressorU3D(model, model.getDataSource());
		compressor.setCompression(progressive);
		compressor.setRuntimeJavaScript(new ByteArrayInputStream(RUNTIME_JS.getBytes("UTF-8")));
		compressor.setUIJavaScript(new ByteArrayInputStream(UI_JS.getBytes("UTF-8")));
		Vector hotspots = new Vector();
		if (hotspot != null) hotspots.add(hotspot);
		compressor.setHotspots(hotspots);
		// The cast selects the IntervalProgressListener overload of compress for a null listener;
		// a null result fails the test.
		assertNotNull(compressor.compress((com.brivorio.ui.progress.IntervalProgressListener) null));
		return compressor;
	}

	private static byte[] cubeXmm(String scripts) throws Exception {
		// The eight corners of a cube spanning −1 to 1 on each axis, and twelve triangles, two for
		// each side.
		float[][] v = { { -1, -1, -1 }, { 1, -1, -1 }, { 1, 1, -1 }, { -1, 1, -1 }, { -1, -1, 1 }, { 1, -1, 1 }, { 1, 1, 1 }, { -1, 1, 1 } };
		int[][] f = { { 0, 2, 1 }, { 0, 3, 2 }, { 4, 5, 6 }, { 4, 6, 7 }, { 0, 1, 5 }, { 0, 5, 4 },
				{ 3, 7, 6 }, { 3, 6, 2 }, { 1, 2, 6 }, { 1, 6, 5 }, { 0, 4, 7 }, { 0, 7, 3 } };
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<master xmlns=\"http://brivorio.com/master/1.0/\">\n");
		sb.append("<materials><material id=\"mat1\" desc=\"Textured\" color=\"ff0000\" image=\"tex.png\" light=\"phong\"/>");
		sb.append("<material id=\"mat2\" desc=\"Blue\" color=\"0000ff\" light=\"phong\"/></materials>\n");
		sb.append("<objects><ambient-light id=\"AmbLt0\" intensity=\"0.2\"/>");
		sb.append("<directional-light id=\"DirLt0\" intensity=\"0.8\" x=\"0.5\" y=\"-0.5\" z=\"-0.7\"/>\n");
		sb.append("<object id=\"cube\" desc=\"Cube\"><position x=\"0\" y=\"0\" z=\"0\"/><mesh><verts>");
		for (float[] p : v) sb.append("<v x=\"" + p[0] + "\" y=\"" + p[1] + "\" z=\"" + p[2] + "\"/>");
		sb.append("</verts><maps>");
		// (p + 1) / 2 maps each coordinate from −1..1 to 0..1. For example, the corner (1, −1, −1)
		// gets u = 1, v = 0.
		for (float[] p : v) sb.append("<m u=\"" + (p[0] + 1) / 2 + "\" v=\"" + (p[1] + 1) / 2 + "\"/>");
		sb.append("</maps><faces>\n");
		for (int g = 0; g < 2; g++) {
			// The first six faces go to mat1 and the next six to mat2, giving the 6/6 split that
			// the base-mesh check counts.
			sb.append("<group material=\"mat" + (g + 1) + "\" count=\"6\" s=\"1\">");
			for (int i = 6 * g; i < 6 * g + 6; i++)
				sb.append("<f v1=\"" + f[i][0] + "\" v2=\"" + f[i][1] + "\" v3=\"" + f[i][2] + "\"/>");
			sb.append("</group>\n");
		}
		sb.append("</faces></mesh></object></objects>\n<views dist=\"6\" x=\"0\" y=\"0\" z=\"0\"/>\n" + scripts + "</master>\n");

		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				image.setRGB(x, y, ((x + y) & 1) == 0 ? 0xFFFFFF : 0x336699);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("master.xml"));
		zip.write(sb.toString().getBytes("UTF-8"));
		// The entry name matches mat1's image attribute, so the material can find its texture in
		// the archive.
		zip.putNextEntry(new ZipEntry("tex.png"));
		zip.write(png.toByteArray());
		zip.close();
		return bytes.toByteArray();
	}

	/** Top level blocks and the blocks nested in modifier chains: {type, offset, data size} */
	private static List<int[]> walk(byte[] u3d) {
		ByteBuffer bb = ByteBuffer.wrap(u3d).order(ByteOrder.LITTLE_ENDIAN);
		List<int[]> blocks = new ArrayList<int[]>();
		int pos = 0;
		// A block needs at least its 12-byte head; a shorter tail ends the walk.
		while (pos + 12 <= u3d.length) {
			int type = bb.getInt(pos), data = bb.getInt(pos + 4), meta = bb.getInt(pos + 8);
			blocks.add(new int[] { type, pos, data });
			// Data and metadata are each padded to a multiple of 4. A block with 24 data bytes and
			// no metadata spans 36 bytes, and a data size of 5 would be padded to 8.
			pos += 12 + ((data + 3) & ~3) + ((meta + 3) & ~3);
		}
		return blocks;
	}

	/** Offset of the first block in a modifier chain */
	private static int chainContent(ByteBuffer bb, int[] chain) {
		// For the chain name "cube" at a 4-aligned offset X: p = X + 12 + 2 + 4 + 8 = X + 26. This
		// rounds up to X + 28, and adding 4 gives X + 32.
		int p = chain[1] + 12;
		p += 2 + (bb.getShort(p) & 0xFFFF) + 8;
		return ((p + 3) & ~3) + 4;
	}

	private static String name(byte[] u3d, int[] block) throws Exception {
		int p = block[1] + 12;
		// A block's name is a little-endian 16-bit length followed by that many UTF-8 bytes, at
		// the start of its data.
		int n = (u3d[p] & 0xFF) | (u3d[p + 1] & 0xFF) << 8;
		return new String(u3d, p + 2, n, "UTF-8");
	}

	private static String readName(BitReader r) throws Exception {
		// Reads the same length-prefixed name through the bit reader, so the reader's position
		// moves past the name.
		byte[] b = new byte[r.ReadU16()];
		for (int i = 0; i < b.length; i++) b[i] = (byte) r.ReadU8();
		return new String(b, "UTF-8");
	}

	/** ARGB of the first pixel of the hotspot texture image */
	private static int hotspotPixel(byte[] u3d) throws Exception {
		for (int[] b : walk(u3d)) {
			if (b[0] == 0xFFFFFF5C && name(u3d, b).equals("HotspotTexture.png")) {
				// "HotspotTexture.png" has 18 characters, so the image starts 12 + 2 + 18 + 4 = 36
				// bytes after the block offset. Its length is the data size minus 24.
				int p = b[1] + 12 + 2 + "HotspotTexture.png".length() + 4;
				int length = b[2] - (2 + "HotspotTexture.png".length() + 4);
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(u3d, p, p + length)));
				return image.getRGB(0, 0);
			}
		}
		throw new AssertionError("no hotspot texture");
	}

	/** A one-page PDF with a 3D annotation, written in the layout PdfU3dEmbedder scans */
	private static byte[] template() throws Exception {
		String annotJs = BlockConstants.COPYRIGHT + " Annotation-Level JavaScript\n/*************** runtime\nvar MILLIMETER = 1;\n";
		String docJs = BlockConstants.COPYRIGHT + " Application-Level JavaScript\nBGCOLOR_3D=color.white\nvar UI = 1;\n";
		// Nine objects numbered 1 to 9. The catalog's JavaScript name tree leads through 7 and 8
		// to the document script in 9. The page's annotation 4 points at the model stream 5, whose
		// OnInstantiate is the annotation script 6.
		String[] objects = {
				"<</Type/Catalog/Pages 2 0 R/Names<</JavaScript 7 0 R>>>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 300]/Annots[4 0 R]>>",
				"<</Type/Annot/Subtype/3D/Rect[20 20 380 280]/3DD 5 0 R>>",
				stream("/Type/3D/Subtype/U3D/OnInstantiate 6 0 R/Filter/FlateDecode", "U3D"),
				stream("/Filter/FlateDecode", annotJs),
				"<</Names[(ui) 8 0 R]>>",
				"<</S/JavaScript/JS 9 0 R>>",
				stream("/Filter/FlateDecode", docJs) };
		StringBuilder pdf = new StringBuilder("%PDF-1.6\r\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// Each offset is taken before "n 0 obj" is written. ISO-8859-1 maps every character to
			// one byte, so StringBuilder lengths equal byte offsets in the output.
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("\r\nendobj\r\n");
		}
		int xref = pdf.length();
		// The table has objects.length + 1 entries because it includes the free object 0.
		pdf.append("xref\r\n0 ").append(objects.length + 1).append("\r\n0000000000 65535 f\r\n");
		// Every cross-reference entry is exactly 20 bytes: 10 digits, a space, 5 digits, a space,
		// the letter n and CRLF.
		for (int offset : offsets) pdf.append(String.format("%010d 00000 n\r\n", offset));
		pdf.append("trailer\r\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\r\nstartxref\r\n").append(xref).append("\r\n%%EOF\r\n");
		return pdf.toString().getBytes("ISO-8859-1");
	}

	private static String stream(String dict, String content) throws Exception {
		Deflater deflater = new Deflater();
		deflater.setInput(content.getBytes("ISO-8859-1"));
		deflater.finish();
		byte[] data = new byte[content.length() + 64];
		// n is the compressed size, written as /Length. The compressed bytes pass through
		// ISO-8859-1 as characters 0–255, so they reach the PDF unchanged.
		int n = deflater.deflate(data);
		deflater.end();
		return "<<" + dict + "/Length " + n + ">>stream\r\n" + new String(data, 0, n, "ISO-8859-1") + "\r\nendstream";
	}
}
