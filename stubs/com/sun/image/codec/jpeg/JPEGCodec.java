/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec (the JDK-internal Sun JPEG codec,
 * removed from the JDK). Only the factory the project calls; the encoder it returns
 * works over javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }
}
