package com.brivorio.formats.vrml97;

import iicm.vrml.pw.b7;

/**
 * Builds the vertex, index and face type buffers for a VRML97 Cone.
 */
public class ConeGeometry {
    int vertexCount;
    int faceCount;

    float[] vertices;
    int[] indices;
    int[] faceTypes;
    public ConeGeometry(b7 cone) {
 
	final int CSIZE=100;
	
	boolean doSide = cone.side.getValue();
	boolean doBottom = cone.bottom.getValue();
	
	// With 100 rim vertices the side has 100 triangles and the bottom fan has 98, giving 198 faces
	// when both are enabled.
	faceCount = (doSide?CSIZE:0)+(doBottom?CSIZE-2:0);

	// Each face takes four slots: three vertex indices and a -1 terminator.
	indices=new int[faceCount*4];

	vertexCount = 1+CSIZE;
	vertices=new float[vertexCount*3];

	faceTypes=new int[faceCount];

	float radius=cone.bottomRadius.value, height=cone.height.value;

        int idx = 0; // this is the index for the vertex buffer			
	int faceTypeIdx=0, faceIdx=0;
	
	// the apex is vertex 0

	vertices[idx++]=0;
	vertices[idx++]=height*.5f;
	vertices[idx++]=0;

	int i;
	for(i=0;i<CSIZE;i++) {


	    // Rim vertex i+1 sits at angle -i*3.6 degrees and y = -height/2.
	    double phi=-Math.PI*2.0*(double)i/(double)CSIZE;
	    float cosphi=(float)(Math.cos(phi));

	    float sinphi=(float)(Math.sin(phi));
	    
  	    float rforScx=radius*cosphi;
	    float rforScz=radius*sinphi;

	    vertices[idx++]=rforScx;
	    vertices[idx++]=-height*.5f;
	    vertices[idx++]=rforScz;

       	    if(doBottom)
		if(i>1) {
		    faceTypes[faceTypeIdx++]=4;

		    indices[faceIdx++]=1;
		    indices[faceIdx++]=i+1;
		    indices[faceIdx++]=i;
		    indices[faceIdx++]=-1;
		    
		}
        
	    if(doSide) {

		faceTypes[faceTypeIdx++]=1;

		if(i>0) {

		    indices[faceIdx++]=0;
		    indices[faceIdx++]=i;
		    indices[faceIdx++]=i+1;
		    
		} else {

		    // the first side face closes the ring with the last rim vertex
		    
		    indices[faceIdx++]=0;
		    indices[faceIdx++]=CSIZE;
		    indices[faceIdx++]=1;

		}

		indices[faceIdx++]=-1;

            }

        }
    }
}
