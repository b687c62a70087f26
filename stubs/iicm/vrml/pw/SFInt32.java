// Stand-in for iicm.vrml.pw.SFInt32 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the SFInt32 field (class name not used by the callers).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class SFInt32 extends Field {
    public int value;
    public SFInt32(int value) { this.value = value; }
    public int getValue() { return value; }
    void read(an parser) { value = parser.readInt(); }
}
