package com.brivorio.compress.ui;

import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A material found while importing a VRML97 scene, as listed in the import
 * dialog. Written as a master.xml material element (the attributes MaterialModel
 * reads); its alternates (swaps) are written inside it.
 */
public class MaterialEntry implements XMLSerializable {
    public String name;
    public Vector swaps = new Vector();
    public String desc;
    public String color = "ffffff";
    public String url = "";          // texture file name inside the model, "" if none
    public File imageFile = null;    // where the texture is read from, null if not found
    public float ambient = 1f;
    public float diffuse = 1f;
    public float specular = 0f;
    public float glossiness = 0f;
    public float alpha = 1f;
    public boolean backface = false;
    public boolean wrapU = true;
    public boolean wrapV = true;
    public String light = "phong";
    private MaterialEntry base;

    public MaterialEntry(String name, MaterialEntry base) {
        this.name = name;
        this.base = base;
    }

    public boolean isAlternate() {
        return base != null;
    }

    public String getURL() {
        return url;
    }

    public String getURL_NoExt() {
        int dot = url.lastIndexOf('.');
        return dot == -1 ? url : url.substring(0, dot);
    }

    public String getIDandURL() {
        if (url.equals("")) {
            return name + "  #" + color;
        }
        return name + "  " + url;
    }

    /** Sets the texture from the full path of an image file. */
    public void setURL(String fullPath) {
        imageFile = new File(fullPath);
        url = imageFile.getName();
        if (desc == null || desc.equals(name)) {
            desc = url;
        }
    }

    /** Sets the colour from a hexadecimal RGB value. */
    public void setDiffuseColor(String hexRGB) {
        color = hexRGB;
        while (color.length() < 6) {
            color = "0" + color;
        }
    }

    public void serialize(XMLOutputStream stream) throws IOException {
        stream.openElement("material", new Object[]{
                    "id", name,
                    "desc", (desc == null ? name : desc),
                    "color", color,
                    "image", (url.equals("") ? null : url),
                    "ambient", new Float(ambient),
                    "diffuse", new Float(diffuse),
                    "specular", new Float(specular),
                    "glossiness", new Float(glossiness),
                    "chrome", new Float(0f),
                    "backface", new Boolean(backface),
                    "wrap-u", new Boolean(wrapU),
                    "wrap-v", new Boolean(wrapV),
                    "light", light,
                    "composite", "="
                });
        if (alpha < 1f) {
            stream.writeElement("alpha", new Object[]{"value", new Float(alpha)});
        }
        for (int i = 0; i < swaps.size(); i++) {
            ((MaterialEntry) swaps.elementAt(i)).serialize(stream);
        }
        stream.closeElement();
    }

    public void setDirty() {
    }
}
