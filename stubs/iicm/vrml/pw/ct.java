// Stand-in for iicm.vrml.pw.ct of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Material.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class ct extends ar {
    public SFFloat ambientIntensity = new SFFloat(0.2f);
    public a1 diffuseColor = new a1(0.8f, 0.8f, 0.8f);
    public a1 emissiveColor = new a1(0f, 0f, 0f);
    public SFFloat shininess = new SFFloat(0.2f);
    public a1 specularColor = new a1(0f, 0f, 0f);
    public SFFloat transparency = new SFFloat(0f);
    public String nodeName() { return "Material"; }
}
