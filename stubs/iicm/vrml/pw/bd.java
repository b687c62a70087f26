// Stand-in for iicm.vrml.pw.bd of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): SFRotation (axis x y z, angle).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class bd extends Field {
    float[] value;
    public bd(float x, float y, float z, float angle) { value = new float[] {x, y, z, angle}; }
    public float[] getValue() { return value; }
    void read(an parser) { value = new float[] {parser.readFloat(), parser.readFloat(), parser.readFloat(), parser.readFloat()}; }
}
