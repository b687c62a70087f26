// Stand-in for iicm.vrml.pw.bz of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): SFVec2f.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class bz extends Field {
    float[] value;
    public bz(float x, float y) { value = new float[] {x, y}; }
    public float[] getValue() { return value; }
    void read(an parser) { value = new float[] {parser.readFloat(), parser.readFloat()}; }
}
