// Stand-in for iicm.vrml.pw.cn of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Coordinate.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cn extends ar {
    public cd point = new cd();
    public String nodeName() { return "Coordinate"; }
}
