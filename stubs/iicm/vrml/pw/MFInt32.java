// Stand-in for iicm.vrml.pw.MFInt32 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the MFInt32 field (class name not used by the callers).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class MFInt32 extends Field {
    int[] values = new int[0];
    public int getValueCount() { return values.length; }
    public int[] getValueCopy() { return (int[]) values.clone(); }
    /** The values themselves (exact length), or null when empty. */
    public int[] getValueData() { return values.length == 0 ? null : values; }
    void read(an parser) { values = parser.readInts(); }
}
