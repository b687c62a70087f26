/*
 * Gathers the Base64 text of a "file" element under its name attribute. save decodes that text and
 * stores the bytes in the stream's data source, then calls setFromZIP on it.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLCDataHandler;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;

public final class FileModel implements XMLCDataHandler {
    String name;
    StringBuffer content = new StringBuffer();
    MasterDataSource dataSource;

    public FileModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        dataSource = (MasterDataSource) xstream.getContext();
        name = attrs.get("name",name);
    }

    /**
     * Only meaningful once all character data has arrived; FilesModel calls this when the finished
     * element is handed to it.
     */
    public void save() {
        dataSource.putBytes(name,Base64.decode(content.toString()));
        dataSource.setFromZIP();
    }

    /**
     * Text may come in several chunks, so each one is appended.
     */
    public void characters(char[] chars, int start, int length) {
        content.append(chars,start,length);
    }

    private static Class fileClass;
    public static XMLFactory getFactory() { return new DefaultXMLFactory("file", fileClass==null?(fileClass=FileModel.class):fileClass); }
}
