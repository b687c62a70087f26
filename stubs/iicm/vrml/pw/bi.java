// Stand-in for iicm.vrml.pw.bi of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Switch (its choices are its children).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class bi extends as {
    public SFInt32 whichChoice = new SFInt32(-1);
    public bi() { super("Switch"); }
}
