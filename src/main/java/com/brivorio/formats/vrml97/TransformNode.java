/*
 * Converts a scene-graph transform's translation, center, rotation, scale and scale orientation
 * into values for XML output. Under NEW_TRANSFORM it also builds forward and inverse matrices
 * chained through the parent node. A node must be constructed after its parent, since the
 * constructor reads the parent's scaleMatrix, forwardMatrix and inverseMatrix. Z components are
 * negated when Vrml97Converter.NEGATE_Z is set, before any flag or matrix is derived. serialize
 * writes position, pivot and orientation only for the parts that differ from their neutral values.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.formats.Vec3;
import com.brivorio.formats.Matrix4;
import com.brivorio.formats.RotationMatrix;
import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.a1;
import iicm.vrml.pw.bc;
import iicm.vrml.pw.bd;

import java.io.IOException;

public class TransformNode 
{
    /**
     * Selects the matrix path for every node constructed while it holds. When false,
     * forwardMatrix, inverseMatrix and combinedMatrix stay null, and parent scale is folded in
     * through propagateScale instead.
     */
    public static boolean NEW_TRANSFORM = true;
    
    // translation
    boolean hasTranslation = false;
    Vec3 translation;
    
    // pivot
    boolean hasCenter = false;
    Vec3 center;

    // orientation (rotation)
    boolean hasRotation = false;
    
    // scale (strange VRML nonsense!)
    boolean hasScale = false;
    
    // object name
    String objectName = null;
    
    /**
     * Null for a root node; read during construction for scale and matrices, and by
     * findNamedAncestor.
     */
    TransformNode parent;
    
    int index = 0;


    /*  i hope these really are these rotation angles */
    
    float orientTheta = 0;
    /**
     * orientTheta, orientPhi and orientPsi hold the x, y and z of eulerAngles in radians, and are
     * converted to degrees only in serialize.
     */
    float orientPhi = 0;
    float orientPsi = 0;
    
    /* scale is based on the nasty notion of scaling an object
     * along a particular direction, via an initial rotation, followed by
     * a SCALE, followed by the transpose of that rotation.     */
    
    float [] scale;
    float [] scaleOrientation;
    
    /**
     * This node's scale along scaleOrientation. Under the old path, propagateScale also composes
     * the parent's scaleMatrix in front, which may already include that parent's ancestors.
     */
    Matrix4 scaleMatrix;


    Matrix4 forwardMatrix;
    Matrix4 inverseMatrix;
    Matrix4 combinedMatrix;
    
    //------------------------------------------------------------------------    
    //translation, rotation, pivot
    public TransformNode(TransformNode parent, bc src) throws IOException
    {

        this.parent = parent;
        
        this.objectName = src.objname;
        
        float [] tr = copyVec3Value(src.translation);
        if (Vrml97Converter.NEGATE_Z) tr[2] = -tr[2];
        if (tr[0] != 0 || tr[1] !=0 || tr[2] != 0)
            hasTranslation = true;
        // initTr keeps the node's own translation for the forward matrix, because tr is about to
        // be replaced by its parent-scaled form.
        float [] initTr = copyArray(tr);
        
        scale =  copyVec3Value(src.scale);
        // A zero scale component is treated as 1. For example, (0,2,1) becomes (1,2,1) and still
        // sets hasScale through the y component.
        if (scale[0] == 0.0) scale[0] = 1.0f;
        if (scale[1] == 0.0) scale[1] = 1.0f;
        if (scale[2] == 0.0) scale[2] = 1.0f;

        scaleOrientation =  copyVecValue(src.scaleOrientation);
        
        if (scale[0] != 1.0f || scale[1] != 1.0f || scale[2] != 1.0f)
            hasScale = true;
        
        // Copied before propagateScale can multiply scale in place, so the forward matrix uses
        // only this node's own scale.
        float [] initScale = new float[tr.length];
        System.arraycopy(scale, 0, initScale, 0, scale.length);
              
        if (Vrml97Converter.NEGATE_Z) scaleOrientation[2] = -scaleOrientation[2];
        // build scale matrix
        scaleMatrix = ScaleMatrix.create(scale,scaleOrientation);
       
        if (parent != null && !NEW_TRANSFORM) propagateScale(parent);
        
        if (parent != null)
        {
            Vec3 offset = new Vec3(tr[0],tr[1],tr[2]);
            // The stored translation is the local offset passed through the parent's scaleMatrix.
            // It is what serialize writes and, once negated, what the inverse matrix uses.
            Vec3 worldOffset = parent.scaleMatrix.preMultiply(offset);
            tr[0] = worldOffset.x;
            tr[1] = worldOffset.y;
            tr[2] = worldOffset.z;
        }
        
        translation = new Vec3(tr[0], tr[1], tr[2]);
        
        float [] cntr = copyVec3Value(src.center);

		
        if (Vrml97Converter.NEGATE_Z) cntr[2] = -cntr[2];
        center = new Vec3(cntr[0], cntr[1],cntr[2]);
        if (cntr[0] != 0 || cntr[1] !=0 || cntr[2] != 0)
            hasCenter = true;
        
        float [] rot = copyVecValue(src.rotation);
        if (Vrml97Converter.NEGATE_Z) rot[2] = -rot[2]; 
		
        // An angle of zero means no rotation whatever the axis, so no Euler angles are computed
        // and the orientation fields stay 0.
        if (rot[3] != 0)
        {
            hasRotation = true;
            Vec3 euler = eulerAngles(rot);
            orientTheta = euler.x;
            orientPhi = euler.y;
            orientPsi = euler.z;

        }
        if (NEW_TRANSFORM) // build forward and inverse transform matrices
        {
            Matrix4 parentForward;
            Matrix4 parentInverse;
              
            // A root composes with default-constructed matrices where a child uses its parent's.
            if (parent == null)
            {
                parentForward = new Matrix4();
                parentInverse = new Matrix4();

            }
            else
            {
                parentForward = parent.forwardMatrix;
                parentInverse = parent.inverseMatrix;

            }	
            forwardMatrix = new Matrix4();
            inverseMatrix = new Matrix4();
            Matrix4 transMatrix = new Matrix4();
            
            // forward = parent * translation * center * rotation * scale * (-center),
            // each step composed in front of the steps before it
            if (hasCenter)
            {
                // cntr flips sign in each hasCenter block: negative here, positive at the next
                // block, negative again in the inverse chain, and positive last. Each block
                // depends on the sign left by the one before it.
                cntr[0] = -cntr[0];  // -center
                cntr[1] = -cntr[1];
                cntr[2] = -cntr[2];
                transMatrix.translation(cntr);
                forwardMatrix =Matrix4.compose(transMatrix,forwardMatrix);
            }

            if (hasScale)
            {
                // Uses initScale rather than scale, so no ancestor scale enters here; the parent's
                // contribution arrives through parentForward.
                forwardMatrix = Matrix4.compose(ScaleMatrix.create(initScale,scaleOrientation),forwardMatrix);
            }


            if (hasRotation)
            {
                ScaleMatrix rotMatrix = new ScaleMatrix();
                rotMatrix.rotation(rot);
                forwardMatrix = Matrix4.compose(rotMatrix,forwardMatrix);
            }
              
            if (hasCenter)
            {	
                cntr[0] = -cntr[0];  // center
                cntr[1] = -cntr[1];
                cntr[2] = -cntr[2];
                transMatrix.translation(cntr);
                forwardMatrix =Matrix4.compose(transMatrix,forwardMatrix);
                
            }	
            
            if (hasTranslation)
            {
                transMatrix.translation(initTr);
                forwardMatrix =Matrix4.compose(transMatrix, forwardMatrix);
            }
            
            
            // Composed last, so the parent's forward matrix wraps all of this node's local steps.
            forwardMatrix =Matrix4.compose(parentForward, forwardMatrix);
            
            // inverse = center * inverse rotation * (-center) * (-translation) * parent inverse
            if (hasTranslation)
            {
                // tr is the parent-scaled translation from above, not initTr.
                tr[0] = -tr[0];  // -translation
                tr[1] = -tr[1];
                tr[2] = -tr[2];
                transMatrix.translation(tr);
                inverseMatrix = Matrix4.compose(transMatrix, inverseMatrix);
            }	
            
            if (hasCenter)
            {		
                cntr[0] = -cntr[0];  // -center
                cntr[1] = -cntr[1];
                cntr[2] = -cntr[2];

                transMatrix.translation(cntr);
                inverseMatrix = Matrix4.compose(transMatrix, inverseMatrix);
            }

            if (hasRotation)
            {
                ScaleMatrix rotMatrix = new ScaleMatrix();
                // Negating the angle gives the reverse rotation; rot stays negated afterwards, and
                // nothing later in the constructor reads it.
                rot[3] = -rot[3];
                rotMatrix.rotation(rot);
                inverseMatrix = Matrix4.compose(rotMatrix, inverseMatrix);
            }

            
 
            if (hasCenter)
            {
                cntr[0] = -cntr[0];  // center
                cntr[1] = -cntr[1];
                cntr[2] = -cntr[2];
                transMatrix.translation(cntr);
                inverseMatrix = Matrix4.compose(transMatrix, inverseMatrix);
            }
                          
            // The parent inverse goes on the opposite side from where parentForward went, so a
            // child's inverse undoes its own steps before its parent's.
            inverseMatrix = Matrix4.compose(inverseMatrix, parentInverse);
            
            combinedMatrix =  Matrix4.compose(inverseMatrix,forwardMatrix);

        }
    }
    
    //----------------------------------------------------------------------
    private float [] copyVec3Value(a1 field)
    {
        // Copies the value so the constructor's in-place negations and scaling never write into
        // the array the field returned.
        float [] v = field.getValue();
        return copyArray(v);
    }
    //----------------------------------------------------------------------
    private float [] copyVecValue(bd field)
    {
        float [] v = field.getValue();
        return copyArray(v);
    }
    //---------------------------------------------------------------------
    private float [] copyArray(float [] v)
    {
        float [] res = new float[v.length];
        System.arraycopy(v, 0, res, 0, v.length);
        return res;
    }
    //------------------------------------------------------------------------
    public String getObjectName()
    {
        return objectName;
    }
    
    //------------------------------------------------------------------------
    public static Vec3 eulerAngles(float [] orientation)
    {
        // Builds a RotationMatrix from axis and angle, with element 3 as the angle in radians, and
        // reads the orientation back from the resulting Matrix4.
        return axisAngleToEulerMatrix(orientation);
    }
    
    private static Vec3 axisAngleToEulerMatrix(float [] orientation)
    {
		
        RotationMatrix rm = new RotationMatrix();
        rm.setAxisAngle(orientation[0],orientation[1],orientation[2],orientation[3]);

        Matrix4 m4 = new Matrix4();
        m4.rotation(rm);
	
		return m4.getOri(null);
    }

    private static Vec3 quaternionToEuler(float [] rot)
    {
        double alpha  = rot[3]/2; 
      
        double w = Math.cos(alpha);
        double sin = Math.sin(alpha);
        double x = rot[0]*sin;
        double y = rot[1]*sin;
        double z = rot[2]*sin;


        // Compute sqrs 
        double sqw = w*w;
        double sqx = x*x;
        double sqy = y*y;
        double sqz = z*z;
        
        float psi = -(float)Math.atan2( 2.0 * (x*y + z*w),
                                     sqx - sqy - sqz + sqw);
        float phi = (float)Math.atan2( 2.0 * (y*z + x*w),
        ((-sqx - sqy + sqz + sqw)));
        float theta = (float)Math.asin(-2f * (x*z - y*w));

        return new Vec3(theta,phi,psi);
        
    }
    
    private static Vec3 axisAngleToEuler(float [] rot)
    {
        // result is (theta, phi, psi) = (attitude, bank, -heading)
        double sin, cos;
        cos = Math.cos(rot[3]);  
        sin = Math.sin(rot[3]);
        double x = rot[0], y = rot[1], z = rot[2];
        double heading = Math.atan2(x*y*(1-cos) + z*sin, 1 - (y*y + z*z)*(1-cos));
        double bank = Math.atan2(y*z*(1-cos) + x*sin, 1-(x*x + y*y)*(1-cos));
        double attitude = Math.asin(-(x*z*(1-cos) - y*sin));
        double psi = -heading;
        double phi = bank;
        double theta = attitude;

        return new Vec3((float)theta,(float)phi,(float)psi);
                
    }
    
    //---------------------------------------------------------------------------
    public void propagateScale(TransformNode parentNode)
    {
        // Composes the parent's scaleMatrix in front of this node's and multiplies scale component
        // by component. A parent whose scale is null leaves both unchanged.
        if (parentNode != null && parentNode.scale != null)
        {
            Matrix4 oldScale = scaleMatrix;
            scaleMatrix = Matrix4.compose(parentNode.scaleMatrix,scaleMatrix);
            scale[0] *= parentNode.scale[0];
            scale[1] *= parentNode.scale[1];
            scale[2] *= parentNode.scale[2];
        }
    
    }

    //--------------------------------------------------------------------------
    public void serialize(XMLOutputStream xmlStream) throws IOException
    {
        // translation here is the parent-scaled value, written only when the local translation was
        // nonzero.
        if (hasTranslation)
            xmlStream.writeElement("position",new Object[] {"x", new Float(translation.x),
                                                  "y", new Float(translation.y),
                                                 "z", new Float(translation.z)});
        if (hasCenter)
        xmlStream.writeElement("pivot",new Object[] {"x", new Float(center.x),
                                    "y", new Float(center.y),
                                   "z", new Float(center.z)});
        // Angles are written in degrees, rounded to one decimal by radToDeg.
        if (hasRotation)
        xmlStream.writeElement("orientation",new Object[] {"theta", new Float(radToDeg(orientTheta)),
                                      "phi",    new Float(radToDeg(orientPhi)), 
                                     "psi",     new Float(radToDeg(orientPsi))});
    }

    //----------------------------------------------------------------------------
    public static float radToDeg(float rad)
    {
        // Example: 1 radian is about 57.2958 degrees; times 10 that rounds to 573, giving 57.3.
        float degrees = (float)((rad/Math.PI) * 180);
        //round it to the closest 0.1
        degrees = Math.round(degrees*10)/10f;
        return degrees;
    }
    
    //----------------------------------------------------------------------------
    private void printRows(RotationMatrix m)
    {
        Vec3 x = m.x;
        System.out.println(x.x +" "+x.y +" "+x.z);
        
        Vec3 y = m.y;
        System.out.println(y.x +" "+y.y +" "+y.z);
        
        Vec3 z = m.z;
        System.out.println(z.x +" "+z.y +" "+z.z);
        
        
    }
    //----------------------------------------------------------------------------
    boolean hasTransform()
    {
        // Scale alone does not count as a transform here.
        return hasRotation || hasCenter || hasTranslation;
    }
    //----------------------------------------------------------------------------
    float [] getScale()
    {
        return scale;
    }
    //----------------------------------------------------------------------------
    TransformNode findNamedAncestor()
    {
        TransformNode node = this;
        // Returns this node if it has a name, otherwise the nearest named ancestor, or the root
        // when none is named.
        while (node.objectName == null && node.parent != null)
        {
            node = node.parent;
        }
        return node;
    }
}
