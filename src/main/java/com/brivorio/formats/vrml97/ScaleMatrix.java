/*
 * Builds matrices that scale along rotated axes. create composes a rotation by scaleOrientation, a
 * diagonal scale, and the same rotation with negated angle, which undoes the first one.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.formats.Vec3;
import com.brivorio.formats.Matrix4;

public class ScaleMatrix  extends Matrix4
{
    public static Matrix4 create(float [] scale, 
                                 float [] scaleOrientation)
    {
        
        ScaleMatrix rotMatrix = new ScaleMatrix();
        rotMatrix.rotation(scaleOrientation);
        
        ScaleMatrix scaleMatrix = new ScaleMatrix();
        scaleMatrix.scale(scale);
        
        ScaleMatrix negRotMatrix = new ScaleMatrix();
        float [] negScaleOrientation = new float[4];
        negScaleOrientation[0] = scaleOrientation[0];
        negScaleOrientation[1] = scaleOrientation[1];
        negScaleOrientation[2] = scaleOrientation[2];
        negScaleOrientation[3] = -scaleOrientation[3];
        negRotMatrix.rotation(negScaleOrientation);
    
        return Matrix4.compose(rotMatrix,Matrix4.compose(scaleMatrix,negRotMatrix)); 
        
        
    }

    /**
     * Axis in elements 0 to 2, angle in element 3.
     */
    public void rotation(float [] rot)
    {
        super.rotation(new Vec3(rot[0],rot[1],rot[2]), rot[3]);        
    }
    
    /**
     * Writes only the three diagonal entries and leaves every other entry as it was.
     */
    public void scale(float [] scale)
    {
        // fill out diagonals
        matrix[0][0] = scale[0];
        matrix[1][1] = scale[1];
        matrix[2][2] =  scale[2];
    }
    
    /**
     * Visiting only j > i swaps each off-diagonal pair once; a full loop would swap every pair
     * twice and restore the original.
     */
    public void invert()
    {
        // transposes the matrix, which inverts a pure rotation
        for (int i = 0; i < 4; i++)
            for (int j = i+1; j < 4; j++)
            {   
                float t = matrix[i][j];
                matrix[i][j] =  matrix[j][i];
                matrix[j][i] = t;
            }
    }
}
