package com.brivorio.compress.image;

import com.brivorio.compress.lossless.LosslessDecoder;
import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.StreamDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The top-level entrance point to the JWL image decoder.
 */
public class WaveletImageDecoder implements ImageProducer, ImageConsumer, ImageDecoder {

    /**
     * Hint sent to the consumer when JPEG decoding starts.
     */
    public static int JPEG_DECODING_STARTED = 0x4001;

    /**
     * Hint sent to the consumer when JPEG decoding ends.
     */
    public static int JPEG_DECODING_ENDED = 0x4002;

    /**
     * Is class testing mode.
     */
    public static boolean TEST = false;

    /**
     * Supported encoder version.
     */
    private static int expectedEncoderVersion = 0;

    /**
     * The image consumer to decode into.
     */
    private ImageConsumer consumer;

    /**
     * Is file progressive.
     */
    private boolean progressive;

    /**
     * Wavelet noise level passed to the subband decoders.
     */
    private int waveletNoise = 0;

    private int modeZero = 0, modeOne = 1, modeTwo = 2;

    /**
     * Is block offset processing needed.
     */
    private boolean hasOffsets = false;

    /**
     * Total image size on the disk.
     */
    private int totalSize;

    /**
     * Final image width.
     */
    private int imageWidth;

    /**
     * Final image height.
     */
    private int imageHeight;

    /**
     * Current decoding width.
     */
    private int scaledWidth;

    /**
     * Current decoding height.
     */
    private int scaledHeight;

    /**
     * Row stride of the channel buffers.
     */
    private int stride;

    /**
     * Middle scale image width.
     */
    private int midWidth;

    /**
     * Middle scale image height.
     */
    private int midHeight;

    /**
     * First frequency wavelet decoder's output width
     */
    private int decodedWidth;

    /**
     * First frequency wavelet decoder's output height
     */
    private int decodedHeight;

    /**
     * First frequency wavelet decoder's scan
     */
    private int decodedStride;

    /**
     * Width of the JPEG base image.
     */
    private int fullWidth;

    /**
     * Height of the JPEG base image.
     */
    private int fullHeight;

    /**
     * Alpha channel presense flag.
     */
    private boolean hasAlpha = false;

    /**
     * Region of interest presence flag.
     */
    private boolean hasRoi = false;

    /**
     * ROI level passed to the subband decoders.
     */
    protected int roiLevel;

    /**
     * ROI channel decoder.
     */
    private RoiMaskDecoder roiDecoder;

    /**
     * Bit reader over the current data block.
     */
    protected BitReader bitReader;

    /**
     * Set while the alpha image is being produced.
     */
    private boolean alphaPending = false;

    /**
     * Set while the JPEG image is being produced.
     */
    private boolean jpegPending = false;

    /**
     * Number of decoded blocks.
     */
    private int blockCount = 0;

    /**
     * Failure detection flag.
     */
    private boolean failed = false;

    /**
     * Uniform ARGB color storage model
     */
    private static ColorModel rgbColorModel = ColorModel.getRGBdefault();

    //**
    // Flags tracking what has been decoded by the calls to decode()
    //

    /**
     * Has main image header decoded.
     */
    private boolean headerRead = false;

    /**
     * Has default scale decoded.
     */
    private boolean firstPassDone = false;

    /**
     * Has middle scale decoded.
     */
    private boolean midPassDone = false;

    /**
     * Has image decoding complete.
     */
    private boolean complete = false;

    /**
     * Has ROI channel decoded.
     */
    private boolean roiDone = false;

    /**
     * Has alpha channel decoded.
     */
    private boolean alphaDone = false;

    private int modeCounter = 0;

    /**
     * Alpha image width.
     */
    private int alphaWidth;

    /**
     * Alpha channel height.
     */
    private int alphaHeight;

    /**
     * Alpha pixel data.
     */
    private byte[] alphaBytes;

    /**
     * Half-resolution alpha data.
     */
    private byte[] alphaPixels;

    /**
     * Width, height and length of the half-resolution alpha data.
     */
    private int alphaStride, alphaHalfHeight, alphaLength;

    /**
     * Y channel storage.
     */
    private short[] yChannel;

    /**
     * U channel storage.
     */
    private short[] uChannel;

    /**
     * V channel storage.
     */
    private short[] vChannel;

    /**
     * Current block Y channel storage.
     */
    private short[] yBlock;

    /**
     * Current block U channel storage.
     */
    private short[] uBlock;

    /**
     * Current block V channel storage.
     */
    private short[] vBlock;

    /**
     * The pointers to current block buffers.
     */
    private short[][] blocks;

    /**
     * R, G and B offsets added to the JPEG pixels.
     */
    private short[][] waveletChannels;

    /**
     * File channel mode, subsampling mode and strip height.
     */
    private int channelMode, subsampling, stripHeight;

