// Stand-in for iicm.vrml.pw.as of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): GroupNode, a node with children (also the scene root, and Anchor, Billboard, Collision, LOD).
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

import java.util.Enumeration;

public class as extends ar {
    public MFNode children = new MFNode();
    public a1 bboxCenter = new a1(0f, 0f, 0f);
    public a1 bboxSize = new a1(-1f, -1f, -1f);
    private String typeName;

    public as(String typeName) {
        this.typeName = typeName;
    }

    public String nodeName() {
        return typeName;
    }

    public Enumeration getChildrenEnumerator() {
        return children.nodes.elements();
    }

    Field field(String name) {
        if (name.equals("level") || name.equals("choice")) {
            return children;   // LOD levels and Switch choices are its children
        }
        return super.field(name);
    }
}
