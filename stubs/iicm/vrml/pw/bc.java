// Stand-in for iicm.vrml.pw.bc of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Transform.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class bc extends as {
    public a1 translation = new a1(0f, 0f, 0f);
    public a1 center = new a1(0f, 0f, 0f);
    public a1 scale = new a1(1f, 1f, 1f);
    public bd rotation = new bd(0f, 0f, 1f, 0f);
    public bd scaleOrientation = new bd(0f, 0f, 1f, 0f);
    public bc() { super("Transform"); }
}
