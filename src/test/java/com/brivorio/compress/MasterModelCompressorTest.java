/*
 * Builds a small two-object model in memory as a zipped XMM, opens it through MasterDataSource and
 * MasterModel, runs MasterModelCompressor on it and checks what the resulting runtime JAR holds.
 * Web builds are checked by decoding the wavelet texture blocks back and scoring them with
 * SsimQualityEstimator, and by decoding the mesh entry. The HD build is checked for its GIF, JPEG
 * and detail entries. SerializeRuntime is driven through its main method on real files. inner
 * flattens the outer JAR and its nested inner.jar into one sorted name-to-bytes map. Collector
 * gathers the pixels a wavelet decoder pushes through ImageConsumer calls.
 */
package com.brivorio.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.compress.image.WaveletImageDecoder;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web/HD runtime build and the serializer. */
public class MasterModelCompressorTest {

  /**
   * A fresh folder per test, removed afterwards; only the serializer test writes files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * xmm builds the grid from this constant, and webModelEntriesDecodeBack derives its expected
   * counts from it, so both stay in step when it changes.
   */
  private static final int GRID = 5; // 5x5 vertices, 32 triangles: encoded by MeshEncoder

  @Test
  public void webModelEntriesDecodeBack() throws Exception {
    // The model is rebuilt from bytes in every test, so WebModel settings changed by one test
    // cannot reach another.
    MasterModel model = open(xmm());
    // The constructor's last flag is false here and true in
    // highDefinitionModelUsesJwlWithAlphaMask, which expects different entries; the compress call
    // differs from the other builds only in its fifth argument.
    byte[] jar = new MasterModelCompressor(model, model.getDataSource(), model, false)
        .compress(null, null, null, null, true, false);
    // inner merges outer and nested entries, so master.txt may come from either level.
    Map entries = inner(jar);
    assertTrue(entries.keySet().toString(), entries.containsKey("master.txt"));

    // each texture: its JWL2 blocks decode to the original within the quality asked for
    float target = model.getImages().getDefaultQualityWavelet();
    // Entry names use these stems; the references are regenerated from the same deterministic
    // generators that filled the XMM.
    for (String name : new String[] {"tex", "alpha"}) {
      int[] original = argb("tex".equals(name) ? texture() : alphaTexture());
      // One decoder per texture, fed its blocks 0, 1, 2… in order; the loop stops at the first
      // missing number, so a gap would leave later blocks undecoded.
      WaveletImageDecoder decoder = new WaveletImageDecoder(null, false);
      Collector pixels = new Collector();
      // Collector allocates pixels only in setDimensions, so a null array below means the decoder
      // never reported a size.
      decoder.setConsumer(pixels);
      for (int j = 0; entries.containsKey(j + "." + name + ".jw2"); j++) {
        decoder.decode((byte[]) entries.get(j + "." + name + ".jw2"));
      }
      assertNotNull(name, pixels.pixels);
      float q = new SsimQualityEstimator(original, pixels.width, pixels.height).getQuality(pixels.pixels);
      assertTrue(name + " quality " + q, q >= target - 5);
    }

    // the mesh of the grid object decodes to the same triangle count
    String bin = null;
    // TreeMap order makes this keep the last .bin name; the counts checked below are those of the
    // grid, so this relies on that entry being the grid mesh.
    for (Object key : entries.keySet()) if (((String) key).endsWith(".bin")) bin = (String) key;
    assertNotNull(entries.keySet().toString(), bin);
    MeshDecoder mesh = new MeshDecoder((byte[]) entries.get(bin));
    mesh.decode();
    // 2 * 4 * 4 = 32 faces and 5 * 5 = 25 vertices, the same formulas xmm used to write count and
    // the faces.
    assertEquals(2 * (GRID - 1) * (GRID - 1), mesh.getNFaces());
    assertEquals(GRID * GRID, mesh.getNVertices());
  }

  @Test
  public void noiseReducedWaveletTextureKeepsItsHoles() throws Exception {
    MasterModel model = open(xmm());
    // The settings are changed on the image's WebModel before the compressor is built, so that
    // build uses wavelet coding with alpha and noise reduction.
    WebModel web = model.getImages().getImage("alpha.png").getWebModel();
    web.setCompressionType("wavelet");
    web.setUseAlpha(true);
    web.getWaveletCompressionModel().setNoiseReduction(true);
    byte[] jar = new MasterModelCompressor(model, model.getDataSource(), model, false)
        .compress(null, null, null, null, false, false);
    Map entries = inner(jar);
    WaveletImageDecoder decoder = new WaveletImageDecoder(null, false);
    Collector pixels = new Collector();
    decoder.setConsumer(pixels);
    for (int j = 0; entries.containsKey(j + ".alpha.jw2"); j++) {
      decoder.decode((byte[]) entries.get(j + ".alpha.jw2"));
    }
    assertNotNull(entries.keySet().toString(), pixels.pixels);
    // Pixel (1,1) lies in the first 4x4 hole of alphaTexture, so its alpha byte (>>> 24) must be
    // 0; (8,8) lies between holes and must stay 255.
    assertEquals(0, pixels.pixels[pixels.width + 1] >>> 24); // a hole
    assertEquals(255, pixels.pixels[8 * pixels.width + 8] >>> 24);
  }

