// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.app.view.GraphicsImporterDrawer,
// which draws what a GraphicsImporter imported; getImage hands the image over as raw 32-bit pixels (A, R, G, B).
package quicktime.app.view;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.util.EncodedImage;
import quicktime.util.RawEncodedImage;

public class GraphicsImporterDrawer {

    private final GraphicsImporter importer;

    public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException {
        this.importer = importer;
    }

    public EncodedImage getImage() throws QTException {
        BufferedImage image = importer.getImage();
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        byte[] bytes = new byte[w * h * 4];
        for (int i = 0, j = 0; i < rgb.length; i++) {
            int p = rgb[i];
            bytes[j++] = (byte) (p >>> 24);
            bytes[j++] = (byte) (p >> 16);
            bytes[j++] = (byte) (p >> 8);
            bytes[j++] = (byte) p;
        }
        return new RawEncodedImage(bytes);
    }
}
