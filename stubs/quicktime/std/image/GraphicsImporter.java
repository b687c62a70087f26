// Stand-in for QuickTime for Java (Apple, QTJava.zip; not on Maven Central): quicktime.std.image.GraphicsImporter,
// QuickTime's importer of still images, which on Mac OS X opens a PDF file as the image of its first page.
// Here the first page is rendered with Apache PDFBox (org.apache.pdfbox:pdfbox) at QuickTime's natural size,
// one pixel per point, on white.
package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;

public class GraphicsImporter {

    private final BufferedImage image;

    public GraphicsImporter(QTFile file) throws QTException {
        try (PDDocument doc = PDDocument.load(file)) {
            if (doc.getNumberOfPages() == 0)
                throw new QTException("No page to import in " + file);
            image = new PDFRenderer(doc).renderImage(0, 1f, ImageType.RGB);
        } catch (IOException e) {
            throw new QTException("Cannot import " + file + ": " + e.getMessage(), e);
        }
    }

    public QDRect getNaturalBounds() {
        return new QDRect(0, 0, image.getWidth(), image.getHeight());
    }

    /** The imported image (used by the drawer). */
    public BufferedImage getImage() {
        return image;
    }
}
