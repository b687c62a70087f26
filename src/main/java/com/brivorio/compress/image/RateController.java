/*
 * Searches for a luminance quantizing factor whose quantize-and-reconstruct round trip reaches a
 * requested SSIM quality, then for one chroma factor shared by the remaining channels. The
 * constructor keeps original and working copies of up to four channels. calculateCompressionFactor
 * transforms the working copies in place, saves the chroma coefficients and calls
 * searchForCompression, which calls measureQuality repeatedly. Each measurement quantizes every
 * subband of one channel through quantizeSubband, inverse-transforms the result into
 * reconstructedChannels and compares it with the original. The search changes crCbFactor and
 * chromaSubsampled, and their getters read these afterwards.
 */
package com.brivorio.compress.image;

import java.awt.Rectangle;

/**
 * Calculates a compression factor to fit a desired quality measure.
 */
public class RateController {
	/**
	 * Chroma and alpha targets are this fraction of the luma quality the search finally reaches.
	 */
	private float chromaRatio=0.5f;	// quality to reach on chroma component search
	private float initialLimit=1.0f; 

	private int transformLevel;
	private float[][] originalChannels=new float[4][]; // initial channels
	private int width;
	private int height;
	private int channelCount;
	private boolean chromaSubsampled;
	private float[][] workingChannels=new float[4][]; // wavelet coefficients
	private float[][] savedChromaChannels=new float[4][]; // save of coefficients for restoring
	private float[][] reconstructedChannels = new float[4][];
	private Quantizer quantizer;
	private WaveletQuantizer dequantizer;
	/**
	 * Passed whole to QuantizerTable, and each measurement updates only the entry of the channel
	 * being measured.
	 */
	private float[] quantizingFactors=new float[4];
	private com.brivorio.ui.progress.IntervalProgressListener progress;
	private int progressCount=0;

	/**
	 * Returns the chroma compression factor found by the last search.
	 */
	public float getCrCbCompressionFactor() {
		return crCbFactor;
	}

	private float crCbFactor;
	
	/**
	 * Each channel is copied twice because the working copy is overwritten by the forward
	 * transform. Every channel must have channel[0]'s length, and at most four channels fit the
	 * arrays.
	 */
	public RateController(int nChannels, float channel[][], int width, int height, int TRANSFORM_LEVEL, boolean chromaSubsampled, com.brivorio.ui.progress.IntervalProgressListener progressListener) {
		this.channelCount=nChannels;
		this.width=width;
		this.height=height;
		this.transformLevel=TRANSFORM_LEVEL;
		this.chromaSubsampled=chromaSubsampled;
		this.progress=progressListener;
		int len=channel[0].length;
		for (int comp=0; comp<nChannels; comp++) {
			originalChannels[comp]=new float[len];
			System.arraycopy(channel[comp], 0, originalChannels[comp], 0, len);
			
			workingChannels[comp]=new float[len];
			System.arraycopy(channel[comp], 0, workingChannels[comp], 0, len);

			reconstructedChannels[comp]=new float[len];
		}
	}

	/**
	 * Return the "undersampled 1.5x" mode for compressed images.
	 */
	public boolean getChannels1_5() {
		return chromaSubsampled;
	}

	/**
	 * Calculates the luminance compression factor needed to reach the desired measured quality.
	 * @return The compression factor.
	 */
	public float calculateCompressionFactor(float quality) {
		
		if (progress!=null) progress.start("Optimizing quality...", 0, 12);

		// Makes every level be analyzed as whole subbands; the flag is set back to true once the
		// search returns.
		InverseWavelet.USE_STRIP_TRANSFORM=false;

		for (int comp=0; comp<channelCount; comp++) {
			for (int level=1; level<=transformLevel; level++) {
				InverseWavelet.transform(transformLevel, level, workingChannels[comp], width, height);
			}		
		}
		
		if (progress!=null) progress.completed(++progressCount);

		// The chroma coefficients are saved before zeroChromaHalves alters them, so a retry
		// without subsampling can restore them.
		if (channelCount>1 && chromaSubsampled) {
			int len=originalChannels[0].length;
			for (int comp=1; comp<channelCount; comp++) {
				savedChromaChannels[comp]=new float[len];
				System.arraycopy(workingChannels[comp], 0, savedChromaChannels[comp], 0, len);
			}
		}

		float cf=searchForCompression(quality);

		InverseWavelet.USE_STRIP_TRANSFORM=true;

		return cf;
	}

