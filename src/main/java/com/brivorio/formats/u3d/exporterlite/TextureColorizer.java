/*
 * Recolours an image by keeping each pixel's first ColorTransform component and taking the other
 * two from a target colour, then re-encodes it as PNG. An optional transparency replaces every
 * pixel's alpha. The colour string holds "n/d" components, of which only each numerator is used,
 * on a 0–255 scale.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.image.ColorTransform;
import com.brivorio.ui.ImageWaiter;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class TextureColorizer {
	public byte[] create(byte[] imageBytes, String color, String transparency) {				
		// -1 means each pixel keeps its own alpha. Otherwise transparency 0..1 is scaled and
		// clamped to 0..255, so 0.5 gives 127. A parse failure leaves -1.
		int alpha = -1;
		
		if (transparency != null)
		try {
			float t = Float.parseFloat(transparency);
			alpha = (int)(t * 255);
			
			if (alpha < 0)
				alpha = 0;
			
			if (alpha > 255)
				alpha = 255;			
		}
		catch (Exception e) {
		}		
		
		float r = parseColorComponent(color, 0);
		float g = parseColorComponent(color, 1);
		float b = parseColorComponent(color, 2);
		
		float[] YCrCb = new float[3];
		float[] rgb = new float[3];					
				
		// Only the target's second and third components are kept, as cr and cb.
		ColorTransform.forwardICT(r, g, b, YCrCb);		
		float cr = YCrCb[1];
		float cb = YCrCb[2];
							
		Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
		ImageWaiter.waitForPixels(image, 30000L);
		
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		
		int pix[] = new int[w * h];
		
		PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pix, 0, w);
		
		try {
			pg.grabPixels();
		}
		catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			// If interrupted, the input bytes are returned unchanged.
			return imageBytes;
		}		
				
		// change each pixel color
		
		for (int j=pix.length-1; j>=0; j--) {			
			int p = pix[j];
			
			int transp = p & 0xFF000000;
			
			if (alpha != -1) {
				transp = alpha << 24;
			}
						
			r = (p >> 16) & 0xFF;
			g = (p >> 8) & 0xFF;
			b = p & 0xFF;
			
			ColorTransform.forwardICT(r, g, b, YCrCb);
			// The pixel keeps its own first component, and the result is clamped to 0..255 per
			// channel.
			ColorTransform.inverseICT(YCrCb[0], cr, cb, rgb);
			
			int red = (int)rgb[0];
			
			if (red < 0)
				red = 0;
			
			if (red > 255)
				red = 255;
					
			int green = (int)rgb[1];
			
			if (green < 0)
				green = 0;
			
			if (green > 255)
				green = 255;
					
			int blue = (int)rgb[2];
			
			if (blue < 0)
				blue = 0;
			
			if (blue > 255)
				blue = 255;						
			
			pix[j] = transp | (red << 16) | (green << 8) | blue;			
		}					
		
		BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		newImage.setRGB(0, 0, w, h, pix, 0, w);
				
		// Encoded with alpha at maximum compression, since the pixels carry per-pixel
		// transparency.
		PngEncoder encoder = new PngEncoder(newImage, true);
		encoder.setCompressionLevel(9);
		imageBytes = encoder.pngEncode(true);		
		
		return imageBytes;
	}
	
	/**
	 * Returns the number just before the (comp+1)-th "/", starting after the preceding space, or 0
	 * when slashes run out or parsing fails. For example, "['RGB', 0/255, 0/255, 255/255]" gives
	 * 0, 0 and 255 for comp 0, 1 and 2.
	 */
	private float parseColorComponent(String color, int comp) {
		float c = 0;
		
		for (int j=comp; j>0; j--) {
			int k = color.indexOf("/");
			
			if (k == -1) {
				return c;
			}
			else {
				color = color.substring(k+1);
			}
		}
		
		int k = color.indexOf("/");
		
		if (k == -1) {
			return c;
		}
		
		int i = k;
		
		while (i >= 0 && color.charAt(i) != ' ')
			--i;
		
		try {
			c = Float.parseFloat(color.substring(i+1, k));			
		}
		catch (Exception e) {
		}
		
		return c;
	}
}
