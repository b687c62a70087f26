/*
 * Records one vertex split: the new vertex's position and UV, plus their quantized
 * sign-and-magnitude deltas from a predecessor vertex or a UV prediction. It also holds the new
 * faces the split adds, and per-face stay/move flags with their compression contexts. setXYZ
 * quantizes against predecessorIndex, so that index must be set first. ProgressivePostProcessor
 * later rewrites the indices, calls quantizeUV and fills faceIndices before
 * predictStayMoveCompressionContexts. moveVertices and stayVertices are static and shared by all
 * instances, and are reset at the start of each context prediction.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.IntList;
import com.brivorio.compress.ByteList;

import java.util.Vector;

public class VertexSplitUpdate
{
    static boolean trace=false;

    public static int LEFT_ORIENTATION=1;
    public static int RIGHT_ORIENTATION=2;
    /**
     * Ten quantization steps per unit: x=1.26 against a predecessor at 1.0 gives
     * (int)(0.26*10+0.5)=3.
     */
    public static double INVERSE_QUANTIZATION_FACTOR=0.1;
    /**
     * One thousand steps per unit for texture coordinates.
     */
    public static double INVERSE_QUANTIZATION_FACTOR_UV=0.001;

    int vertexIndex;
    int predecessorIndex;
    int splitPositionIndex;
    private float posX,posY,posZ;
    int signBits;
    int deltaX;
    int deltaY;
    int deltaZ;
    boolean hasUV=false;
    private float uCoord,vCoord;
    /**
     * A sign is 1 when the prediction is larger than the stored coordinate; the quant value is the
     * rounded magnitude.
     */
    int signU,signV,quantU,quantV;
    Vector faces;

    IntList faceIndices=new IntList(4);
    /**
     * Parallel to faceIndices: flag i is 1 when face i moves to the new vertex and 0 when it
     * stays.
     */
    ByteList stayMoveFlags=new ByteList(4);


    /**
     * One context per flag: 1 or 2 from the new faces' third vertices, 4 when the face touches a
     * vertex of an already moved face, 3 when it touches one of a stayed face, and 0 otherwise.
     */
    byte[] contexts;
    private static IntList moveVertices=new IntList(16);
    private static IntList stayVertices=new IntList(16);



    //temporary variables
    boolean flagged=false;


    public int newFaceCount()
    {
        if (faces==null) {return 0;}
        else {return faces.size();}
    }

    public float getX() {return posX;}
    public float getY() {return posY;}
    public float getZ() {return posZ;}
    public float getU() {return uCoord;}
    public float getV() {return vCoord;}

    public void setXYZ(float[] xyz,int vertexIndex)
    {
        posX=xyz[3*vertexIndex];
        posY=xyz[3*vertexIndex+1];
        posZ=xyz[3*vertexIndex+2];
        quantize(xyz);
    }

    public void setUV(float[] uv,int vertexIndex)
    {
        uCoord=uv[2*vertexIndex];
        vCoord=uv[2*vertexIndex+1];
        hasUV=true;
    }

    public void quantize(float[] xyz)
    {
        float sx,sy,sz;
        sx=sy=sz=0.0f;
        if (predecessorIndex!=-1)
        {
            sx=xyz[3*predecessorIndex];
            sy=xyz[3*predecessorIndex+1];
            sz=xyz[3*predecessorIndex+2];
        }
        else
        {
            // With no predecessor, deltas are taken from the origin and both indices are set to 0.
            predecessorIndex=0;
            splitPositionIndex=0;
        }

        int sx2,sy2,sz2;
        sx2=(sx>posX?1:0);
        deltaX=(int) (Math.abs(posX-sx)*(1.0/INVERSE_QUANTIZATION_FACTOR)+0.5);

        sy2=(sy>posY?1:0);
        deltaY=(int) (Math.abs(posY-sy)*(1.0/INVERSE_QUANTIZATION_FACTOR)+0.5);

        sz2=(sz>posZ?1:0);
        deltaZ=(int) (Math.abs(posZ-sz)*(1.0/INVERSE_QUANTIZATION_FACTOR)+0.5);
        // Bit 0 is x, bit 1 y and bit 2 z, each set when the predecessor coordinate is larger;
        // only z larger gives 4.
        signBits=(sz2<<2)|(sy2<<1)|(sx2);

    }

    public void quantizeUV(float u,float v)
    {
        signU=( u>uCoord ? 1 : 0);
        quantU=(int) (Math.abs(uCoord-u)*(1.0/INVERSE_QUANTIZATION_FACTOR_UV)+0.5);
        signV=( v>vCoord ? 1 : 0);
        quantV=(int) (Math.abs(vCoord-v)*(1.0/INVERSE_QUANTIZATION_FACTOR_UV)+0.5);
        hasUV=true;
    }

    public void addFace(NewFace o) {
        if (faces==null) {faces=new Vector(2,1);}
        faces.add(o);
    }

    /**
     * Visits faceIndices from last to first and expects them in output numbering, sorted with
     * their flags. Each face's context comes from the first test that matches, and later faces see
     * the stay/move vertices recorded from earlier ones.
     */
    public void predictStayMoveCompressionContexts(int[] face)
    {
        int c;
        contexts=new byte[stayMoveFlags.length];

        moveVertices.removeAllElements();
        stayVertices.removeAllElements();

        for (int i=faceIndices.length-1;i>=0;i--)
        {

            int k=faceIndices.element[i];

            //First test: internal RIGHT_ORIENTATION triangles
            loop1:
            for (int j=0;j<newFaceCount();j++)
            {
                NewFace o=(NewFace) faces.elementAt(j);
                if (o.orientation==RIGHT_ORIENTATION)
                {
                    for (c=0;c<3;c++)
                    {
                        if (face[4*k+c]==splitPositionIndex)
                        {
                            // Neighbouring corners in winding order: split at corner 0 gives next
                            // corner 1 and previous corner 2.
                            int cplus1=(c+1)%3;
                            int cminus1=c-1;
                            if (cminus1<0) {cminus1=2;}

                            if (face[4*k+cplus1]==o.thirdPositionIndex) {contexts[i]=2; break loop1;}
                            else if (face[4*k+cminus1]==o.thirdPositionIndex) {contexts[i]=1; break loop1;}
                            // Leaves only the corner loop, so the search continues with the next
                            // new face.
                            break; //go to next new face
                        }
                    }
                }
            }


            //Second test: if contexts not assigned: internal LEFT_ORIENTATION triangles
            if (contexts[i]==0)
            {
                loop3:
                for (int j=0;j<newFaceCount();j++)
                {
                    NewFace o=(NewFace) faces.elementAt(j);
                    if (o.orientation==LEFT_ORIENTATION)
                    {
                        for (c=0;c<3;c++)
                        {
                            if (face[4*k+c]==splitPositionIndex)
                            {
                                int cplus1=(c+1)%3;
                                int cminus1=c-1;
                                if (cminus1<0) {cminus1=2;}

                                if (face[4*k+cplus1]==o.thirdPositionIndex)   {contexts[i]=1; break loop3;}
                                else if (face[4*k+cminus1]==o.thirdPositionIndex) {contexts[i]=2; break loop3;}
                            }
                        }
                    }
                }
            }


            //Third test: if contexts not assigned: neighbourhood triangle that share vertices marked as MOVE
            if (contexts[i]==0)
            {
                for (c=0;c<3;c++)
                {
                    if (moveVertices.indexOf(face[4*k+c])!=-1)
                    {
                        contexts[i]=4;
                        break;
                    }
                }
            }

            //Fourth test: neighbourhood triangle that share vertices marked as STAY
            if (contexts[i]==0)
            {
                for (c=0;c<3;c++)
                {
                    if (stayVertices.indexOf(face[4*k+c])!=-1)
                    {
                        contexts[i]=3;
                        break;
                    }
                }
            }





            //Update move and stay list
            if (stayMoveFlags.element[i]==0)
            {
                // Records the face's other vertices after its context is set, so faces visited
                // afterwards can match tests three and four.
                for (c=0;c<3;c++)
                {
                    if (face[4*k+c]!=splitPositionIndex)
                    {
                        stayVertices.add(face[4*k+c]);
                    }
                }

            }


            if (stayMoveFlags.element[i]==1) //move
            {
                for (c=0;c<3;c++)
                {
                    if (face[4*k+c]!=splitPositionIndex) {moveVertices.add(face[4*k+c]);}
                }
            }



        } //Iterate on all faces


    }


}
