// Stand-in for iicm.vrml.pw.MFNode of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): the MFNode field (class name not used by the callers): the child list of a group.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

import java.util.Vector;

public class MFNode extends Field {
    Vector nodes = new Vector();
    public int getValueCount() { return nodes.size(); }
    void read(an parser) { parser.readNodes(nodes); }
}
