// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.std.image.ImageDescription,
// the description (size) of an image a GraphicsImporter delivers.
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDRect;

public class ImageDescription {

    private final int width, height;

    private ImageDescription(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ImageDescription fromGraphicsImporter(GraphicsImporter gi) throws QTException {
        QDRect r = gi.getNaturalBounds();
        return new ImageDescription(r.getWidth(), r.getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public QDRect getBounds() {
        return new QDRect(0, 0, width, height);
    }
}
