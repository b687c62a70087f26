/*
 * Encodes every face of one material into the coder's bitstream by walking triangles across shared
 * edges. encodeFaces collects unencoded faces of the material into the corners table, then calls
 * encodeComponent until the table is empty. encodeComponent repeats three steps until no next
 * corner is left: encodeCorner writes the face, emitTriangle moves it into builtCorners, and
 * advanceCorner picks a neighbor or a stored edge. advanceCorner sets shared fields (prevCorner,
 * prevTag, splitLeft, hasLeftBuilt, hasRightBuilt, leftTriangle, rightTriangle, edgeIndex) that
 * the next encodeCorner call turns into the face tag. Each prediction is chosen by first running
 * the encoders with write false to measure costs, then once more with write true.
 */
package com.brivorio.compress;

public class FaceGroupEncoder {

  /** Set true for UVTextured meshes; false when there are no textures involved. */
  private boolean hasAttributes = false;

  /**
   * When true, the tag cost is zeroed during estimation (write false), so candidates compete on
   * data bits only. It starts false and is only read in this class.
   */
  private boolean estimateOnly = false;

  /**
   * Supplies the mesh, bit writing and estimation, logging, and the vertex and texture histories
   * used for back references.
   */
  private MeshEncoder coder;

  /** The material group being encoded. */
  private int material;

  /** The unprocessed triangles in the current component (all of same material). */
  private TriangleTable corners;

  /**
   * The triangles already encoded in the current component (all of same material). The triangles are
   * from the current component only.
   */
  private TriangleTable builtCorners;

  /** The corner the current triangle was reached from, -1 for none. */
  private long prevCorner;

  /**
   * Base tag for the next face: 0 when it is reached across the left edge, 8 across the right
   * edge, 16 when it is resumed from a stored edge. encodeCorner uses 24 instead when prevCorner
   * is -1.
   */
  private int prevTag;

  /** True when the current triangle splits the mesh into two components. */
  private boolean splitLeft;

  /** True when the current triangle partially encloses the component from the left. */
  private boolean hasLeftBuilt;

  /** True when the current triangle partially encloses the component from the right. */
  private boolean hasRightBuilt;

  /** Index of the triangle in the enclosed component. */
  private int rightTriangle;

  /** Index of the triangle in the enclosed component. */
  private int leftTriangle;

  /** The number of faces of the current material. */
  private int vertexCount;

  /** The smoothing group of the component. */
  private int smoothingGroup = 0;

  /**
   * Index of the edge between the current triangle and the left triangle of the previous triangle.
   * 0 if no need to store edge index.
   */
  private int edgeIndex = 0;

  private int lastVertex;

  private int minCost = Integer.MAX_VALUE;

  /**
   * Adds up the bits of face tags, edge-index records and absolute vertex back references written
   * with write true. encodeFaces resets it, and it is not part of any return value.
   */
  private int bitCount;

  private int reserved;

  /**
   * Counts emitted triangles across all components and passes, and labels each log entry.
   * encodeFaces does not reset it.
   */
  int faceCount = 0; // count encoded faces

  public FaceGroupEncoder(MeshEncoder coder, int materialIndex, int faceCount) {
    this.coder = coder;
    this.material = materialIndex;
    // Texture attributes are encoded only when the material has at least one texture channel.
    hasAttributes = coder.mesh.nTextPerMaterial[materialIndex] > 0;
  }

  /**
   * Create the table of faces ordered for best encoding performance and encode the faces in this
   * order.
   *
   * @return total bits written
   */
  int encodeFaces() throws Exception {

    bitCount = 0;
    // Holds the number of faces of this material, not a vertex count. It sets how many faces
    // remain and the capacity of both tables.
    this.vertexCount = coder.mesh.faceCountPerMaterial[material];
    // mark all faces as unused
    for (int faceIndex = 0; faceIndex < coder.mesh.getFacesNumber();
        faceIndex++) { // initialize each face as "unused"
      // The marked flag means the face was taken in an earlier pass, so it is cleared for every
      // face before the first pass.
      coder.mesh.faceData[faceIndex].marked = false;
    }

    int bits = 0;
    int remaining = vertexCount; // remaining faces to encode
    // Each pass takes only faces whose three directed edges are not yet in this pass's table. A
    // face that clashes stays unmarked for a later pass. For example, if two faces both contain
    // the directed edge 3→5, the first is taken and the second waits.
    while (remaining > 0) {

      // *******************************************************************************************
      // collect the unprocessed triangles of the current material into corners
      // *******************************************************************************************

      corners = new TriangleTable(vertexCount * 3 * 2); // for building
      // Both tables are rebuilt on every pass, so builtCorners only holds triangles encoded in the
      // current pass. Their capacity is six entries per face of the material.
      builtCorners = new TriangleTable(vertexCount * 3 * 2);

      for (int faceIndex = 0; faceIndex < coder.mesh.getFacesNumber(); faceIndex++) {

        Face face = coder.mesh.faceData[faceIndex];
        if (face.marked) continue;
        if (face.material != material) continue;
        // Don't take faces whose edges are already in the table
        boolean ok = true;
        // Edges are checked in their directed form. Adding a triangle whose directed edge already
        // exists would collide with an existing corner key.
        if (corners.contains(face.v0, face.v1)) ok = false;
        if (corners.contains(face.v1, face.v2)) ok = false;
        if (corners.contains(face.v2, face.v0)) ok = false;
        if (ok) {
          ok = corners.putTriangle(face.v0, face.v1, face.v2, faceIndex);
          if (!ok) {
            System.out.println("MUST NOT BE THE CASE! checkTriangle or putTriangle returns " + ok);
            System.out.println(
                "Triangle excluded " + face.v0 + " " + face.v1 + " " + face.v2);
          }
          // The face is marked and counted even if putTriangle reports failure, so remaining still
          // goes down.
          face.marked = true;
          remaining--;
        }
      }

      // *******************************************************************************************
      // Now encode and remove triangles of current component
      // *******************************************************************************************

      while (corners.getSize() > 0) {
        // Each call encodes one edge-connected part and removes its triangles from corners through
        // emitTriangle. This inner loop therefore ends once the pass's table is empty.
        bits += encodeComponent();
      }
    }
    if (vertexCount > 0) {
    }

    // Sums the encodeCorner results from write-true calls only; estimation calls are not counted.
    return bits;
  }

