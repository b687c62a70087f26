// Stand-in for iicm.vrml.pw.a1 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): SFVec3f (also used for SFColor fields).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class a1 extends Field {
    float[] value;
    public a1(float x, float y, float z) { value = new float[] {x, y, z}; }
    public float[] getValue() { return value; }
    void read(an parser) { value = new float[] {parser.readFloat(), parser.readFloat(), parser.readFloat()}; }
}
