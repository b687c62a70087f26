/*
 * Stores the parameters of a lossless compression step: bits per pixel, an optional quality,
 * codepage, kw and kh, file size, palette and a description. They are read from and written to a
 * "lossless" XML element that has no children. A value of -1 marks codepage, kw, kh and palette as
 * unset, as hasDefaultValues and getAlphaPalette show. Quality uses NaN for the same purpose. The
 * copy constructor takes every field from a prototype, parent included.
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

public class LosslessCompressionModel implements XMLParent, XMLSerializable {
	XMLSerializable parent;

	private float bpp = 0;
	private int codepage = -1;
	private int kw = -1;
	private int kh = -1;
	private int filesize = 0;
	private int palette = -1;
	private String desc = null;
	/**
	 * NaN means no quality was given; serialize writes null for it instead of a number.
	 */
	private float quality = Float.NaN;
	static public int DEFAULT_ALPHA_PALETTE = 8;


	public LosslessCompressionModel(XMLInputStream xstream,
			XMLAttributes attrs, Object parent)
	{
		this.parent = (XMLSerializable) parent;
		bpp = attrs.get("bpp",bpp);
		quality = attrs.get("quality", quality);
		codepage = attrs.get("codepage",codepage);
		kw = attrs.get("kw",kw);
		kh = attrs.get("kh", kh);
		filesize = attrs.get("filesize", filesize);
		palette = attrs.get("palette", palette);
		desc = attrs.get("desc", desc);
	}

	public LosslessCompressionModel(Object parent, String desc)
	{
		this.parent = (XMLSerializable) parent;
		this.desc = desc;
	}

	/**
	 * A null prototype leaves every field at its declared initial value and parent null, so a
	 * later setDirty call would have no parent to forward to.
	 */
	public LosslessCompressionModel(LosslessCompressionModel proto) {
		if(proto==null) return;
		parent=proto.parent;
		bpp=proto.bpp;
		quality=proto.quality;
		codepage=proto.codepage;
		kh=proto.kh;
		kw=proto.kw;
		filesize=proto.filesize;
		palette=proto.palette;
		desc=proto.desc;
	}

	/**
	 * True only while codepage, kw and kh are all -1; bpp, quality, filesize, palette and desc
	 * play no part.
	 */
	public boolean hasDefaultValues() {
		return codepage==-1 && kw==-1 && kh==-1;
	}


	public float getBPP(){
		return bpp;
	}

	public void setBPP(float b){
		bpp=b;

	}

	public float getQuality() {return quality;}
	public void setQuality(float q) {quality = q;}

	public int getCodepage(){
		return codepage;
	}
	public void setCodepage(int size){
		codepage=size;
	}
	public int getKW(){
	return kw;
	}
	public void setKW(int k){
		kw=k;
	}
	public int getKH(){
	return kh;
	}
	public void setKH(int k){
		kh=k;
	}

	public int getFilesize(){
	return filesize;
	}
	public void setFilesize(int k){
		filesize=k;
	}

	public int getPalette(){
		return palette;
	}

	public void setPalette(int p) {
		palette=p;
	}

	public void setDirty() {
		parent.setDirty();
	}

	/**
	 * A palette of -1 falls back to DEFAULT_ALPHA_PALETTE, which is 8; any other value, 0
	 * included, is returned unchanged.
	 */
	public int getAlphaPalette(){
		if(palette==-1)
			return DEFAULT_ALPHA_PALETTE;
		else
			return palette;
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		// Every attribute is written each time, including -1 for unset integers; quality goes out
		// as null when it is NaN, and desc may be null too.
		xstream.writeElement("lossless",
			new Object[]{"bpp",new Float(bpp),
						"quality",Float.isNaN(quality)?null:new Float(quality),
						 "palette",new Integer(palette),

						 "codepage",new Integer(codepage),
						 "kw",new Integer(kw),
						 "kh",new Integer(kh),
						 "filesize",new Integer(filesize),
						 "desc", desc
						 });
	}

	public void newChild(Object obj) {
		Validation.unexpectedChild("lossless",obj);
	}

	public static XMLFactory getFactory(){
		return new DefaultXMLFactory("lossless",LosslessCompressionModel.class);
	}

}
