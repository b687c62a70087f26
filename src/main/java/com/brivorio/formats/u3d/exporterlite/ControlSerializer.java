/*
 * Turns each control, held as a Hashtable of string properties, into script text on the given
 * stream. That text builds a Control object and stores it in CONTROL under the control's id.
 * Settings read from the exporter steer the pass: a control of the title class only sets the
 * exporter's title, and a menu-class control is dropped. Any other control is written only when
 * its class and section are listed in the dynamic-content setting. Quoted text values are expanded
 * into a richText array by RichTextWriter.
 */
package com.brivorio.formats.u3d.exporterlite;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import static com.brivorio.formats.u3d.exporterlite.U3DExporterLite.string;
import static com.brivorio.formats.u3d.exporterlite.U3DExporterLite.validate;

public class ControlSerializer {
    private U3DExporterLite exporter;
    private Vector controls = new Vector();
    private Hashtable current;//maintains the current state for the control being serialized
    public ControlSerializer(U3DExporterLite exporter, Vector controls) {
        this.exporter = exporter;
        this.controls = controls;
    }

    public void serialize(PrintStream out) {
        if (controls == null) return;

        String titleControl = exporter.getProperty("TITLE_CONTROL_CLASS");
        String menuControl = exporter.getProperty("MENU_CONTROL_CLASS");
        String includeControls = exporter.getProperty("DYNAMIC_CONTENT_CLASSES");

        for(int j=0; j<controls.size(); j++) {
            // current is shared with getValue, so it must be set before any lookup for this
            // control.
            current = (Hashtable) controls.elementAt(j);

            String className = getValue("class");
            if (className==null) continue;
            if (titleControl!=null && titleControl.equals(className)) {
                String title = getValue("text");
                if (title!=null) exporter.setTitle(title);
                continue;
            }

            //Menu controls are not serialized
            if (className.equals(menuControl)) continue;

            String section = getValue("section");
            if (section == null) continue;
            // This is a plain substring test: class Label with section body is kept when the text
            // Label.body appears anywhere in the setting.
            if (includeControls.indexOf(className+"."+section)==-1) continue;

            String text = getValue("text");
            String id = getValue("id");
            out.println("    var temp = new Control();");
            // Properties come out in Hashtable enumeration order, which need not match the order
            // they were put in.
            Enumeration keys = current.keys();
            while(keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String value = (String) current.get(name);

                if (name.equals("text")) {
                    String trimmed = text.trim();
                    if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                        // For quoted text the plain text property is written as an empty value,
                        // and the content goes into richText instead.
                        value = "";
                        out.println("      temp.richText = new Array();");
                        new RichTextWriter(trimmed, "      temp.richText", out, exporter.viewerPropertySerializer).serializeMesonText();
                    } else {
                        out.println("      temp.richText = \"\";");
                    }
                }
                out.println("      temp." + validate(name) + " = "+string(value)+";");
            }
            out.println("    CONTROL["+string(id)+"] = temp;");
        }
    }


    private String getValue(String name) {
        return (String) current.get(name);
    }
}
