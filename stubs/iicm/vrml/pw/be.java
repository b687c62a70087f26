// Stand-in for iicm.vrml.pw.be of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Inline (its children come from the url file, read by the converter).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class be extends as {
    public MFString url = new MFString();
    public be() { super("Inline"); }
}
