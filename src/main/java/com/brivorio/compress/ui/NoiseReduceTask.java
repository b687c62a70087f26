/*
 * Smooths an ARGB pixel array in place with a Gaussian-weighted average. The average only mixes
 * neighbors whose red, green and blue each differ from the center pixel by at most threshold, so
 * edges stay sharp. The constructor sets progress over the row count and builds the weight table.
 * perform then processes rows top to bottom, skipping masked pixels and pixels equal to the first
 * pixel, and cancel stops it between neighbor samples.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.RoiManager;

import java.util.Arrays;

public class NoiseReduceTask implements Cancellable
{
	private final int radiusLimit = 100;

	private vSpaceTexture parent;
	private int width, height;
	private int stride;
	private int kernel[], pixels[];
	private int kernelSize;
	private int threshold;
	private RoiManager mask;

	private boolean cancelled = false;
	private ProgressPanel progress;

	
	public NoiseReduceTask(vSpaceTexture parent, int[] pix, int width, int height, int stride, float radius, int threshold, RoiManager mask, ProgressPanel progress)
	{
		this.parent = parent;
		this.pixels = pix;
		this.width = width;
		this.height = height;
		this.stride = stride;
		this.threshold = threshold;
		this.mask = mask;
		this.progress = progress;
		progress.setMinMax(this, 0, height);
		progress.setText("Noise reducing...");
		computeKernel(radius, threshold);
	}

    public void cancel()
    {
    	cancelled = true;
    }

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Weights are round(100 × 2^-(r/radius)²), so they halve at r = radius. The table is clipped
	 * at radius × sqrt(ln 10 / ln 2), where the weight falls to a tenth. For example, radius 2
	 * gives kernelSize 4 and weights 100, 84, 50 and 21 along an axis. Only one quadrant is
	 * stored, indexed by |dy| and |dx|.
	 */
	private void computeKernel(float radius, float threshold)
	{
		double rclip = radius * Math.sqrt(-Math.log(.1) / Math.log(2.));
		kernelSize = (int)(rclip + 1);
		System.out.println("ncnv=" + kernelSize);
		kernel = new int[kernelSize * kernelSize];

		for (int i = 0; i < kernelSize; i++) {
			for (int j = 0; j < kernelSize; j++) {
				double r = Math.sqrt(i * i + j * j);
				kernel[i * kernelSize + j] = (int)Math.round(Math.exp(-Math.log(2.) * Math.pow(r / radius, 2)) * 100);
			}
		}
		System.out.println("Convolution matrix");
		for (int i = 0; i < kernelSize; i++) {
			for (int j = 0; j < kernelSize; j++)
				System.out.print(kernel[i * kernelSize + j] + " ");
			System.out.println();
		}
	}

	public void perform()
	{
		int n = 0;
		int r, g, b;
		final int bgcolor = pixels[0];
		// Neighbors are read from this copy, so pixels that are already smoothed and the progress
		// marker row do not feed into later results.
		final int[] src = pixels.clone();

		int[] whiteline = new int[width];
		int[] savedline = new int[width];
		int lastWhiteLineY = -1;
		Arrays.fill(whiteline, -1);

		L1: for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (mask!=null && mask.belongsTo(x, y)) continue;
				int sum0 = 0, sum1 = 0, sum2 = 0, norm = 0;
				int index = y * stride + x;
				int p = src[index];
				if (p == bgcolor)
					continue;
				r = p >>> 16 & 0xFF;
				g = p >>> 8 & 0xFF;
				b = p & 0xFF;

				for (int dy = -kernelSize + 1; dy < kernelSize; dy++) {
					int y1 = y + dy;
					if (y1 < 0 || y1 >= height) continue;
					y1 *= stride;
					for (int dx = -kernelSize + 1; dx < kernelSize; dx++) {
						int x1 = x + dx;
						if (x1 < 0 || x1 >= width) continue;
						int index1 = y1 + x1;
						int f = kernel[absoluteValue(dy) * kernelSize + absoluteValue(dx)];
						int p1 = src[index1];
                        int r1 = (p1 >>> 16) & 0xFF;
                        int g1 = (p1 >>> 8) & 0xFF;
                        int b1 = p1 & 0xFF;
                        // The center pixel always passes with the full weight, so norm is positive
                        // for each pixel whose loop completes.
                        if (absoluteValue(r - r1) <= threshold
								&& absoluteValue(g - g1) <= threshold
								&& absoluteValue(b - b1) <= threshold)
                        {
                            sum0 += r1 * f;
                            sum1 += g1 * f;
                            sum2 += b1 * f;
                            norm += f;

							if (cancelled) break L1;
						}
					}
				}
				if (norm > 0) {
					r = sum0 / norm;
					g = sum1 / norm;
					b = sum2 / norm;
					// Keeps the original alpha and replaces only the color channels.
					p &= ~0xFFFFFF;
					pixels[index] = p | (r << 16) | (g << 8) | b;
				}
				n++;
			}
				if (pixels == null) continue;
				// Every 32 rows, the previous marker row is restored from savedline. The current
				// row is then saved and overwritten with opaque white (-1) as a visible progress
				// line. The last marker is restored after the loop.
				if (y % 32 == 0) {
					if (progress!=null) progress.setValue(y);
					// restore last saved
					if (lastWhiteLineY != -1)
						System.arraycopy(savedline, 0, pixels, lastWhiteLineY * stride, width);
					// save a newly copy
					System.arraycopy(pixels, y * stride, savedline, 0, width);
					// update with a white line
					System.arraycopy(whiteline, 0, pixels, y * stride, width);
					lastWhiteLineY = y;
				}
		}

		if (pixels != null && lastWhiteLineY != -1) {
			// restore last saved
			System.arraycopy(savedline, 0, pixels, lastWhiteLineY * stride, width);
		}

		System.out.println(n + " pixels has been convoluted");

		if (progress!=null) {
			progress.setValue(100);
			progress.reset();
		}
	}

	private int absoluteValue(int a)
	{
		return a < 0 ? -a : a;
	}
}
