// Stand-in for iicm.vrml.pw.de of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): ProtoNode, a PROTO definition; its children are the proto body, nodeName() is "PROTO".
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class de extends as {
    private String protoName;
    public de(String protoName) {
        super("PROTO");
        this.protoName = protoName;
    }
    public String getProtoName() { return protoName; }
}
