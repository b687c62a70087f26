/*
 * Glue for the real iText 2.1.7 (com.lowagie:itext:2.1.7), not part of iText.
 * It stands in for the members PdfIncrementalUpdater and Pdf3DAnnotationReader call that
 * iText 2.1.7 hides (package-private) or lacks: PdfWriter.getOs(), setCurrentPdfReaderInstance,
 * new PdfIndirectObject(n, object, writer), PdfIndirectObject.writeTo/getNumber,
 * new PdfIndirectReference(0, n, 0) and RandomAccessFileOrArray.getBytes().
 * It lives in iText's package to reach them. As a PdfWriter it writes the references read
 * from a PdfReader with their original object numbers, as an incremental update needs.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;

public class PdfIncrementalAccess extends PdfWriter {

    protected PdfIncrementalAccess(PdfDocument document, OutputStream os) {
        super(document, os);
    }

    /** Like PdfWriter.getInstance(document, os), giving a writer for incremental updates. */
    public static PdfIncrementalAccess newWriter(Document document, OutputStream os) throws DocumentException {
        PdfDocument pdf = new PdfDocument();
        document.addDocListener(pdf);
        PdfIncrementalAccess writer = new PdfIncrementalAccess(pdf, os);
        pdf.addWriter(writer);
        return writer;
    }

    /** The counting stream everything is written to. */
    public OutputStreamCounter getOs() {
        return super.getOs();
    }

    /** Objects of any reader keep their numbers, so nothing needs to be set per reader. */
    public void setCurrentPdfReaderInstance(PdfReader reader) {
    }

    /** An incremental update keeps the object numbers of the file it appends to. */
    protected int getNewObjectNumber(PdfReader reader, int number, int generation) {
        return number;
    }

    public static PdfIndirectObject newIndirectObject(int number, PdfObject object, PdfWriter writer) {
        return new PdfIndirectObject(number, object, writer);
    }

    public static void writeTo(PdfIndirectObject object, OutputStream os) throws IOException {
        object.writeTo(os);
    }

    public static int getNumber(PdfIndirectObject object) {
        return object.number;
    }

    /** The reference "number 0 R". */
    public static PdfIndirectReference newReference(int number) {
        return new PdfIndirectReference(0, number, 0);
    }

    /** The whole file behind a RandomAccessFileOrArray opened with forceRead. */
    public static byte[] getBytes(RandomAccessFileOrArray file) throws IOException {
        if (file.arrayIn != null) {
            return file.arrayIn;
        }
        byte[] bytes = new byte[file.length()];
        file.seek(0);
        file.readFully(bytes);
        return bytes;
    }
}
