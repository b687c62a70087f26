/*
 * Holds a colour curve built from red, green and blue channel models, read from and written to XML
 * as a "curve" element whose children are channel elements. loadFromStream clears the model,
 * registers this object as the factory for the root element, and lets the XML reader call
 * newInstance and then newChild once per channel. setCurveChannel makes a new channel take over
 * each colour flag it carries from the channels already stored. fillLut merges the three channel
 * tables into one packed 256-entry table, and a missing channel counts as identity.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 *  This class represents the smoothed curve concept.
 *
 */
public final class CurveSmoothModel extends CurveModel
                                    implements XMLFactory
{
    /**
     * Entry i holds i, so a colour with no channel passes through fillLut unchanged.
     */
    public static final int[]
        IDENTITY_CHANNEL_LUT = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            IDENTITY_CHANNEL_LUT[i] = i;
        }
    }

    /**
     * Holds the toString() of the most recent caught exception; a later successful load does not
     * reset it.
     */
    private String
        lastError = "";

    /**
     * Every channel model held, in the order added and as serialize writes them; one channel may
     * carry several colour flags and so back more than one of the fields below.
     */
    private Vector
        channels = new Vector();
    /**
     * Channel carrying the red flag, or null, which fillLut treats as identity.
     */
    private CurveChannelModel
        redChannel;
    private CurveChannelModel
        greenChannel;
    private CurveChannelModel
        blueChannel;

    /**
     *  Construct a new CurveSmoothModel copied from another CurveModel,
     *  where both the model name and data are independent after construction.
     */
    public CurveSmoothModel(CurveModel curve)
    {
        // A null parent makes the copy a root that is attached to no other model.
        super((XMLSerializable)null);

        // A null source leaves an empty curve whose three colours all act as identity.
        if (curve == null) {
            return;
        }

        try {
            ByteArrayOutputStream xbytes = new ByteArrayOutputStream();
            XMLOutputStream xstream = new XMLOutputStream(xbytes);

            // The source is written to memory and read back, so the copy shares no channel objects
            // with it; a curve of another kind contributes only its smoothed form.
            if (curve instanceof CurveSmoothModel) {
                curve.serialize(xstream); // save as-is
            }
            else {
                curve.serializeSmooth(xstream); // save smoothed version only
            }

            // Flushing first ensures all buffered XML is in xbytes before the bytes are copied
            // out.
            xstream.flush();

            loadFromStream(new ByteArrayInputStream(xbytes.toByteArray()));
        }
        catch (Exception ex) {
            // Failure does not escape the constructor; the model keeps whatever was read, and the
            // reason is recorded for getLastError.
            ex.printStackTrace();
            lastError = ex.toString();
        }
    }

    public CurveSmoothModel(XMLInputStream xstream, XMLAttributes attrs,
                     Object parent)
    {
        super((XMLSerializable)parent);

        // Registers the channel factory, so the children of this element arrive in newChild as
        // CurveChannelModel instances.
        newInstance(xstream, attrs, parent);
    }

    public final CurveChannelModel getRedCurveChannel()
    {
        return redChannel;
    }

    public final CurveChannelModel getGreenCurveChannel()
    {
        return greenChannel;
    }

    public final CurveChannelModel getBlueCurveChannel()
    {
        return blueChannel;
    }

    /**
     * Ignores null channels and channels with no colour flag. Example: stored channel A has red
     * and green and new channel B has red; A loses red but keeps green, B becomes redChannel, and
     * greenChannel stays A.
     */
    public void setCurveChannel(CurveChannelModel channel)
    {
        if (channel == null || !(channel.isRed() || channel.isGreen() || channel.isBlue())) {
            return;
        }

        // clear existing channel flag
        channels.removeElement(channel);
        // The new channel has already been removed, so its own flags are not cleared and it is not
        // stored twice.
        for (int i = 0; i < channels.size(); i++) {
            final CurveChannelModel cc = (CurveChannelModel)channels.elementAt(i);

            if (channel.isRed()) {
                cc.unsetRed();
            }

            if (channel.isGreen()) {
                cc.unsetGreen();
            }

            if (channel.isBlue()) {
                cc.unsetBlue();
            }

            // now remove if channels are empty
            if (!cc.isRed() && !cc.isGreen() && !cc.isBlue()) {
                // Stepping back keeps the element that shifted into slot i from being skipped.
                channels.removeElementAt(i);
                i--;
            }
        }

        // now add the new channel
        channels.addElement(channel);

        // Fields for colours that the channel does not carry keep their earlier owner.
        if (channel.isRed()) {
            redChannel = channel;
        }

        if (channel.isGreen()) {
            greenChannel = channel;
        }

        if (channel.isBlue()) {
            blueChannel = channel;
        }

        setDirty();
    }

    /**
     *  Clear all existing CurveSmoothModel data and attempt to load all new data
     *  from <var>istream</var>.  Return true on success, and false if there were
     *  errors.  Check getLastError() for the reason if false is returned.
     */
    public boolean loadFromStream(InputStream istream)
    {
        // Also catches a failure while constructing the XMLInputStream.
        try {
            return loadFromStream(new XMLInputStream(istream));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            lastError = ex.toString();
            return false;
        }
    }

    /**
     *  Clear all existing CurveSmoothModel data and load new data from
     *  <var>xstream</var>.  Return true on success, and false if there were
     *  errors.  Check getLastError() for the reason if false is returned.
     */
    public boolean loadFromStream(XMLInputStream xstream)
    {
        try {
            // Clearing first makes a load replace the channels rather than add to them.
            channels.removeAllElements();
            redChannel = null;
            greenChannel = null;
            blueChannel = null;

            xstream.setContext(this);
            // Because newInstance returns this, the root "curve" element resolves to this object
            // and the channels read are attached here.
            xstream.register(this, this); // start from here
            xstream.read();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            lastError = ex.toString();
            return false;
        }

        return true;
    }

    public final String getLastError()
    {
        return lastError;
    }

    // packs the clamped red, green and blue channel values into 0xRRGGBB entries
    protected void fillLut(int[] lut)
    {
        final int[] redLut =
            ((redChannel == null) ? IDENTITY_CHANNEL_LUT
                                  : redChannel.getChannelLut());
        final int[] greenLut =
            ((greenChannel == null) ? IDENTITY_CHANNEL_LUT
                                  : greenChannel.getChannelLut());
        final int[] blueLut =
            ((blueChannel == null) ? IDENTITY_CHANNEL_LUT
                                  : blueChannel.getChannelLut());

        // lut and every channel table need at least 256 entries. Example: red 300, green 128 and
        // blue -5 clamp to 255, 128 and 0, giving 0xFF8000.
        for (int i = 0; i < 256; i++) {
            lut[i] =
                ((clamp(redLut[i])   << 16) & 0xff0000) |
                ((clamp(greenLut[i]) << 8 ) & 0xff00) |
                ((clamp(blueLut[i])  << 0 ) & 0xff);
        }
    }

    /**
     * Keeps each component within 0..255 so that its shifted value cannot spill into the
     * neighbouring byte.
     */
    private final int clamp(int v)
    {
        if (v < 0) {
            return 0;
        }
        else if (v > 255) {
            return 255;
        }
        else {
            return v;
        }
    }

    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        xstream.openElement("curve", new Object[0]);
        // Writes each stored channel as a child of the curve element.
        xstream.serialize(channels);
        xstream.closeElement();
    }

    // as XMLSerializable
    public String getElementName()
    {
        return "curve";
    }

    // as XMLFactory
    public Object newInstance(XMLInputStream xstream, XMLAttributes attrs,
        Object parent)
    {
        // Returns the existing object rather than a new one, so the reader fills in this instance.
        setParent((XMLSerializable)parent);

        xstream.register(this, CurveChannelModel.getFactory());

        return this;
    }

    // as XMLParent
    public void newChild(Object obj)
    {
        // Unlike setCurveChannel, this clears no flags on earlier channels; a later channel with
        // the same flag replaces the field, but both stay in channels.
        if (obj instanceof CurveChannelModel) {
            final CurveChannelModel channel = (CurveChannelModel)obj;

            if (channel.isRed()) {
                redChannel = channel;
            }

            if (channel.isGreen()) {
                greenChannel = channel;
            }

            if (channel.isBlue()) {
                blueChannel = channel;
            }

            channels.addElement(channel);
        }
        else {
            Validation.unexpectedChild("curve", obj);
        }
    }
}
