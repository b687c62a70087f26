/*
 * Rescales or noise-reduces the image held by an ImageCompressionPane and writes the result back
 * into it. rescale records the percentage, then runs rescaleThread either inline or through a
 * ThreadRunner. removeColorNoise starts from the pane's rescaled original and can return its
 * result without replacing anything.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.ImageReducer;
import com.brivorio.compress.image.RoiManager;

import java.awt.image.BufferedImage;

public class ImageRescaler {
	private vSpaceTexture texture;
	private ImageCompressionPane textureImage;
	private ThreadListener progressSink;
	private float scale;
	private int width, height;
	private int[] pixels;
	
	private RoiManager noiseParams;

	public ImageRescaler(vSpaceTexture texture, ImageCompressionPane textureImage){
		this(texture, textureImage, null);
	}
	
	public ImageRescaler(vSpaceTexture texture, ImageCompressionPane textureImage, ThreadListener progressSink){
		this.texture = texture;
		this.textureImage = textureImage;
		// Progress goes to the given listener, or to the texture when none is passed, so the
		// texture itself must be a ThreadListener.
		if(progressSink != null)
			this.progressSink = progressSink;
		else
			this.progressSink = texture;
	}

	public void rescale(float scale, boolean separateThread){
		this.scale = scale;
		if(separateThread)
			new ThreadRunner(this, "rescaleThread", -1, progressSink);
		else
			rescaleThread();
	}

	public void rescaleThread(){
		BufferedImage image = textureImage.getOriginalImage();
		if(image == null)
			return;
		// scale is a percentage: 100 puts the original back unchanged, and any other value becomes
		// a factor, for example 50 gives 0.5. The fully qualified call reaches the class of the
		// same simple name in another package.
		if(scale == 100)
			textureImage.replaceOriginalImage(image);
		else {
			BufferedImage rescaled = com.brivorio.compress.ImageRescaler.rescale(image, scale/100f, texture.getProject().hasAlphaChannel(textureImage.getName()));
			textureImage.replaceOriginalImage(rescaled);
		}
		texture.statusBar.getProgressbar().reset();
	}
	
	public BufferedImage removeColorNoise(boolean replace){
		return removeColorNoise(replace, null);
	}

	public BufferedImage removeColorNoise(boolean replace, RoiManager roi){
		// The region is passed through as given; the overload without it passes null.
		BufferedImage image = textureImage.getOriginalRescaledImage();
	  	BufferedImage reducedNoise = ImageReducer.reduce(image, roi);
	  	if(replace)
	  		textureImage.replaceOriginalImage(reducedNoise);
	  	return reducedNoise;
	}
}
