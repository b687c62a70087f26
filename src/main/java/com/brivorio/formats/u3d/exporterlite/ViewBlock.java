/*
 * Writes the view node record: its id, a camera transform built from the view's position and two
 * angles with a zero third angle, the name of the default camera resource, and fixed camera values
 * where only the field of view comes from the model. The resource name is the same constant
 * DefaultCameraBlock writes, which links the view to that camera.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.ViewModel;

/**
 * <b>Purpose</b>: An implementation of <code>BaseBlock</code>:<br>
 * Writes U3D View Block Chunk. <br>
 */
public class ViewBlock extends BaseBlock {
    private static int blockType9 = 0xFFFFFF24;
    private ViewModel viewModel;
    private String viewId;

    private int cameraType = 1;
    private float nearClip = 1f;
    /**
     * Fixed for every view; writeData writes them unchanged.
     */
    private float farClip = Float.MAX_VALUE;
    
    public ViewBlock(BinaryWriter writer, ViewModel viewModel, String viewId) {
        super(writer, blockType9);

        this.viewModel = viewModel;
        this.viewId = viewId;
    }
    
    /**
     * Write data for ViewBlock.
     */
    public void writeData() {
        
        writer.writeString(viewId);
        writer.writeU32(1);
        writer.writeString("");
        
        CameraTransform camera = new CameraTransform(viewModel.getX(),
        											 viewModel.getY(),
        											 viewModel.getZ(),
        											 viewModel.getTheta(), 
        											 viewModel.getPhi(),
        											 0f);
        float[] transform = camera.getTransform();
        // The whole transform array is written as floats in the order CameraTransform returns
        // them.
        writer.writeF32(transform);
        writer.writeString(DefaultCameraBlock.DEFAULT_CAMERA_RESOURCE);
        
        //Camera Specific Data
        writer.writeU32(cameraType);
        writer.writeF32(nearClip);
        writer.writeF32(farClip);
        writer.writeF32(viewModel.getFOV());
        writer.writeF32(1.0f);
        writer.writeF32(1.0f);
        writer.writeF32(0.0f);
        writer.writeF32(0.0f);
        writer.writeU32(0);
        writer.writeU32(0);
    }

    /**
     * Set meta data for ViewBlock.
     */
    public void writeMetaData() {

    }
    
    /**
    * Write following data blocks for ViewBlock.
    */    
    public void writeNextBlocks() {

    }
}