  /**
   * Encode a connected component (separated mesh-part) of faces of same material.
   *
   * @return bit count
   * @throws Exception
   */
  private int encodeComponent() throws Exception {

    boolean tracking = coder.isTrackingMode();
    // Holds the corners of pending branch edges so traversal can return to them when the current
    // strip runs out. It is sized by the mesh's vertex count.
    EdgeAdjacency edges = new EdgeAdjacency(coder.getMesh().getVerticesNumber());

    int bits = 0;
    // Setting prevCorner to -1 makes the first encodeCorner call use tag 24, which is the start
    // triangle that writes all three vertices.
    prevCorner = -1; //initial empty values
    splitLeft = false;
    hasRightBuilt = true;

    // next code will start with an initial triangle.
    KeyIterator keyIter = new KeyIterator(corners);
    // The first key from the iterator becomes the starting corner of the component.
    long corner = keyIter.next();
    int v0 = corners.getV0(corner);
    int v1 = corners.getV1(corner);

    // If another unencoded triangle uses the reverse edge v1→v0, the start triangle is open on
    // that side. Its corner is stored for later, and hasRightBuilt is cleared. Otherwise
    // hasRightBuilt stays true, so the start flag is 24|4 = 28.
    if (corners.contains(v1, v0)) {
      hasRightBuilt = false;
      edges.add(corners.getCorner(v1, v0));
    }

    if (corner == -1) return 0;

    // encode component ****************************************
    do {
      // encodeCorner must run before emitTriangle because it reads the corner from corners.
      // emitTriangle then moves it to builtCorners, which is where advanceCorner looks it up.
      if (tracking) coder.trackFace(corners.getTriangle(corner));
      bits += this.encodeCorner(prevCorner, corner, true);
      emitTriangle(corner, edges);
      corner = advanceCorner(corner, edges); // get next corner in corners
    } while (corner != -1);
    return bits;
  }

  /** Put the given corner on the builtCorners stack and remove it from list of corners. */
  private void emitTriangle(long corner, EdgeAdjacency edges) {

    int v0 = corners.getV0(corner);
    int v1 = corners.getV1(corner);
    int v2 = corners.getVertex(corner);
    int tr = corners.getTriangle(corner); // index of current face
    // Stored entries for all three sides are dropped, since this triangle is now encoded and
    // cannot be resumed from.
    edges.remove(corners.getCorner(v0, v1));
    edges.remove(corners.getCorner(v1, v2));
    edges.remove(corners.getCorner(v2, v0));
    corners.moveTriangleTo(corner, builtCorners);
    faceCount++;
    // Logs the face using history numbers and the smoothing group that encodeCorner just set for
    // this face.
    coder.recordTestFace(
        coder.vertexHistory.newNumber(v0),
        coder.vertexHistory.newNumber(v1),
        coder.vertexHistory.newNumber(v2),
        coder.mesh.smgrs.element[smoothingGroup]);
  }

