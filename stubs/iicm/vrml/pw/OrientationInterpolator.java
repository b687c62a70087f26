// Stand-in for iicm.vrml.pw.OrientationInterpolator of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): OrientationInterpolator (kept name; the parser creates its obfuscated copy c4).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class OrientationInterpolator extends ar {
    public MFFloat key = new MFFloat();
    public MFRotation keyValue = new MFRotation();
    public String nodeName() { return "OrientationInterpolator"; }
}
