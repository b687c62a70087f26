// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.util.RawEncodedImage,
// a block of raw image bytes (here 32-bit pixels, bytes A, R, G, B).
package quicktime.util;

public class RawEncodedImage implements EncodedImage {

    private final byte[] bytes;

    public RawEncodedImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getSize() {
        return bytes.length;
    }

    public void copyToArray(int offset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(bytes, offset, dst, dstOffset, length);
    }

    public void copyFromArray(int offset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, bytes, offset, length);
    }
}
