/*
 * Builds small in-memory model ZIPs whose materials and image list point at texture entries, opens
 * each as a MasterModel, and checks what ImageFormatsConverter.convert does to them. Texture bytes
 * come from ReadersTest's PSD and MRW writers. One test checks that references are renamed to
 * .png, the old entry is dropped and each PNG holds the source pixels. The other checks that an
 * unreadable entry and its reference stay as they were and that convert reports false.
 */
package com.brivorio.master.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.cytania.reader.ReadersTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Textures no renderer reads are turned into PNG when a model is opened.
 */
public class ImageFormatsConverterTest {

	/**
	 * Six pixels in row order, filling the 3 by 2 PSD texture; the values are 0xRRGGBB without
	 * alpha, so the PNG check ORs in 0xff000000.
	 */
	static final int[] RGB = { 0xff0000, 0x00ff00, 0x0000ff, 0x102030, 0xffffff, 0x000000 };

	/**
	 * Writes master.xml first, then each entries[i] under names[i]; names drives the loop, so the
	 * two arrays must be read by the same index and be of equal length. The materials and images
	 * fragments are pasted as raw XML into their elements, and objects stays empty.
	 */
	static MasterDataSource open(byte[][] entries, String[] names, String materials, String images) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<master xmlns=\"http://brivorio.com/master/1.0/\"><images>" + images + "</images>"
				+ "<materials>" + materials + "</materials><objects/></master>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("master.xml"));
		zip.write(xml.getBytes("UTF-8"));
		for (int i = 0; i < names.length; i++) {
			zip.putNextEntry(new ZipEntry(names[i]));
			zip.write(entries[i]);
		}
		zip.close();
		MasterDataSource ds = new MasterDataSource();
		ds.putZIP(new ByteArrayInputStream(out.toByteArray()));
		return ds;
	}

	@Test
	public void photoshopAndMinoltaTexturesBecomePngs() throws Exception {
		MasterDataSource ds = open(new byte[][] { ReadersTest.psd(3, 2, RGB, true), ReadersTest.mrw(4, 4, 4000, 2000, 1000) },
				new String[] { "tex.psd", "alt.mrw" },
				"<material id=\"mat1\" image=\"tex.psd\"/>"
						+ "<material id=\"mat2\"><material id=\"mat2a\" image=\"alt.mrw\"/></material>",
				"<image image=\"tex.psd\"/><image/>");
		MasterModel model = MasterModel.openFromStream(ds, ds.getStream("master.xml"), "");
		assertNotNull(model);

		// True here, where both textures have a reader.
		assertTrue(new ImageFormatsConverter(model, ds).convert());

		MaterialModel mat1 = (MaterialModel) model.getMaterials().getMaterial().elementAt(0);
		assertEquals("tex.png", mat1.getImage());
		assertEquals("tex.png", ((ImageModel) model.getImages().getImages().elementAt(0)).getImage());
		// The PSD entry must be gone from the data source after conversion.
		assertNull(ds.getBytes("tex.psd", false, true));
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(ds.getBytes("tex.png")));
		assertEquals(3, png.getWidth());
		// A scan size of 3 lays the rows end to end, so pixels[i] lines up with RGB[i]; index 3 is
		// pixel (0,1), 0x102030.
		int[] pixels = png.getRGB(0, 0, 3, 2, null, 0, 3);
		for (int i = 0; i < RGB.length; i++) {
			assertEquals(0xff000000 | RGB[i], pixels[i]);
		}

		// the alternate of a material without an image is renamed too
		MaterialModel mat2 = (MaterialModel) model.getMaterials().getMaterial().elementAt(1);
		assertEquals("alt.png", ((MaterialModel) mat2.getAlternateMaterials().elementAt(0)).getImage());
		png = ImageIO.read(new ByteArrayInputStream(ds.getBytes("alt.png")));
		// The 4 by 4 MRW has uniform planes of 4000, 2000 and 1000, and the converted pixel holds
		// each one shifted right by four: 250, 125, 62.
		assertEquals(0xff000000 | 250 << 16 | 125 << 8 | 62, png.getRGB(1, 1));
	}

	@Test
	public void aTextureNoReaderKnowsIsLeftAsItWas() throws Exception {
		byte[] data = { 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 };
		MasterDataSource ds = open(new byte[][] { data }, new String[] { "odd.tga" },
				"<material id=\"mat1\" image=\"odd.tga\"/>", "");
		MasterModel model = MasterModel.openFromStream(ds, ds.getStream("master.xml"), "");

		// False, since no texture was converted.
		assertFalse(new ImageFormatsConverter(model, ds).convert());

		assertEquals("odd.tga", ((MaterialModel) model.getMaterials().getMaterial().elementAt(0)).getImage());
		// The entry keeps its exact bytes, and no PNG sibling appears.
		assertArrayEquals(data, ds.getBytes("odd.tga"));
		assertNull(ds.getBytes("odd.png", false, true));
	}
}