  @Test
  public void highDefinitionModelUsesJwlWithAlphaMask() throws Exception {
    MasterModel model = open(xmm());
    byte[] jar = new MasterModelCompressor(model, model.getDataSource(), model, true)
        .compress(null, null, null, null, false, false);
    Map entries = inner(jar);
    // the alpha texture: GIF mask, JPEG base at half size, detail block
    BufferedImage mask = ImageIO.read(new ByteArrayInputStream((byte[]) entries.get("alpha.JWL.GIF")));
    BufferedImage base = ImageIO.read(new ByteArrayInputStream((byte[]) entries.get("alpha.JWL.JPG")));
    // Both are 32 wide, half of the 64-pixel source, so mask pixel (1,1) covers source (2,2)
    // inside a hole and (5,5) covers (10,10) between holes.
    assertEquals(32, mask.getWidth());
    assertEquals(32, base.getWidth());
    // & 0xFF reads the blue channel of the grey mask.
    assertEquals(0, mask.getRGB(1, 1) & 0xFF); // a hole
    assertEquals(255, mask.getRGB(5, 5) & 0xFF);
    // The key set is the failure message, so a missing entry shows what the build wrote instead.
    assertTrue(entries.keySet().toString(), entries.containsKey("2.alpha.JWL.JWL"));
    assertTrue(entries.keySet().toString(), entries.containsKey("texture.props"));
  }

  @Test
  public void serializeRuntimeWritesAJarWithTheRuntime() throws Exception {
    // SerializeRuntime works on paths, so the model bytes are first written to a temp file.
    File in = tmp.newFile("in.xmm");
    FileOutputStream out = new FileOutputStream(in);
    out.write(xmm());
    out.close();
    File jar = new File(tmp.getRoot(), "out.jar");
    // Arguments are the input XMM path, then the output JAR path.
    SerializeRuntime.main(new String[] {in.getPath(), jar.getPath()});
    Map entries = inner(java.nio.file.Files.readAllBytes(jar.toPath()));
    String runtime = new String((byte[]) entries.get("master.txt"), "UTF-8");
    // The runtime text must name MaterialRT, the texture in quotes and both mesh init calls, and
    // the PNG must travel into the JAR.
    assertTrue(runtime, runtime.contains("MaterialRT.") && runtime.contains("\"tex.png\""));
    assertTrue(runtime, runtime.contains("initMeshBinary") && runtime.contains("initMesh2"));
    assertTrue(entries.containsKey("tex.png"));
  }

