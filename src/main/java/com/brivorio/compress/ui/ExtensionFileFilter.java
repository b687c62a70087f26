package com.brivorio.compress.ui;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose extension
 * was added with {@link #addExtension(String)} (case does not matter).
 * Used by both programs' file choosers.
 */
public class ExtensionFileFilter extends FileFilter {

    private final Vector extensions = new Vector();
    private String description;

    public void addExtension(String extension) {
        extensions.addElement(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    public String getDescription() {
        if (description != null)
            return description;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < extensions.size(); i++)
            sb.append(i == 0 ? "*." : ", *.").append(extensions.elementAt(i));
        return sb.toString();
    }
}
