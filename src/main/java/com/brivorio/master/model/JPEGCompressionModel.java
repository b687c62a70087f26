/*
 * Holds the settings for a JPEG-style compression step: bits per pixel, quality, a chroma
 * subsampling string and a noise-reduction flag. These settings are read from and written to a
 * single "jpeg" XML element that has no children. The reading constructor passes each field's
 * current value to attrs.get as the fallback, so the field initializers act as defaults. The plain
 * constructor keeps all of those defaults.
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

public class JPEGCompressionModel implements XMLParent, XMLSerializable {
	XMLSerializable parent;

	/**
	 * These initial values are the fallbacks given to attrs.get in the reading constructor.
	 */
	private float bpp = 0.5f;

	private float quality = 80;
	private String subsampling = "411";
	private boolean noiseReduction = false;

	public JPEGCompressionModel(XMLInputStream xstream,
			XMLAttributes attrs, Object parent)
	{
		this.parent=(XMLSerializable)parent;
		bpp = attrs.get("bpp",bpp);
		quality = attrs.get("quality",quality);
		subsampling = attrs.get("subsampling",subsampling);
		noiseReduction = attrs.get("noise-reduction",noiseReduction);
	}

	public JPEGCompressionModel(Object parent)
	{
		this.parent = (XMLSerializable) parent;
	}


	public float getBPP(){
		return bpp;
	}

	public void setBPP(float b){
		bpp=b;

	}

	public void setQuality(float q){
		quality = q;
	}
	public float getQuality(){
		return quality;
	}
	public void setSubsampling(String s){
		subsampling=s;
	}
	public String getSubsampling(){
		return subsampling;
	}
	/**
	 * The body is empty, so neither these setters nor callers of setDirty pass any change on to
	 * parent.
	 */
	public void setDirty() {}



	public boolean getNoiseReduction()
	{
		return noiseReduction;
	}
	public void setNoiseReduction(boolean noiseReduction)
	{
		this.noiseReduction = noiseReduction;
	}

	/**
	 * The attribute names must match the keys read in the constructor, such as the hyphenated
	 * "noise-reduction", or a saved value will not be read back.
	 */
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("jpeg",
			new Object[]{"bpp",new Float(bpp),
						 "quality", new Float(quality),
						 "subsampling", subsampling,
						 "noise-reduction", new Boolean(noiseReduction)});

	}

	/**
	 * The "jpeg" element carries only attributes, so every child object is handed to
	 * Validation.unexpectedChild.
	 */
	public void newChild(Object obj) {
		Validation.unexpectedChild("jpeg",obj);
	}

	public static XMLFactory getFactory(){
		return new DefaultXMLFactory("jpeg",JPEGCompressionModel.class);
	}

}