	/**
	 * Calculates compression factor needed to reach desired quality measure.
	 */
	public float searchForCompression(float quality) {
		// The search treats quality as rising with qc. Starting at qc=1, it multiplies or divides
		// qc by 4 until the target is bracketed, then bisects until the quality is within 0.5 of
		// the target or changes by less than 0.005 relatively. With quality 40 at qc=1 and 64 at
		// qc=4 for a target of 60, the bracket is [1,4] and the next try is 2.5.
		int nPasses = 0;

		quantizer=new Quantizer(transformLevel, null, 0.0f);
		dequantizer=new WaveletQuantizer(transformLevel, 0, null, 0.0f);
		
		int comp = 0;

		float previous=0f;
		float qMin=0.0f, qMax=0.0f;

		float delta = 0.5f;
		float delta1 = 0.005f;
		float qc=1f;

		float v=measureQuality(0, qc); // measure with qc=1
		search: {
			if (v<quality) {
				qMin=qc;
				// search upper
				while (true) {
					qc*=4f;
					v=measureQuality(comp, qc);
					// An identical result ends the whole search with the current qc and skips
					// bisection. previous starts at 0, so the first step compares against 0.
					if (previous==v) {
						break search;
					}
					
					// A change under delta while still below the target keeps the current qc and
					// skips bisection.
					if ((Math.abs(previous-v) < delta)) {
						if (v<quality) break search;
					}
					else {
						previous=v;
						if (v<quality) continue;
					}
					
					qMax=qc;
					break;
				}
			}
			else {
				qMax=qc;
				// search lower
				while (true) {
					qc/=4f;
					v=measureQuality(comp, qc);
					if (previous==v) {
						break search;
					}

					if ((Math.abs(previous-v) < delta)) {
						if (v<quality) break search;
					}
					else {
						previous=v;
						if (v>quality) continue;
					}

					qMin=qc;
					break;
				}
			}

			// find quality value using bisect
			while (Math.abs(quality-v)>delta) { 
				qc=(qMax+qMin)/2;
				v=measureQuality(comp, qc);

				if (v<quality) qMin=qc; else qMax=qc;

				if ((Math.abs(previous-v)/Math.abs(v)<delta1)) {
					break;
				}
				previous=v;
			}
		}

		float cf = qc;
		if (channelCount<3) return cf;

		// search maximum quality for chroma components to respect limits
		if (chromaSubsampled) zeroChromaHalves();

		float sq2=(float)Math.sqrt(2);
		float qLimit = this.initialLimit;
		boolean try3channels=false;
		do {
			previous = -1;
			float maxQ=0;
			// The factor starts at min(qLimit/2, 0.1) and grows by 0.05 below 0.3 and by 0.1
			// above. It stops once the channel's quality reaches chromaRatio times v, or levels
			// off above 5. Channel 2 continues from channel 1's final factor, so the shared factor
			// covers the more demanding channel.
			this.crCbFactor=Math.min(qLimit/2,0.1f);
			while (crCbFactor < qLimit) {
				maxQ = measureQuality(1, crCbFactor);
				if ((maxQ>=v*chromaRatio) || ((maxQ>5)&&(Math.abs(previous-maxQ) < 0.5))) { // threshold=5 (0-100)
					break;
				}

				previous=maxQ;
				crCbFactor+=crCbFactor<0.3f ? 0.05f : 0.1f;
			}
				
			previous=-1;
			float minQ=0;
			while (crCbFactor < qLimit) {
				minQ = measureQuality(2, crCbFactor);
				if ((minQ>=v*chromaRatio) || ((minQ>5)&&(Math.abs(previous-minQ) < 0.5))) { // threshold=5 (0-100)
					break;
				}

				previous=minQ;
				crCbFactor+=crCbFactor<0.3f ? 0.05f : 0.1f;
			}
				
			// Alpha grows by a factor of √2, and reaching the target or a plateau returns cf at
			// once, skipping the retry below.
			if (channelCount==4) {
				// "Alpha" channel is not subsampled
				previous=-1;
				float alphaQ=0;
				while (crCbFactor < qLimit) {
					alphaQ = measureQuality(3, crCbFactor);
					if (alphaQ>=v*chromaRatio || Math.abs(previous-alphaQ) < 0.5) return cf;
					
					previous=alphaQ;
					crCbFactor*=sq2;
				}
			}

			// At quality 75 or above, a subsampled search is repeated once with full chroma.
			// chromaSubsampled becomes false, so the second pass ends the loop, and the saved
			// coefficients replace the zeroed ones.
			if (quality>=75 && chromaSubsampled && ((maxQ<qLimit) || (minQ<qLimit))) {
				// retry without chroma subsampling
				chromaSubsampled=false;
				try3channels=true;
				for (int i=1;i<channelCount;i++) {
					System.arraycopy(savedChromaChannels[i], 0, workingChannels[i], 0, savedChromaChannels[i].length);
				}
			}
			else try3channels=false;

		} while(try3channels);
		

		return cf;
	}

