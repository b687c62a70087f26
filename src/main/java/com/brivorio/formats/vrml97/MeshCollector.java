/*
 * Gathers shape geometry from a VRML97 scene into shared vertex and texture-coordinate arrays plus
 * a list of FaceGroup records, then writes them out as one mesh. Each collect call reads one shape
 * and resolves its material ID. For indexed face sets it validates, triangulates and compacts the
 * index into 4-slot records (three vertex indices and -1), remaps the normal and texture indices
 * to match, and appends the vertices with their running offset. serialize runs after all collect
 * calls: it writes binary verts, maps and faces entries through exporter.writeEntry and emits
 * material group elements into the XML stream, changing the stored vertex arrays in place as it
 * goes.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.diag.Log;
import com.brivorio.formats.Triangulator;
import com.brivorio.formats.Vec3;
import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.b5;
import iicm.vrml.pw.b6;
import iicm.vrml.pw.b7;
import iicm.vrml.pw.b8;
import iicm.vrml.pw.br;
import iicm.vrml.pw.cb;
import iicm.vrml.pw.cd;
import iicm.vrml.pw.ce;
import iicm.vrml.pw.cj;
import iicm.vrml.pw.cl;
import iicm.vrml.pw.cn;
import iicm.vrml.pw.co;
import iicm.vrml.pw.cp;
import iicm.vrml.pw.cq;
import iicm.vrml.pw.ct;
import iicm.vrml.pw.cu;
import iicm.vrml.pw.cz;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////
// MeshCollector class 
//////////////////////////////////////////////////////////////////////
/** MeshCollector collects data in appropriate wrapper object,
    then creates arrayed mesh replacing this data.
*/

public class MeshCollector 
{
    /**
     * Converter that supplies flags, unique entry names, writeEntry, objectCache and the shared
     * empty-maps sourceName.
     */
    private Vrml97Converter exporter = null;
    /**
     * May be null; when set, serialize applies its matrices to every vertex and collect advances
     * its named ancestor's index by each shape's face count.
     */
    private TransformNode transform = null;
    /**
     * Resolves a material ID from material and texture, and records backface rendering for
     * non-solid face sets.
     */
    private MaterialsCollector materials = null;

    // information passed to constructor
  public MeshCollector(Vrml97Converter _exporter, TransformNode _transform, MaterialsCollector _materials) 
    {
        exporter = _exporter;
        transform = _transform;
        materials = _materials;
    }
    
