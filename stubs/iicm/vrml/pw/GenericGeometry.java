// Stand-in for iicm.vrml.pw.GenericGeometry of the obfuscated IICM Graz "pw" VRML 97 parser (VRwave): a geometry node the converter does not build (ElevationGrid, Extrusion, IndexedLineSet, PointSet, Text); not obfuscated in the callers.
// Written from its callers in com.brivorio.formats.vrml97; filled by the parser stand-in an.
package iicm.vrml.pw;

public class GenericGeometry extends b6 {
    private String typeName;
    public GenericGeometry(String typeName) { this.typeName = typeName; }
    public String nodeName() { return typeName; }
}
