// Stand-in for iicm.vrml.pw.b8 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Cylinder.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class b8 extends b6 {
    public SFFloat radius = new SFFloat(1f);
    public SFFloat height = new SFFloat(2f);
    public SFBool side = new SFBool(true);
    public SFBool top = new SFBool(true);
    public SFBool bottom = new SFBool(true);
    public String nodeName() { return "Cylinder"; }
}