    /**
       Gets this _shape object into coordinate array and coordinate indices
    */
    public void collect( br shape ) throws IOException {
        // A null geometry returns before any state changes: no face group is added and no counter
        // moves.
        b6 geometry = (b6)shape.geometry.node;
        if( geometry == null ) return;
            
        int nc = 0;
        int ic[] = null;
        ce faceSet = null;
        // For a ce the coordinate index is read first, so a shape with an empty coordIndex returns
        // before the material lookup and before objName is overwritten.
        if( geometry instanceof ce ) {
            faceSet = (ce)geometry;
            faceSet.creaseAngle.getValue();
            // Coordinate indices
            nc = faceSet.coordIndex.getValueCount();
            ic = faceSet.coordIndex.getValueCopy();
            if (nc == 0) return;
        }
    
        // Only the last collected shape's name survives; serialize passes it to SmoothingGroups.
        objName = shape.objname;

        // -------- Material --------
        ct material = null;
        cu texture = null;
        TextureTransform textureTransform = null;

        // Appearance is optional; material and texture then stay null and getMatID receives nulls.
        if( shape.appearance != null && shape.appearance.node!=null) {
            cq app = (cq)shape.appearance.node;
            material = (ct)app.material.node;
            texture = (cu)app.texture.node;
            cz xform = (cz)app.textureTransform.node;
            // Built only when a transform node exists; it is applied later to the texture
            // coordinates in place.
            if( xform != null ) textureTransform = new TextureTransform(xform);
        }

        // Resolved for every geometry kind, so primitives and skipped geometry still reach the
        // material collector.
        String matID = materials.getMatID(material, texture);
        
        // -------- Geometry --------
        int nFaces = 0;
        if( geometry instanceof ce ) {
            // -------- Issue color --------
            float colr[] = null;
            // colr stays null unless both the color node and its color field are present, and null
            // selects the plain FaceGroup below.
            if (faceSet.color != null && faceSet.color.node != null) {
                if( ((cl)faceSet.color.node).color != null ) {
                    colr = ((cl)faceSet.color.node).color.getValueCopy();
                }
            }

            // -------- Output data --------
            if( !faceSet.solid.getValue() ) {
                // Backface state is keyed by matID, so it covers every shape that shares this
                // material.
                materials.setBackface(matID);
            }

            // vert below is flattened x,y,z, so its length is 3 * totalCoords.
            cd point = ((cn)faceSet.coord.node).point;

            int totalCoords = point.getValueCount();
            float vert[] = point.getValueCopy();

            // Sanity check before any other index operations

            if (!isIndexValid( ic, vert.length/3 )) {
                // Reached when any entry other than -1 lies outside 0 to vert.length/3 - 1; the
                // shape is dropped without a face group or face count.
                System.out.println("**************** Incorrect mesh has been ignored ******************");
                return;
            }

            // Append a terminating -1 if the coordinate index lacks one

            ic = ensureTerminated( ic, nc );

            // After ensureTerminated, [0,1,2,-1,2,3,0,-1] passes as two triangles, while a quad
            // [0,1,2,3,-1] fails on its fourth slot and is triangulated.
            boolean wasTriangular = isTriangular(ic);

            // Triangulate if the mesh is not already triangular
            int[] polygonVertices = null;
            int[] origIndices = null;
            Vector polygons = null;
            // Per-face colors are dropped for triangulated meshes because the color-grouping path
            // below depends on the original face order.
            if (!wasTriangular) {
                if (colr != null) {
                    System.err.println("Color indices in mesh are not supported now for non-triangular meshes");
                    colr = null;
                }

                // The unmodified index is kept so IndexRemapper can map normal and texture indices
                // from the original polygons to the new triangles.
                origIndices = new int[ic.length]; // backup for remapping of indices that follow original vertex index list
                System.arraycopy(ic, 0, origIndices, 0, ic.length); 

                // perform triangulation
                Triangulator meshBuilder = 
                    new Triangulator(ic, vert);
                // Returns flat vertex triples, three entries per triangle, with no separators.
                int[] newIndex = meshBuilder.triangulate();

                // generate replacement index
                ic = new int[newIndex.length/3*4];
                // Repacks triples into 4-slot records: newIndex [0,1,2,0,2,3] becomes ic
                // [0,1,2,-1,0,2,3,-1], the layout isTriangular, flipWinding and serialize expect.
                for (int i = 0; i < newIndex.length/3; i++) {
                    ic[4*i  ] = newIndex[3*i  ];
                    ic[4*i+1] = newIndex[3*i+1];
                    ic[4*i+2] = newIndex[3*i+2];
                    ic[4*i+3] = -1; // we need to provide -1 separator if we change the count of indices!
                }

                // fixup total # of indices, backup of new list for index remapping
                nc = ic.length;
                // The triangulator's polygon list tells IndexRemapper which original polygon each
                // triangle came from.
                polygons = meshBuilder.getPolygons();
                // Snapshot taken before compactVertices renumbers ic in place, so the texture
                // fallback below keeps the original vertex numbering that matches the texture
                // coordinate list.
                polygonVertices = new int[ic.length];
                System.arraycopy(ic, 0, polygonVertices, 0, ic.length); 
            }
            // A triangular mesh gets the same pre-compaction snapshot.
            if (polygonVertices == null) polygonVertices = ic.clone();

            // Each face occupies four slots, so 8 entries give 2 faces.
            nFaces = ic.length/4;

            // -------- Data for each face --------

            int iNormal[] = null;
            float normal[] = null;

            // smoothing group index
            int smgr[] = null;

            // Normals are read only when smoothing groups are enabled and the face set has a
            // normal node.
            if( smgr == null && exporter.generateSmoothingGroups && faceSet.normal != null && faceSet.normal.node != null ) {
                cd cdv = ((co)faceSet.normal.node).vector;
                if (cdv != null) {
                    normal = cdv.getValueCopy();
                    iNormal = null;
                    if( faceSet.normalIndex != null ) iNormal = faceSet.normalIndex.getValueCopy();
                    // An absent or empty normalIndex falls back to the coordIndex field as stored
                    // in the node, not the terminated or triangulated ic.
                    if( iNormal == null || iNormal.length == 0) iNormal = faceSet.coordIndex.getValueCopy();
                    if (iNormal != null) {

                        if (!wasTriangular) {

                            // triangulation has been done
                            // so use polygon list and remap
                            IndexRemapper remapper = 
                                new IndexRemapper( totalCoords, polygonVertices, origIndices, iNormal, polygons);
                            // An invalid remap aborts collect with an IOException before any
                            // vertex array is appended.
                            iNormal = remapper.remap();
                            if (!remapper.isValid()) throw new IOException("Invalid geometry data");
                        }
                    }
                }
            }

            // Rewrites ic in place to the compacted numbering and returns either the same array,
            // when every vertex is used, or a smaller one.
            float[] newVert = compactVertices(vert, totalCoords, ic, nFaces);
            // When compaction happened, totalCoords shrinks to the used count, so addVertexArray
            // records the compacted size and later shapes get offsets past it.
            if (newVert != vert) {
                vert = newVert;
                totalCoords = vert.length/3;
            }

            // Vertices
            int offset = addVertexArray(totalCoords, vert);

            // Texture mapping coordinates
            int cntTexVert=0;
            int tcOffset=0;
            float tv[] = null;
            int ntv = 0;
            int itv[] = null;

            // Texture coordinates and indices are processed only when the appearance has a
            // texture.
            if (texture != null) {
                if (faceSet.texCoord != null && faceSet.texCoord.node != null) {
                    cb cdv = ((cp)faceSet.texCoord.node).point;
                    // cntTexVert counts 2D points, while tv holds cntTexVert * 2 floats.
                    cntTexVert = cdv.getValueCount();
                    tv = cdv.getValueCopy();
                    if (textureTransform != null) {
                        textureTransform.transform(tv);
                    }
                    // Receives the float count, not the point count, and returns the offset in
                    // coordinate pairs.
                    tcOffset = addTexCoordArray(cntTexVert*2, tv);
                }
                // Texture mapping indices
                ntv = faceSet.texCoordIndex.getValueCount();
                itv = faceSet.texCoordIndex.getValueData();
                // The clone is the array that flipWinding and the remapper change afterwards.
                if (itv != null) itv = itv.clone();

                // With texture coordinates but no texture index, each face reuses its vertex
                // indices in the pre-compaction numbering, giving one entry per ic slot so ntv
                // equals nc.
                if (ntv == 0 && cntTexVert > 0) {
                    // texture coordinates without texture indices:
                    // reuse the vertex indices
                    itv = new int[ic.length];
                    System.arraycopy(polygonVertices, 0, itv, 0, ic.length); 
                    ntv = nc;
                }
                else {
                    // On triangular meshes only, a missing texture index falls back to the
                    // coordIndex field.
                    if (texture != null && itv == null && tv != null && wasTriangular) {
                        itv = faceSet.coordIndex.getValueCopy(); // fall back to vertex index to provide missing texture indices
                        ntv = nc;
                    }

                    // Triangulated meshes need their texture index remapped to the new triangles.
                    // point.getValueCount() is used instead of totalCoords because compaction may
                    // have reduced totalCoords.
                    if (texture != null && ntv > 0 && itv != null && !wasTriangular) {

                        // triangulation has been done
                        // so use polygon list and remap, now remap texture index
                        IndexRemapper remapper = 
                            new IndexRemapper( point.getValueCount(), polygonVertices, origIndices, itv, polygons);
                        itv = remapper.remap();
                        if (!remapper.isValid()) throw new IOException("Invalid geometry data");
                        ntv = nc;
                    }
                }
            }

            // Texture and vertex indices must have the same length; for example, 8 texture entries
            // against 12 vertex entries throws.
            if (ntv != 0 && nc != ntv) {
                throw new IOException("Invalid geometry data");
            }

            // With ccw false, slots 1 and 2 of each record are swapped: [0,1,2,-1] becomes
            // [0,2,1,-1], and texture records are swapped the same way so they stay aligned.
            if( !faceSet.ccw.getValue() ) {
                flipWinding(ic);
                if (itv != null) {
                    flipWinding(itv);
                }
            }

            // Color index
            // ColorIndex is special case: one draw can be
            // denoted by several different material/texture combination

            if( colr != null ) {
                // Without a colorIndex, faces cycle through the colors. For 5 faces and 2 colors
                // (6 floats) this gives 0,1,0,1,0; Math.max prevents a modulo by zero when fewer
                // than 3 floats exist.
                int iColor[] = faceSet.colorIndex.getValueData();
                if( iColor == null ) {
                    // no colorIndex: the colours follow the faces in order
                    iColor = new int[nFaces];
                    for( int i = 0; i < nFaces; i++ ) iColor[i] = i % Math.max(1, colr.length/3);
                }

                if( iColor != null ) {
                    // Parts are looked up by shape in the exporter's cache and passed with the
                    // indices to MaterialGrouper.rearrange.
                    Vector parts = (Vector)exporter.objectCache.get(shape);

                    MaterialGrouper.rearrange(iColor, parts, ic, iNormal, itv);
                }
                // The group arrays are fetched through static calls straight after rearrange and
                // stored with this face group. In serialize, a non-null materialIDs on any group
                // turns off sorting and group merging.
                faceGroups.add(new FaceGroup(
                                            matID,
                                            MaterialGrouper.getGroups (),
                                            MaterialGrouper.getGroupCounts (),
                                            nFaces, // ncoords
                                            ic,     // icoords
                                            itv,    // itcoords
                                            smgr,   // smoothingGroups
                                            iNormal, // normal indices
                                            normal,  // normals values
                                            offset, // vertex offset
                                            tcOffset // texture offset
                                            ));
            }
            else {
                // smgr is null here, so the smoothing group for these faces comes from serialize.
                faceGroups.add(new FaceGroup(
                                            matID,
                                            nFaces, // ncoords
                                            ic,     // icoords
                                            itv,    // itcoords
                                            smgr,   // smoothingGroups
                                            iNormal, // normal indices
                                            normal, // normal values
                                            offset, // vertex offset
                                            tcOffset // texture offset
                                            ));
            }

        }
        else if( geometry instanceof b8 ) {
            // Each primitive builds its own vertices and indices. Its vertex array is appended
            // inside the argument list, so the offset comes from the arrays added before it; there
            // are no texture indices and the texture offset is 0.
            CylinderGeometry cg = new CylinderGeometry((b8)geometry);
            faceGroups.add(new FaceGroup(
                                        matID ,
                                        cg.faceCount,
                                        cg.indices,
                                        null,
                                        cg.faceSizes,
                                        null, // normal indices
                                        null, // normal values
                                        addVertexArray( cg.vertexCount, cg.vertices ),
                                        0     // texture offset
                                        ));
            nFaces = cg.faceCount;
        }
        else if( geometry instanceof b7 ) {
            ConeGeometry cg = new ConeGeometry((b7)geometry);
            faceGroups.add(new FaceGroup(
                                        matID ,
                                        cg.faceCount,
                                        cg.indices,
                                        null,
                                        cg.faceTypes,
                                        null,
                                        null,
                                        addVertexArray( cg.vertexCount, cg.vertices ),
                                        0
                                        ));
            nFaces = cg.faceCount;
        }
        else if( geometry instanceof b5 ) {
            // Box and sphere report their face count as triangleCount, which feeds nFaces the same
            // way.
            BoxGeometry cg = new BoxGeometry((b5)geometry);
            faceGroups.add(new FaceGroup(
                                        matID ,
                                        cg.triangleCount,
                                        cg.indices,
                                        null,
                                        cg.faceMasks,
                                        null,
                                        null,
                                        addVertexArray( cg.vertexCount, cg.coords ),
                                        0
                                        ));
            nFaces = cg.triangleCount;
        }
        else if( geometry instanceof cj ) {
            SphereGeometry cg = new SphereGeometry((cj)geometry);
            faceGroups.add(new FaceGroup(
                                        matID ,
                                        cg.triangleCount,
                                        cg.indices,
                                        null,
                                        cg.faceMasks,
                                        null,
                                        null,
                                        addVertexArray( cg.vertexCount, cg.coords ),
                                        0
                                        ));
            nFaces = cg.triangleCount;
        }
        else {
            // Other geometry is only logged; nFaces stays 0, so the counters below are left
            // unchanged.
            Log.whisper( "Skipping: geometry.USE_KEYWORD=USE "+geometry.getClass() );
        }
        // update exporter indices depending on size of geometry
        this.faceCount += nFaces;
        // faceCount totals faces over all collect calls, and the named ancestor, when one exists,
        // has its index advanced by the same amount.
        if (transform != null && transform.findNamedAncestor() != null) {
            transform.findNamedAncestor().index += nFaces;
        }
    }

