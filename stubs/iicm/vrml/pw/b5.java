// Stand-in for iicm.vrml.pw.b5 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Box.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class b5 extends b6 {
    public a1 size = new a1(2f, 2f, 2f);
    public String nodeName() { return "Box"; }
}
