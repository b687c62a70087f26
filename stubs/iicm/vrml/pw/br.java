// Stand-in for iicm.vrml.pw.br of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Shape.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class br extends ar {
    public SFNode appearance = new SFNode(cq.class);
    public SFNode geometry = new SFNode(b6.class);
    public String nodeName() { return "Shape"; }
}