    /** Checks whether coordinate index is triangular 
     */
    private boolean isTriangular(int[] index) {
        // Each 4-slot record must be three non-negative indices followed by -1, or four zeros; any
        // other record means the index needs triangulation.
        for (int i = 0; i < index.length; i+=4) {
            if (!((index[i]   == 0 && index[i+1] == 0 && index[i+2] == 0 && index[i+3] == 0) || // it is OK to have filler zeros in unused space
                  (index[i] >= 0 && index[i+1] >= 0 && index[i+2] >= 0 && index[i+3] == -1)) ) {
                return false;
            }
        }
        return true;
    }

    /** Verifies that all vertices are within valid range 
     */
    private boolean isIndexValid(int[] index, int xyzLength) {
        // xyzLength is a vertex count and -1 separators are allowed. With 4 vertices, an entry of
        // 4 or -2 makes the index invalid.
        for (int i = 0; i < index.length; i++) {

            if (index[i] != -1 && (index[i] < 0 || index[i] >= xyzLength) ) {
                return false;
            }
        }
        return true;
    }

    /** Ensures that coordinate index is ending with -1 
     */
    private int[] ensureTerminated(int[] polys, int nc) {
        // Always returns a new array, so the caller's copy is never changed. nc must be at least
        // 1, which collect ensures by returning on an empty index; [0,1,2] becomes [0,1,2,-1].
        boolean wasPatched = false;
        int[] newpolys;
        if (polys[nc-1] != -1) {
            wasPatched = true;
            newpolys = new int[nc+1];
        }
        else {
            newpolys = new int[nc];
        }
        System.arraycopy(polys, 0, newpolys, 0, nc);
        if (wasPatched) {
            newpolys[nc] = -1;
        }
        return newpolys;
    }