  /**
   * Chooses the corner to encode after the triangle just moved to builtCorners, and sets the
   * shared tag fields for it. It returns -1 when neither side has an unencoded neighbor and the
   * edge store is empty.
   */
  private long advanceCorner(long corner, EdgeAdjacency edges) throws Exception {

    // default values
    splitLeft = false;
    hasLeftBuilt = false;
    hasRightBuilt = false;
    leftTriangle = -1;
    rightTriangle = -1;
    edgeIndex = 0;

    long nextCorner = -1;

    // select next corner and traversal definitions
    int v0 = builtCorners.getV0(corner);
    int v1 = builtCorners.getV1(corner);
    int v2 = builtCorners.getVertex(corner);
    int tr = builtCorners.getTriangle(corner); // index of current face

    boolean leftSplit, rightSplit;
    // leftSplit is true when an unencoded triangle holds the directed edge v2→v1, which is the
    // neighbor across side v1-v2. rightSplit checks v0→v2, the neighbor across side v2-v0.
    leftSplit = corners.contains(v2, v1);
    rightSplit = corners.contains(v0, v2);
    if (!(leftSplit || rightSplit)) {
      // At a dead end, traversal resumes from a stored edge. With no stored edge, nextCorner stays
      // -1 and the component ends.
      if (edges.size() > 0) {
        // continue with a stored edge
        nextCorner = edges.peek();
        v0 = corners.getV0(nextCorner);
        v1 = corners.getV1(nextCorner);
        v2 = corners.getVertex(nextCorner);

        // The previous corner is taken as the reverse of the resumed edge, that is, the encoded
        // triangle on its other side. prevTag 16 tells encodeCorner to drop the third prediction
        // vertex.
        prevCorner = corners.getCorner(v1, v0);
        nextCorner = edges.pop(); // return the triple and remove from edge store
        prevTag = 16;

        // Checks whether the remaining two sides of the resumed triangle already border encoded
        // triangles. This decides the built flags and which data encodeCorner writes.
        if (builtCorners.contains(builtCorners.getCorner(v2, v1))) {
          hasLeftBuilt = true;
          leftTriangle = builtCorners.getTriangle(v2, v1);
        }
        if (builtCorners.contains(builtCorners.getCorner(v0, v2))) {
          hasRightBuilt = true;
          rightTriangle = builtCorners.getTriangle(v0, v2);
        }
        // update or remove appropriate nextCorner in edges var.
        if (hasLeftBuilt && !hasRightBuilt) edgeIndex = edges.edgeIndex(false, v1, v2);
        if (!hasLeftBuilt && hasRightBuilt) edgeIndex = edges.edgeIndex(true, v0, v2);
        if (hasLeftBuilt || hasRightBuilt) {
          // Sides that are now closed are removed from the edge store so they are not resumed
          // later.
          edges.remove(builtCorners.getCorner(v1, v2));
          edges.remove(builtCorners.getCorner(v2, v0));
        }
      }
    } else { // now select next corner

      boolean moveLeft = false;

      // splitMode starts as SPLIT_PREFER_LEFT and is not changed in this class, so the left
      // neighbor is taken whenever leftSplit is true.
      if (splitMode != SPLIT_AUTO) {
        if (splitMode == SPLIT_PREFER_LEFT) {
          if (leftSplit) moveLeft = true;
          else moveLeft = false;
        }
        if (splitMode == SPLIT_PREFER_RIGHT) {
          if (rightSplit) moveLeft = false;
          else moveLeft = true;
        }
      } else { // split_mode == SPLIT_AUTO
        if (!leftSplit) moveLeft = false;
        if (!rightSplit) moveLeft = true;
        // Auto mode with both sides open estimates each candidate with write false and compares
        // their bit costs. Ties go left. These trial calls overwrite the shared fields.
        if (rightSplit && leftSplit) { // try both ways and compare costs. More costly in processing
          // **************************** Try left way *************************
          nextCorner = corners.getCorner(v2, v1);
          prevCorner = builtCorners.getCorner(v1, v2);
          int vNew = corners.getVertex(nextCorner);
          prevTag = 0;
          if (builtCorners.contains(builtCorners.getCorner(vNew, v1))) {
            hasLeftBuilt = true;
            leftTriangle = builtCorners.getTriangle(vNew, v1);
          }
          if (builtCorners.contains(builtCorners.getCorner(v2, vNew))) {
            hasRightBuilt = true;
            rightTriangle = builtCorners.getTriangle(v2, vNew);
          }
          if (hasLeftBuilt && !hasRightBuilt) edgeIndex = edges.edgeIndex(false, v1, vNew);
          if (!hasLeftBuilt && hasRightBuilt) edgeIndex = edges.edgeIndex(true, v2, vNew);
          splitLeft = rightSplit;
          int bits1 = encodeCorner(prevCorner, nextCorner, false);
          // found left: encode rightcorner candidate and compare
          // **************************************************************************************
          // **************************** Try right way *************************
          nextCorner = corners.getCorner(v0, v2);
          prevCorner = corners.getCorner(v2, v0);
          vNew = corners.getVertex(nextCorner);
          prevTag = 8;
          if (builtCorners.contains(builtCorners.getCorner(v0, vNew))) {
            hasLeftBuilt = true;
            leftTriangle = builtCorners.getTriangle(v0, vNew);
          }
          if (builtCorners.contains(builtCorners.getCorner(vNew, v2))) {
            hasRightBuilt = true;
            rightTriangle = builtCorners.getTriangle(vNew, v2);
          }
          if (hasLeftBuilt && !hasRightBuilt) edgeIndex = edges.edgeIndex(true, v0, vNew);
          if (!hasLeftBuilt && hasRightBuilt) edgeIndex = edges.edgeIndex(false, v2, vNew);
          splitLeft = leftSplit;
          int bits2 = encodeCorner(prevCorner, nextCorner, false);
          moveLeft = (bits1 <= bits2);
        }
      }

      // Clears the values left by the trial estimates before the chosen move sets them for real.
      splitLeft = false;
      hasLeftBuilt = false;
      hasRightBuilt = false;
      leftTriangle = -1;
      rightTriangle = -1;
      edgeIndex = 0;
      // Moving left, the next triangle lies across v1-v2 and adds vertex vNew. Its other sides,
      // vNew-v1 and v2-vNew, are checked against builtCorners to set the enclosure flags.
      if (moveLeft) {
        nextCorner = corners.getCorner(v2, v1);
        prevCorner = builtCorners.getCorner(v1, v2);
        prevTag = 0;
        int vNew = corners.getVertex(nextCorner);
        if (builtCorners.contains(builtCorners.getCorner(vNew, v1))) {
          hasLeftBuilt = true;
          leftTriangle = builtCorners.getTriangle(vNew, v1);
        }
        if (builtCorners.contains(builtCorners.getCorner(v2, vNew))) {
          hasRightBuilt = true;
          rightTriangle = builtCorners.getTriangle(v2, vNew);
        }
        if (hasLeftBuilt && !hasRightBuilt) edgeIndex = edges.edgeIndex(false, v1, vNew);
        if (!hasLeftBuilt && hasRightBuilt) edgeIndex = edges.edgeIndex(true, v2, vNew);
        if (hasLeftBuilt || hasRightBuilt) {
          edges.remove(builtCorners.getCorner(v1, vNew));
          edges.remove(builtCorners.getCorner(vNew, v2));
        }
        // The right side is still open, so its corner is pushed for later. splitLeft sets bit 1 in
        // the next face tag.
        if (rightSplit) {
          splitLeft = true;
          edges.add(corners.getCorner(v0, v2));
        }
      } else {
        // Moving right mirrors the left case. The next triangle lies across v2-v0, and prevTag is
        // 8.
        nextCorner = corners.getCorner(v0, v2);
        prevCorner = corners.getCorner(v2, v0);
        int vNew = corners.getVertex(nextCorner);
        prevTag = 8;
        if (builtCorners.contains(builtCorners.getCorner(v0, vNew))) {
          hasLeftBuilt = true;
          leftTriangle = builtCorners.getTriangle(v0, vNew);
        }
        if (builtCorners.contains(builtCorners.getCorner(vNew, v2))) {
          hasRightBuilt = true;
          rightTriangle = builtCorners.getTriangle(vNew, v2);
        }
        if (hasLeftBuilt && !hasRightBuilt) edgeIndex = edges.edgeIndex(true, v0, vNew);
        if (!hasLeftBuilt && hasRightBuilt) edgeIndex = edges.edgeIndex(false, v2, vNew);
        if (hasLeftBuilt || hasRightBuilt) {
          edges.remove(builtCorners.getCorner(vNew, v0));
          edges.remove(builtCorners.getCorner(v2, vNew));
        }
        // The left side is still open, so its corner is stored for later and splitLeft marks the
        // branch.
        if (leftSplit) {
          splitLeft = true;
          edges.add(corners.getCorner(v2, v1));
        }
      }
    }
    return nextCorner; // returns -1 when no more faces remain
  }

