// Stand-in for iicm.vrml.pw.cq of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Appearance.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cq extends ar {
    public SFNode material = new SFNode(ct.class);
    public SFNode texture = new SFNode(cu.class);
    public SFNode textureTransform = new SFNode(cz.class);
    public String nodeName() { return "Appearance"; }
}