    /** If IndexedFaceSet has ccw = FALSE we flip order of vertices */
    private void flipWinding(int[] index) {
        // Works on whole 4-slot records only; any trailing entries beyond a multiple of four are
        // left as they are.
        for (int i = 0; i < (index.length/4); i++) {
            int tmp = index[4*i+1];
            index[4*i+1] = index[4*i+2];
            index[4*i+2] = tmp;
        }
    }

    /** Removes vertices not referenced by any face
        and remaps the face indices accordingly.
    */
    private float[] compactVertices(float[] xyz, int vcount, int[] face, int fcount) {
        // detect used xyz entries
        boolean[] used = new boolean[vcount];
        // Only the first three slots of each record are read, so separators never index used.
        // Example: vcount 5 with faces using 0, 2 and 4 maps 0 to 0, 2 to 1 and 4 to 2, giving a
        // 9-float array.
        for (int f = 0; f < fcount; f++) {
            used[face[4*f  ]] = true;
            used[face[4*f+1]] = true;
            used[face[4*f+2]] = true;
        }

        // build reindexing array
        int usedCount = 0;
        int[] map = new int[vcount];
        for (int i = 0; i < vcount; i++) {
            if (used[i]) map[i] = usedCount++;
        }

        // bail if all vertices have to be exported
        if (usedCount == vcount) return xyz;

        // build new vertex array
        float[] newXYZ = new float[usedCount*3];
        // m counts the vertices copied so far; it ends equal to usedCount.
        int m = 0;
        for (int i = 0; i < vcount; i++) {
            if (used[i]) {
                newXYZ[3*m  ] = xyz[3*i  ];
                newXYZ[3*m+1] = xyz[3*i+1];
                newXYZ[3*m+2] = xyz[3*i+2];
                m++;
            }
        }

        // remap vertex indices
        for (int f = 0; f < fcount; f++) {
            // Face indices are rewritten in place, so the caller's ic now refers to the compacted
            // array.
            face[4*f    ] = map[face[4*f  ]];
            face[4*f + 1] = map[face[4*f+1]];
            face[4*f + 2] = map[face[4*f+2]];
        }

        return newXYZ;
    }
    

