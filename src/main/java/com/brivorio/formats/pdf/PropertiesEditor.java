/*
 * Reads the viewer-properties script (document script slot 0) from a PDF, parses its leading var
 * block into a ViewerPropertySerializer, and writes an updated script back through the project.
 * load must succeed before serialize or getJavaScript is used, because parsing sets the header,
 * the original bytes and the count of lines that the regenerated properties replace. Parsing also
 * reads the measurement unit from the runtime script (slot 1), and save writes a changed unit back
 * into that script. The editor dialog and imports from another PDF both load through this class.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JOptionPane;

/**
 * PDF properties editor
 *
 */
public class PropertiesEditor {
	private ProjectController project;
	private File      sourceFile;
	/**
	 * First line of the original script; serialize writes it again, unchanged, ahead of the
	 * regenerated properties.
	 */
	private String    header;
	private ViewerPropertySerializer properties
		= new ViewerPropertySerializer(null);
    private PropertiesEditorPane editorPane;

		// Original properties JavaScript
	private byte[] originalJS;
		// Number of lines to be skipped from original JavaScript
	private int    skipLines = 0;

	
    /**
     * Uses the main window's project and the PDF it currently has open.
     */
    public PropertiesEditor() {
        project  = My3DPDF.this_My3DPDF.getProject();
        sourceFile = project.currentPDF;
    }
    
    public PropertiesEditor(ProjectController project,
    			            File sourcePDF) {
        this.project  = project;
        this.sourceFile = sourcePDF;
    }
    
    /**
     * Get viewer properties object.
     */
    public ViewerPropertySerializer getProperties() {
    	return properties;
    }

    /**
     * Show editor dialog.
     */
    public boolean show() {
    	// The pane is modal and becomes visible in its constructor, so show returns only after the
    	// dialog has closed.
    	boolean ok = load(My3DPDF.this_My3DPDF);
    	if (ok)
    		editorPane = new PropertiesEditorPane(this, properties);
    	return ok;
    }
    
    /**
     * Load properties from PDF
     */
    public boolean load(Component parent) {
        try {
        		// Extract properties script
            originalJS = project.getDocumentJS(0, sourceFile);
            // A null script fails silently, an empty one fails with an error dialog, and any
            // exception also yields false after its stack trace is printed.
            if (originalJS == null)
				return false;
            if (originalJS.length == 0) {
            	JOptionPane.showMessageDialog(My3DPDF.this_My3DPDF,
											  Translator.get(getClass(), "props"),
											  Translator.get(getClass(), "propsTitle"),
							    			  JOptionPane.ERROR_MESSAGE);
				return false;
            }
            // Parsing sets header, skipLines and properties, and serialize depends on all three.
            parseScript(originalJS);
        }
        catch (Exception e) {
			e.printStackTrace();
			return false;
        }
        return true;
    }

    /**
     * Save properties to PDF
     */
    public void save(boolean needU3DChange, String millimeter) {
		// With a null unit the runtime script is left alone and only slot 0 is replaced.
		if (millimeter != null) {
			byte[] runtimeJS = project.getDocumentJS(1);
			project.javaScript = replaceMillimeter(runtimeJS, millimeter);
		}
		project.replaceJavaScript(0, getJavaScript(), 
						 Translator.get(getClass(), "propChange"),
						 needU3DChange);
    }

