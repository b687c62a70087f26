/*
 * Merges vertices whose quantized position, UV and normal coincide, and renumbers the faces to the
 * merged list. Faces come in groups of four ints: the first three are vertex indices passed
 * through findOrAddVertex, and the fourth is copied unchanged. Vertices are numbered in first-seen
 * order, and sourceIndex maps each new index back to the source vertex whose data is copied. When
 * the unique count equals the vertex count, every vertex was referenced and none merged, so the
 * getters hand back the input arrays.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.LongPairHashMap;

/**
 * This class deduplicates vertices.
 */
public class VertexDeduplicator {
    private LongPairHashMap map = new LongPairHashMap(10273);
    private int sourceIndex[];

    private int uniqueCount = 0;  //# of vertices
    private int quadCount = 0;

    private int vertexCount;
    private int[] faces;
    private float[] xyz;
    private float[] uv, normals;
    private int[] newFaces;

    public VertexDeduplicator(int[] faces, float[] xyz, float[] uv, float[] normals) {
        this.faces = faces;
        this.newFaces = new int[faces.length];
        this.xyz = xyz;
        this.uv = uv;
        this.normals = normals;
        this.vertexCount = xyz.length / 3;
        this.sourceIndex = new int[vertexCount];
        
        quadCount = faces.length / 4;
        for (int quad=0; quad<quadCount; quad++) {
            for (int corner=0; corner<3; corner++) {
                newFaces[4*quad + corner] = findOrAddVertex(faces[4*quad + corner]);
            }
            newFaces[4*quad + 3] = faces[4*quad + 3];
        }
        if (uniqueCount == vertexCount) {
            // The original faces and arrays describe the same mesh, so the renumbered copies are
            // dropped.
            newFaces = null;
            sourceIndex = null;
        }
    }

    /**
     * Looks up the vertex by its quantized position, UV and normal,
     * adding it if no such vertex was seen before.
     * @return the index of the existing vertex if a mapping already existed, the index of the added vertex otherwise
     */
    private int findOrAddVertex(int vertIndex) {
        //XYZ
        int qX = quantize(21, xyz[3*vertIndex+0], VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR);
        int qY = quantize(21, xyz[3*vertIndex+1], VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR);
        int qZ = quantize(21, xyz[3*vertIndex+2], VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR);
        // Each coordinate fills 21 bits: x sits in bits 42 to 62, y in 21 to 41 and z in 0 to 20.
        long key = ((long)qX << 42) | ((long)qY << 21) | qZ;

        //UV, Normals
        long key2 = 0;
        if (uv!=null) {
            int qU = quantize(17, uv[2*vertIndex+0], VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR_UV);
            int qV = quantize(17, uv[2*vertIndex+1], VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR_UV);
            // In key2, U takes bits 47 to 63, V takes 30 to 46 and the three normal components
            // take 0 to 29, so the fields do not overlap. When uv or normals is null, its fields
            // are not set.
            key2 |= ((long)qU << 47) | ((long)qV << 30);
        }
        if (normals != null) {
            float factor = 1.0f / 511.0f;
            int qNX = quantize(10, normals[3*vertIndex+0], factor);
            int qNY = quantize(10, normals[3*vertIndex+1], factor);
            int qNZ = quantize(10, normals[3*vertIndex+2], factor);
            key2 |= (((long)qNX << 20) | ((long)qNY << 10) | ((long)qNZ << 0));
        }

        long value = map.get(key, key2);
        // A get result of -1 means no entry, so the vertex gets the next new index and is recorded
        // as its own source.
        if (value == -1) {
            map.put(key, key2, uniqueCount);
            this.sourceIndex[uniqueCount] = vertIndex;
            return uniqueCount++;
        } else {
            return (int)value;
        }
    }

    // magnitude in the low bits, sign in the highest of the given bits
    private int quantize(int bits, float value, double factor) {
        bits --;

        int sign = ((value >= 0) ? 0 : 1);
        // A magnitude fits only below 2^(bits-1), which is 512 for 10 bits. For example, with bits
        // 10, factor 1/511 and value -0.5, the magnitude is 0.5*511 + 0.5 = 256, and adding the
        // sign bit 512 gives 768.
        int q = (int)(Math.abs(value) / factor + 0.5d);
        q |= (sign << bits);
        return q;
    }

    //getters
    public int[] getFaces() {
        if (uniqueCount == vertexCount) return faces;
        return newFaces;
    }

    public float[] getXYZ() {
        if (uniqueCount == vertexCount) return xyz;

        // Vertices that no face references get no slot here.
        float[] newXYZ = new float[3*uniqueCount];
        for (int j=0; j<uniqueCount; j++) {
            int v = sourceIndex[j];
            newXYZ[3*j+0] = xyz[3*v+0];
            newXYZ[3*j+1] = xyz[3*v+1];
            newXYZ[3*j+2] = xyz[3*v+2];
        }
        return newXYZ;
    }

    public float[] getUV() {
        if (uniqueCount == vertexCount) return uv;
        if (uv == null) return null;

        float[] newUV = new float[2*uniqueCount];
        for (int j=0; j<uniqueCount; j++) {
            int v = sourceIndex[j];
            newUV[2*j+0] = uv[2*v+0];
            newUV[2*j+1] = uv[2*v+1];
        }
        return newUV;
    }
}
