// Stand-in for iicm.vrml.pw.ce of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): IndexedFaceSet.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class ce extends b6 {
    public SFNode color = new SFNode(cl.class);
    public SFNode coord = new SFNode(cn.class);
    public SFNode normal = new SFNode(co.class);
    public SFNode texCoord = new SFNode(cp.class);
    public SFBool ccw = new SFBool(true);
    public SFBool colorPerVertex = new SFBool(true);
    public SFBool convex = new SFBool(true);
    public SFBool normalPerVertex = new SFBool(true);
    public SFBool solid = new SFBool(true);
    public SFFloat creaseAngle = new SFFloat(0f);
    public MFInt32 colorIndex = new MFInt32();
    public MFInt32 coordIndex = new MFInt32();
    public MFInt32 normalIndex = new MFInt32();
    public MFInt32 texCoordIndex = new MFInt32();
    public String nodeName() { return "IndexedFaceSet"; }
}