    /**
     * Get updated script
     */
    public byte[] getJavaScript() {
        try {
        	// Bytes use the platform default charset; null is returned if serialization throws
        	// IOException.
        	ByteArrayOutputStream bytearr = new ByteArrayOutputStream();
        	PrintStream pr = new PrintStream(bytearr);
        	serialize(pr);
			pr.close();
			return bytearr.toByteArray();
        }
        catch (IOException e) {
			e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Serialize editor tabs and the rest of original properties.
     */
    public void serialize(PrintStream pr) throws IOException {
		// Output is the header, then the current properties, then the original script from the
		// first line after the parsed var block onward.
		pr.println(header);
		properties.serialize(pr);
		BufferedReader rdr = new BufferedReader(
			new InputStreamReader(new ByteArrayInputStream(originalJS)));
		// Example: for header, "var a = 1", "var b = 2", "init();" parsing leaves skipLines at 3,
		// so the header and both vars are skipped and output resumes at "init();".
		for (int j = 0; j < skipLines; j++) {
			rdr.readLine();
		}
		String line;
        do {
			line = rdr.readLine();
			if (line != null)
				pr.println(line);
        } while (line != null);
		rdr.close();
    }
    
    private void parseScript(byte[] js) throws IOException {
		BufferedReader rdr = new BufferedReader(
			new InputStreamReader(new ByteArrayInputStream(js)));
		boolean complete;
		String line;
		// The header is read outside the loop and is not counted; each later read, including the
		// line that ends the block, adds one to skipLines.
		header = rdr.readLine();
	    do {
	    	skipLines++;
			line = rdr.readLine();
			complete = parseLine(line);
        }
        while (line != null && !complete); 
		rdr.close();
		
		// Get measurement units
		byte[] runtimeJS = project.getDocumentJS(1);
		properties.putProperty("MEASURE_TOOL_UNIT", readMeasureUnit(runtimeJS));
    }
    
	/*
     * Parse single line.
     * @return true if end of var block.
     */
    private boolean parseLine(String line) {
		// Example: "var ZOOM = 2 // note" stores ZOOM with value "2", because the text after the
		// last " //" is cut off and the rest is trimmed.
		if (line.startsWith("var "))
			line = line.substring(4);
		int index = line.indexOf("=");
		// A line without "=" ends the var block and is kept for serialize to copy.
		if (index == -1)
			return true;
		String id = line.substring(0, index).trim();
		line = line.substring(index + 1);
		int commIndex = line.lastIndexOf(" //");
		if (commIndex != -1)
			line = line.substring(0, commIndex);
		line = line.trim();
		// A value ending in ";" also ends the block and is not stored, so stored properties are
		// those written without a trailing semicolon.
		if (line.endsWith(";"))
			return true;
		properties.putProperty(id, line);
		return false;
	}
	
	/**
	 * Replaces the text between the "=" and the next ";" that follow "var MILLIMETER". Example:
	 * "var MILLIMETER = 1.0;" with "25.4" becomes "var MILLIMETER =25.4;".
	 */
	private byte[] replaceMillimeter(byte[] js, String millimeter) {
    	StringBuffer sb = new StringBuffer(new String(js));
    	int ind0 = sb.indexOf("var MILLIMETER");
		ind0 = sb.indexOf("=", ind0);
    	int ind1 = sb.indexOf(";", ind0);
    	sb.replace(ind0 + 1, ind1, millimeter);
    	return sb.toString().getBytes();
	}
    
    private String readMeasureUnit(byte[] js) {
    	StringBuffer sb = new StringBuffer(new String(js));
    	int ind0 = sb.indexOf("var MILLIMETER");
		ind0 = sb.indexOf("=", ind0);
    	int ind1 = sb.indexOf(";", ind0);
    	// Reads the same span that replaceMillimeter rewrites, trimmed; the text must parse as a
    	// float.
    	String value = sb.substring(ind0 + 1, ind1).toString().trim();
       
        // A value around 25.4 is mapped to the third unit entry
        float fvalue = Float.valueOf(value).floatValue();
        // Any value from 25 to 25.42 is replaced with entry 2 of the unit table; other values are
        // returned as the raw number text.
        if (fvalue >= 25f && fvalue <= 25.42)  value = MeasureProperties.unitFactors[2];
		return value;
	}
	
    /** Debug **/
    private void saveToFile() throws IOException {
    	// Writes the regenerated script to "updated.js" in the working directory.
    	PrintStream pr = new PrintStream(new FileOutputStream("updated.js"));
    	serialize(pr);
		pr.close();
    }
}
