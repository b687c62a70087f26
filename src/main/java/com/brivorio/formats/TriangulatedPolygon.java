package com.brivorio.formats;

/////////////////////////////////////////////////////////////////////////////////////////
//
// TriangulatedPolygon
//
// A polygon of four or more vertices as the Triangulator split it: its vertex indices
// and its n-2 triangles (flat triples of the same vertex indices).
//
/////////////////////////////////////////////////////////////////////////////////////////

public class TriangulatedPolygon {

  int[] vertices;
  int[] triangles;

  public TriangulatedPolygon( int[] vertices, int[] triangles ) {
    this.vertices = vertices;
    this.triangles = triangles;
  }

  // number of triangles the polygon was split into
  public int getNtri() {
    return triangles.length / 3;
  }
}
