// Stand-in for iicm.vrml.pw.dd of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): ProtoInstance, a use of a PROTO; nodeName() is the proto's name.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class dd extends ar {
    private String protoName;
    de proto;
    public dd(String protoName, de proto) {
        this.protoName = protoName;
        this.proto = proto;
    }
    public String nodeName() { return protoName; }
}
