// Stand-in for iicm.vrml.pw.co of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Normal.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class co extends ar {
    public cd vector = new cd();
    public String nodeName() { return "Normal"; }
}
