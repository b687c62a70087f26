// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.util.EncodedImage,
// the bytes of an image as a QuickTime codec hands them over.
package quicktime.util;

public interface EncodedImage {

    int getSize();

    void copyToArray(int offset, byte[] dst, int dstOffset, int length);
}
