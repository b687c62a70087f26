// Stand-in for iicm.vrml.pw.PositionInterpolator of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): PositionInterpolator (kept name; the parser creates its obfuscated copy c5).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class PositionInterpolator extends ar {
    public MFFloat key = new MFFloat();
    public cd keyValue = new cd();
    public String nodeName() { return "PositionInterpolator"; }
}
