package com.brivorio.formats;

import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////////////////
//
// Triangulator
//
// Splits the polygons of a VRML coordinate index (polygons separated by -1) into
// triangles. The triangles of the 3-vertex polygons come first, in order, then those
// of the larger polygons, in order; an n-vertex polygon gives exactly n-2 triangles
// made of its own vertex indices (the order IndexRemapper relies on). Larger polygons
// are flattened to their best fit plane (PlanarPolygon) and ear clipped; when no ear
// is left (degenerate input) the rest is split as a fan.
//
/////////////////////////////////////////////////////////////////////////////////////////

public class Triangulator {

  private int[] coordIndex;
  private float[] xyz;
  private Vector polygons = new Vector();

  public Triangulator( int[] coordIndex, float[] xyz ) {
    this.coordIndex = coordIndex;
    this.xyz = xyz;
  }

  // Returns the triangles as flat vertex index triples (no -1 separators)
  public int[] triangulate() {
    Vector faces = new Vector();
    int start = 0;
    for( int i = 0; i <= coordIndex.length; i++ ) {
      if( i == coordIndex.length || coordIndex[i] == -1 ) {
        if( i - start >= 3 ) {
          int[] face = new int[i - start];
          System.arraycopy( coordIndex, start, face, 0, face.length );
          faces.addElement( face );
        }
        start = i + 1;
      }
    }
    int count = 0;
    for( int f = 0; f < faces.size(); f++ ) {
      count += ((int[])faces.elementAt( f )).length - 2;
    }
    int[] result = new int[count * 3];
    int n = 0;
    // first pass: triangles
    for( int f = 0; f < faces.size(); f++ ) {
      int[] face = (int[])faces.elementAt( f );
      if( face.length == 3 ) {
        System.arraycopy( face, 0, result, n, 3 );
        n += 3;
      }
    }
    // second pass: larger polygons
    polygons.removeAllElements();
    for( int f = 0; f < faces.size(); f++ ) {
      int[] face = (int[])faces.elementAt( f );
      if( face.length > 3 ) {
        int[] triangles = splitPolygon( face );
        System.arraycopy( triangles, 0, result, n, triangles.length );
        n += triangles.length;
        polygons.addElement( new TriangulatedPolygon( face, triangles ) );
      }
    }
    return result;
  }

  // The polygons of four or more vertices, in order
  public Vector getPolygons() {
    return polygons;
  }

  private int[] splitPolygon( int[] face ) {
    int n = face.length;
    Vec3[] points = new Vec3[n];
    for( int i = 0; i < n; i++ ) {
      points[i] = new Vec3( xyz[3 * face[i]], xyz[3 * face[i] + 1], xyz[3 * face[i] + 2] );
    }
    new PlanarPolygon( points ).flatten();

    // Newell normal of the flattened polygon chooses the projection plane
    float nx = 0, ny = 0, nz = 0;
    for( int i = 0; i < n; i++ ) {
      Vec3 a = points[i];
      Vec3 b = points[(i + 1) % n];
      nx += (a.y - b.y) * (a.z + b.z);
      ny += (a.z - b.z) * (a.x + b.x);
      nz += (a.x - b.x) * (a.y + b.y);
    }
    float ax = Math.abs( nx ), ay = Math.abs( ny ), az = Math.abs( nz );
    float[] u = new float[n];
    float[] v = new float[n];
    float sign;
    for( int i = 0; i < n; i++ ) {
      if( az >= ax && az >= ay ) {
        u[i] = points[i].x; v[i] = points[i].y;
      } else if( ax >= ay ) {
        u[i] = points[i].y; v[i] = points[i].z;
      } else {
        u[i] = points[i].z; v[i] = points[i].x;
      }
    }
    if( az >= ax && az >= ay ) {
      sign = nz;
    } else if( ax >= ay ) {
      sign = nx;
    } else {
      sign = ny;
    }
    sign = sign < 0 ? -1f : 1f;

    int[] triangles = new int[(n - 2) * 3];
    int t = 0;
    int[] left = new int[n];
    for( int i = 0; i < n; i++ ) {
      left[i] = i;
    }
    int m = n;
    boolean degenerate = (ax == 0 && ay == 0 && az == 0);
    while( m > 3 && !degenerate ) {
      boolean clipped = false;
      for( int k = 0; k < m; k++ ) {
        int p = left[(k + m - 1) % m], c = left[k], q = left[(k + 1) % m];
        if( sign * cross( u, v, p, c, q ) <= 0 ) {
          continue;   // reflex or flat corner
        }
        boolean inside = false;
        for( int j = 0; j < m && !inside; j++ ) {
          int r = left[j];
          if( r != p && r != c && r != q ) {
            inside = sign * cross( u, v, p, c, r ) >= 0 && sign * cross( u, v, c, q, r ) >= 0
                     && sign * cross( u, v, q, p, r ) >= 0;
          }
        }
        if( inside ) {
          continue;
        }
        triangles[t++] = face[p];
        triangles[t++] = face[c];
        triangles[t++] = face[q];
        System.arraycopy( left, k + 1, left, k, m - k - 1 );
        m--;
        clipped = true;
        break;
      }
      if( !clipped ) {
        break;
      }
    }
    // what is left is split as a fan
    for( int k = 1; k < m - 1; k++ ) {
      triangles[t++] = face[left[0]];
      triangles[t++] = face[left[k]];
      triangles[t++] = face[left[k + 1]];
    }
    return triangles;
  }

  private static float cross( float[] u, float[] v, int a, int b, int c ) {
    return (u[b] - u[a]) * (v[c] - v[b]) - (v[b] - v[a]) * (u[c] - u[b]);
  }
}