  /**
   * SPLIT_AUTO picks a side by estimated cost; the prefer modes take the named side whenever its
   * neighbor exists.
   */
  private final int SPLIT_AUTO = 0;
  private final int SPLIT_PREFER_LEFT = 1;
  private final int SPLIT_PREFER_RIGHT = 2;
  private int splitMode = SPLIT_PREFER_LEFT;

  /**
   * Encode (or write to bit counter) the triplet V0-V1-V2. Here the cornerTag(prefix) has to be
   * encoded, together with all additional vertices (eg parallogram) and other attributes. Attributes
   * are encoded dependent on tag.
   */
  private int encodeCorner(long prevCorner, long corner, boolean write) throws Exception {

    // With write false this only returns a cost; with write true it also emits. The output order
    // is: an optional smoothing-group record (tag 25), an optional edge-index record (26), an
    // optional attribute-mismatch tag (27), the face tag, vertex data, then texture data. For
    // example, a face reached on the left (prevTag 0) with the right side still open and the left
    // side built gets flag 0|1|2 = 3.
    int v0 = corners.getV0(corner); // new vertex index
    int v1 = corners.getV1(corner);
    int v2 = corners.getVertex(corner);
    int tr = corners.getTriangle(corner); // index of current face

    int pv0 = -1; // previous vertex index
    int pv1 = -1;
    int pv2 = -1;
    int ptr = -1; // previous triangle index

    Face face = coder.mesh.faceData[tr];
    int tag = 0;
    int bits = 0;
    // The comparison uses the group of the last face this method saw, before the field is
    // overwritten. A group record is therefore written only when the group changes.
    boolean newSmoothingGroup = (face.smgrIndex != smoothingGroup);
    boolean theSameTV = false;
    
    if (write) coder.markBits();

    smoothingGroup = face.smgrIndex;
    if (newSmoothingGroup) { // write new smoothing group, when necessary
      bits += coder.encodeFaceTag(25, write);
      bits += coder.encodeData(smoothingGroup, write); 
      if (write) {
        coder.logTag(faceCount, 25, false, false, false);
        coder.logInt(smoothingGroup);
        coder.logBits();
      }
      if (write) coder.markBits();
    }

    if (edgeIndex > 0) {
      bits += coder.encodeFaceTag(26, write);
      bits += coder.encodeData(edgeIndex, write);
      coder.logTag(faceCount, 26, false, false, false);
      coder.logInt(edgeIndex);
      coder.logBits();
      if (write) coder.markBits();
      // Setting edgeIndex to -1 ensures the record is written for one face only; a later
      // advanceCorner call may set it again.
      edgeIndex = -1;
      if (write) bitCount += bits;
    }
    
    if (prevCorner == -1) tag = 24;
    else tag = prevTag;

    // create one or more flags
    int flag = tag;
    if (splitLeft) flag |= 1;
    if (hasLeftBuilt) flag |= 2;
    if (hasRightBuilt) flag |= 4;
     

    // vertices and triangle of the previous corner
    pv0 = builtCorners.getV0(prevCorner);
    pv1 = builtCorners.getV1(prevCorner);
    pv2 = builtCorners.getVertex(prevCorner);
    ptr = builtCorners.getTriangle(prevCorner); // index of previous face

    // check vertices with tv pointers both only for left and right
    if (prevCorner != -1 && hasAttributes && FaceDecoder.attributesEnabled) {
        theSameTV = hasMatchingEdgeAttributes(coder.mesh.faceData[ptr], pv0, pv1, face, v0, v1);
        if (theSameTV && hasLeftBuilt) theSameTV = theSameTV && hasMatchingVertexAttributes(coder.mesh.faceData[leftTriangle], v2, face, v2);
        if (theSameTV && hasRightBuilt) theSameTV = theSameTV && hasMatchingVertexAttributes(coder.mesh.faceData[rightTriangle], v2, face, v2);
        if (!theSameTV) {
          bits += coder.encodeFaceTag(27, write);
          if (write) {
            coder.logTag(faceCount, 27, false, false, false);
            coder.logBits();
          }
        }
    }

    if (write) {
      coder.logTag(faceCount, tag, splitLeft, hasLeftBuilt, hasRightBuilt);
    }
    bits += coder.encodeFaceTag(flag, write);
    if (write) bitCount += bits;

    // initial triangle: all three vertices are encoded
    if (tag == 24) {
      // Start triangle: v0 has no reference, v1 is predicted from v0, and v2 from v0 and v1. The
      // parallelogram is never available here.
      bits += encodeVertexPrediction(face, -1, -1, -1, v0, write);
      bits += encodeVertexPrediction(face, v0, -1, -1, v1, write);
      bits += encodeVertexPrediction(face, v0, v1, -1, v2, write);
    }

    // no enclosed side: only the new vertex is encoded
    else if (!hasLeftBuilt && !hasRightBuilt) {
      // Only the new vertex v2 is coded. After a resume (prevTag 16) the third reference is -1,
      // which rules out the parallelogram. When either side is built, no position is written.
      bits += encodeVertexPrediction(face, pv0, pv1, (prevTag == 16) ? -1 : pv2, v2, write);
    }

    // do attribute prediction -------------------------------------------
    if (hasAttributes) {
      int[] tv0 = getAttributeValues(face, v0);
      int[] tv1 = getAttributeValues(face, v1);
      int[] tv2 = getAttributeValues(face, v2);

      int tvertex;
      int textureCount = coder.mesh.nTextPerMaterial[face.material];
      // Each texture channel is coded separately, using that channel's entry in the per-vertex
      // index arrays.
      for (int ch = 0; ch < textureCount; ch++) {// for all texture channels
        if (tag == 24) { // no previous data available in startface
          bits += encodeAttribute(ptr, ch, -1, -1, -1, tv0[ch], write);
          bits += encodeAttribute(ptr, ch, tv0[ch], -1, -1, tv1[ch], write);
          bits += encodeAttribute(ptr, ch, tv0[ch], tv1[ch], -1, tv2[ch], write);
        }
        else {
          // do identical texturecheck and encode.
          Face prevFace = coder.mesh.faceData[ptr];
          int[] tpv0 = getAttributeValues(prevFace, pv0);
          int[] tpv1 = getAttributeValues(prevFace, pv1);
          int[] tpv2 = getAttributeValues(prevFace, pv2);
          tvertex = tpv2[ch];

          // Tag 27 was written in this case, so all three current vertices are coded against the
          // previous face's indices.
          if (!theSameTV) { // encode attribute values of all three vertices
            bits += encodeAttribute(ptr, ch, tpv0[ch], tpv1[ch], tvertex, tv0[ch], write);
            bits += encodeAttribute(ptr, ch, tpv0[ch], tpv1[ch], tvertex, tv1[ch], write);
            bits += encodeAttribute(ptr, ch, tpv0[ch], tpv1[ch], tvertex, tv2[ch], write);
          } else { // only the current vertex, when no side is enclosed
            if (!(hasRightBuilt || hasLeftBuilt)) {
              if (prevTag == 16) tvertex = -1;
              bits += encodeAttribute(ptr, ch, tpv0[ch], tpv1[ch], tvertex, tv2[ch], write);
            }
          }
        }
      }
    } // end texture prediction
    
    coder.logBits();
    return bits;
  }

