// Stand-in for iicm.vrml.pw.SFBool of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the SFBool field (class name not used by the callers).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class SFBool extends Field {
    public boolean value;
    public SFBool(boolean value) { this.value = value; }
    public boolean getValue() { return value; }
    void read(an parser) { value = parser.readBool(); }
}
