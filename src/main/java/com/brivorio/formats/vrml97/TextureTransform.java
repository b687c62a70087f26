/*
 * Turns a texture transform node's center, rotation, scale and translation into one 3x3 row-major
 * matrix on homogeneous 2D texture coordinates, and applies it to packed u,v pairs. The
 * constructor builds each factor in its own array, then folds them left to right into
 * combinedMatrix. transform multiplies each pair as the column vector (u,v,1), so the rightmost
 * factor, translation, acts first.
 */
package com.brivorio.formats.vrml97;

import iicm.vrml.pw.bz;
import iicm.vrml.pw.cz;

public class TextureTransform 
{
    private cz textureNode;
    private float [] combinedMatrix = new float[9];
    private float [] centerMatrix = new float[9];
    private float [] negCenterMatrix = new float[9];
    private float [] translationMatrix = new float[9];
    private float [] rotationMatrix = new float[9];
    private float [] scaleMatrix = new float[9];
    private float[] identityMatrix = 
        { 1, 0, 0,
          0, 1, 0,
          0, 0, 1};
    public TextureTransform(cz textureNode)
    {
        this.textureNode = textureNode; 

        bz center = textureNode.center;
        float [] centerVec = new float[] {0,0};
        // A null center field leaves the pivot at the origin.
        if (center != null)
            centerVec = center.getValue();
        // Must run before the negation below, because the same array is then negated and reused
        // for the reverse shift.
        setTranslationMatrix(centerVec,centerMatrix);

        //negate center values for the translation back
        centerVec[0] = -centerVec[0];
        centerVec[1] = -centerVec[1];
        setTranslationMatrix(centerVec,negCenterMatrix);
        setTranslationMatrix(textureNode.translation.getValue(),translationMatrix);

        setRotationMatrix(textureNode.rotation.getValue(),rotationMatrix);

        setScaleMatrix(textureNode.scale.getValue(),scaleMatrix);

        // Combined matrix is the product
        // (-center) * scale * rotation * center * translation, multiplied left to right.

        copyMatrix(identityMatrix,combinedMatrix);
        multiplyMatrices(combinedMatrix,negCenterMatrix);
        multiplyMatrices(combinedMatrix,scaleMatrix);
        multiplyMatrices(combinedMatrix,rotationMatrix);
        multiplyMatrices(combinedMatrix,centerMatrix);
        multiplyMatrices(combinedMatrix,translationMatrix);
        
    }

    private void copyMatrix(float [] proto, float [] matrix)
    {
        System.arraycopy(proto,0,matrix,0,9);
    }
    private void setScaleMatrix(float [] scale, float [] matrix)
    {
        System.arraycopy(identityMatrix,0,matrix,0,9);
        matrix[0] = scale[0];
        matrix[4] = scale[1];
    }

    private void setTranslationMatrix(float[] translation, float [] matrix)
    {
        System.arraycopy(identityMatrix,0,matrix,0,9);
        // Translation sits in the third column, which multiplies the constant 1 of (u,v,1).
        matrix[2] = translation[0];
        matrix[5] = translation[1];
    }
    
    private void setRotationMatrix(float angle, float [] matrix)
    {
        System.arraycopy(identityMatrix,0,matrix,0,9);
        // Counter-clockwise rotation by angle radians. For example, with angle PI/2 and every
        // other factor neutral, transform maps (1,0) to (0,1).
        matrix[0] = (float)Math.cos(angle); 
        matrix[1] = -(float)Math.sin(angle);
        matrix[3] = (float)Math.sin(angle);
        matrix[4] = (float)Math.cos(angle);
    }

    /**
     * Sets lhs to lhs times rhs. Results go to a separate array first because lhs entries are
     * still being read while the product is formed.
     */
    private void multiplyMatrices(float [] lhs, float [] rhs)
    {
        float [] result = new float[9];
	
        for (int i = 0; i < 3; i++) 
        {
            for (int j = 0; j < 3; j++) 
            {
                float s = 0;
                for (int k = 0; k < 3; k++) 
                {
                    s += lhs[3*i+k] * rhs[3*k+j];
                }
                result[3*i+j] = s;
            }
        }
        System.arraycopy(result,0,lhs,0,9);
    }

    private float [] scratchVector = new float[3];
    /**
     * Overwrites vec with matrix times vec through the instance's scratchVector. Since transform
     * also uses an instance buffer, one instance handles one call at a time.
     */
    private void multiplyVector(float [] matrix, float [] vec)
    {
        for (int i = 0; i < 3; i++) 
        {
            float s = 0;
            for (int k = 0; k < 3; k++) 
                s += matrix[3*i+k] * vec[k];

            scratchVector[i] = s;
        }
	
        System.arraycopy(scratchVector,0,vec,0,3);
    }

    private void printMatrix(String title,float [] matrix)
    {
        System.out.println(title);

        for (int i = 0; i < 3; i++) 
        {
            for (int j = 0; j < 3; j++) 
            {
                System.out.print(roundToTenth(matrix[3*i+j])+" ");
            }
            System.out.println();
        }
    }

    private float roundToTenth(float v)
    {
        float sign = (v >= 0) ? 1 : -1;
        v = Math.round(Math.abs(v)*10)/10f;
        v *= sign;
        return v;
    }

    private float [] pointBuffer = new float[3];
    public void transform(float [] uv)
    {
        // Reads uv as consecutive (u,v) pairs; an odd trailing value is left unchanged.
        int n = uv.length/2;
        for (int j = 0; j < n; j++)
        {
            pointBuffer[0] = uv[2*j];
            pointBuffer[1] = uv[2*j +1];
            pointBuffer[2] = 1;

            multiplyVector(combinedMatrix, pointBuffer);

            uv[2*j] = pointBuffer[0];
            uv[2*j+1] = pointBuffer[1];
        }
    }
    
}