  //******************************* Attributes Coding  ***************************
  private int encodeAttribute(int tr, int ch, int v0, int v1, int v2, int vertexNo, boolean writeData)
      throws Exception {

    // A texture index already in texHistory becomes a back reference, using whichever is cheaper:
    // its history number (cid 4) or its distance from the end (cid 5). A new index competes among
    // direct (3), delta to v0 (1), delta to v1 (2) and, if all three references exist, the
    // parallelogram (0). Comparisons use strict less-than, so earlier candidates win ties.
    int bits = 0; //overall encoding cost

    boolean parallogramPrediction = true;
    boolean newVertex = true; // must be coded for this attribut
    int dif, refDiff = Integer.MAX_VALUE, parallelDiff = Integer.MAX_VALUE, v1Diff = Integer.MAX_VALUE, v2Diff = Integer.MAX_VALUE;
    int min = Integer.MAX_VALUE;

    if (coder.texHistory.contains(vertexNo)) {
      newVertex = false;
      vertexNo = coder.texHistory.newNumber(vertexNo);
      min = encodeBackRef(4, vertexNo, false);
      int prediction = 4; // backRef;
      // Distance back from the newest history entry. For example, with history size 10 and number
      // 7, delta = 10 - 7 - 1 = 2.
      int delta = coder.texHistory.size() - vertexNo - 1;
      dif = encodeBackRef(5, delta, false);
      if (dif < min) {
        min = dif;
        prediction = 5; // backRefDelta01;
      }
      if (writeData) coder.logTagName(prediction);
      switch (prediction) {
        case 4:
          bits += encodeBackRef(4, vertexNo, writeData);
          break;
        case 5:
          bits += encodeBackRef(5, delta, writeData);
          break;
      }
    } else {
      // The parallelogram needs all three reference indices; any -1 disables it.
      if (v0 == -1 || v1 == -1 || v2 == -1) parallogramPrediction = false;
      int prediction = 3; // default direct coding
      min = encodeAttrDirect(3, vertexNo, false);
      if (v0 != -1) {
        dif = encodeAttrDelta(1, vertexNo, v0, false);
        if (dif < min) {
          min = dif;
          prediction = 1; // v0Absolute;
        }
      }
      if (v1 != -1) {
        dif = encodeAttrDelta(2, vertexNo, v1, false);
        if (dif < min) {
          min = dif;
          prediction = 2; // v1Absolute;
        }
      }
      if (parallogramPrediction) {
        dif = encodeAttrParallelogram(0, v0, v1, v2, vertexNo, false);
        if (dif < min) {
          min = dif;
          prediction = 0; // position_parallogram;
        }
      }
      // encode only prediction index in direct coder
      if (writeData) coder.logTagName(prediction);
      switch (prediction) {
        case 0:
          bits += encodeAttrParallelogram(0, v0, v1, v2, vertexNo, writeData);
          break;
        case 1:
          bits += encodeAttrDelta(1, vertexNo, v0, writeData);
          break;
        case 2:
          bits += encodeAttrDelta(2, vertexNo, v1, writeData);
          break;
        case 3:
          bits += encodeAttrDirect(3, vertexNo, writeData);
          break;
      }
      // History grows only when writing, so estimation calls leave the numbering unchanged.
      if (writeData) coder.texHistory.add(vertexNo);
    }
    return bits;
  }

