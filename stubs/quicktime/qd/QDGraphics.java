// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.qd.QDGraphics,
// an off-screen graphics world whose PixMap is sized after an image description.
package quicktime.qd;

import quicktime.std.image.ImageDescription;

public class QDGraphics {

    private final PixMap pixMap;

    public QDGraphics(ImageDescription desc, int flags) {
        pixMap = new PixMap(desc.getWidth(), desc.getHeight());
    }

    public PixMap getPixMap() {
        return pixMap;
    }
}
