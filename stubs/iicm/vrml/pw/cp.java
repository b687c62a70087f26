// Stand-in for iicm.vrml.pw.cp of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): TextureCoordinate.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cp extends ar {
    public cb point = new cb();
    public String nodeName() { return "TextureCoordinate"; }
}