  /**
   * Writes the tag and then the raw quantized u and v of texture coordinate n.
   */
  private int encodeAttrDirect(int cid, int n, boolean write) throws Exception {
    int bits = 0;
    bits += coder.encodeVertexTag(cid, write);
    if (estimateOnly && !write) bits = 0;

    TexCoord uv0 = coder.mesh.uvData[n];
    bits += coder.encodeData(uv0.qu, write);
    bits += coder.encodeData(uv0.qv, write);
    if (write) coder.logPair("",uv0.qu, uv0.qv);
    return bits;
  }

  /**
   * Writes the quantized u and v differences between coordinate na and reference nb.
   */
  private int encodeAttrDelta(int cid, int na, int nb, boolean write) throws Exception {
    int bits = 0;
    bits += coder.encodeVertexTag(cid, write);
    if (estimateOnly && !write) bits = 0;
    TexCoord uv0 = coder.mesh.uvData[na]; // calculate via prediction formula
    TexCoord uv1 = coder.mesh.uvData[nb];
    bits += coder.encodeData(uv0.qu - uv1.qu, write);
    bits += coder.encodeData(uv0.qv - uv1.qv, write);
    if (write) coder.logPair("", uv0.qu - uv1.qu, uv0.qv - uv1.qv);
    return bits;
  }

  private int encodeAttrParallelogram(int cid, int n0, int n1, int n2, int n, boolean write)
      throws Exception {
    int bits = 0;
    bits += coder.encodeVertexTag(cid, write);
    
    if (estimateOnly && !write) bits = 0;
    TexCoord uv0 = coder.mesh.uvData[n0];
    TexCoord uv1 = coder.mesh.uvData[n1];
    TexCoord uv2 = coder.mesh.uvData[n2];
    TexCoord uv3 = coder.mesh.uvData[n];
    // Predicts the coordinate as uv0 + uv1 - uv2 and writes only the residual. For example, u
    // values 10, 14 and 9 predict 15, so an actual u of 16 gives dU = 1.
    int dU = uv3.qu - (uv0.qu + uv1.qu - uv2.qu);
    int dV = uv3.qv - (uv0.qv + uv1.qv - uv2.qv);
    // Returning MAX_VALUE during estimation means an out-of-range residual never wins the strict
    // comparison. A write call therefore only happens for residuals already found to be in range.
    if (!write) { // discard texture coordinates when out of quant range
      if (dU < coder.mesh.minQuant || dU > coder.mesh.maxQuant) return Integer.MAX_VALUE;
      if (dV < coder.mesh.minQuant || dV > coder.mesh.maxQuant) return Integer.MAX_VALUE;
    }
    bits += coder.encodeData(dU, write);
    bits += coder.encodeData(dV, write);
    if (write) coder.logPair("", dU, dV);
    return bits;
  }

