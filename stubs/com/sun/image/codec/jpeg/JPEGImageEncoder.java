/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (the JDK-internal Sun JPEG codec,
 * removed from the JDK). Encodes through the javax.imageio JPEG writer: explicit
 * compression quality (the same IJG table scaling as Sun's setQuality) and the
 * subsampling divisors turned into JPEG sampling factors in the sof/componentSpec
 * metadata. Images with alpha or other layouts are drawn into INT_RGB first.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

public class JPEGImageEncoder {

    private static final String NATIVE_FORMAT = "javax_imageio_jpeg_image_1.0";

    private final OutputStream out;
    private JPEGEncodeParam param;

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
        return new JPEGEncodeParam(isGray(bi) ? 1 : 3);
    }

    public void setJPEGEncodeParam(JPEGEncodeParam param) {
        this.param = param;
    }

    public JPEGEncodeParam getJPEGEncodeParam() {
        return param;
    }

    public void encode(BufferedImage bi) throws IOException {
        BufferedImage img = toEncodable(bi);
        JPEGEncodeParam p = param;
        if (p == null || p.getNumComponents() != img.getRaster().getNumBands()) {
            JPEGEncodeParam q = new JPEGEncodeParam(img.getRaster().getNumBands());
            if (p != null) q.setQuality(p.quality, p.forceBaseline);
            p = q;
        }
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
        if (!it.hasNext()) throw new IOException("no JPEG writer");
        ImageWriter writer = it.next();
        ImageWriteParam wp = writer.getDefaultWriteParam();
        wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        wp.setCompressionQuality(p.quality);
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), wp);
        setSampling(meta, p);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, meta), wp);
            ios.flush();
        } finally {
            writer.dispose();
            ios.close();
        }
        out.flush();
    }

    private static boolean isGray(BufferedImage bi) {
        return bi.getType() == BufferedImage.TYPE_BYTE_GRAY;
    }

    /**
     * Images other than gray, INT_RGB or 3BYTE_BGR are drawn onto a new INT_RGB image, which
     * starts all zero, so alpha is dropped and transparent areas come out black. Sun's encoder
     * instead wrote images with alpha, such as INT_ARGB, as four-channel JPEGs.
     */
    private static BufferedImage toEncodable(BufferedImage bi) {
        int type = bi.getType();
        if (type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_INT_RGB
                || type == BufferedImage.TYPE_3BYTE_BGR) {
            return bi;
        }
        BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return rgb;
    }

    /** Sun's divisors (1 = full, 2 = half) become sampling factors relative to the largest divisor. */
    private static void setSampling(IIOMetadata meta, JPEGEncodeParam p) throws IOException {
        int n = p.getNumComponents();
        if (n < 2) return;
        int maxH = 1, maxV = 1;
        for (int i = 0; i < n; i++) {
            maxH = Math.max(maxH, p.hSubsampling[i]);
            maxV = Math.max(maxV, p.vSubsampling[i]);
        }
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(NATIVE_FORMAT);
        NodeList specs = root.getElementsByTagName("componentSpec");
        for (int i = 0; i < specs.getLength() && i < n; i++) {
            IIOMetadataNode spec = (IIOMetadataNode) specs.item(i);
            spec.setAttribute("HsamplingFactor", Integer.toString(Math.max(1, maxH / Math.max(1, p.hSubsampling[i]))));
            spec.setAttribute("VsamplingFactor", Integer.toString(Math.max(1, maxV / Math.max(1, p.vSubsampling[i]))));
        }
        meta.setFromTree(NATIVE_FORMAT, root);
    }
}
