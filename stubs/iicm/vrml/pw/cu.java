// Stand-in for iicm.vrml.pw.cu of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): ImageTexture.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cu extends ar {
    public MFString url = new MFString();
    public SFBool repeatS = new SFBool(true);
    public SFBool repeatT = new SFBool(true);
    public String nodeName() { return "ImageTexture"; }
}
