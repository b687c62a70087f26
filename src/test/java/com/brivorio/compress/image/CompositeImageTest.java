/*
 * Builds a two-quad model with a.png (64x32, red and green halves) and b.png (32x48, blue and
 * yellow halves) and packs the textures into one atlas with CompositeImage. Placements are read
 * back from the SubImageModel entries in tile units and scaled to pixels by footprint. Colours are
 * checked by calling setSubImageForUV first, then mapping a UV with recalculateU and recalculateV
 * and sampling the atlas there. The converter test checks that the material and the mesh UVs are
 * rewritten to the atlas. The last test shows a failed fit registering nothing and a smaller set
 * fitting.
 */
package com.brivorio.compress.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SubImageModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The texture atlas: placement without overlap and the UVs recalculated into it. */
public class CompositeImageTest {

  // a.png: left half red, right half green; b.png: top half blue, bottom half yellow
  private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

  @Test
  public void placesTwoTexturesWithoutOverlapAndMapsTheirUVs() throws Exception {
    MasterModel model = model();
    // The 16 here matches the tile size footprint multiplies by; the two 256s are what
    // failsWhenTheTexturesDoNotFit lowers to 64 and 32.
    CompositeImage ci = new CompositeImage("COMP.PNG", 0, 1f, 16, 256, 256, model, model.getDataSource(), false, false);
    // Sizes match the web width and height in the model's XML.
    ci.addImage("a.png", 64, 32, false);
    ci.addImage("b.png", 32, 48, false);
    assertTrue(ci.createComposite());

    // the composite is registered in the model with one placement per texture
    ImageModel settings = model.getImages().getImage("COMP.PNG");
    assertTrue(settings.isComposite());
    Vector subs = settings.getSubimages();
    assertEquals(2, subs.size());
    // Once both are scaled to pixels, rectangles that do not intersect mean no atlas pixel is
    // shared.
    Rectangle r0 = footprint((SubImageModel) subs.get(0), 16);
    Rectangle r1 = footprint((SubImageModel) subs.get(1), 16);
    assertFalse(r0 + " / " + r1, r0.intersects(r1));
    assertTrue(model.getImages().inComposite("a.png"));

    BufferedImage atlas = ci.getCompositeImage();
    assertEquals(ci.getCompositeMap().getWidth(), atlas.getWidth());
    // v counts from the bottom (rows are 1 - v), so b.png's v = 0.75 hits its top blue half and
    // 0.25 its bottom yellow half.
    assertColorAt(ci, atlas, "a.png", 0.25f, 0.5f, RED);
    assertColorAt(ci, atlas, "a.png", 0.75f, 0.5f, GREEN);
    assertColorAt(ci, atlas, "b.png", 0.5f, 0.75f, BLUE);
    assertColorAt(ci, atlas, "b.png", 0.5f, 0.25f, YELLOW);
    // A pixel one in from the corner of b's footprint must report b as its primary image.
    assertEquals(((SubImageModel) subs.get(1)).getImage(), ci.getPrimaryImageName(r1.x + 1, r1.y + 1));
    // A name outside the composite gives false.
    assertFalse(ci.setSubImageForUV("other.png"));
  }

  @Test
  public void converterRebuildsTheAtlasAndRemapsTheMeshUVs() throws Exception {
    MasterModel model = model();
    CompositeImage ci = new CompositeImage("COMP.PNG", 0, 1f, 16, 256, 256, model, model.getDataSource(), false, false);
    ci.addImage("a.png", 64, 32, false);
    ci.addImage("b.png", 32, 48, false);
    assertTrue(ci.createComposite());
    // Records where a.png's UV (0.75, 0.5) lands before the converter runs, to compare with the
    // mesh's first UV afterwards.
    ci.setSubImageForUV("a.png");
    float u = ci.recalculateU(0.75f, 0.5f), v = ci.recalculateV(0.75f, 0.5f);

    // The converter is run once and must report 1.
    assertEquals(1, new CompositeImageModelConverter(model).perform());

    // The atlas is written into the data source under the composite's name.
    byte[] png = model.getDataSource().getBytes("COMP.PNG");
    assertNotNull(png);
    BufferedImage atlas = ImageIO.read(new ByteArrayInputStream(png));
    assertEquals(ci.compositeWidth, atlas.getWidth());
    // the material now uses the atlas and the object's UV (0.75, 0.5) became (u, v)
    assertEquals("COMP.PNG", model.getMaterials().getMaterial("m1").getImage());
    // o1 uses m1 and a.png; its first UV (0.75, 0.5) lies in the green half.
    ObjectModel obj = (ObjectModel) model.getObjects().getObject().get(0);
    float[] uv = obj.getCurrentMesh().getMaps().getMapTable();
    assertEquals(u, uv[0], 1e-5f);
    assertEquals(v, uv[1], 1e-5f);
    // Rows flip v; the -1 keeps the row inside the image, e.g. v = 0 gives round(height) - 1 =
    // height - 1.
    int rgb = atlas.getRGB(Math.round(u * atlas.getWidth()), Math.round((1 - v) * atlas.getHeight()) - 1) & 0xFFFFFF;
    assertEquals(GREEN, rgb);
  }

