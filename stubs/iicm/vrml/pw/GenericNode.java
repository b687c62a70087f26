// Stand-in for iicm.vrml.pw.GenericNode of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): any other node (Viewpoint, TimeSensor, Script, ...), fields skipped; not obfuscated in the callers.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class GenericNode extends ar {
    private String typeName;
    public GenericNode(String typeName) { this.typeName = typeName; }
    public String nodeName() { return typeName; }
}
