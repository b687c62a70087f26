package com.brivorio.formats;

/////////////////////////////////////////////////////////////////////////////////////////
//
// PlanarPolygon
//
// A struct-like class that holds an array of vertices that define a plane.
//
// The vertices must, at least approximately, lie in a plane.
//
/////////////////////////////////////////////////////////////////////////////////////////

public class PlanarPolygon {

  // Array of vertices defining the planar polygon.
  private Vec3[] vertices;

  /////////////////////////////////////////////////////////////////////////////////////
  // PlanarPolygon
  //
  // Constructs a PlanarPolygon based on the given vertices.
  /////////////////////////////////////////////////////////////////////////////////////

  public PlanarPolygon( Vec3[] vertices ) {
    this.vertices = vertices;
  }

  /////////////////////////////////////////////////////////////////////////////////////
  // flatten
  //
  // Moves all of the vertices to the best fit plane of the set of vertices.
  // Returns whether or not the result was flattened.
  /////////////////////////////////////////////////////////////////////////////////////

  public boolean flatten() {
    return flatten( 0, vertices.length - 1, null );
  }

  /**
   * startIndex and endIndex are inclusive. With a face table, they index the face table and each
   * entry selects a vertex. Fewer than 3 points returns false, and exactly 3 returns true without
   * moving anything.
   */
  public boolean flatten( int startIndex, int endIndex, int[] faceTable ) {

    // we need at least 3 vertices
    int length = endIndex - startIndex + 1;
    if( length < 3 ) {
      return false;
    }

    // if exactly 3 vertices, we don't need to flatten them
    if( length == 3 ) {
      return true;
    }

    // if we get a face table then get vertices from it
    Vec3[] vertices = this.vertices;
    if (faceTable != null ) {
      Vec3[] newVertices = new Vec3[length];
      // The new array holds the same Vec3 objects, so the projection below moves this polygon's
      // shared vertices.
      for( int i = 0, j = startIndex; j <= endIndex; i++, j++ ) {
        newVertices[i] = vertices[faceTable[j]];
      }
      vertices = newVertices;
      startIndex = 0;
      endIndex = vertices.length - 1;
    }

    // compute the centroid of the vertices
    Vec3 center = new Vec3( 0, 0, 0 );
    for( int i = startIndex; i <= endIndex; i++ ) {
      center.add( vertices[i] );
    }
    // For 4 vertices, the sum is scaled by 0.25.
    center.scale( 1 / (float)length );

    // compute the average normal of all pairs of vertex triangles
    Vec3 normal = new Vec3( 0, 0, 0 );
    Vec3 edgeA = new Vec3( 0, 0, 0 );
    Vec3 edgeB = new Vec3( 0, 0, 0 );
    Vec3 faceNormal = new Vec3( 0, 0, 0 );
    boolean first = true;
    // Every pair of centred vertices adds a unit normal. The sign of a pair's normal depends on
    // pair order, so each one is aligned to the running sum. A dot of exactly 0 also flips it.
    for( int i = startIndex; i <= endIndex - 1; i++ ) {
      edgeA.set( vertices[i] );
      edgeA.subtract( center );
      for( int j = i + 1; j <= endIndex; j++ ) {
        edgeB.set( vertices[j] );
        edgeB.subtract( center );
        faceNormal.cross( edgeA, edgeB );
        faceNormal.normal();
        if( !first ) {
          // if not first normal we need to test whether this normal is on the same side as the
          // average, if it isn't flip it around before adding to the average
          float dot = normal.dot( faceNormal );
          if( dot <= 0 ) {
            faceNormal.scale( -1 );
          }
        }
        normal.add( faceNormal );
        first = false;
      }
    }
    normal.normal();

    // now project each vertex to the plane
    for( int i = startIndex; i <= endIndex; i++ ) {
      // Projection is v - n*(n·(v-c)). For a normal of (0,0,1) and a centre at z 0, a vertex at z
      // 0.2 moves to z 0.
      edgeA.set( vertices[i] );
      edgeA.subtract( center );
      float dot = normal.dot( edgeA );
      edgeB.set( normal );
      edgeB.scale( dot );
      edgeA.subtract( edgeB );
      edgeA.add( center );
      vertices[i].set( edgeA );
    }

    return true;
  }
}
