package com.brivorio.compress;

/**
 * Pads the transparent regions of an image with colors averaged from
 * neighbouring opaque pixels.
 */
public class ImagePadder {
	private int[] pixels;
	private int width;
	private int height;
	/**
	 * getPadded runs PAD_SIZE/2 = 5 passes without background and 5 with it.
	 */
	private int PAD_SIZE = 10;
	/**
	 * No alpha bits are set, so pixels filled with this color still read as fully transparent.
	 */
	private int BACKGROUND_COLOR = 0x808080;
	
	// Number of transparent pixels in image.
	private int transparentCount;
	
	/**
	 * Constructs a padder for the given image.
	 * @param pixels image pixels in ARGB format.
	 * @param width image width.
	 * @param height image height.
	 */
	public ImagePadder(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Creates pads around image patches and around the border region of the image.
	 * @return pixels with pads.
	 */
	public int[] getPadded() {
		// Must run first: createOnePixelPad recognises transparent pixels only by p == 0.
		countTransparent();
		// If image is fully opaque, no padding required.
		if (transparentCount == 0)
			return pixels;
		// First extend existing borders.
        for (int p=0; p < PAD_SIZE/2; p++) {
            createOnePixelPad(false, 0);
        }
        // Now each time grow by a pixel, also blending in the background.
        for (int p=0; p < PAD_SIZE/2; p++) {
            // limbgr is p/2 = 0, 0, 1, 1, 2, so later passes let up to limbgr+1 background samples
            // into each average.
            createOnePixelPad(true, p/2);
		}
        fillBackground();
		return pixels;
	}
	
	private void countTransparent() {
		transparentCount = 0;
		int n = pixels.length;
		for (int j=0; j < n; j++) {
            if ((pixels[j] >>> 24) == 0) {
                pixels[j] = 0;
				transparentCount++;
            }
		}
	}
	
	private int[] scratch;
	
	/**
	 * Expects transparent pixels to have been zeroed by countTransparent.
	 */
	public void createOnePixelPad(boolean considerBackground, int limbgr) {
        int N = width * height;
		// Each pass reads from pixels and writes to scratch, so pixels padded in this pass do not
		// feed other pixels in the same pass. The copy-back at the end keeps scratch equal to
		// pixels for the next pass.
		if (scratch == null || scratch.length < N) {
			scratch = new int[width*height];
			System.arraycopy(pixels, 0, scratch, 0, pixels.length);
		}
		int stride = width;
		
        int h1 = height-1, nReplaced = 0;
        // The outer row and column are skipped so the 3x3 neighbourhood stays in bounds; they are
        // only filled by fillBackground.
        for (int y=1; y < h1; y++) {
            int w = width-1;
            for (int x=1; x < w; x++) {
				int sumRed = 0;
				int sumGreen = 0;
				int sumBlue = 0;
				int index = y*stride+x;
				int p = pixels[index];
				
				// Only transparent pixels are padded.
				if (p == 0) {
				int n = 0;
                    int nonbgr = 0, bgr = 0;
                    // The 3x3 window includes the centre pixel, which is 0 here and so can only
                    // count as background.
                    for (int dy=-1; dy <= 1; dy++) {
                        int y1 = (y + dy) * stride;
						for (int dx=-1; dx <= 1; dx++) {
							int index1 = y1+x+dx;
                            int p1 = pixels[index1]; 
							if (p1 != 0) {
								sumRed += (p1 >>> 16) & 0xff;
								sumGreen += (p1 >>> 8) & 0xff;
								sumBlue += p1 & 0xff;
								n++;
                                nonbgr++;
                            }
                            else if (considerBackground && bgr <= limbgr) {
                                sumRed += (BACKGROUND_COLOR >>> 16) & 0xff;
								sumGreen += (BACKGROUND_COLOR >>> 8) & 0xff;
								sumBlue += BACKGROUND_COLOR & 0xff;
								n++;
                                bgr++; 
                            }
            }
				}

                // Replace only when at least two non-transparent neighbours contributed.
				if (nonbgr > 1) {
					int r = sumRed/n;
					int g = sumGreen/n;
					int b = sumBlue/n;
                    if (r < 0) r = 0; else if (r > 255) r = 255; 
                    if (g < 0) g = 0; else if (g > 255) g = 255;
                    if (b < 0) b = 0; else if (b > 255) b = 255;
					// Alpha stays 0, so only the color changes: the pixel still reads as
					// transparent to the alpha channel but is non-zero for later passes.
					scratch[index] = (r << 16) | (g << 8) | b;
                    nReplaced++; 
                }
			}
            }
        }
		System.arraycopy(scratch, 0, pixels, 0, pixels.length);
	}
	
    // Fills the pixels that are still transparent with the background color.
    private void fillBackground() {
        int N = pixels.length; 
        for (int j=0; j < N; j++) {
            if (pixels[j] == 0) pixels[j] = BACKGROUND_COLOR;
    }
    }
    
}
