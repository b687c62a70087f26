// Stand-in for iicm.vrml.pw.bt of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): SpotLight.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class bt extends ar {
    public SFFloat ambientIntensity = new SFFloat(0f);
    public a1 attenuation = new a1(1f, 0f, 0f);
    public SFFloat beamWidth = new SFFloat(1.570796f);
    public a1 color = new a1(1f, 1f, 1f);
    public SFFloat cutOffAngle = new SFFloat(0.785398f);
    public a1 direction = new a1(0f, 0f, -1f);
    public SFFloat intensity = new SFFloat(1f);
    public a1 location = new a1(0f, 0f, 0f);
    public SFBool on = new SFBool(true);
    public SFFloat radius = new SFFloat(100f);
    public String nodeName() { return "SpotLight"; }
}