  /** Entries of the inner.jar of a runtime JAR. */
  private static Map inner(byte[] jar) throws Exception {
    // A TreeMap keeps names sorted, which fixes the .bin choice above and prints failure messages
    // in a stable order.
    Map entries = new TreeMap();
    ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar));
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      // The nested JAR is read by wrapping z, whose reads end at the current entry's end; its
      // entries share the map with the outer ones, and inner.jar itself is not stored.
      if (e.getName().equals("inner.jar")) {
        ZipInputStream zi = new ZipInputStream(z);
        for (ZipEntry f; (f = zi.getNextEntry()) != null; ) entries.put(f.getName(), zi.readAllBytes());
      } else {
        entries.put(e.getName(), z.readAllBytes());
      }
    }
    return entries;
  }

  private static MasterModel open(byte[] xmm) throws Exception {
    MasterDataSource ds = new MasterDataSource();
    ds.putZIP(new ByteArrayInputStream(xmm));
    // master.xml is parsed from the data source, which also serves the textures the model refers
    // to.
    return MasterModel.openFromStream(ds, ds.getStream("master.xml"), "test.xmm");
  }

  static BufferedImage texture() {
    BufferedImage t = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 96; x++) {
      // l lies between 68 and 188, so l + x can reach 283 and is clamped to 255 for red, while
      // blue l - y stays at 5 or above.
      int l = (int) (128 + 60 * Math.sin(x * 0.3) * Math.cos(y * 0.2));
      t.setRGB(x, y, Math.min(255, l + x) << 16 | l << 8 | Math.max(0, l - y));
    }
    return t;
  }

  /** 64x64 with a grid of 4x4 transparent holes every 16 pixels */
  static BufferedImage alphaTexture() {
    BufferedImage t = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
      int a = ((x % 16) < 4 && (y % 16) < 4) ? 0 : 255;
      // Green x * 4 and blue y * 4 reach at most 252, so both fit in their byte.
      t.setRGB(x, y, a << 24 | 200 << 16 | (x * 4) << 8 | y * 4);
    }
    return t;
  }

  private static int[] argb(BufferedImage img) {
    // Row-major ARGB with scan equal to width, the layout Collector fills and the quality
    // estimator compares.
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  /** A model with a textured grid (tex.png) and a quad with an alpha texture (alpha.png). */
  static byte[] xmm() throws Exception {
    StringBuilder grid = new StringBuilder("<object id=\"grid\"><mesh><verts>");
    // Vertices row by row; z = x * y % 3 makes the surface uneven, e.g. (2,2) gives 4 % 3 = 1.
    for (int y = 0; y < GRID; y++) for (int x = 0; x < GRID; x++) grid.append("<v x=\"" + x + "\" y=\"" + y + "\" z=\"" + (x * y % 3) + "\"/>");
    grid.append("</verts><maps>");
    // u = x / 4f runs 0, 0.25 … 1 across the grid, and v does the same down it.
    for (int y = 0; y < GRID; y++) for (int x = 0; x < GRID; x++) grid.append("<m u=\"" + x / (GRID - 1f) + "\" v=\"" + y / (GRID - 1f) + "\"/>");
    // count must equal the number of f elements the loop below writes, 32 for a grid of 5.
    grid.append("</maps><faces><group material=\"m1\" count=\"" + 2 * (GRID - 1) * (GRID - 1) + "\" s=\"1\">");
    for (int y = 0; y < GRID - 1; y++) for (int x = 0; x < GRID - 1; x++) {
      // a is the cell's first corner, b its right neighbour, c the diagonal corner and d the one
      // below; cell (0,0) gives triangles 0-1-6 and 0-6-5.
      int a = y * GRID + x, b = a + 1, c = a + GRID + 1, d = a + GRID;
      grid.append("<f v1=\"" + a + "\" v2=\"" + b + "\" v3=\"" + c + "\"/><f v1=\"" + a + "\" v2=\"" + c + "\" v3=\"" + d + "\"/>");
    }
    grid.append("</group></faces></mesh></object>");
    // The quad sits at x = 6, beside the grid that spans 0 to 4, and uses m2, the material
    // textured by alpha.png.
    String quad = "<object id=\"quad\"><position x=\"6\" y=\"0\" z=\"0\"/><mesh>"
        + "<verts><v x=\"-1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"1\" z=\"0\"/><v x=\"-1\" y=\"1\" z=\"0\"/></verts>"
        + "<maps><m u=\"0\" v=\"0\"/><m u=\"1\" v=\"0\"/><m u=\"1\" v=\"1\"/><m u=\"0\" v=\"1\"/></maps>"
        + "<faces><group material=\"m2\" count=\"2\" s=\"1\"><f v1=\"0\" v2=\"1\" v3=\"2\"/><f v1=\"0\" v2=\"2\" v3=\"3\"/></group></faces></mesh></object>";
    // m1 textures the grid with tex.png and m2 the quad with alpha.png, which alone is marked
    // has-alpha.
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<master>\n"
        + " <images><image image=\"tex.png\"/><image image=\"alpha.png\" has-alpha=\"true\"/></images>\n"
        + " <materials><material id=\"m1\" color=\"ff0000\" image=\"tex.png\"/><material id=\"m2\" color=\"00ff00\" image=\"alpha.png\"/></materials>\n"
        + " <objects>" + grid + quad + "</objects>\n</master>\n";
    // The zip holds master.xml and the two PNGs under the names the XML refers to.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(zip);
    put(z, "master.xml", xml.getBytes("UTF-8"));
    put(z, "tex.png", png(texture()));
    put(z, "alpha.png", png(alphaTexture()));
    z.close();
    return zip.toByteArray();
  }

  private static byte[] png(BufferedImage img) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static void put(ZipOutputStream z, String name, byte[] data) throws Exception {
    z.putNextEntry(new ZipEntry(name));
    z.write(data);
    z.closeEntry();
  }

  /** Collects the pixels a decoder sends. */
  static class Collector implements ImageConsumer {
    /**
     * width and height come from setDimensions; pixels is row-major with stride width.
     */
    int width, height;
    int[] pixels;

    public void setDimensions(int w, int h) {
      width = w;
      height = h;
      pixels = new int[w * h];
    }

    /**
     * Copies a w×h block at (x,y): source index off + j*scan + k lands at (y+j)*width + x + k,
     * each value converted through model to default ARGB.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pix, int off, int scan) {
      for (int j = 0; j < h; j++) for (int k = 0; k < w; k++) pixels[(y + j) * width + x + k] = model.getRGB(pix[off + j * scan + k]);
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pix, int off, int scan) {
      // & 255 turns the signed byte into an index from 0 to 255 before the colour model looks it
      // up.
      for (int j = 0; j < h; j++) for (int k = 0; k < w; k++) pixels[(y + j) * width + x + k] = model.getRGB(pix[off + j * scan + k] & 255);
    }

    /**
     * Each pixel call brings its own ColorModel, so properties, colour model, hints and completion
     * need no handling.
     */
    public void setProperties(Hashtable props) {
    }

    public void setColorModel(ColorModel model) {
    }

    public void setHints(int hints) {
    }

    public void imageComplete(int status) {
    }
  }
}
