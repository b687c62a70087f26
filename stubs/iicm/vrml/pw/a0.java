// Stand-in for iicm.vrml.pw.a0 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Group.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class a0 extends as {
    public a0() { super("Group"); }
}
