/*
 * Holds one decoded geometry file's name, counts and size for ContentsReport's geometry table.
 */
package com.brivorio.compress.ui;

class GeometryEntry{
         String binName;
         int vertexCount;
         private final ContentsReport owner;
         int faceCount;
         float bitsPerFace;
         int sizeBytes;


         GeometryEntry(ContentsReport owner, String binFile, int vertexCount, int faceCount, int size){
            this.owner = owner;
            this.binName = binFile;
            this. vertexCount = vertexCount;
            this.faceCount = faceCount;
            this. sizeBytes = size;
            // For example, 3000 bytes over 1000 faces give 24.0 bits per face, truncated to one
            // decimal.
            this.bitsPerFace = (float)8*size/faceCount;
            this.bitsPerFace = ((int)(bitsPerFace*10))/10F;
         }
}