    /**
     * Must run once, after every collect call, because vertex arrays are negated and transformed
     * in place. An empty collector writes nothing, not even the mesh element.
     */
    public void serialize( XMLOutputStream out ) throws IOException
    {
        // -------- Finish --------
        if( faceGroups.size() == 0 ) return;

        out.openElement("mesh", null);

        // -------- Vertices --------
        beginOutput();
        // uniqueName was just assigned by beginOutput; the vertex bytes are written under that
        // name at endOutput.
        out.writeElement("verts", new Object[] { "src", uniqueName });

        int totalCoords = 0;
        for(int i=0; i<vertexArrays.size(); i++) {
            float vert[] = (float[])vertexArrays.elementAt(i);
            final int n = ((Integer)vertexCounts.elementAt(i)).intValue();
            // Z negation changes the stored arrays, so the concatenation built later for smoothing
            // groups sees the negated and transformed values.
            if( Vrml97Converter.NEGATE_Z ) {
                for(int j=0; j<n; j++) {
                    vert[j*3+2] = -vert[j*3+2];
                }
            }
            if( transform != null ) {
                for(int j=0; j<n; j++) {
                    // NEW_TRANSFORM selects an in-place multiply by the combined matrix; otherwise
                    // each vertex is rebuilt through a Vec3 with the scale matrix.
                    if( TransformNode.NEW_TRANSFORM ) {
                        transform.combinedMatrix.preMultiply(vert, j*3);
                    }
                    else {
                        Vec3 v = new Vec3( vert[j*3+0], vert[j*3+1], vert[j*3+2] );
                        v = transform.scaleMatrix.preMultiply(v);
                        vert[j*3+0] = v.x;
                        vert[j*3+1] = v.y;
                        vert[j*3+2] = v.z;
                    }
                }
            }
            writeFloats(n*3, vert);
            // totalCoords ends as the number of vertices written, used for the index sanity checks
            // below.
            totalCoords += n;
        }
        endOutput();

        // -------- Texture map coordinates --------
        if( texCoordCount > 0 ) {
            beginOutput();
            out.writeElement("maps", new Object[] { "src", uniqueName });
            for(int i=0;i<texCoordArrays.size();i++) {
                float tvert[] = (float[])texCoordArrays.elementAt(i);
                final int ntc = ((Integer)texCoordCounts.elementAt(i)).intValue();
                writeFloats(ntc, tvert);
            }
            endOutput();
        }
        else if( exporter.sourceName == null ) {
            beginOutput();
            out.writeElement("maps", new Object[] { "src", uniqueName });

            this.output.writeInt(0); // no coordinate
            this.output.writeInt(0); // no indices
            // empty texture vertex array will be referred by
            // all faces using mesh without maps
            endOutput();
             exporter.sourceName = uniqueName;
        }
        else {
            out.writeElement("maps", new Object[] { "src", exporter.sourceName });
        }

        // -------- Triangles --------
        FaceGroup sortedGroups[] = new FaceGroup[faceGroups.size()];
        faceGroups.toArray( sortedGroups );

        // do not sort if colors are written !!!
        // otherwise can't calculate groups
        boolean hasColorIndices = false;
        // A single group with color groups turns on the per-group output path for the whole mesh.
        for(int i=0; i<sortedGroups.length; i++ ) {
            if( sortedGroups[i].materialIDs != null ) {
                hasColorIndices = true;
                break;
            }
        }
        // Sorting by material, shorter IDs first and equal lengths by string order (so "m9"
        // precedes "m10"), makes groups with the same material adjacent for the run merging below.
        if( !hasColorIndices )
            Arrays.sort( sortedGroups,
                         new java.util.Comparator() {
                                 public int compare(Object a, Object b) {
                                     String mata = ((FaceGroup)a).materialID;
                                     String matb = ((FaceGroup)b).materialID;
                                        
                                     if( mata.length()==matb.length() )
                                         return mata.compareTo( matb );
                                     else if( mata.length() < matb.length() )
                                         return -1;
                                     return 1;
                                 }
                             }
                           );
        beginOutput();
        out.openElement("faces", new Object[] { "src", uniqueName, "ord", "7" });
        String prevID = "";
        int nc = 0;
        if( faceGroups.size() > 0 ) { 
            // do not crash on 0-length face groups
            prevID = sortedGroups[0].materialID;
            nc = 0;
        }

        // -------- Write face descriptions --------
        int[] smgr = null;
        int smgri = 0;

        // -------- Associate vertex array with the faces --------
        float vert[] = null;
        // All vertex arrays, already negated and transformed, are joined in collect order into one
        // array for SmoothingGroups.
        int count2 =0;
        for(int i=0; i<vertexArrays.size(); i++) {
            float vert2[] = (float[])vertexArrays.elementAt(i);
            count2 += vert2.length;
        }
        vert = new float[count2];
        count2 =0;
        for(int i=0; i<vertexArrays.size(); i++) {
            float vert2[] = (float[])vertexArrays.elementAt(i);
            System.arraycopy( vert2, 0, vert, count2, vert2.length );
            count2 += vert2.length;
        }

        boolean hasNormal = false;

        // compute smoothing groups from the combined vertex data
        if( exporter.generateSmoothingGroups ) {
            // hasNormal is still false here, so the last argument is true.
            SmoothingGroups smg = 
                new SmoothingGroups(this.objName, sortedGroups, vert, 
                                     exporter.isCAD(), !hasNormal);

            smgr = smg.getSmoothingGroups();

            // After welding, the group list from replaceGroupFaces replaces the one from
            // getSmoothingGroups.
            if( smgr != null && smg.hasBeenWelded() ) {
                smgr = smg.replaceGroupFaces();
            }
        }
        // Each face writes three vertex indices, three texture indices and one smoothing group
        // value, as ints.
        for(int j=0;j<sortedGroups.length;j++) {
            FaceGroup faceGroup = sortedGroups[j];

            // Face for each group
            for(int i=0; i<faceGroup.faceCount;i++) {
                // -------- Face itself --------

                // Sanity check for offending indices 
                if( faceGroup.faces[i*4] >= totalCoords )
                    System.out.println("totalCoords="+totalCoords+" invalid vertex number = "+faceGroup.faces[i*4]);

                if( faceGroup.faces[i*4+1] >= totalCoords )
                    System.out.println("totalCoords="+totalCoords+" invalid vertex number = "+faceGroup.faces[i*4+1]);

                if( faceGroup.faces[i*4+2] >= totalCoords )
                    System.out.println("totalCoords="+totalCoords+" invalid vertex number = "+faceGroup.faces[i*4+2]);

                // Negating Z mirrors the mesh, so the first two indices are swapped to keep the
                // face orientation: record [4,5,6,-1] is written 5,4,6. A negative index means the
                // record was not a triangle.
                if( Vrml97Converter.NEGATE_Z ) {
                    int index;
                    this.output.writeInt(index = faceGroup.faces[i*4+1]);
                    if (index < 0) throw new IOException("Polygons are not triangles, can't import this VRML scene"); 
                    this.output.writeInt(index = faceGroup.faces[i*4+0]);
                    if (index < 0) throw new IOException("Polygons are not triangles, can't import this VRML scene");
                    this.output.writeInt(index =  faceGroup.faces[i*4+2]);
                    if (index < 0) throw new IOException("Polygons are not triangles, can't import this VRML scene");
                }
                else {
                    int index;
                    this.output.writeInt(index = faceGroup.faces[i*4+0]);
                    if (index < 0) throw new IOException("Polygons are not triangles, can't import this VRML scene");
                    this.output.writeInt(index = faceGroup.faces[i*4+1]);
                    if (index < 0) throw new IOException("Polygons are not triangles, can't import this VRML scene"); 
                    this.output.writeInt(index = faceGroup.faces[i*4+2]);
                    if (index < 0) throw new IOException("Polygons are not triangles, can't import this VRML scene"); 
                }


                // -------- Texture coordinates --------
                if( faceGroup.texFaces != null && i*4+2 < faceGroup.texFaces.length ) {
                    // Texture indices follow the same swap; a group without them, or with too few,
                    // writes zeros instead.
                    if( Vrml97Converter.NEGATE_Z ) {
                        this.output.writeInt(faceGroup.texFaces[i*4+1]);
                        this.output.writeInt(faceGroup.texFaces[i*4+0]);
                        this.output.writeInt(faceGroup.texFaces[i*4+2]);
                    }
                    else {
                        this.output.writeInt(faceGroup.texFaces[i*4+0]);
                        this.output.writeInt(faceGroup.texFaces[i*4+1]);
                        this.output.writeInt(faceGroup.texFaces[i*4+2]);
                    }
                }
                else {
                    this.output.writeInt(0);
                    this.output.writeInt(0);
                    this.output.writeInt(0);
                }

                // -------- Smoothing group --------
                if( faceGroup.smoothingGroups != null ) {
                    // Priority order: the group's own smoothing groups, then the computed list
                    // consumed in order across all groups through smgri, then the constant 1.
                    this.output.writeInt(faceGroup.smoothingGroups[i]);
                }
                else if( smgr != null ) {
                    int gr = smgr[smgri++];
                    this.output.writeInt(gr);
                }
                else {
                    this.output.writeInt(1);
                }
            }

            // -------- Output associated groups --------
            if( hasColorIndices ) {
                // With color groups present, each FaceGroup writes its own group elements and the
                // material runs below are skipped.
                faceGroup.writeGroups(out);
            }
            else {
                // -------- Group --------
                if( faceGroup.materialID.equals(prevID) ) {
                    // Groups with the same material add to one run, and a run is written only when
                    // the material changes. Groups A(10), A(5), B(3) give group A with count 15
                    // when B arrives, and B with count 3 after the loop.
                    nc += faceGroup.faceCount;
                }
                else {
                    Object[] attrs = new Object[] { 
                                                    "material", prevID,
                                                    "count",    new Integer(nc),
                                                    "s",        "1"
                    };
                    out.writeElement("group", attrs);

                    prevID = faceGroup.materialID;
                    nc = faceGroup.faceCount;
                }
            }
        }

        // -------- Output last group --------
        if( faceGroups.size() > 0 && !hasColorIndices ) {
            // Writes the final run, which the loop never emits.
            Object[] attrs = new Object[] { 
                                            "material", prevID,
                                            "count",    new Integer(nc),
                                            "s",        "1"
            };
            out.writeElement("group", attrs);
        }
        endOutput();

        // -------- Finish --------
        out.closeElement();

        // Closes the mesh element; the preceding closeElement closed faces.
        out.closeElement();
    }

