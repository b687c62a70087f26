/*
 * Extends the wavelet compression settings with colour correction, alpha grid encoding, added
 * wavelet noise, sharpening and a low-resolution quality, all kept as one "jwl2" element. The
 * reading constructor lets the superclass read its own share of the attributes first, then reads
 * the ones declared here. On writing, mergeAttributes joins this class's name/value pairs with the
 * superclass's into one array for the opening tag. roisModel is then written as the only child
 * element. When the element is read back, newChild accepts one ROIsModel and sends any other child
 * to Validation.unexpectedChild.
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

public class JWL2CompressionModel extends WaveletCompressionModel implements XMLParent, XMLSerializable {
	private boolean colorCorrection = false;
	private boolean alphaGridEncoding = false;
	private int alphaQuantizerStep = 4;
	/**
	 * These labels are the values waveletNoise is expected to hold, with None as the default, and
	 * they are written as-is in the "wavelet-noise" attribute.
	 */
	public static String WAVELET_NOISE_NONE = "None";
	public static String WAVELET_NOISE_ADD = "Add";
	public static String WAVELET_NOISE_ONLY = "Only";
	private String waveletNoise = WAVELET_NOISE_NONE;
	private int waveletNoiseQuantizerStep = 4;
	private float sharpenCoef = 1.0f;
	private int lowResQuality = 95;

	public JWL2CompressionModel(XMLInputStream xstream,XMLAttributes attrs, Object parent) {
		// The super call runs first, as Java requires, so the fields below are filled only after
		// the superclass has taken its attributes from the same attrs.
		super(xstream,attrs,parent);
		colorCorrection= attrs.get("color-correction",colorCorrection);
		alphaGridEncoding = attrs.get("alpha-grid-encoding",alphaGridEncoding);
		alphaQuantizerStep = attrs.get("alpha-quantizer-step",alphaQuantizerStep);
		waveletNoise = attrs.get("wavelet-noise",waveletNoise);
		waveletNoiseQuantizerStep = attrs.get("wavelet-noise-quantizer-step",waveletNoiseQuantizerStep);
		sharpenCoef = attrs.get("sharpen",sharpenCoef);
		lowResQuality = attrs.get("low-res-quality",lowResQuality);
	}

	public JWL2CompressionModel(Object parent) {
		super(parent);
	}

	public boolean getColorCorrection() { return colorCorrection; }
	public void setColorCorrection(boolean colorCorrection) {
		this.colorCorrection = colorCorrection;
	}
	public boolean getAlphaGridEncoding() { return alphaGridEncoding; }
	public void setAlphaGridEncoding(boolean alphaGridEncoding) {
		this.alphaGridEncoding = alphaGridEncoding;
	}

	public int getLowResQuality() { return lowResQuality; }
	public void setLowResQuality(int lowResQuality) {
		this.lowResQuality = lowResQuality;
	}


	public String getWaveletNoise() { return waveletNoise; }
	public void setWaveletNoise(String waveletNoise) {
		this.waveletNoise = waveletNoise;
	}

	public int getWaveletNoiseQuantizerStep() { return waveletNoiseQuantizerStep; }
	public void setWaveletNoiseQuantizerStep(int waveletNoiseQuantizerStep) {
		this.waveletNoiseQuantizerStep = waveletNoiseQuantizerStep;
	}


	public int getAlphaQuantizerStep() { return alphaQuantizerStep; }
	public void setAlphaQuantizerStep(int alphaQuantizerStep) {
		this.alphaQuantizerStep = alphaQuantizerStep;
	}

	public float getSharpenCoef() { return sharpenCoef; }
	public void setSharpenCoef(float sharpenCoef) {
		this.sharpenCoef = sharpenCoef;
	}


	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("jwl2",
			mergeAttributes());
		// The regions of interest are written inside the "jwl2" element, between the open and
		// close calls, so that newChild receives them as a child when the file is read.
		xstream.serialize(roisModel);
		xstream.closeElement();
	}

	/**
	 * Returns alternating names and values, with names at even indexes. Values are boxed because
	 * the array holds Objects.
	 */
	public Object[] getAttributes() {
	return new Object[] { "color-correction", new Boolean(colorCorrection),
						  "alpha-grid-encoding", new Boolean(alphaGridEncoding),
						  "alpha-quantizer-step", new Integer(alphaQuantizerStep),
						  "wavelet-noise", waveletNoise,
						  "wavelet-noise-quantizer-step",  new Integer(waveletNoiseQuantizerStep),
						  "sharpen", new Float(sharpenCoef),
						  "low-res-quality", new Integer(lowResQuality),
						};
	}

	/**
	 * Builds one flat array with this class's pairs first, then the superclass's. For example, the
	 * 14 entries here plus n superclass entries give an array of 14+n, where np[0..13] come from
	 * mep and np[14..] from thisp.
	 */
	public Object[] mergeAttributes() {
		// super.getAttributes is named explicitly because getAttributes is overridden here, and a
		// plain call would return this class's pairs twice.
		Object thisp[] = super.getAttributes();
		Object mep[] = getAttributes();
		Object np[] = new Object[thisp.length+mep.length];
		int i;
		for(i=0;i<mep.length;i++)
			np[i] = mep[i];

		for(i=0;i<thisp.length;i++)
			np[mep.length+i] = thisp[i];

		return np;
	}


	public void newChild(Object obj) {
		if (obj instanceof ROIsModel) {
			// The current roisModel is passed to Validation.assignOnce, so a second "rois" child
			// is checked against the one already held instead of silently replacing it.
			roisModel = (ROIsModel)Validation.assignOnce("rois", roisModel, obj);
		} else {
			Validation.unexpectedChild("jwl2",obj);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("jwl2",JWL2CompressionModel.class);
	}


}
