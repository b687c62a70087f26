/*
 * Writes the declaration record for one material's texture: resolves the image bytes, measures the
 * image, picks format codes and writes the name, size and per-channel descriptors. Bytes come from
 * the data source, but a converted copy in imageDataTable, with its type from imageTypeTable,
 * replaces them, and imageAlphaTable supplies an optional separate alpha stream. writeData must
 * run before getImageData, getAlphaData or getTextureSize, which return what it stored and give
 * null or 0 before then.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.ui.ImageWaiter;
import com.keypoint.PngEncoder;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
* <b>Purpose</b>: An implementation of <code>BaseBlock</code>:<br>
* Write Texture Block in U3D stream<br>
*
* JPG and PNG images are written as they are; GIF images are re-encoded
* as PNG.
*/
public class TextureBlock extends BaseBlock {
    private static int blockType7 = 0xFFFFFF55;

    private MaterialModel material;
    private MasterDataSource dataSource;
    
    /**
     * Used only when encoding the blank placeholder image.
     */
    private final float JPEG_QUALITY = 0.8f;
    private int PNG_FORMAT = 2; 
    private int JPG_FORMAT = 1;
    private int ALPHA_FORMAT = 3;
    
    /**
     * These stay 0 when no branch in writeData recognises the type or file extension.
     */
    private int formatCode;
    private int pixelFormat;
    /**
     * Becomes 2 only for a known JPG type with alpha data; every other path writes a single
     * channel.
     */
    private int channelCount = 1;
    private int colorFormat;
    private int reserved = 0;
    private byte[] imageData;
    private byte[] alphaData;
	private Hashtable imageDataTable;
	private Hashtable imageTypeTable;
	private Hashtable imageAlphaTable;
	private int textureSize = 0;
    
    public TextureBlock(BinaryWriter writer, 
    					MaterialModel material,
    		            MasterDataSource dataSource,
    		            Hashtable imageDataTable,
	    		  		Hashtable imageTypeTable,
	    		  		Hashtable imageAlphaTable) {
        super(writer, blockType7);
        this.material = material;
        this.dataSource = dataSource;
        this.imageDataTable = imageDataTable;
        this.imageTypeTable = imageTypeTable;
        this.imageAlphaTable = imageAlphaTable;
    }
    
    public int getTextureSize() {
    	return textureSize;
    }
    
    /**
     * Write Texture Block in U3D stream.
     */
     public void writeData() {
        Image image;
        String imageName = material.getImage();
        String imageType = null;
        
        imageData = dataSource.getBytes(imageName);
        // Alpha is looked up by image name alone, even when the image bytes are missing.
        alphaData = (byte[])imageAlphaTable.get(imageName);

        boolean hasAlpha = alphaData != null;

        // With no bytes, a 10x10 black RGB image is encoded as JPG so the record still has
        // dimensions and data; encodeJpeg returns null if encoding fails.
        if(imageData == null) {
        	//No image data: use a blank placeholder JPG.
            BufferedImage bi = new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB);
            image = bi;
            imageData = encodeJpeg(bi);
            imageType = "JPG";
        }
        else {
            //If we have converted the data to a different format, we must use the new type.
            byte[] data = ((byte[])imageDataTable.get(imageName));
            // A converted copy wins over the source bytes and sets imageType, which the format
            // choice below checks before the extension.
            if(data != null) {
                imageData = data;
                imageType = (String)imageTypeTable.get(imageName);
            }
            image = Toolkit.getDefaultToolkit().createImage(imageData);
        }
        
		// Waits for the image to load, with a 300000 timeout, so the width and height below are
		// known; AWT reports -1 for a dimension not yet available.
		ImageWaiter.waitForPixels(image, 300000L);

		int width = image.getWidth(null);
		int height = image.getHeight(null);
        
        // Example: a 640 x 480 image gives 307200.
        textureSize = width * height;
        