  private boolean flag = false;
  
  /**
   * Uses the same selection scheme as encodeAttribute, applied to vertex positions and
   * vertexHistory. Back references here go through encodeIndex with isAbsolute true, so their
   * written bits are also added to bitCount.
   */
  private int encodeVertexPrediction(Face face, int v0, int v1, int v2, int vertexNo, boolean writeData) throws Exception {

    boolean parallogramPrediction = true;
    boolean newVertex = true;
    int dif, refDiff = Integer.MAX_VALUE, parallelDiff = Integer.MAX_VALUE, v1Diff = Integer.MAX_VALUE, v2Diff = Integer.MAX_VALUE;
    int min = Integer.MAX_VALUE;
    int bits = 0;
    if (coder.vertexHistory.contains(vertexNo)) {
      newVertex = false;
      vertexNo = coder.vertexHistory.newNumber(vertexNo);
      min = encodeBackRef(4, vertexNo, false);
      int prediction = 4; // backRef;
      // Distance of the vertex from the newest history entry, the same formula as for texture
      // indices.
      int delta = coder.vertexHistory.size() - vertexNo - 1;
      dif = encodeBackRef(5, delta, false);
      if (dif < min) {
        min = dif;
        prediction = 5; // backRefDelta01;
      }
      if (writeData) coder.logTagName(prediction);
      switch (prediction) {
        case 3:
          bits += encodeVertexDirect(face, 3, vertexNo, writeData);
          break;
        case 4:
          bits += encodeIndex(4, vertexNo, writeData, true);
          break;
        case 5:
          bits += encodeIndex(5, delta, writeData, true);
          break;
      }
    } else {
      if (v0 == -1 || v1 == -1 || v2 == -1) parallogramPrediction = false;
      int prediction = 3; // default direct coding
      min = encodeVertexDirect(face, 3, vertexNo, false);
      if (v0 != -1) {
        dif = encodeVertexDelta(face, 1, vertexNo, v0, false);
        if (dif < min) {
          min = dif;
          prediction = 1; // v0Absolute;
        }
      }
      if (v1 != -1) {
        dif = encodeVertexDelta(face, 2, vertexNo, v1, false);
        if (dif < min) {
          min = dif;
          prediction = 2; //v1Absolute;
        }
      }
      if (parallogramPrediction) {
        dif = encodeVertexParallelogram(face, 0, v0, v1, v2, vertexNo, false);
        if (dif < min) {
          min = dif;
          prediction = 0; // position_parallogram;
        }
      }

      // encode only prediction index in direct coder
      if (writeData) coder.logTagName(prediction);
      switch (prediction) {
        case 0:
          bits += encodeVertexParallelogram(face, 0, v0, v1, v2, vertexNo, writeData);
          break;
        case 1:
          bits += encodeVertexDelta(face, 1, vertexNo, v0, writeData);
          break;
        case 2:
          bits += encodeVertexDelta(face, 2, vertexNo, v1, writeData);
          break;
        case 3:
          bits += encodeVertexDirect(face, 3, vertexNo, writeData);
          break;
      }
      // Adds the vertex to the history only when writing, so later faces can refer back to it.
      if (writeData) coder.vertexHistory.add(vertexNo);
    }
    return bits;
  }

  /**
   * Returns the face's texture index array for whichever corner holds vertex v, or null if v is
   * not one of the face's vertices.
   */
  int[] getAttributeValues(Face face, int v) {
    if (face.v0 == v) return face.tex0;
    if (face.v1 == v) return face.tex1;
    if (face.v2 == v) return face.tex2;
    return null;
  }

  private int encodeVertexParallelogram(Face face, int cid, int n0, int n1, int n2, int n, boolean write)
      throws Exception {
    int bits = 0;
    bits += coder.encodeVertexTag(cid, write);
    if (estimateOnly && !write) bits = 0;
    Vertex vert0 = coder.mesh.vertexData[n0];
    Vertex vert1 = coder.mesh.vertexData[n1];
    Vertex vert2 = coder.mesh.vertexData[n2];
    Vertex vert3 = coder.mesh.vertexData[n];
    // Parallelogram residual per axis. For example, x values 2, 6 and 3 predict 5, so an actual x
    // of 7 gives dX = 2.
    int dX = vert3.qx - (vert0.qx + vert1.qx - vert2.qx);
    int dY = vert3.qy - (vert0.qy + vert1.qy - vert2.qy);
    int dZ = vert3.qz - (vert0.qz + vert1.qz - vert2.qz);
    // During estimation, residuals outside the mesh's quantization range make the candidate cost
    // MAX_VALUE, so it is never chosen.
    if (!write) { // discard vertex when out of quant range
      if (dX < coder.mesh.minQuant || dX > coder.mesh.maxQuant) return Integer.MAX_VALUE;
      if (dY < coder.mesh.minQuant || dY > coder.mesh.maxQuant) return Integer.MAX_VALUE;
      if (dZ < coder.mesh.minQuant || dZ > coder.mesh.maxQuant) return Integer.MAX_VALUE;
    }
    bits += coder.encodeData(dX, write);
    bits += coder.encodeData(dY, write);
    bits += coder.encodeData(dZ, write);
    if (write) coder.logTriple("",dX, dY, dZ);
    return bits;
  }

