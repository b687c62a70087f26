// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.qd.QDRect,
// a QuickDraw rectangle (origin and size in pixels).
package quicktime.qd;

public class QDRect {

    private final int x, y, width, height;

    public QDRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
