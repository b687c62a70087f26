// Stand-in for iicm.vrml.pw.cz of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): TextureTransform.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cz extends ar {
    public bz center = new bz(0f, 0f);
    public SFFloat rotation = new SFFloat(0f);
    public bz scale = new bz(1f, 1f);
    public bz translation = new bz(0f, 0f);
    public String nodeName() { return "TextureTransform"; }
}
