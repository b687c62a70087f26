// Stand-in for iicm.vrml.pw.SFFloat of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the SFFloat field (class name not used by the callers).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class SFFloat extends Field {
    public float value;
    public SFFloat(float value) { this.value = value; }
    public float getValue() { return value; }
    void read(an parser) { value = parser.readFloat(); }
}
