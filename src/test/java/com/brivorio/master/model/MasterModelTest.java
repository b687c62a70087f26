/*
 * Builds XMM ZIPs in memory from one master.xml template, a textured quad of two triangles, plus a
 * 4x4 PNG. It loads them through MasterDataSource and MasterModel.openFromStream and, where a test
 * needs it, saves and loads again. Saving takes two steps: the model serializes into its data
 * source, then the data source writes the ZIP. assertQuad holds the checks every loaded quad must
 * pass.
 */
package com.brivorio.master.model;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brivorio.master.optimize.MasterOptimizer;
import com.brivorio.master.runtime.ObjectRuntime;

/** Loading and saving an XMM model: a ZIP with master.xml, mesh tables and images. */
public class MasterModelTest {

    /**
     * Each face names three vertices (v1 to v3) and three entries (m1 to m3) of the four-entry
     * maps list. The second triangle reuses vertices 0 and 2.
     */
    static final String FACES_ONE_UV =
        "<group material=\"mat1\" count=\"2\" s=\"1\">"
        + "<f v1=\"0\" v2=\"1\" v3=\"2\" m1=\"0\" m2=\"1\" m3=\"2\"/>"
        + "<f v1=\"0\" v2=\"2\" v3=\"3\" m1=\"0\" m2=\"2\" m3=\"3\"/></group>";

    /**
     * These are the same faces, each with an fm child giving a second set of map indices.
     */
    static final String FACES_TWO_UVS =
        "<group material=\"mat1\" count=\"2\" s=\"1\">"
        + "<f v1=\"0\" v2=\"1\" v3=\"2\" m1=\"0\" m2=\"1\" m3=\"2\"><fm m1=\"3\" m2=\"2\" m3=\"1\"/></f>"
        + "<f v1=\"0\" v2=\"2\" v3=\"3\" m1=\"0\" m2=\"2\" m3=\"3\"><fm m1=\"3\" m2=\"1\" m3=\"0\"/></f></group>";

