// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.qd.PixMap,
// the pixel buffer of a QDGraphics: 32-bit pixels (bytes A, R, G, B), rowBytes bytes per row.
package quicktime.qd;

import quicktime.util.RawEncodedImage;

public class PixMap {

    private final RawEncodedImage pixelData;
    private final int rowBytes;

    PixMap(int width, int height) {
        // Rows here are never padded; real QuickTime rowBytes can exceed width times four.
        rowBytes = width * 4;
        pixelData = new RawEncodedImage(new byte[rowBytes * height]);
    }

    public RawEncodedImage getPixelData() {
        return pixelData;
    }

    public int getRowBytes() {
        return rowBytes;
    }
}
