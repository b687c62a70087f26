// Stand-in for iicm.vrml.pw.Field of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the base of the field value classes (not obfuscated in the callers; named freely).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public abstract class Field {
    /** Reads the field value that follows the field name. */
    abstract void read(an parser);
}
