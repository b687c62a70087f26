/*
 * Embeds data source byte entries in a "files" element as Base64 CDATA, and restores them when
 * read. Names reach the list only through addFile, and at write time their bytes are looked up in
 * the stream's data source. On reading, each finished FileModel child saves its bytes straight
 * into the data source.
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
import java.util.Enumeration;
import java.util.Vector;

public final class FilesModel implements XMLParent, XMLSerializable {
    Vector files = new Vector();

    public FilesModel(MasterModel parent) {
    }

    public void setDirty() {}

    /**
     * Null and empty names are ignored; a duplicate name is kept and so written again.
     */
    public void addFile(String filename) {
        if(filename==null || "".equals(filename)) return;
        files.addElement(filename);
    }

    public FilesModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        xstream.register(this, FileModel.getFactory());
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        // Writes no element at all when no names were added.
        if(files.size()==0) return;
        xstream.openElement("files", null);
        Enumeration i = files.elements();
        while(i.hasMoreElements()) {
            String filename = (String) i.nextElement();
            // Names with no stored bytes are skipped, so the element may end up with no children.
            byte[] data = ((MasterDataSource)xstream.getContext()).getBytes(filename);
            if(data!=null) xstream.writeCDATAElement("file",new Object[] { "name", filename }, Base64.encodeBytes(data));
        }
        xstream.closeElement();
    }

    public void newChild(Object obj) {
        // The file's bytes are stored as soon as its element is complete.
        if(obj instanceof FileModel) ((FileModel)obj).save();
        else Validation.unexpectedChild("files", obj);
    }

    private static Class filesClass;
    public static XMLFactory getFactory() { return new DefaultXMLFactory("files", filesClass==null?(filesClass=FilesModel.class):filesClass); }
}