    ////////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////////

  private int vertexCount = 0;
    // coordinates and texture map coordinates
    // are organized in arrays
    // each face or colored-textured face group of face set
    // can refer to the same array
    // +-------------+---------------+-------------+
    // |array1       |array1         |array1       |
    // +-------------+---------------+-------------+
    // face1         groupA          groupB        
  private Vector vertexArrays = new Vector();
  /**
   * Parallel to vertexArrays, holding each array's size in vertices, which addVertexArray sums
   * into offsets.
   */
  private Vector vertexCounts = new Vector();

    /**
     * Total texture-coordinate floats over all arrays; a value of 0 selects the shared empty maps
     * entry in serialize.
     */
    private int texCoordCount = 0;
  private Vector texCoordArrays = new Vector();
  /**
   * Sizes are stored in floats, not pairs.
   */
  private Vector texCoordCounts = new Vector();

    /**
     * Faces collected so far, summed over all collect calls.
     */
    private int faceCount = 0;

    /**
     * FaceGroup records in collect order; serialize may reorder them by material.
     */
    private Vector faceGroups = new Vector();

    ////////////////////////////////////////////////////////////
    // output context for single arrayed object
    private String uniqueName; 
    /**
     * One output context at a time: beginOutput replaces buffer and output, so each beginOutput
     * must be closed by endOutput before the next one.
     */
    private ByteArrayOutputStream buffer; 
    private DataOutputStream output;

