// Stand-in for iicm.vrml.pw.b6 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Geometry, the base of every geometry node.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public abstract class b6 extends ar {
}
