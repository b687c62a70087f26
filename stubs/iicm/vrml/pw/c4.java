// Stand-in for iicm.vrml.pw.c4 of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the OrientationInterpolator the parser creates.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class c4 extends OrientationInterpolator {
}
