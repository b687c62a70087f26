// Stand-in for iicm.vrml.pw.ar of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): Node, the base of all nodes (objname = DEF name).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public abstract class ar {
    public String objname;

    public abstract String nodeName();

    /** The field of this node with the given VRML name, or null if the node does not keep it. */
    Field field(String name) {
        try {
            Object value = getClass().getField(name).get(this);
            return value instanceof Field ? (Field) value : null;
        } catch (Exception exc) {
            return null;
        }
    }
}
