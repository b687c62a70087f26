// Stand-in for iicm.vrml.pw.bn of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): DirectionalLight.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class bn extends ar {
    public SFFloat ambientIntensity = new SFFloat(0f);
    public a1 color = new a1(1f, 1f, 1f);
    public a1 direction = new a1(0f, 0f, -1f);
    public SFFloat intensity = new SFFloat(1f);
    public SFBool on = new SFBool(true);
    public String nodeName() { return "DirectionalLight"; }
}