	/**
	 * Keeps only the top-left quadrant of chroma channels 1 and 2, the level-1 low band, and
	 * zeroes the rest. For width 7, w1=4, so columns 4 to 6 are cleared.
	 */
	private void zeroChromaHalves() {
		int w1=(width+1)/2;
		int h1=(height+1)/2;
		
		for (int comp=1; comp<=2; comp++) {
			float[] channel=workingChannels[comp];
			for (int y=0;y<height;y++) {
				for (int x=w1;x<width;x++) channel[y*width+x]=0;
			}
			for (int y=h1;y<height;y++) {
				for (int x=0;x<w1;x++) channel[y*width+x]=0;
			}
		}
			
	}
	
	/**
	 * Overwrites reconstructedChannels[comp] on each call. The DC subband is only rounded, while
	 * the three detail subbands of each level get factors from QuantizerTable; three levels give
	 * subband indices 1 to 9. Reconstruction then runs from the coarsest level down to level 1.
	 */
	private float measureQuality(int comp, float qc) {
		int[] QT=new int[4];
		quantizingFactors[comp]=qc;

		// Quantize channel DC coefficients
		quantizeSubband(workingChannels[comp], reconstructedChannels[comp], 0, 256);
		for (int j=1;j<transformLevel*3+1;j+=3) {
			for (int subb=0;subb<3;subb++) {
				int q=QuantizerTable.getQuantizer(comp, j+subb, quantizingFactors);
				quantizeSubband(workingChannels[comp], reconstructedChannels[comp], j+subb, q);
			}
		}
		
		// reconstruct (to check quality)
		for (int level=transformLevel; level>=1; level--) {
			InverseWavelet.reconstruct(level, reconstructedChannels[comp], width, height);			
		}
		
		// enforce no negative values on Y
		if (comp==0) {
			float[] q=reconstructedChannels[comp];
			for (int j=0;j<q.length;j++) {
				if (q[j]<0) q[j]=0;
			}
		}
		
		SsimQualityEstimator qe=new SsimQualityEstimator(originalChannels[comp], width, height);
		float qm=qe.getQuality(reconstructedChannels[comp]);
	
		if (progress!=null) progress.completed(++progressCount);
		
		return qm;
	}

	/**
	 * Simulates the coding of one subband. Values strictly inside (-zeroThreshold, zeroThreshold)
	 * become 0. Other values are quantized over the range from 0 to the subband's largest
	 * magnitude and dequantized at once, so the stored value carries the quantization error.
	 */
	void quantizeSubband(float[] source, float[] quantized, int subbandIndex, int quantizingFactor) {
		float threshold=SubbandEncoder.zeroThreshold;
		Rectangle subband=QuadtreeSubbandDecoder.getSubband(transformLevel,width,height,subbandIndex);
		float crtMin=Float.MAX_VALUE;
		float crtMax=-Float.MAX_VALUE;
		int x1=subband.x+subband.width;
		int y1=subband.y+subband.height;
		
		if (subbandIndex==0) {
			// channel DC values
			for (int y=subband.y;y<y1;y++) {
				for (int x=subband.x;x<x1;x++) {
					quantized[y*width+x]=Math.round(source[y*width+x]);
				}
			}
			return;
		}
		
		for (int y=subband.y;y<y1;y++) {
			for (int x=subband.x;x<x1;x++) {
				float v=source[y*width+x];
				if (v<crtMin) crtMin=v;
				if (v>crtMax) crtMax=v;
			}
		}
		float max=Math.max(Math.abs(crtMin), Math.abs(crtMax));
		float min=0;
		
		quantizer.setMin(min);
		quantizer.setMax(max);
		quantizer.setQuantizingFactor(quantizingFactor);
		// The dequantizer bounds are rounded to three decimals, so 12.34567 becomes 12.346.
		dequantizer.setMin(Math.round(min*1000)/1000f);
		dequantizer.setMax(Math.round(max*1000)/1000f);
		dequantizer.setQuantizingFactor(quantizingFactor);
		dequantizer.setLevel(0);
		
		x1=subband.x+subband.width;
		y1=subband.y+subband.height;
		int qv;
		for (int y=subband.y;y<y1;y++) {
			for (int x=subband.x;x<x1;x++) {
				float v=source[y*width+x];
				if (v<threshold&&v>-threshold) {
					quantized[y*width+x]=0;
				}
				else {
					qv=quantizer.quantize(subbandIndex, x-subband.x, y-subband.y, v);
					quantized[y*width+x]=dequantizer.dequantize(qv);
				}
			}
		}
	}
}
