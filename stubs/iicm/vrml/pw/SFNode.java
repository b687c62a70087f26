// Stand-in for iicm.vrml.pw.SFNode of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the SFNode field (class name not used by the callers); holds a node of the expected class or null.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class SFNode extends Field {
    public ar node;
    private Class type;
    public SFNode(Class type) { this.type = type; }
    void read(an parser) {
        ar n = parser.resolve(parser.readNode());
        node = (n != null && type.isInstance(n)) ? n : null;
    }
}