  /**
   * Writes the per-axis difference between vertex na and reference vertex nb.
   */
  private int encodeVertexDelta(Face face, int cid, int na, int nb, boolean write) throws Exception {
    int bits = 0;
    bits += coder.encodeVertexTag(cid, write);
    if (estimateOnly && !write) bits = 0;
    Vertex vert0 = coder.mesh.vertexData[na];
    Vertex vert1 = coder.mesh.vertexData[nb];
    bits += coder.encodeData(vert0.qx - vert1.qx, write);
    bits += coder.encodeData(vert0.qy - vert1.qy, write);
    bits += coder.encodeData(vert0.qz - vert1.qz, write);
    if (write) coder.logTriple("",vert0.qx - vert1.qx, vert0.qy - vert1.qy, vert0.qz - vert1.qz);
    return bits;
  }

  /**
   * Writes the tag followed by the three raw quantized coordinates of vertex n.
   */
  private int encodeVertexDirect(Face face, int cid, int n, boolean write) throws Exception {
    int bits = 0;
    bits += coder.encodeVertexTag(cid, write);
    if (estimateOnly && !write) bits = 0;
    Vertex vert0 = coder.mesh.vertexData[n];
    bits += coder.encodeData(vert0.qx, write);
    bits += coder.encodeData(vert0.qy, write);
    bits += coder.encodeData(vert0.qz, write);
    if (write) coder.logTriple("",vert0.qx, vert0.qy, vert0.qz);
    return bits;
  }

  // ************************** Backref Vertices coding *************************************************

  private int encodeBackRef(int cid, int n, boolean write) throws Exception {
    // Identical to encodeIndex except that the written bits are not added to bitCount.
    return encodeIndex(cid, n, write, false);
  }

  // write a vertex history number
  private int encodeIndex(int cid, int n, boolean write, boolean isAbsolute) throws Exception {

    int bits = 0;
    
    bits += coder.encodeVertexTag(cid, write);
    if (estimateOnly && !write) {
      bits = 0;
    }

    // Index values go through encodeLongData rather than encodeData.
    bits += coder.encodeLongData(n, write);
    if (write && isAbsolute) bitCount += bits;
    if (write) coder.logInt(n);
    return bits;
  }

  // ************************  Aux ***********************************************

  // scratch vertices used by isTriangleValid
  private static Vertex scratchV0 = new Vertex();
  private static Vertex scratchV1 = new Vertex();
  private static Vertex scratchV2 = new Vertex();

  /**
   * Returns false when any two of the three vertices have identical quantized x, y and z, meaning
   * the triangle is degenerate in quantized space.
   */
  private boolean isTriangleValid(int a, int b, int c) {
    Mesh mesh = coder.getMesh();
    scratchV0 = mesh.vertexData[a];
    scratchV1 = mesh.vertexData[b];
    scratchV2 = mesh.vertexData[c];

    if ((scratchV0.qx == scratchV1.qx && scratchV0.qy == scratchV1.qy && scratchV0.qz == scratchV1.qz)
        || (scratchV0.qx == scratchV2.qx && scratchV0.qy == scratchV2.qy && scratchV0.qz == scratchV2.qz)
        || (scratchV2.qx == scratchV1.qx && scratchV2.qy == scratchV1.qy && scratchV2.qz == scratchV1.qz)) {
      return false;
    }
    return true;
  }

  /**
   * Prints the message followed by the corner's two edge vertices.
   */
  private void printCorner(String msg, long corner) {
    System.out.println(msg + corners.getV0(corner) + " " + corners.getV1(corner));
  }

  /**
   * Compares texture indices in crossed order: the first face's pv0 against the second face's cv1,
   * and pv1 against cv0. This matches the opposite direction in which the two faces traverse their
   * shared edge.
   */
  private boolean hasMatchingEdgeAttributes(Face f1, int pv0, int pv1, Face f2, int cv0, int cv1) {
    int[] p1tv0 = f1.getTV(pv0);
    int[] p1tv1 = f1.getTV(pv1);
    int[] p2tv0 = f2.getTV(cv0);
    int[] p2tv1 = f2.getTV(cv1);
    if (arraysEqual(p1tv0, p2tv1) && arraysEqual(p1tv1, p2tv0)) return true;
    return false;
  }
  
  /**
   * Checks whether one vertex has identical texture indices in both faces.
   */
  private boolean hasMatchingVertexAttributes(Face f1, int pv0, Face f2, int cv0) {
    int[] p1tv0 = f1.getTV(pv0);
    int[] p2tv0 = f2.getTV(cv0);
    if (arraysEqual(p1tv0, p2tv0)) return true;
    return false;
  }
  
  /**
   * Loops over the length of the first array only, so the second must be at least as long.
   */
  private boolean arraysEqual(int[] p1tv0, int[] p2tv0) {
    for (int ch = 0; ch < p1tv0.length; ch++) {
      if (p1tv0[ch] != p2tv0[ch]) return false;
    }
    return true;
  }
  
  // ************************  END ***********************************************

}