        // A known type decides the format; only when none was set does the file extension decide.
        if(imageType != null) {
          if(imageType.equals("PNG")) {
                formatCode = PNG_FORMAT;
                pixelFormat = 0x0F;
                colorFormat = 0x0F;
            }
          else if(imageType.equals("JPG")) {
            formatCode = JPG_FORMAT;
            // JPG with alpha uses pixel format 0x0F and two channels; without alpha, 0x0E.
            if(hasAlpha) {
                pixelFormat = 0x0F;
                channelCount = 2;
            }
            else {
                pixelFormat = 0x0E;
            }
            colorFormat = 0x0E;
          }
        }
        else if(imageName.endsWith(".gif") || imageName.endsWith(".GIF")) {
            //Re-encode GIF as PNG.
            PngEncoder pngEncoder = new PngEncoder(image, true);
            // GIF data is re-encoded as PNG at compression level 9, so imageData then holds the
            // PNG bytes rather than the GIF.
            pngEncoder.setCompressionLevel(9);
            imageData = pngEncoder.pngEncode(true);
            formatCode = PNG_FORMAT;
            pixelFormat = 0x0F;
            colorFormat = 0x0F;                
        }
        else if(imageName.endsWith(".png") || imageName.endsWith(".PNG")) {
            // Each extension check matches only the all-lower or all-upper form, so an ending like
            // .Png falls through with the format codes left at 0.
            formatCode = PNG_FORMAT;
            pixelFormat = 0x0F;
            colorFormat = 0x0F;                
        }
        else if(imageName.endsWith(".jpg") || imageName.endsWith(".JPG")) {
            formatCode = JPG_FORMAT;
            pixelFormat = 0x0E;
            colorFormat = 0x0E;                
        }
        
        // Height is written before width.
        writer.writeString(imageName);
        writer.writeU32(height);
        writer.writeU32(width);
        writer.writeU8(pixelFormat);
        if(channelCount == 1) {
            writer.writeU32(channelCount);
            writer.writeU8(formatCode);
            writer.writeU8(colorFormat);
            writer.writeU16(reserved);
            writer.writeU32(imageData.length);
        }
        else {
            // With two channels the alpha descriptor (format 3, then 0x01) and its length come
            // before the colour descriptor and its length.
            writer.writeU32(channelCount);
            writer.writeU8(ALPHA_FORMAT);
            writer.writeU8(0x01);
            writer.writeU16(reserved);
            writer.writeU32(alphaData.length);
            writer.writeU8(formatCode);
            writer.writeU8(colorFormat);
            writer.writeU16(reserved);
            writer.writeU32(imageData.length);
            // The byte lengths of both streams are added to U3DExporterLite.m on every call.
            U3DExporterLite.m += alphaData.length;
        }
        U3DExporterLite.m += imageData.length;
    }
    
    /**
    * Set meta data for TextureBlock.
    */
    public void writeMetaData() {
       
    }

    /**
    * Write following data blocks for TextureBlock. 
    */    
    public void writeNextBlocks() {

    }

    /**
    * Returns image data.
    * @return ImageData
    */
    public byte[] getImageData() {
        return imageData;
    }
    
    /**
    * Returns image alpha
    * @return ImageAlpha
    */
    public byte[] getAlphaData() {
        return alphaData;
    }
    
    
    /**
     * Encode a new JPG from the specified BufferedImage.
     */
    private byte[] encodeJpeg(BufferedImage image) {
        // Encodes at quality 0.8 with forced baseline tables; any exception is reported on
        // standard output and null returned.
        try {
            ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteArr);
    
            JPEGImageEncoder enc = JPEGCodec.createJPEGEncoder(dataOut);
            JPEGEncodeParam param = enc.getDefaultJPEGEncodeParam(image);
            param.setQuality(JPEG_QUALITY, true);
            enc.setJPEGEncodeParam(param);
            enc.encode(image); 
    
            dataOut.close();
            return byteArr.toByteArray();
        }
        catch(Exception ex) {
            System.out.println("Can not encode JPG");
        }
        
        return null;

    }
        
    /**
     * Returns a BufferedImage of the given Image by grabbing pixels.
     * @param image the image to convert
     * @return the corresponding bufferedImage
     */
    private BufferedImage toBufferedImage(Image image)
    {
        if (image == null)
          return null;
                
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        
        if (imageWidth == -1 || imageHeight == -1)
          return null;
        
        int pixels[] = new int[imageWidth * imageHeight];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
        try
        {
          grabber.grabPixels();
        }
        catch (InterruptedException e)
        {
          System.err.println("interrupted waiting for pixels!");
          return null;
        }
                                                
       BufferedImage result = new BufferedImage(imageWidth,imageHeight, BufferedImage.TYPE_INT_RGB);
        result.setRGB(0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
        
        return result;
    }

}
