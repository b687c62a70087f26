// Stand-in for iicm.vrml.pw.MFFloat of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the MFFloat field (class name not used by the callers).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class MFFloat extends Field {
    float[] values = new float[0];
    public int getValueCount() { return values.length; }
    public float[] getValueCopy() { return (float[]) values.clone(); }
    /** The values themselves (exact length), or null when empty. */
    public float[] getValueData() { return values.length == 0 ? null : values; }
    void read(an parser) { values = parser.readFloats(1); }
}
