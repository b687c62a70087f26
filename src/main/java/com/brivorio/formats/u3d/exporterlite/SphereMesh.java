/*
 * Builds a UV sphere centred on the origin. Vertex 0 is the north pole at +radius on y, then come
 * latitudes rings of longitudes vertices each, and the last vertex is the south pole. Each face
 * takes ord ints: three vertex indices, three UV indices when uvEnabled, then shading index 0. The
 * UV indices always equal the vertex indices because there is one UV per vertex. The getters
 * return the internal arrays themselves.
 */
package com.brivorio.formats.u3d.exporterlite;

public class SphereMesh {
    private boolean uvEnabled = true;
    private boolean mirrorUV = true;
    private int faceCount;
    private int coords[];
    private int vertexCount;
    private float[] vertices;
    private float[] uvs;
    private int ord;

    public SphereMesh(float radius) {
        // With 12 latitudes and 14 longitudes: 2 * 14 + 2 * 14 * 11 = 336 faces and 2 + 14 * 12 =
        // 170 vertices.
        this(12, 14, radius);
    }

    public SphereMesh(int latitudes, int longitudes, float radius) {
        // each face: three vertex indices, three UV indices when uvEnabled, then a shading index
        if (uvEnabled)
            ord = 7;
        else
            ord = 4;

        // One cap triangle per longitude at each pole, plus two triangles for each quad between
        // adjacent rings.
        faceCount = 2 * longitudes + 2 * longitudes * (latitudes - 1);
        coords = new int[faceCount * ord];
        vertexCount = 2 + longitudes * latitudes;
        vertices = new float[vertexCount * 3];

        if (uvEnabled)
            uvs = new float[vertexCount * 2];

        int coordIndex = 0;
        int stripIndex = 0;
        int vertIndex = 0;
        int uvIndex = 0;

        // north pole
        vertices[vertIndex++] = 0;
        vertices[vertIndex++] = radius;
        vertices[vertIndex++] = 0;

        if (uvEnabled) {
            uvs[uvIndex++] = 0.5f;
            uvs[uvIndex++] = 0.5f;
        }

        for (int lat = 0; lat < latitudes; lat++) {
            // Ring angles are spaced evenly and exclude both poles; with 12 latitudes, ring 0 is
            // at pi / 13 from the north pole.
            double phi = (lat + 1) * Math.PI / (latitudes + 1);
            float sphi = (float) Math.sin(phi);
            float y = radius * (float) Math.cos(phi);
            // Index of this ring's first vertex; the 1 skips the north pole.
            int base = 1 + lat * longitudes;

            for (int lon = 0; lon < longitudes; lon++) {
                double theta = -2 * Math.PI * lon / longitudes;
                float cos = (float) Math.cos(theta);
                float sin = (float) Math.sin(theta);

                float rc = radius * cos * sphi;
                float rs = radius * sin * sphi;

                vertices[vertIndex++] = rc;
                vertices[vertIndex++] = y;
                vertices[vertIndex++] = -rs;

                if (uvEnabled) {
                    // With mirrorUV, r = (lat + 1) / latitudes is folded back above 0.5. With 12
                    // latitudes, ring 8 gives 9 / 12 = 0.75, which becomes 0.25. Both hemispheres
                    // therefore share one disk around (0.5, 0.5), and the last ring reaches r 0.
                    float r = 0.5f * (lat + 1) / latitudes;

                    if (mirrorUV) {
                        r *= 2;

                        if (r > 0.5f)
                            r = 1 - r;
                    }

                    float u = 0.5f + r * (float) Math.cos(theta);
                    float v = 0.5f + r * (float) Math.sin(theta);

                    uvs[uvIndex++] = u;
                    uvs[uvIndex++] = v;
                }

                // Wraps the last longitude back to 0, which closes each ring.
                int nextLon = (lon + 1) % longitudes;

                // The first ring forms a fan with the north pole, vertex 0.
                if (lat == 0) {
                    coords[coordIndex++] = 0;
                    coords[coordIndex++] = base + nextLon;
                    coords[coordIndex++] = base + lon;

                    if (uvEnabled) {
                        coords[coordIndex++] = 0;
                        coords[coordIndex++] = base + nextLon;
                        coords[coordIndex++] = base + lon;
                    }

                    coords[coordIndex++] = 0;
                } else {
                    // Two triangles join this ring's quad to the ring before it, which starts at
                    // base - longitudes.
                    coords[coordIndex++] = base + lon;
                    coords[coordIndex++] = base + nextLon - longitudes;
                    coords[coordIndex++] = base + nextLon;

                    if (uvEnabled) {
                        coords[coordIndex++] = base + lon;
                        coords[coordIndex++] = base + nextLon - longitudes;
                        coords[coordIndex++] = base + nextLon;
                    }

                    coords[coordIndex++] = 0;
                    coords[coordIndex++] = base + lon;
                    coords[coordIndex++] = base + lon - longitudes;
                    coords[coordIndex++] = base + nextLon - longitudes;

                    if (uvEnabled) {
                        coords[coordIndex++] = base + lon;
                        coords[coordIndex++] = base + lon - longitudes;
                        coords[coordIndex++] = base + nextLon - longitudes;
                    }

                    coords[coordIndex++] = 0;

                    // The last ring also forms a fan with the south pole at vertexCount - 1.
                    if (lat == latitudes - 1) {
                        coords[coordIndex++] = vertexCount - 1;
                        coords[coordIndex++] = base + lon;
                        coords[coordIndex++] = base + nextLon;

                        if (uvEnabled) {
                            coords[coordIndex++] = vertexCount - 1;
                            coords[coordIndex++] = base + lon;
                            coords[coordIndex++] = base + nextLon;
                        }

                        coords[coordIndex++] = 0;
                    }
                }
            }
        }

        // south pole
        vertices[vertIndex++] = 0;
        vertices[vertIndex++] = -radius;
        vertices[vertIndex++] = 0;

        if (uvEnabled) {
            // to overcome discontinuity because of uv mirroring
            if (mirrorUV) {
                uvs[uvIndex++] = 0.5f;
                uvs[uvIndex++] = 0.5f;
            } else {
                uvs[uvIndex++] = 1.0f;
                uvs[uvIndex++] = 0.5f;
            }
        }
    }

    public int getFaceCount() {
        return faceCount;
    }

    public int getOrd() {
        return ord;
    }

    public int[] getCoord() {
        return coords;
    }

    public float[] getVert() {
        return vertices;
    }

    public float[] getUV() {
        return uvs;
    }
}