    /**
     * Set by collect and passed to SmoothingGroups in serialize.
     */
    private String objName;
    
    /**
     * The offset is the sum of earlier vertex counts: with arrays of 8 and 24 vertices already
     * stored, the next array starts at 32. The array is stored by reference.
     */
    private int addVertexArray(int nc, float vert[]) {
        int offset=0;
        for(int i=0;i<vertexArrays.size();i++) {
            int n = ((Integer)vertexCounts.elementAt(i)).intValue();
            offset += n;
        }
        vertexArrays.addElement(vert);
        vertexCounts.add(new Integer(nc));
        vertexCount += nc;
        return offset;
    }

    /**
     * Stored counts are floats, so offsets are halved into coordinate pairs: an earlier 10-float
     * array puts the next array at offset 5.
     */
    private int addTexCoordArray(int ntc, float tcoord[]) {
        int offset=0;
        for(int i=0;i<texCoordArrays.size();i++) {
            float v[] = (float[])texCoordArrays.elementAt(i);
            int n = ((Integer)texCoordCounts.elementAt(i)).intValue();
            offset += n/2; // texcoords are 2d!
        }
        texCoordArrays.addElement(tcoord);
        texCoordCounts.add(new Integer(ntc));
        texCoordCount += ntc;
        return offset;
    }
    
    /**
     * Compares the first n floats for exact equality.
     */
    private boolean prefixEquals(int n, float[] a, float[] b) {
        for(int i=0; i<n; i++) {
            if( a[i] != b[i] ) return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////
    // Output
    ////////////////////////////////////////////////////////////
    private void beginOutput() throws IOException {
        // Each entry gets a new unique name, which the XML element written next refers to.
        uniqueName = exporter.getUniqueName();
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream( buffer );
    }
    /**
     * DataOutputStream writes each float as four big-endian bytes.
     */
    private void writeFloats(int n, float[] floats) throws IOException {
        for( int i=0; i<n; i++ ) {
            this.output.writeFloat( floats[i] );
        }
    }
    /**
     * Writes n ints, four big-endian bytes each.
     */
    private void writeInts(int n, int[] ints ) throws IOException {
        for( int i=0; i<n; i++ ) {
            this.output.writeInt( ints[i] );
        }
    }
    /**
     * The stream is closed before its bytes are taken, then handed to the exporter under the name
     * that beginOutput assigned.
     */
    private void endOutput() throws IOException {
        this.output.close();
        exporter.writeEntry(uniqueName, buffer.toByteArray());
    }
}
