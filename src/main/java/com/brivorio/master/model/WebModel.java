/*
 * Holds the settings of one compressed web texture (scale, bit depth, alpha, dither, blur, mipmap,
 * size, texels per inch and compression type) and reads and writes them as a "web" XML element.
 * Its compression-model children are created lazily by the getters, or handed to newChild while
 * parsing after the constructor registers their factories. Setters that change the image output
 * call setDirty, which forwards to the parent, so a parent must be set before any of them run.
 * serialize writes the attributes and then at most one child, picked by compressionType.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

public class WebModel implements XMLParent, XMLSerializable
{
    /**
     * the compression scale
     */
    private float scale = 1.0f;

    /**
     * true if the web image bit depth is 16, false if 32.
     */
    private boolean bit16 = true;

    /**
     * true if the compressed image has an alpha channel
     */
    private boolean useAlpha = false;

    /**
     * true if the compressed texture is dithered
     */
    private boolean dither = true;

    /**
     * true if the decompressed texture is blurred as a filter
     */
    private boolean blur = false;

    /**
     * true if mipmapping is enabled, false otherwise.
     */
    private boolean mipmap = true;

    /**
     * the file size.
     */
    private int filesize = 0;

    /**
     * the web texture width.
     */
    private int width = 0;

    /**
     * the web texture height
     */
    private int height = 0;

    /**
     * the compression type
     * @see WebModel#JPEG
     * @see WebModel#WAVELET
     * @see WebModel#UNDEFINED
     */
    private String compressionType = UNDEFINED;

    /**
     * true if the texture was automatically compressed, false if otherwise
     */
    private boolean autoCompressed = false;

    /**
     * the texels per inch.
     */
    private float tpi = 0;

    /**
     * the alpha compression type. May be "lossless" or "wavelet"
     */
    private String alphaCompression = WAVELET;

    /**
     * jpeg if the web is a jpeg
     */
    static public final String JPEG = "jpeg";

    /**
     * wavelet if the web is a wavelet
     */
    static public final String WAVELET = "wavelet";

	/**
	 * lossless if the web is lossless,
     * jwl if JWL,
     * jwl2 if JWL2
	 */
	static public final String LOSSLESS = "lossless";
    /**
     * Compression type names stored in compressionType; isCompressed treats every value except
     * UNDEFINED as compressed.
     */
    static public final String JWL = "jwl";
    static public final String JWL2 = "jwl2";

    /**
     * undefined when this webtexture has not been compressed.
     */
    static public final String UNDEFINED = "undefined";

    /**
     * the jpeg compression model. This may be null.
     */
    JPEGCompressionModel jpegCompressionModel;

    /**
     * the wavelet compression model.
     */
    WaveletCompressionModel waveletCompressionModel;

    /**
     * The JWL2 compression model; it is written out only when compressionType equals JWL2.
     */
    JWL2CompressionModel jwl2CompressionModel;

    /**
     * the lossless compression model.
     */
    LosslessCompressionModel losslessCompressionModel;


    /**
     * Receives setDirty calls from this model; the constructors cast their argument to
     * XMLSerializable, so any other type throws ClassCastException.
     */
    private XMLSerializable parent;

    /**
     * Builds the model from an element's attributes while parsing; each read passes the field's
     * current initializer value as the default argument.
     */
    public WebModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        // The cast happens first, so a wrong parent type fails before any attribute is read.
        this.parent = (XMLSerializable) parent;

        scale = attrs.get("scale", scale);
        bit16 = attrs.get("bit16", bit16);
        useAlpha = attrs.get("use-alpha", useAlpha);
        alphaCompression = attrs.get("alpha-compression", alphaCompression);
        // bit16 is read on the line above so that a 32-bit texture gets a dither default of false;
        // for example bit16="false" with no dither attribute leaves dither false instead of true.
        dither = attrs.get("dither", (bit16 == false) ? false : dither);
        blur = attrs.get("blur", blur);
        mipmap = attrs.get("mipmap", mipmap);
        filesize = attrs.get("filesize", filesize);
        width = attrs.get("width", width);
        height = attrs.get("height", height);
        compressionType = attrs.get("compression-type", compressionType);
        autoCompressed = attrs.get("auto-compressed", autoCompressed);
        tpi = attrs.get("tpi", tpi);

        // Registers the four compression model factories with this object, so the nested
        // compression elements parsed after this point come back through newChild.
        xstream.register(this, JPEGCompressionModel.getFactory());
        xstream.register(this, JWL2CompressionModel.getFactory());
        xstream.register(this, WaveletCompressionModel.getFactory());
        xstream.register(this, LosslessCompressionModel.getFactory());
    }

    /**
     * Creates a model with default settings and no compression models; the parent must be non-null
     * before any dirty-marking setter or lazy getter runs.
     */
    public WebModel(Object parent)
    {
        this.parent = (XMLSerializable) parent;
    }

    /**
     * Predicted BPP exists only through the wavelet model; without one the answer is false.
     */
    public boolean hasPredictedBPP()
    {
        if(waveletCompressionModel == null)
            return false;
        else
            return waveletCompressionModel.hasPredictedBPP();
    }


    public void setParent(XMLSerializable parent)
    {
        this.parent = parent;
    }

    /**
     * Get the priority, as understood by the compression model.
     * @return the priority
     */
    public int getPriority()
    {
        // Reads the priority without creating a wavelet model, so an absent model reports 0.
        if(waveletCompressionModel != null)
            return waveletCompressionModel.getPriority();
        else
            return 0;
    }

    public void setPriority(int priority)
    {
        // A missing wavelet model is not created here, so the priority is dropped silently.
        if(waveletCompressionModel != null)
            waveletCompressionModel.setPriority(priority);
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;

        setDirty();
    }

    public float getTPI()
    {
        return tpi;
    }

    public void setTPI(float tpi)
    {
        // Texels per inch, file size, width and height are descriptive values and do not mark the
        // parent dirty.
        this.tpi = tpi;
    }

    public int getFilesize()
    {
        return filesize;
    }

    public void setFilesize(int fileSize)
    {
        this.filesize = fileSize;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getBitDepth()
    {
        // Only 16 and 32 are reported; bit16 is the stored form.
        return bit16 ? 16: 32;
    }

    public void setBitDepth(int bitDepth)
    {
        // Any value other than 16 clears bit16, so 24 later reads back as 32.
        bit16 = (bitDepth == 16);

        // Dither is cleared only for exactly 32; a value such as 24 sets 32-bit but leaves dither
        // as it was.
        if(bitDepth == 32)
            dither = false;

        setDirty();
    }

    public boolean getUseAlpha()
    {
        return useAlpha;
    }


    public void setUseAlpha(boolean useAlpha)
    {
        this.useAlpha = useAlpha;

        setDirty();
    }

    public String getAlphaCompression()
    {
        return alphaCompression;
    }

    public void setAlphaCompression(String type)
    {
        alphaCompression = type;

        setDirty();
    }

    public boolean isAutoCompressed()
    {
        return autoCompressed;
    }

    public void setAutoCompressed(boolean auto)
    {
        // Auto-compressed is bookkeeping and does not mark the parent dirty.
        autoCompressed = auto;
    }

    public boolean getDither()
    {
        return dither;
    }

    public void setDither(boolean dither)
    {
        this.dither = dither;

        setDirty();
    }

    public boolean getBlur()
    {
        return blur;
    }

    public void setBlur(boolean blur)
    {
        this.blur = blur;

        setDirty();
    }

    public boolean getMipmap()
    {
        return mipmap;
    }

    public void setMipmap(boolean mipmap)
    {
        this.mipmap = mipmap;

        setDirty();
    }

    public void setDirty()
    {
        // Throws NullPointerException if no parent was given.
        parent.setDirty();
    }

    public boolean isCompressed()
    {
        // Throws NullPointerException if compressionType was set to null.
        return !compressionType.equals(UNDEFINED);
    }

    public JPEGCompressionModel getJPEGCompressionModel()
    {
        // Creating the model through the setter marks the parent dirty, so the first call to this
        // getter counts as a change.
        if(jpegCompressionModel == null) {
            setJPEGCompressionModel(new JPEGCompressionModel(this));
        }

        return jpegCompressionModel;
    }

    public void setJPEGCompressionModel(JPEGCompressionModel jpegCompressionModel)
    {
        this.jpegCompressionModel = jpegCompressionModel;
        setDirty();
    }

    public WaveletCompressionModel getWaveletCompressionModel()
    {
        // Same lazy pattern as the JPEG getter: the first read creates the model and dirties the
        // parent.
        if(waveletCompressionModel == null)
            setWaveletCompressionModel(new WaveletCompressionModel(this));

        return waveletCompressionModel;
    }

    public void setWaveletCompressionModel(WaveletCompressionModel waveletCompressionModel)
    {
        this.waveletCompressionModel = waveletCompressionModel;

        setDirty();
    }


    public JWL2CompressionModel getJWL2CompressionModel()
    {
        // The first read creates a JWL2 model bound to this object and dirties the parent.
        if(jwl2CompressionModel == null) {
            setJWL2CompressionModel(new JWL2CompressionModel(this));
        }

        return jwl2CompressionModel;
    }

    public void setJWL2CompressionModel(JWL2CompressionModel jwl2CompressionModel)
    {
        this.jwl2CompressionModel = jwl2CompressionModel;
        setDirty();
    }

    public LosslessCompressionModel getLosslessCompressionModel()
    {
        // The lossless model is built with a null second argument; the first read dirties the
        // parent.
        if(losslessCompressionModel == null)
            setLosslessCompressionModel(new LosslessCompressionModel(this, null));

        return losslessCompressionModel;
    }

    public void setLosslessCompressionModel(LosslessCompressionModel losslessCompressionModel)
    {
        this.losslessCompressionModel = losslessCompressionModel;
        setDirty();
    }

    public void setCompressionType(String type)
    {
        // Lossless texture compression forces lossless alpha compression; this step goes through
        // setAlphaCompression, so it marks the parent dirty even though the type assignment below
        // does not.
        if(type.equals(WebModel.LOSSLESS))
            setAlphaCompression(WebModel.LOSSLESS);

        this.compressionType = type;

    }

    public String getCompressionType()
    {
        return compressionType;
    }

    public void serialize(XMLOutputStream xstream) throws IOException
    {
        // Null attribute values are passed for fields that need not be written; alpha-compression
        // is written only when useAlpha is true, so reading back a file without alpha keeps the
        // WAVELET default.
        xstream.openElement("web", new Object[] {"compression-type", compressionType,
                                                 "auto-compressed", autoCompressed ? "true" : null, // only serialize if true
                                                 "width", new Integer(width),
                                                 "height", new Integer(height),
                                                 "filesize", new Integer(filesize),
                                                 "scale", new Float(scale),
                                                 "tpi", new Float(tpi),
                                                 "bit16", new Boolean(bit16),
                                                 "use-alpha", new Boolean(useAlpha),
                                                 "alpha-compression", (useAlpha ? alphaCompression : null),
                                                 "dither", new Boolean(dither),
                                                 "blur", new Boolean(blur),
                                                 "mipmap", new Boolean(mipmap)
                            });

        // Only the compression model matching compressionType is written; models held for other
        // types are kept in memory but not saved.
        if(compressionType.equals(JPEG))
            xstream.serialize(jpegCompressionModel);

        if(compressionType.equals(WAVELET))
            xstream.serialize(waveletCompressionModel);

         if(compressionType.equals(JWL2))
            xstream.serialize(jwl2CompressionModel);

        if(compressionType.equals(LOSSLESS))
            xstream.serialize(losslessCompressionModel);

        xstream.closeElement();
    }

    /**
     * Called for each child element produced by the factories registered in the parsing
     * constructor; each model type goes into its own field through Validation.assignOnce, together
     * with the type name.
     */
    public void newChild(Object obj)
    {
        if(obj instanceof JPEGCompressionModel)
        {
            jpegCompressionModel = (JPEGCompressionModel) Validation.assignOnce(JPEG, jpegCompressionModel, obj);
        }
        else if(obj instanceof JWL2CompressionModel)
        {
            jwl2CompressionModel = (JWL2CompressionModel) Validation.assignOnce(JWL2, jwl2CompressionModel, obj);
        }
        else if(obj instanceof WaveletCompressionModel)
        {
            waveletCompressionModel = (WaveletCompressionModel) Validation.assignOnce(WAVELET, waveletCompressionModel, obj);
        }
        else if(obj instanceof LosslessCompressionModel)
        {
            losslessCompressionModel = (LosslessCompressionModel) Validation.assignOnce(LOSSLESS, losslessCompressionModel, obj);
        }
        else
        {
            // Any other child object goes to Validation.unexpectedChild with the element name.
            Validation.unexpectedChild("web model", obj);
        }
    }

    /**
     * Cached Class object for WebModel, filled on the first getFactory call.
     */
    static Class class$com$kaon$master$model$WebModel;

    public static XMLFactory getFactory()
    {
        // Builds a factory for "web" elements, resolving the class by name once and reusing the
        // cached value after that.
        return new DefaultXMLFactory("web", class$com$kaon$master$model$WebModel == null ? (class$com$kaon$master$model$WebModel = WebModel.class$("com.brivorio.master.model.WebModel")) : class$com$kaon$master$model$WebModel);
    }

    static Class class$(String s)
    {
        try
        {
            // A missing class is rethrown as NoClassDefFoundError with the original exception kept
            // as its cause.
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
