// Stand-in for iicm.vrml.pw.MFRotation of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the MFRotation field (class name not used by the callers); counts are in rotations.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class MFRotation extends Field {
    float[] values = new float[0];
    public int getValueCount() { return values.length / 4; }
    public float[] getValueCopy() { return (float[]) values.clone(); }
    /** The values themselves (exact length), or null when empty. */
    public float[] getValueData() { return values.length == 0 ? null : values; }
    void read(an parser) { values = parser.readFloats(4); }
}
