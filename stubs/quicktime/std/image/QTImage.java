// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.std.image.QTImage,
// the image decompressor. The encoded images of this stand-in are raw 32-bit pixels (A, R, G, B) with
// width*4 bytes per row as the ImageDescription gives; decompress copies the rectangle into the PixMap.
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.EncodedImage;

public class QTImage {

    public static void decompress(EncodedImage image, ImageDescription desc, QDGraphics dst, QDRect dstRect, int mode)
            throws QTException {
        int srcRowBytes = desc.getWidth() * 4;
        if (image.getSize() < srcRowBytes * desc.getHeight())
            throw new QTException("Image data shorter than its description");
        PixMap pm = dst.getPixMap();
        int dstRowBytes = pm.getRowBytes();
        int rows = Math.min(dstRect.getHeight(), desc.getHeight());
        int rowLength = Math.min(dstRect.getWidth() * 4, srcRowBytes);
        rowLength = Math.min(rowLength, dstRowBytes - dstRect.getX() * 4);
        int dstRows = pm.getPixelData().getSize() / dstRowBytes;
        byte[] row = new byte[srcRowBytes];
        for (int y = 0; y < rows && dstRect.getY() + y < dstRows; y++) {
            image.copyToArray(y * srcRowBytes, row, 0, srcRowBytes);
            pm.getPixelData().copyFromArray((dstRect.getY() + y) * dstRowBytes + dstRect.getX() * 4, row, 0, rowLength);
        }
    }
}
