// Stand-in for iicm.vrml.pw.MFString of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the MFString field (class name not used by the callers).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class MFString extends Field {
    String[] values = new String[0];
    public int getValueCount() { return values.length; }
    public String[] getValueCopy() { return (String[]) values.clone(); }
    void read(an parser) { values = parser.readStrings(); }
}