  @Test
  public void failsWhenTheTexturesDoNotFit() throws Exception {
    MasterModel model = model();
    // The atlas limit is 64x32, which a.png alone fills, so a.png and b.png together cannot fit.
    CompositeImage ci = new CompositeImage("COMP.PNG", 0, 1f, 16, 64, 32, model, model.getDataSource(), false, true);
    ci.addImage("a.png", 64, 32, false);
    ci.addImage("b.png", 32, 48, false);
    assertFalse(ci.createComposite());
    // After the failed attempt no subimages are registered.
    assertNull(model.getImages().getImage("COMP.PNG").getSubimages());
    // With b gone, a exactly fills 64x32 and the second attempt succeeds with one primary image.
    ci.removeImage("b.png");
    assertTrue(ci.createComposite());
    assertEquals(1, ci.getPrimaryImagesCount());
  }

  private static Rectangle footprint(SubImageModel s, int tile) {
    // A rotated placement swaps width and height in the atlas.
    int w = s.isRotated() ? s.getHeight() : s.getWidth();
    int h = s.isRotated() ? s.getWidth() : s.getHeight();
    return new Rectangle(s.getX() * tile, s.getY() * tile, w * tile, h * tile);
  }

  private static void assertColorAt(CompositeImage ci, BufferedImage atlas, String name, float u, float v, int rgb) {
    assertTrue(ci.setSubImageForUV(name));
    float cu = ci.recalculateU(u, v), cv = ci.recalculateV(u, v);
    // Truncation picks the pixel under the point; (1 - cv) turns upward v into a downward row.
    int x = (int) (cu * atlas.getWidth()), y = (int) ((1 - cv) * atlas.getHeight());
    assertEquals(name + " (" + u + "," + v + ") at " + x + "," + y, rgb, atlas.getRGB(x, y) & 0xFFFFFF);
  }

  /** A model with two textured quads; a.png 64x32, b.png 32x48. */
  static MasterModel model() throws Exception {
    BufferedImage a = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
    // x < 32 splits a.png into red left and green right halves.
    for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) a.setRGB(x, y, x < 32 ? RED : GREEN);
    BufferedImage b = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
    // y < 24 puts blue in the top rows and yellow in the bottom rows.
    for (int y = 0; y < 48; y++) for (int x = 0; x < 32; x++) b.setRGB(x, y, y < 24 ? BLUE : YELLOW);
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<master>\n"
        + " <images><image image=\"a.png\"><web width=\"64\" height=\"32\"/></image>"
        + "<image image=\"b.png\"><web width=\"32\" height=\"48\"/></image></images>\n"
        + " <materials><material id=\"m1\" color=\"ff0000\" image=\"a.png\"/><material id=\"m2\" color=\"ff0000\" image=\"b.png\"/></materials>\n"
        + " <objects>" + quad("o1", "m1") + quad("o2", "m2") + "</objects>\n</master>\n";
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(zip);
    put(z, "master.xml", xml.getBytes("UTF-8"));
    put(z, "a.png", png(a));
    put(z, "b.png", png(b));
    z.close();
    MasterDataSource ds = new MasterDataSource();
    ds.putZIP(new ByteArrayInputStream(zip.toByteArray()));
    return MasterModel.openFromStream(ds, ds.getStream("master.xml"), "test.xmm");
  }

  private static String quad(String id, String mat) {
    // The first UV is the interior point (0.75, 0.5) instead of a corner, so the remapping has a
    // point inside a.png's green half; faces give their UV indices explicitly.
    return "<object id=\"" + id + "\"><mesh>"
        + "<verts><v x=\"-1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"1\" z=\"0\"/><v x=\"-1\" y=\"1\" z=\"0\"/></verts>"
        + "<maps><m u=\"0.75\" v=\"0.5\"/><m u=\"1\" v=\"0\"/><m u=\"1\" v=\"1\"/><m u=\"0\" v=\"1\"/></maps>"
        + "<faces><group material=\"" + mat + "\" count=\"2\" s=\"1\">"
        + "<f v1=\"0\" v2=\"1\" v3=\"2\" m1=\"0\" m2=\"1\" m3=\"2\"/><f v1=\"0\" v2=\"2\" v3=\"3\" m1=\"0\" m2=\"2\" m3=\"3\"/>"
        + "</group></faces></mesh></object>";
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
}
