/*
 * Builds a triangle mesh for a cylinder node, approximated by a 100-sided prism, and honours its
 * side, top and bottom flags. The constructor first fills two rings of vertices. It then walks the
 * ring once, emitting the cap fans and, for each side segment, a quad split into two triangles.
 * Each face is written as three vertex indices followed by a -1 terminator.
 */
package com.brivorio.formats.vrml97;

import iicm.vrml.pw.b8;

public class CylinderGeometry 
{
    /**
     * Four ints per face: three vertex indices, then -1.
     */
    int [] indices;
    int vertexCount;
    /**
     * Packed x,y,z values; entries 0..99 form the bottom ring at y = -height/2 and entries
     * 100..199 the top ring at y = +height/2.
     */
    float [] vertices;
    int faceCount;
    /**
     * Per-face tag, written as 2 for bottom-cap faces, 4 for top-cap faces and 1 for side faces.
     */
    int [] faceSizes;
    public CylinderGeometry(b8 cylinder)
    {
        int CSIZE  = 100;
        boolean doSide = cylinder.side.getValue();
        boolean doTop = cylinder.top.getValue();
        boolean doBottom = cylinder.bottom.getValue();
        
        // Each cap is a fan of CSIZE-2 triangles and the side has two triangles per segment, so
        // with all three flags set this gives 200+98+98 = 396 faces and 1584 indices.
        int size = (doSide?2*CSIZE:0) + (doTop?CSIZE-2:0) + (doBottom?CSIZE-2:0);
        faceCount = size;
        indices = new int[size*4]; // there is  a safe  stride of 4 
        vertexCount = 2*CSIZE;
        vertices = new float[vertexCount*3];
        faceSizes = new int[size];

        
        float radius = cylinder.radius.value;
        float height = cylinder.height.value;
        
        int fcnt=0, scnt = 0;
        for (int i = 0; i < CSIZE; i++) 
        {
            // The sign of the angle sets the direction the ring runs, and the winding of every
            // triangle below depends on it.
            double theta = -2.0*Math.PI*((double)i)/CSIZE;
            float cos = (float)Math.cos(theta);
            float sin = (float)Math.sin(theta);
            float rc = radius*cos;
            float rs = radius*sin;
            vertices[3*i] = rc;
            vertices[3*i+1] = -0.5f*height;
            vertices[3*i+2] = rs;
            
            vertices[3*(i+CSIZE)] = rc;
            vertices[3*(i+CSIZE)+1] = 0.5f*height;
            vertices[3*(i+CSIZE)+2] = rs;
        }
        
        for (int i = 0; i < CSIZE; i++) 
        {
            // The fan pivots on vertex 0 and starts at i = 2, so its first triangle is (0, 2, 1).
            if (doBottom && i > 1)
            {
                faceSizes[scnt++]=2;
                indices[fcnt++] = 0;
                indices[fcnt++] = i;
                indices[fcnt++] = i-1;
                indices[fcnt++] = -1;
            }
            
            // The top fan pivots on vertex CSIZE and lists its other two corners in the opposite
            // order from the bottom fan.
            if (doTop && i > 1)
            {
                faceSizes[scnt++] = 4;
                indices[fcnt++] = CSIZE + 0;
                indices[fcnt++] = CSIZE + i-1;
                indices[fcnt++] = CSIZE + i;
                indices[fcnt++] = -1;
            }
            
            if (doSide)
            {
                faceSizes[scnt++]=1;
                if (i > 0)
                {
                    indices[fcnt++] = i;
                    indices[fcnt++] = i+CSIZE;
                    indices[fcnt++] = i+CSIZE-1;                   
                }
                else
                {
                    // At i = 0 the previous segment wraps to the last ring vertex, giving (0, 100,
                    // 199) here and (0, 199, 99) below.
                    indices[fcnt++] = 0;
                    indices[fcnt++] = CSIZE;
                    indices[fcnt++] = CSIZE + CSIZE-1;                   
                   
                }
                indices[fcnt++] = -1;
                
                faceSizes[scnt++] =1;
                if (i > 0)
                {
                    indices[fcnt++] = i;
                    indices[fcnt++] = i + CSIZE -1;
                    indices[fcnt++] = i - 1;
                }
                else
                {
                    indices[fcnt++] = 0;
                    indices[fcnt++] = CSIZE+ CSIZE - 1;
                    indices[fcnt++] = CSIZE - 1;
                }
                indices[fcnt++] = -1;
                
            }
            
        }
    }// constructor
}