    /**
     * Mean Cr value used for every pixel of a single-channel image.
     * Mean Cb is treated likewise.
     */
    private int averageCr = 0;

    private int averageCb = 0;

    /**
     * Sharpening parameters passed to the subband decoders.
     */
    private int sharpenA = 100;

    private int sharpenB = 100;

    /**
     * Wavelet coefficients' entropy stream header object.
     */
    private StreamDecoder waveletHeader;

    /**
     * Number of blocks in the stream of blocks.
     */
    private int blockTotal;

    /**
     * Sizes of each block in a stream of blocks, in bytes.
     */
    private int[] blockSizes;

    private double unusedScale;

    /**
     * Int-sized pixel buffer used in striped mode.
     */
    private int[] stripPixels;

    /**
     * Producer of the alpha or JPEG image being produced.
     */
    private ImageProducer pendingProducer;

    /**
     * Creates a decoder connected to the given image consumer.
     *
     * @param consumer the image consumer to decode into
     * @param progressive does decoding start in the progressive mode
     */
    public WaveletImageDecoder(ImageConsumer consumer, boolean progressive) {
        this.consumer = consumer;
        this.progressive = progressive;
    }

    /**
     * Sets the encapsulated image consumer.
     *
     * @param consumer the image consumer to decode into
     */
    public void setConsumer(ImageConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Returns the encapsulated image consumer.
     *
     * @return the current consumer
     */
    public ImageConsumer getConsumer() {
        return consumer;
    }

    /**
     * Returns decoded image width.
     *
     * @return the image width
     */
    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Returns decoded image height.
     *
     * @return the image height
     */
    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * Returns the decoded total header field value.
     *
     * @return total file size
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Returns number of color channels in the image.
     *
     * @return the channel count
     */
    public float getChannelCount() {
        if (channelMode == 0) {
            return 1.0f;
        }
        if (channelMode == 1) {
            return 1.5f;
        }
        return 3.0f;
    }

    /**
     * Returns the average Cr value.
     *
     * @return average Cr
     */
    public int getAverageCr() {
        return averageCr;
    }

    /**
     * Returns the average Cb value.
     *
     * @return average Cb
     */
    public int getAverageCb() {
        return averageCb;
    }

    /**
     * Returns most recent decoded image width, -1 if not known yet.
     *
     * @return the image width
     */
    public int getCurrentImageWidth() {
        waitForImages();
        return (complete ? scaledWidth : (midPassDone ? midWidth
                                          : (firstPassDone ? fullWidth : -1)));
    }

    /**
     * Returns most recent decoded image height, -1 if not known yet.
     *
     * @return the image height
     */
    public int getCurrentImageHeight() {
        waitForImages();
        return (complete ? scaledHeight : (midPassDone ? midHeight
                                           : (firstPassDone ? fullHeight : -1)));
    }

    /**
     * Checks whether it contains the multiple blocks header.
     *
     * @return boolean was the block header found
     * @exception IOException if an I/O error occurs
     */
    private boolean readContainerHeader() throws IOException {
        int MARKER = bitReader.readBits(8);
        if (MARKER != 0xda) {
            return false;
        }
        int ENCODER2_VERSION = bitReader.readBits(8);
        if (ENCODER2_VERSION != 3) {
            return false;
        }
        blockTotal = bitReader.readBits(8);
        blockSizes = new int[blockTotal];
        for (int j = 0; j < blockTotal; ++j) {
            blockSizes[j] = bitReader.readBits(32);
        }
        return true;
    }

    /**
     * Reads main header parameters from the read stream.
     *
     * @exception IOException if an I/O error occurs
     */
    private void readMainHeader() throws IOException {
        int MARKER = bitReader.readBits(8);
        if (MARKER != 0xda) {
            throw new IOException("Invalid JWL data stream");
        }
        int ENCODER_VERSION = bitReader.readBits(8);
        if (ENCODER_VERSION != 2) {
            throw new IOException("Invalid encoding version "
                    + ENCODER_VERSION + " of JWL data stream");
        }
        totalSize = bitReader.readBits(24);
        imageWidth = scaledWidth = bitReader.readBits(16);
        imageHeight = scaledHeight = bitReader.readBits(16);
        channelMode = bitReader.readBits(8);
        stripHeight = bitReader.readBits(8);
        ENCODER_VERSION = bitReader.readBits(8);
        if (ENCODER_VERSION != expectedEncoderVersion) {
            throw new IOException("Unknown version of JWL2 encoder");
        }
        hasAlpha = bitReader.readBits(8) != 0;
        hasRoi = bitReader.readBits(8) != 0;
        if (hasRoi) {
            roiLevel = bitReader.readBits(8);
        }
        waveletNoise = bitReader.readBits(8);
        hasOffsets = bitReader.readBits(8) != 0;
        if (channelMode == 0) {
            //**
            // Cr and Cb averages in 9-bit sign-magnitude form
            //
            int word = bitReader.readBits(9);
            if ((word & 0x100) != 0) {
                word &= 0xff;
                averageCr = -word;
            } else {
                averageCr = word;
            }
            word = bitReader.readBits(9);
            if ((word & 0x100) != 0) {
                word &= 0xff;
                averageCb = -word;
            } else {
                averageCb = word;
            }
            bitReader.readBits(6);
        }
        int z1 = bitReader.readBits(8);
        int z2 = bitReader.readBits(8);
        if (z1 > 0 && z2 > 0) {
            sharpenA = z1;
            sharpenB = z2;
        }
        bitReader.readBits(16);
        bitReader.readBits(32);
    }

    /**
     * Reads the preview image header out of the input stream.
     *
     * @exception IOException if an I/O error occurs
     */
    private void readPreviewHeader() throws IOException {
        int MARKER = bitReader.readBits(8);
        if (MARKER != 0xda) {
            throw new IOException("Invalid JWL data stream");
        }
        int ENCODER_VERSION = bitReader.readBits(8);
        if (ENCODER_VERSION != 2) {
            throw new IOException("Invalid encoding version of JWL data stream");
        }
        scaledWidth = bitReader.readBits(16);
        scaledHeight = bitReader.readBits(16);
        subsampling = bitReader.readBits(8);
        if (subsampling == 1) {
            scaledWidth = (scaledWidth + 1) / 2;
            scaledHeight = (scaledHeight + 1) / 2;
        }
        midWidth = scaledWidth;
        midHeight = scaledHeight;
    }

    /**
     * Decodes the R, G and B offset planes out of the input stream.
     *
     * @exception IOException if an I/O error occurs
     */
    private void decodeAlphaPlanes() throws IOException {
        StreamDecoder c_header;
        int w = bitReader.readBits(16);
        int h = bitReader.readBits(16);
        waveletChannels = new short[3][w * h];
        c_header = new StreamDecoder(bitReader);
        c_header.readHeader();
        for (int k = 0; k < 3; ++k) {
            QuadtreeSubbandDecoder2 subbandDecoder = new QuadtreeSubbandDecoder2(
                    waveletChannels[k], 0, 0, w, h, w, c_header);
            subbandDecoder.setWaveletNoise(0);
            subbandDecoder.decode();
        }
    }

    /**
     * Processes the next incoming block of encoded data.
     *
     * @param data the input data to process next
     * @exception IOException if the data is invalid
     */
    public void decode(byte[] data) throws IOException {

        //**
        // Nothing to do without a consumer once the header is read
        //
        if (headerRead && consumer == null && !TEST) {
            return;
        }

        try {

            //**
            // The first time decode() is called,
            // the main header is read
            //
            if (!headerRead) {
                bitReader = new BitReader(data);
                boolean combinedBlock = readContainerHeader();
                if (combinedBlock) {
                    int offset = 3 + 4 * blockTotal;
                    for (int j = 0; j < blockTotal; ++j) {
                        byte[] dataBlock = new byte[blockSizes[j]];
                        System.arraycopy(
                                data, offset, dataBlock, 0, dataBlock.length);
                        offset += blockSizes[j];
                        decode(dataBlock);
                    }
                    return;
                }
                bitReader = new BitReader(data);
                readMainHeader();
                headerRead = true;
                if (hasOffsets) {
                    decodeAlphaPlanes();
                }
                return;
            }

            bitReader = new BitReader(data);

            //**
            // Decode an alpha channel and save it until it is needed
            //
            int first = bitReader.readBits(8);
            int second = bitReader.readBits(8);
            int third = bitReader.readBits(8);
            if (first == 0xac) {
                LosslessDecoder lossless42
                        = new LosslessDecoder(data, false, false);
                lossless42.decode();
                alphaBytes = lossless42.getPixelsByte();
                alphaWidth = lossless42.getWidth();
                alphaHeight = lossless42.getHeight();
                ++blockCount;
                return;
            }
            if (first == 0x47 && second == 0x49 && third == 0x46) {
                loadAlphaImage(data);
                ++blockCount;
                return;
            }

            //**
            // Decode grid-compressed alpha and hang on to it
            //
            bitReader = new BitReader(data);
            int marker = bitReader.readBits(8);

            if (marker == 0xae && !alphaDone) {
                waitForImages();
                alphaBytes = new AlphaGridDecoder(
                        data, alphaBytes, alphaWidth, alphaHeight).decode();
                ++blockCount;
                alphaDone = true;
                return;
            }
            if (hasRoi && !roiDone) {
                if (marker != 0xaf) {
                    throw new IOException(
                            "Wrong header of the ROI channel block");
                }
                roiDecoder = new RoiMaskDecoder(imageWidth, imageHeight,
                                                bitReader);
                roiDecoder.decode();
                ++blockCount;
                roiDone = true;
                return;
            }

            //**
            // Delegate JPEG decoding to the AWT toolkit
            //
            if (!firstPassDone) {
                waitForImages();
                consumer.setHints(JPEG_DECODING_STARTED);
                loadJpegImage(data);
                waitForImages();
                if (failed) {
                    throw new IOException("Invalid image in JWL data stream");
                }
                ++blockCount;
                firstPassDone = true;
                return;
            }

            //**
            // Parse the preview image header
            //
            waitForImages();

            if (!midPassDone) {

                bitReader = new BitReader(data);
                readPreviewHeader();
                decodedWidth = scaledWidth;
                decodedHeight = scaledHeight;
                decodedStride = stride;

                //**
                // Decode color planes in a sequence
                //
                StreamDecoder c_header = new StreamDecoder(bitReader);
                c_header.readHeader();
                decodeChannel(c_header, yChannel, scaledWidth, scaledHeight, stride, 4);
                reconstructChannel(yChannel, scaledWidth, scaledHeight, stride);
                if (channelMode > 0) {
                    decodeChannel(c_header, uChannel, scaledWidth, scaledHeight, stride, 4);
                    reconstructChannel(uChannel, scaledWidth, scaledHeight, stride);
                    decodeChannel(c_header, vChannel, scaledWidth, scaledHeight, stride, 4);
                    reconstructChannel(vChannel, scaledWidth, scaledHeight, stride);
                }

                //**
                // Build a preview
                //
                if (consumer != null && progressive && !TEST) {
                    buildAlphaDownsample();
                    emitPixels();
                }
                midPassDone = true;
                ++blockCount;
            } else {

                if (!complete) {
                    bitReader = new BitReader(data);
                    readPreviewHeader();
                    stride = scaledWidth;

                    //**
                    // Decode wavelet coefficients into memory
                    //
                    waveletHeader = new StreamDecoder(bitReader);
                    waveletHeader.readHeader();
                    if (stripHeight == 0) {
                        decodeUnstriped();
                    } else {
                        decodeStrips();
                    }

                    complete = true;
                    ++blockCount;
                }
            }
        } catch (IOException ex) {
            failed = true;
            throw ex;
        }
    }

    /**
     * Called in streaming mode. Buffer sizes are stride * stripHeight;
     * pixel data is sent in horizontal strips to the desired consumer.
     */
    private void decodeStrips() throws IOException {
        short[] zeroes = new short[stride * stripHeight];
        short[][] midResChannel = new short[3][];
        midResChannel[0] = yChannel;
        midResChannel[1] = uChannel;
        midResChannel[2] = vChannel;

        yBlock = new short[stride * stripHeight];
        blocks = new short[1][];
        blocks[0] = yBlock;
        if (channelMode == 2) {
            uBlock = new short[stride * stripHeight];
            vBlock = new short[stride * stripHeight];
            blocks = new short[3][];
            blocks[0] = yBlock;
            blocks[1] = uBlock;
            blocks[2] = vBlock;
        }
        int nCh = channelMode == 2 ? 3 : 1;
        QuadtreeSubbandDecoder2[][] subbandDecoders
                = new QuadtreeSubbandDecoder2[nCh][3];

        int x0 = (scaledWidth + 1) / 2;
        int y0 = (stripHeight + 1) / 2;
        int w0 = x0;
        int h0 = y0;
        int w1 = scaledWidth - w0;
        int h1 = stripHeight - h0;

        for (int chanNo = 0; chanNo < nCh; ++chanNo) {
            subbandDecoders[chanNo][0] = new QuadtreeSubbandDecoder2(
                    blocks[chanNo], x0, 0, w1, h0, stride, waveletHeader, roiDecoder, 2, roiLevel);
            subbandDecoders[chanNo][0].setWaveletNoise(waveletNoise);
            subbandDecoders[chanNo][0].setSharpen(sharpenA, sharpenB);
            subbandDecoders[chanNo][0].init();

            subbandDecoders[chanNo][1] = new QuadtreeSubbandDecoder2(
                    blocks[chanNo], 0, y0, w0, h1, stride, waveletHeader, roiDecoder, 2, roiLevel);
            subbandDecoders[chanNo][1].setWaveletNoise(waveletNoise);
            subbandDecoders[chanNo][1].setSharpen(sharpenA, sharpenB);
            subbandDecoders[chanNo][1].init();

            subbandDecoders[chanNo][2] = new QuadtreeSubbandDecoder2(
                    blocks[chanNo], x0, y0, w1, h1, stride, waveletHeader, roiDecoder, 2, roiLevel);
            subbandDecoders[chanNo][2].setWaveletNoise(waveletNoise);
            subbandDecoders[chanNo][2].setSharpen(sharpenA, sharpenB);
            subbandDecoders[chanNo][2].init();
        }

        //**
        // Start the streaming decoding mode
        //
        if (consumer != null && !TEST) {
            if (failed) {
                consumer.imageComplete(IMAGEERROR);
                return;
            }
            consumer.setDimensions(scaledWidth, scaledHeight);
        }

        //**
        // If all of channel height is not a multiple of stripHeight,
        // then the last buffer will be smaller
        //
        int nStrips = scaledHeight / stripHeight;
        if (scaledHeight % stripHeight != 0) {
            ++nStrips;
        }

        //**
        // Strip heights and offsets
        //
        int H = (stripHeight + 1) / 2;
        int y = 0;
        int stripY = 0;

        //**
        // Strip-by-strip decoding loop
        //
        for (int j = 0; j < nStrips; ++j) {

            //**
            // Decode (stripHeight + 1) / 2 channel lines at a time
            //
            for (int chanNo = 0; chanNo < nCh; ++chanNo) {
                subbandDecoders[chanNo][0].setStripY(stripY);
                subbandDecoders[chanNo][0].decode(x0, 0, w1, H);
                subbandDecoders[chanNo][1].setStripY(stripY);
                subbandDecoders[chanNo][1].decode(0, y0, w0, H);
                subbandDecoders[chanNo][2].setStripY(stripY);
                subbandDecoders[chanNo][2].decode(x0, y0, w1, H);

                //**
                // Copy channel data into output buffers
                //
                for (int y1 = 0; y1 < H; ++y1) {
                    int index = y + y1;
                    if (index >= decodedHeight) {
                        index = decodedHeight - 1;
                    }
                    System.arraycopy(midResChannel[chanNo],
                                     index * decodedStride,
                                     blocks[chanNo],
                                     y1 * stride, w0);
                }
                reconstructChannel(blocks[chanNo], scaledWidth, stripHeight, stride);
            }

            //**
            // Emit a range of colored lines
            //
            if (consumer != null && !TEST) {
                emitStrip(2 * y);
            }

            //**
            // Erase block data arrays
            //
            for (int chanNo = 0; chanNo < nCh; ++chanNo) {
                System.arraycopy(zeroes, 0, blocks[chanNo], 0, zeroes.length);
            }
            y += H;
            stripY += stripHeight;
        }

        //**
        // Discard the strip pixel buffer
        //
        stripPixels = null;
        if (consumer != null && !TEST) {
            consumer.imageComplete(STATICIMAGEDONE);
        }
    }

    /**
     * When not decoding a streaming image.
     */
    private void decodeUnstriped() throws IOException {
        short[] newYchannel = new short[stride * scaledHeight];
        for (int y = 0; y < decodedHeight; ++y) {
            System.arraycopy(yChannel, y * decodedStride, newYchannel,
                             y * stride, decodedWidth);
        }
        yChannel = newYchannel;
        if (channelMode == 2) {
            short[] newUchannel = new short[stride * scaledHeight];
            for (int y = 0; y < decodedHeight; ++y) {
                System.arraycopy(uChannel, y * decodedStride, newUchannel,
                                 y * stride, decodedWidth);
            }
            uChannel = newUchannel;
            short[] newVchannel = new short[stride * scaledHeight];
            for (int y = 0; y < decodedHeight; ++y) {
                System.arraycopy(vChannel, y * decodedStride, newVchannel,
                                 y * stride, decodedWidth);
            }
            vChannel = newVchannel;
        }
        decodeChannel(waveletHeader, yChannel, scaledWidth, scaledHeight, stride, 2);
        reconstructChannel(yChannel, scaledWidth, scaledHeight, stride);
        if (channelMode == 2) {
            decodeChannel(waveletHeader, uChannel, scaledWidth, scaledHeight, stride, 2);
            reconstructChannel(uChannel, scaledWidth, scaledHeight, stride);
            decodeChannel(waveletHeader, vChannel, scaledWidth, scaledHeight, stride, 2);
            reconstructChannel(vChannel, scaledWidth, scaledHeight, stride);
        }

        //**
        // Emit all decoded pixels
        //
        if (consumer != null && !TEST) {
            emitPixels();
        }
    }

    /**
     * Decodes a wavelet decoded channel data.
     *
     * @param c_header as output by the entropy coder
     * @param channel output data buffer
     * @param width channel width
     * @param height channel height
     * @param scan channel scan
     * @param roiScale ROI scale passed to the subband decoders
     * @exception IOException if an I/O error occurs
     */
    private void decodeChannel(StreamDecoder c_header, short[] channel,
                               int width, int height, int scan, int roiScale) throws IOException {
        int x0 = (width + 1) / 2;
        int y0 = (height + 1) / 2;
        int w0 = x0;
        int h0 = y0;
        int w1 = width - w0;
        int h1 = height - h0;

        //**
        // Decode the three detail subbands
        //
        QuadtreeSubbandDecoder2 subband0 = new QuadtreeSubbandDecoder2(
                channel, x0, 0, w1, h0, scan, c_header, roiDecoder, roiScale, roiLevel);
        subband0.setWaveletNoise(waveletNoise);
        subband0.setSharpen(sharpenA, sharpenB);
        subband0.decode();
        QuadtreeSubbandDecoder2 subband1 = new QuadtreeSubbandDecoder2(
                channel, 0, y0, w0, h1, scan, c_header, roiDecoder, roiScale, roiLevel);
        subband1.setWaveletNoise(waveletNoise);
        subband1.setSharpen(sharpenA, sharpenB);
        subband1.decode();
        QuadtreeSubbandDecoder2 subband2 = new QuadtreeSubbandDecoder2(
                channel, x0, y0, w1, h1, scan, c_header, roiDecoder, roiScale, roiLevel);
        subband2.setWaveletNoise(waveletNoise);
        subband2.setSharpen(sharpenA, sharpenB);
        subband2.decode();
    }

    /**
     * Applies the inverse wavelet transform to channel data.
     *
     * @param channel data array to reconstruct
     * @param width the channel width
     * @param height the channel height
     * @param scan the channel row stride
     */
    private void reconstructChannel(short[] channel, int width, int height,
                                    int scan) {
        WaveletReconstructor.reconstruct(channel, 0, 0, width, height, scan);
    }

    /**
     * Converts channel data to ARGB data and sends it to the encapsulated
     * image consumer in horizontal strips of 16 lines.
     */
    private void emitPixels() {
        int H = 16;
        int cr = averageCr;
        int cb = averageCb;

        if (failed) {
            consumer.imageComplete(IMAGEERROR);
            return;
        }
        consumer.setDimensions(scaledWidth, scaledHeight);
        int[] pixel = new int[scaledWidth * H];
        int y0 = 0;
        boolean useCurrentResUV = subsampling == 1
                || subsampling == 2 && channelMode == 2;
        for (int y = 0; y < scaledHeight; ++y) {
            for (int x = 0; x < scaledWidth; ++x) {
                if (channelMode > 0) {
                    if (useCurrentResUV) {
                        cr = uChannel[y * stride + x];
                        cb = vChannel[y * stride + x];
                    } else {
                        cr = uChannel[(y >> 1) * decodedStride + (x >> 1)];
                        cb = vChannel[(y >> 1) * decodedStride + (x >> 1)];
                    }
                }
                int green = yChannel[y * stride + x] - (cr + cb) / 4;
                if (green < 0) {
                    green = 0;
                } else {
                    if (green > 255) {
                        green = 255;
                    }
                }
                int red = cr + green;
                if (red < 0) {
                    red = 0;
                } else {
                    if (red > 255) {
                        red = 255;
                    }
                }
                int blue = cb + green;
                if (blue < 0) {
                    blue = 0;
                } else {
                    if (blue > 255) {
                        blue = 255;
                    }
                }
                int alpha = 255;
                if (hasAlpha) {
                    if (subsampling == 2) {
                        alpha = alphaBytes[y * alphaWidth + x];
                    } else {
                        alpha = alphaPixels[y * alphaStride + x];
                    }
                }
                pixel[(y % H) * scaledWidth + x]
                        = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
            if ((y % H) == H - 1) {
                consumer.setPixels(0, y0, scaledWidth, H, rgbColorModel, pixel,
                                   0, scaledWidth);
                y0 += H;
            }
        }
        if (scaledHeight % H > 0) {
            consumer.setPixels(0, y0, scaledWidth, scaledHeight % H,
                               rgbColorModel, pixel, 0, scaledWidth);
        }

        //**
        // Only the full-width image is reported as a static image
        //
        if (scaledWidth == imageWidth) {
            consumer.imageComplete(STATICIMAGEDONE);
        } else {
            consumer.imageComplete(SINGLEFRAMEDONE);
        }
    }

    /**
     * Converts a horizontal stripe of channel data to ARGB data and sends it
     * to the encapsulated image consumer.
     *
     * @param y0 top stripe coordinate
     */
    private void emitStrip(int y0) {
        int H = stripHeight;
        int cr = averageCr;
        int cb = averageCb;
        if (stripPixels == null) {
            stripPixels = new int[scaledWidth * H];
        }
        int[] stripPixel = stripPixels;
        short[] uPlane = uChannel;
        short[] vPlane = vChannel;
        boolean useCurrentResUV = subsampling == 1
                || subsampling == 2 && channelMode == 2;
        int alpha = 0xff << 24;
        if (y0 + H >= scaledHeight) {
            H = scaledHeight - y0;
        }

        for (int y = 0; y < H; ++y) {
            for (int x = 0; x < scaledWidth; ++x) {
                if (channelMode > 0) {
                    if (useCurrentResUV) {
                        cr = uBlock[y * stride + x];
                        cb = vBlock[y * stride + x];
                    } else {
                        if ((x & 1) == 0) {
                            cr = uPlane[((y + y0) >> 1) * decodedStride + (x >> 1)];
                            cb = vPlane[((y + y0) >> 1) * decodedStride + (x >> 1)];
                        }
                    }
                }
                int green = yBlock[y * stride + x] - ((cr + cb) >> 2);
                if (green < 0) {
                    green = 0;
                } else {
                    if (green > 255) {
                        green = 255;
                    }
                }
                int red = cr + green;
                if (red < 0) {
                    red = 0;
                } else {
                    if (red > 255) {
                        red = 255;
                    }
                }
                int blue = cb + green;
                if (blue < 0) {
                    blue = 0;
                } else {
                    if (blue > 255) {
                        blue = 255;
                    }
                }
                if (hasAlpha) {
                    alpha = alphaBytes[(y + y0) * alphaWidth + x] << 24;
                }
                stripPixel[y * scaledWidth + x]
                        = alpha | (red << 16) | (green << 8) | blue;
            }
        }
        consumer.setPixels(0, y0, scaledWidth, H, rgbColorModel, stripPixel,
                           0, scaledWidth);
    }

    /**
     * Starts producing the given encoded alpha image into this consumer.
     *
     * @param data image in encoded bytes
     */
    private void loadAlphaImage(byte[] data) {
        Image alphaImage = Toolkit.getDefaultToolkit().createImage(data);
        alphaPending = true;
        pendingProducer = alphaImage.getSource();
        pendingProducer.startProduction(this);
    }

    /**
     * Starts producing the given encoded JPEG image into this consumer.
     *
     * @param data image in encoded bytes
     */
    private void loadJpegImage(byte[] data) {
        Image jpegImage = Toolkit.getDefaultToolkit().createImage(data);
        jpegPending = true;
        pendingProducer = jpegImage.getSource();
        pendingProducer.startProduction(this);
    }

    // -- ImageProducer methods --

    public void startProduction(ImageConsumer ic) {
    }

    public void addConsumer(ImageConsumer ic) {
        consumer = ic;
    }

    public void removeConsumer(ImageConsumer ic) {
        consumer = null;
    }

    public boolean isConsumer(ImageConsumer ic) {
        return consumer == ic;
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        consumer = ic;
    }

    /**
     * Tells whether the decoder completed processing.
     *
     * @return is the output complete
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Blocks until pending alpha and JPEG image production has finished.
     */
    synchronized private void waitForImages() {
        try {
            while (alphaPending) {
                wait();
            }
            while (jpegPending) {
                wait();
            }
        } catch (InterruptedException ex) {
        }
    }

    // -- ImageConsumer methods --

    public synchronized void imageComplete(int status) {

        //**
        // Leave the producer, else it reports an error after its last frame
        //
        pendingProducer.removeConsumer(this);

        //**
        // Called when the image production failed
        //
        if (status == IMAGEERROR) {
            failed = true;
        }

        //**
        // Pending alpha or JPEG production has finished or failed
        //
        if (status == STATICIMAGEDONE || status == SINGLEFRAMEDONE || status == IMAGEERROR) {
            if (alphaPending) {
                alphaPending = false;
                notify();
            }
            if (jpegPending) {
                jpegPending = false;
                if (consumer != null) {
                    consumer.setHints(JPEG_DECODING_ENDED);
                    consumer.imageComplete(failed ? IMAGEERROR : SINGLEFRAMEDONE);
                }
                notify();
            }
        }
    }

    /**
     * Builds a half-resolution copy of the alpha channel.
     */
    private void buildAlphaDownsample() {
        if (!hasAlpha) {
            return;
        }
        if (alphaPixels != null) {
            return;
        }
        alphaStride = (alphaWidth + 1) / 2;
        alphaHalfHeight = (alphaHeight + 1) / 2;
        alphaPixels = new byte[alphaStride * alphaHalfHeight];
        alphaLength = alphaPixels.length;
        for (int y = 0; y < alphaHalfHeight; ++y) {
            for (int x = 0; x < alphaStride; ++x) {
                int count = 1;
                int sum = (alphaBytes[2 * y * alphaWidth + 2 * x] & 0xff);
                if (2 * x + 1 < alphaWidth) {
                    ++count;
                    sum += (alphaBytes[2 * y * alphaWidth + 2 * x + 1] & 0xff);
                }
                if (2 * y + 1 < alphaHeight) {
                    ++count;
                    sum += (alphaBytes[(2 * y + 1) * alphaWidth + 2 * x] & 0xff);
                    if (2 * x + 1 < alphaWidth) {
                        ++count;
                        sum += (alphaBytes[(2 * y + 1) * alphaWidth + 2 * x + 1] & 0xff);
                    }
                }
                alphaPixels[y * alphaStride + x] = (byte) (sum / count);
            }
        }
    }

    public void setProperties(Hashtable props) {
    }

    public void setColorModel(ColorModel model) {
    }

    public void setHints(int hintflags) {
    }

    /**
     * Called by the image producer to initialize the data arrays
     * for the alpha or JPEG image being produced.
     *
     * @param w width of the produced image
     * @param h height of the produced image
     */
    public void setDimensions(int w, int h) {
        if (alphaPending) {
            alphaWidth = w;
            alphaHeight = h;
            alphaBytes = new byte[alphaWidth * alphaHeight];
        }
        if (jpegPending) {
            fullWidth = w;
            fullHeight = h;
            stride = midWidth = w * 2;
            midHeight = h * 2;
            yChannel = new short[stride * midHeight];
            if (channelMode > 0) {
                uChannel = new short[stride * midHeight];
                vChannel = new short[stride * midHeight];
            }
            if (progressive && consumer != null) {
                buildAlphaDownsample();
                consumer.setDimensions(w, h);
            }
        }
    }

    /**
     * Stores rows of produced alpha image pixels, taking the blue
     * component of each as the alpha value.
     *
     * @param x0 left-top corner x offset
     * @param y0 left-top corner y offset
     * @param w the row width
     * @param h the data height
     * @param model color data model
     * @param pixels indexed pixel data
     * @param off the data offset
     * @param scansize data scan
     */
    public void setPixels(int x0, int y0, int w, int h, ColorModel model,
                          byte[] pixels, int off, int scansize) {
        for (int y = 0; y < h; ++y) {
            for (int j = 0; j < w; ++j) {
                int blue = model.getBlue(0xff & pixels[off + y * scansize + j]);
                alphaBytes[(y0 + y) * alphaWidth + (x0 + j)] = (byte) blue;
            }
        }
    }

    /**
     * Receives produced JPEG pixels, forwards them with alpha to the
     * consumer in progressive mode, and stores them as Y, U and V
     * channel data.
     *
     * @param x0 left-top corner x offset
     * @param y0 left-top corner y offset
     * @param w the channel data width
     * @param h the channel data height
     * @param model color data model
     * @param pixels ARGB data array
     * @param off the channel data offset
     * @param scansize channel scan
     */
    public void setPixels(int x0, int y0, int w, int h, ColorModel model,
                          int[] pixels, int off, int scansize) {
        int limY = y0 + h;
        int limX = x0 + w;
        int alpha = 255;

        //**
        // In progressive mode forward the pixels with alpha to the consumer
        //
        if (progressive && consumer != null) {
            if (hasAlpha) {
                for (int y = y0; y < limY; ++y) {
                    for (int x = x0; x < limX; ++x) {
                        int alphaIndex = (y << 1) * alphaStride + (x << 1);
                        if (alphaIndex < alphaLength) {
                            alpha = alphaIndex + alphaStride + 1 < alphaLength
                                    ? ((alphaPixels[alphaIndex] & 255)
                                    + (alphaPixels[alphaIndex + 1] & 255)
                                    + (alphaPixels[alphaIndex + alphaStride] & 255)
                                    + (alphaPixels[alphaIndex + alphaStride + 1] & 255) >> 2)
                                    : (alphaPixels[alphaIndex] & 255);
                        }
                        pixels[off + (y - y0) * scansize + (x - x0)]
                                = (alpha << 24) | (pixels[off
                                + (y - y0) * scansize + (x - x0)] & 0x00ffffff);
                    }
                }
            } else {
                for (int j = pixels.length - 1; j >= 0; --j) {
                    pixels[j] |= 0xff000000;
                }
            }
            consumer.setPixels(x0, y0, w, h, rgbColorModel, pixels, off, scansize);
        }
        for (int y = y0; y < limY; ++y) {
            for (int x = x0; x < limX; ++x) {
                int pixel = pixels[off + (y - y0) * scansize + (x - x0)];
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = (pixel) & 0xff;
                if (hasOffsets) {
                    red += waveletChannels[0][y * fullWidth + x];
                    green += waveletChannels[1][y * fullWidth + x];
                    blue += waveletChannels[2][y * fullWidth + x];
                }
                yChannel[y * stride + x] = (short) ((red + 2 * green + blue) / 4);
                if (channelMode > 0) {
                    uChannel[y * stride + x] = (short) (red - green);
                    vChannel[y * stride + x] = (short) (blue - green);
                }
            }
        }
    }
}
