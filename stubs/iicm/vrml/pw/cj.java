// Stand-in for iicm.vrml.pw.cj of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Sphere.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class cj extends b6 {
    public SFFloat radius = new SFFloat(1f);
    public String nodeName() { return "Sphere"; }
}
