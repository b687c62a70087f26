// Stand-in for iicm.vrml.pw.cl of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Color.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cl extends ar {
    public cd color = new cd();
    public String nodeName() { return "Color"; }
}
