/*
 * Runs Vrml97Converter on VRML 97 text and checks the XMM ZIP it writes into a byte stream. Checks
 * either load the ZIP through MasterDataSource and MasterModel or read entries straight out of it.
 * Texture URLs are looked up in the temporary folder handed to the converter, so a test that wants
 * its image found writes tex.png there first. For raw checks, src finds the entry that master.xml
 * names for a verts or faces element, and ints and floats decode it as big-endian values, the
 * order DataInputStream reads.
 */
package com.brivorio.formats.vrml97;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.ObjectModel;

/** VRML 97 import: a .wrl converted to an XMM model that MasterModel loads. */
public class Vrml97ConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * coordIndex lists a quad (0 1 2 3) and a triangle (1 4 2), which give 2 + 1 = 3 faces. The
     * Box has 6 sides of 2 triangles, 12 in all. The USE inside an unnamed Transform becomes a
     * second object, RedBox.1, and the interpolator's three keys are routed to Mover's
     * translation.
     */
    static final String SCENE = "#VRML V2.0 utf8\n"
        + "DEF Mover Transform { translation 1 0 0 children [\n"
        + "  Shape { appearance Appearance { material Material { } texture ImageTexture { url \"tex.png\" } }\n"
        + "    geometry IndexedFaceSet {\n"
        + "      coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0, 2 0 0 ] }\n"
        + "      coordIndex [ 0 1 2 3 -1, 1 4 2 -1 ]\n"
        + "      texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1, 1 0 ] }\n"
        + "      texCoordIndex [ 0 1 2 3 -1, 1 4 2 -1 ] } } ] }\n"
        + "DEF RedBox Transform { translation 0 2 0 children Shape {\n"
        + "  appearance Appearance { material DEF Red Material { diffuseColor 1 0 0 } }\n"
        + "  geometry Box { size 1 1 1 } } }\n"
        + "Transform { translation 0 -4 0 children [ USE RedBox ] }\n"
        + "DEF Path PositionInterpolator { key [ 0 0.5 1 ] keyValue [ 1 0 0, 1 3 0, 1 0 0 ] }\n"
        + "ROUTE Path.value_changed TO Mover.set_translation\n";

    /**
     * Writes the text as UTF-8 under the temporary root and returns the file.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * The temporary root is the folder the converter searches for texture files.
     */
    private Vrml97Converter converter(String wrl, ByteArrayOutputStream xmm) throws Exception {
        return new Vrml97Converter(new ByteArrayInputStream(wrl.getBytes("UTF-8")), xmm, tmp.getRoot());
    }

    /**
     * Opens the ZIP the way a saved model is opened: unpack it into a data source, then parse its
     * master.xml. A null model fails with the last load error as the message.
     */
    private static MasterModel load(byte[] xmm) {
        MasterDataSource ds = new MasterDataSource();
        ds.putZIP(new ByteArrayInputStream(xmm));
        MasterModel model = MasterModel.openFromStream(ds, ds.getStream("master.xml"), "master.xml");
        assertNotNull(MasterModel.getLastError(), model);
        return model;
    }

    /**
     * Searches the flattened object tree for an ID. fail throws, so the final return exists only
     * for the compiler.
     */
    private static ObjectModel object(MasterModel model, String id) {
        Vector objects = model.getObjects().collectObjects(new Vector(), true);
        for (int i = 0; i < objects.size(); i++) {
            if (id.equals(((ObjectModel) objects.elementAt(i)).getID())) {
                return (ObjectModel) objects.elementAt(i);
            }
        }
        fail("no object " + id);
        return null;
    }

    /**
     * Returns the bytes of the first entry with this name, or null when there is none.
     * readAllBytes stops at the end of the current entry.
     */
    private static byte[] entry(byte[] zip, String name) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (e.getName().equals(name)) {
                return in.readAllBytes();
            }
        }
        return null;
    }

    private static int[] ints(byte[] bytes) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // A length not divisible by 4 leaves its last bytes unread.
        int[] res = new int[bytes.length / 4];
        for (int i = 0; i < res.length; i++) res[i] = in.readInt();
        return res;
    }

    private static float[] floats(byte[] bytes) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        float[] res = new float[bytes.length / 4];
        for (int i = 0; i < res.length; i++) res[i] = in.readFloat();
        return res;
    }

    /**
     * Each pass searches after the previous match, so n = 0 finds the first element. The prefix
     * "<" + element + " src=\"" is element.length() + 7 characters, 12 for faces, and the value
     * runs to the next quote. The element must occur at least n + 1 times.
     */
    private static String src(String xml, String element, int n) {
        int at = -1;
        for (int i = 0; i <= n; i++) at = xml.indexOf("<" + element + " src=\"", at + 1);
        int start = at + element.length() + 7;
        return xml.substring(start, xml.indexOf('"', start));
    }

    @Test
    public void convertsSceneToLoadableModel() throws Exception {
        // A 4x4 PNG goes into the temporary root as tex.png, and its bytes are compared with the
        // embedded copy later.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        FileOutputStream tex = new FileOutputStream(new File(tmp.getRoot(), "tex.png"));
        tex.write(png.toByteArray());
        tex.close();
        File wrl = write("scene.wrl", SCENE);
        // The header check consumes a stream of its own; convert works from a fresh stream over
        // the same text.
        assertTrue(Vrml97Converter.isValidVRML97(new java.io.FileInputStream(wrl)));

        ByteArrayOutputStream xmm = new ByteArrayOutputStream();
        Vrml97Converter conv = converter(SCENE, xmm);
        assertTrue(conv.convert());
        // tex.png exists, so no image is listed as missing.
        assertTrue(conv.getMissingImagesList().isEmpty());

        MasterModel model = load(xmm.toByteArray());
        assertEquals(3, object(model, "Mover").getMesh().getFaces().getPolyCount());   // quad + triangle
        assertEquals(12, object(model, "RedBox").getMesh().getFaces().getPolyCount());
        assertEquals(12, object(model, "RedBox.1").getMesh().getFaces().getPolyCount()); // the USE
        // There are two materials in all, Red and the textured one, so the USE copy adds none.
        assertEquals(2, model.getMaterials().getMaterial().size());
        MaterialModel red = model.getMaterials().getMaterial("Red");
        assertEquals("ff0000", red.getColor());
        // The textured material is named tex, from its image tex.png.
        MaterialModel textured = model.getMaterials().getMaterial("tex");
        assertEquals("tex.png", textured.getImage());
        // The image bytes are embedded unchanged in the model's data source.
        assertArrayEquals(png.toByteArray(), model.getDataSource().getBytes("tex.png"));
        // the interpolator became a sequence of the routed Transform
        assertEquals(3, model.getSequences().getSequence("seq_0").getDescribedWaypoints().size());
        assertNotNull(model.getSceneRuntime());
    }

    @Test
    public void concavePolygonKeepsItsTextureCoordinates() throws Exception {
        // an L-shaped hexagon (a fan from its first vertex would leave it) whose texture indices differ from its vertex indices
        String wrl = "#VRML V2.0 utf8\n"
            + "Shape { appearance Appearance { texture ImageTexture { url \"tex.png\" } }\n"
            + "  geometry IndexedFaceSet {\n"
            + "    coord Coordinate { point [ 1 2 0, 0 2 0, 0 0 0, 2 0 0, 2 1 0, 1 1 0, 5 5 0, 6 5 0, 5 6 0 ] }\n"
            + "    coordIndex [ 6 7 8 -1, 0 1 2 3 4 5 -1 ]\n"
            + "    texCoord TextureCoordinate { point [ 0 0, 0 0, 0 0, 0 0, 0 0, 0 0, 0 0, 0 0, 0 0 ] }\n"
            + "    texCoordIndex [ 0 1 2 -1, 8 7 6 5 4 3 -1 ] } }\n";
        ByteArrayOutputStream xmm = new ByteArrayOutputStream();
        converter(wrl, xmm).convert();
        byte[] zip = xmm.toByteArray();
        String xml = new String(entry(zip, "master.xml"), "UTF-8");
        float[] verts = floats(entry(zip, src(xml, "verts", 0)));
        // Each face takes 7 ints: vertex indices at 0 to 2, texture indices at 3 to 5, then one
        // more value.
        int[] faces = ints(entry(zip, src(xml, "faces", 0)));
        assertEquals(5 * 7, faces.length);   // 1 + (6 - 2) triangles, the triangle first
        // Vertices 0 to 5 trace an L: the 2x2 square from (0,0) to (2,2) without its top-right
        // unit square, area 3. A fan from vertex 0 at (1,2) would give triangles of area 1, 2, 0.5
        // and 0.5, summing to 4. A total of 3 therefore shows the triangles stay inside.
        float area = 0;
        // Faces 1 to 4 are the hexagon's. Since texCoordIndex runs 8 down to 3, vertex v must keep
        // texture index 8 - v: vertex 0 gets 8 and vertex 5 gets 3.
        for (int f = 1; f < 5; f++) {
            for (int c = 0; c < 3; c++) {
                int v = faces[7 * f + c];
                int uv = faces[7 * f + 3 + c];
                assertEquals("uv of hexagon vertex " + v, 8 - v, uv);
            }
            int a = faces[7 * f], b = faces[7 * f + 1], d = faces[7 * f + 2];
            // Half the absolute cross product of edges a→b and a→d, with x at 3v and y at 3v + 1,
            // is the triangle's area.
            area += Math.abs((verts[3 * b] - verts[3 * a]) * (verts[3 * d + 1] - verts[3 * a + 1])
                             - (verts[3 * b + 1] - verts[3 * a + 1]) * (verts[3 * d] - verts[3 * a])) / 2;
        }
        assertEquals("triangles cover the L shape exactly", 3f, area, 1e-4f);
    }

    @Test
    public void fileWithoutHeaderIsReportedNotCrashed() throws Exception {
        String wrl = "#VRML V1.0 ascii\nSeparator { Cube { } }\n";
        // A VRML 1.0 header fails the format check, and convert must throw an exception carrying
        // exactly this message.
        assertFalse(Vrml97Converter.isValidVRML97(new ByteArrayInputStream(wrl.getBytes("UTF-8"))));
        Vrml97Converter conv = converter(wrl, new ByteArrayOutputStream());
        try {
            conv.convert();
            fail("converted a file without the VRML 2.0 header");
        } catch (Exception exc) {
            assertEquals("Parsing error while reading VRML97 file", exc.getMessage());
        }
    }

    @Test
    public void missingTextureIsListedAndTriangleMeshUsesVertexIndices() throws Exception {
        // triangular, textured, texture coordinates but no texCoordIndex
        String wrl = "#VRML V2.0 utf8\n"
            + "Shape { appearance Appearance { texture ImageTexture { url \"maps/missing.png\" } }\n"
            + "  geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] }\n"
            + "    texCoord TextureCoordinate { point [ 0 0, 1 0, 0 1 ] } coordIndex [ 0 1 2 -1 ] } }\n";
        ByteArrayOutputStream xmm = new ByteArrayOutputStream();
        Vrml97Converter conv = converter(wrl, xmm);
        // The missing texture does not stop conversion, and its URL is listed exactly as written,
        // path included.
        assertTrue(conv.convert());
        assertEquals("maps/missing.png", conv.getMissingImagesList().elementAt(0));
        byte[] zip = xmm.toByteArray();
        String xml = new String(entry(zip, "master.xml"), "UTF-8");
        int[] face = ints(entry(zip, src(xml, "faces", 0)));
        // With no texCoordIndex, the first face's texture indices (ints 3 to 5) must equal its
        // vertex indices (ints 0 to 2).
        assertArrayEquals(new int[] {face[0], face[1], face[2]}, new int[] {face[3], face[4], face[5]});
        // No entry is written for an image that was not found.
        assertNull(entry(zip, "missing.png"));
        // The collected list must hold one entry more than the single shape converted here.
        assertEquals(1, load(zip).getObjects().collectObjects(new Vector(), true).size() - 1);
    }

    @Test
    public void faceColoursWithoutColorIndexFollowTheFaces() throws Exception {
        String wrl = "#VRML V2.0 utf8\n"
            + "Shape { geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 0 1 0, 1 1 0 ] }\n"
            + "  coordIndex [ 0 1 2 -1, 1 3 2 -1 ] colorPerVertex FALSE color Color { color [ 1 0 0, 0 0 1 ] } } }\n";
        ByteArrayOutputStream xmm = new ByteArrayOutputStream();
        // With colorPerVertex FALSE and no colorIndex, face i takes color i: the first triangle is
        // red and the second blue. Each forms a one-face group under a Color_ material named from
        // its hex value.
        converter(wrl, xmm).convert();
        String xml = new String(entry(xmm.toByteArray(), "master.xml"), "UTF-8");
        assertTrue(xml, xml.contains("<group material=\"Color_ff0000\" count=\"1\""));
        assertTrue(xml, xml.contains("<group material=\"Color_0000ff\" count=\"1\""));
    }

    @Test
    public void reusedTexturedShapeKeepsItsTextureIndices() throws Exception {
        String triangle = "Shape { appearance Appearance { texture ImageTexture { url \"tex.png\" } }\n"
            + "  geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] } coordIndex [ 0 1 2 -1 ]\n"
            + "    texCoord TextureCoordinate { point [ 0 0, 1 0, 0 1 ] } texCoordIndex [ 0 1 2 -1 ] } }\n";
        // A and B each hold the same textured triangle plus S, with B taking S through USE. Equal
        // face tables show that the reused shape keeps the texture indices of its DEF.
        String wrl = "#VRML V2.0 utf8\n"
            + "DEF A Transform { children [ " + triangle + ", DEF S " + triangle + " ] }\n"
            + "DEF B Transform { children [ " + triangle + ", USE S ] }\n";
        ByteArrayOutputStream xmm = new ByteArrayOutputStream();
        assertTrue(converter(wrl, xmm).convert());
        MasterModel model = load(xmm.toByteArray());
        assertArrayEquals(object(model, "A").getMesh().getFaces().getFaceTable(),
                          object(model, "B").getMesh().getFaces().getFaceTable());
    }

    @Test
    public void cylinderWithOneCapClosesThatEnd() throws Exception {
        // Each run turns off the side and the other cap, leaving only the named cap. With height 2
        // that cap lies at y = 1 for top and y = -1 for bottom, and the first vertex of the first
        // face must be there.
        for (String cap : new String[] {"top", "bottom"}) {
            String wrl = "#VRML V2.0 utf8\nDEF C Transform { children Shape { geometry Cylinder { height 2 side FALSE "
                + (cap.equals("top") ? "bottom" : "top") + " FALSE } } }\n";
            ByteArrayOutputStream xmm = new ByteArrayOutputStream();
            assertTrue(converter(wrl, xmm).convert());
            ObjectModel c = object(load(xmm.toByteArray()), "C");
            int[] faces = c.getMesh().getFaces().getFaceTable();
            float[] verts = c.getMesh().getVerts().getVertexTable();
            float y = verts[3 * faces[0] + 1];
            assertEquals(cap, cap.equals("top") ? 1f : -1f, y, 1e-6f);
        }
    }
}