    /**
     * The faces markup goes inside mesh. The optimizer and light tests edit the rest of the text
     * with String.replace.
     */
    static String masterXml(String faces) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<master xmlns=\"http://brivorio.com/master/1.0/\">"
            + "<images><image image=\"tex.png\"/></images>"
            + "<materials><material id=\"mat1\" desc=\"Textured red\" color=\"ff0000\" image=\"tex.png\" light=\"phong\"/></materials>"
            + "<objects><object id=\"obj1\" desc=\"Quad\"><position x=\"0\" y=\"0\" z=\"0\"/><mesh>"
            + "<verts><v x=\"-1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"1\" z=\"0\"/><v x=\"-1\" y=\"1\" z=\"0\"/></verts>"
            + "<maps><m u=\"0\" v=\"0\"/><m u=\"1\" v=\"0\"/><m u=\"1\" v=\"1\"/><m u=\"0\" v=\"1\"/></maps>"
            + "<faces>" + faces + "</faces></mesh></object></objects></master>";
    }

    static byte[] zip(String masterXml, boolean withEmptyEntry) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("master.xml"));
        zip.write(masterXml.getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("tex.png"));
        zip.write(png.toByteArray());
        if (withEmptyEntry) {
            // a stored entry records its size (0) in the local header
            ZipEntry empty = new ZipEntry("empty.txt");
            empty.setMethod(ZipEntry.STORED);
            empty.setSize(0);
            // 0 is the CRC-32 of no data. Nothing is written before close, so the entry stays
            // empty.
            empty.setCrc(0);
            zip.putNextEntry(empty);
        }
        zip.close();
        return out.toByteArray();
    }

    /**
     * Returns null when loading fails, and callers report that with getLastError.
     */
    static MasterModel load(byte[] zip) {
        MasterDataSource ds = new MasterDataSource();
        ds.putZIP(new ByteArrayInputStream(zip));
        return MasterModel.openFromStream(ds, ds.getStream("master.xml"), "master.xml");
    }

    static byte[] save(MasterModel model) throws Exception {
        // The model writes itself into its data source first, so the ZIP written next carries it
        // alongside the images already held there.
        model.serialize(model.getDataSource());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.getDataSource().serialize(out);
        return out.toByteArray();
    }

    /**
     * A loaded quad must have exactly one object with two faces and one material whose image is
     * tex.png. A null model fails with the last load error.
     */
    static void assertQuad(MasterModel model) {
        assertNotNull(MasterModel.getLastError(), model);
        Vector objects = model.getObjects().collectObjects(new Vector(), true);
        assertEquals(1, objects.size());
        ObjectModel quad = (ObjectModel) objects.elementAt(0);
        assertEquals("Quad", quad.getDesc());
        assertEquals(2, quad.getMesh().getFaces().getPolyCount());
        assertEquals(1, model.getMaterials().getMaterial().size());
        assertEquals("tex.png", model.getMaterials().getMaterial("mat1").getImage());
    }

    @Test
    public void modelSurvivesSaveAndReload() throws Exception {
        MasterModel model = load(zip(masterXml(FACES_ONE_UV), false));
        assertQuad(model);
        MasterModel reloaded = load(save(model));
        assertQuad(reloaded);
        // The PNG survives the round trip as its own entry.
        assertNotNull(reloaded.getDataSource().getStream("tex.png"));
    }

    @Test
    public void meshWithTwoUvSetsBuildsItsRuntime() throws Exception {
        MasterModel model = load(zip(masterXml(FACES_TWO_UVS), false));
        assertQuad(model);
        // With two map sets, each face row holds 3 + 2 * 3 + 1 = 10 ints: three vertex indices,
        // three map indices per set, and one more.
        assertEquals(3 + 2 * 3 + 1, ((ObjectModel) model.getObjects().collectObjects(new Vector(), true)
            .elementAt(0)).getMesh().getFaces().getFaceTableStride());
        // A runtime for obj1 and a scene runtime must both build with the second set present, and
        // the saved copy must still load as the quad.
        ObjectRuntime runtime = model.getObjects().getRuntime("obj1");
        assertNotNull(runtime);
        assertNotNull(model.getSceneRuntime());
        assertQuad(load(save(model)));
    }

    /**
     * The timeout fails a load that never returns on an empty entry.
     */
    @Test(timeout = 20000)
    public void emptyZipEntryDoesNotHangLoading() throws Exception {
        MasterModel model = load(zip(masterXml(FACES_ONE_UV), true));
        assertQuad(model);
    }

    @Test(timeout = 20000)
    public void optimizerReturnsForConcealedObjectWithLod() throws Exception {
        String mesh = "<mesh><verts><v x=\"0\" y=\"0\" z=\"0\"/><v x=\"1\" y=\"0\" z=\"0\"/><v x=\"0\" y=\"1\" z=\"0\"/></verts>"
            + "<faces><group material=\"mat1\" count=\"1\" s=\"1\"><f v1=\"0\" v2=\"1\" v3=\"2\"/></group></faces></mesh>";
        // The replace puts a concealed object sq inside obj1, after obj1's mesh. sq carries a mesh
        // and a lod holding a mesh and a child object sqlod.
        String xml = masterXml(FACES_ONE_UV).replace("</mesh></object>", "</mesh><object id=\"sq\" concealed=\"true\">"
            + mesh + "<lod>" + mesh + "<object id=\"sqlod\">" + mesh + "</object></lod></object></object>");
        MasterModel model = load(zip(xml, false));
        assertNotNull(MasterModel.getLastError(), model);
        // optimize must return, which the timeout enforces, and leave a single object; sq and
        // sqlod are not among the results.
        MasterModel optimized = new MasterOptimizer(model).optimize(null, new Vector(), null, 0);
        assertEquals(1, optimized.getObjects().collectObjects(new Vector(), true).size());
    }

    @Test
    public void lightWaypointsSurviveSaveAndReload() throws Exception {
        // There are two waypoints holding one light each. After save and reload, each must keep
        // its intensity, in order.
        String xml = masterXml(FACES_ONE_UV).replace("</master>", "<sequences><sequence id=\"lt\" desc=\"Lights\">"
            + "<waypoint p=\"0\"><ambient-light id=\"a\" intensity=\"0.5\"/></waypoint>"
            + "<waypoint p=\"1\"><directional-light id=\"d\" intensity=\"0.25\" x=\"0\" y=\"0\" z=\"1\"/></waypoint>"
            + "</sequence></sequences></master>");
        MasterModel reloaded = load(save(load(zip(xml, false))));
        Vector waypoints = reloaded.getSequences().getSequence("lt").getWaypoint();
        assertEquals(0.5f, ((WaypointModel) waypoints.elementAt(0)).getAmbientLight().getIntensity(), 1e-6f);
        assertEquals(0.25f, ((WaypointModel) waypoints.elementAt(1)).getDirectionalLight().getIntensity(), 1e-6f);
    }
}
