package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;

/**
 * The supervising decoder interface for JWL images.
 */
public interface ImageDecoder {
    /**
     * Processes the next incoming block of encoded data.
     *
     * @param data the input data to process next
     * @exception IOException if the data is invalid
     */
    public void decode(byte[] data) throws IOException;

    /**
     * Returns the encapsulated image consumer.
     *
     * @return the current consumer
     */
    public ImageConsumer getConsumer();

    /**
     * Removes an image consumer. Equivalent to setConsumer(null).
     *
     * @param ic the obsolete consumer to detach
     */
    public void removeConsumer(ImageConsumer ic);

    /**
     * Verifies whether the given consumer is the current consumer.
     *
     * @param ic the client to verify
     * @return whether ic is the current consumer
     */
    public boolean isConsumer(ImageConsumer ic);

    /**
     * Returns decoded image width.
     *
     * @return the image width
     */
    public int getImageWidth();

    /**
     * Returns decoded image height.
     *
     * @return the image height
     */
    public int getImageHeight();

    /**
     * Returns the decoded total header field value.
     *
     * @return total file size
     */
    public int getTotalSize();

    /**
     * Returns number of color channels in the image.
     *
     * @return the channel count
     */
    public float getChannelCount();

    /**
     * Returns the average Cr value.
     *
     * @return average Cr
     */
    public int getAverageCr();

    /**
     * Returns the average Cb value.
     *
     * @return average Cb
     */
    public int getAverageCb();

    /**
     * Tells whether the decoder completed processing.
     *
     * @return is the output complete
     */
    public boolean isComplete();
}
