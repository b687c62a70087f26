/*
 * Holds release numbers and the display titles built from them, one pair for each of two product
 * variants.
 */
package com.brivorio.formats.pdf;

public class VersionInfo {

    static public String RELEASE = "1.2.1";
    static public String VERSION = "Orbit Viewer PDF \u2122  " + RELEASE + " ";

    static public String RELEASE_IN = "1.0";
    static public String VERSION_IN = "Orbit Viewer[in] \u2122  " + RELEASE_IN + " ";

}
