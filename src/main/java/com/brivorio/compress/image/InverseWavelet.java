/*
 * Performs one level of a separable 2-D wavelet analysis or synthesis in place on a row-major
 * float image whose row stride is the full width. transform shrinks the region to the top-left
 * subband of the requested level and analyzes it either whole or in horizontal strips, which are
 * repacked so the low rows sit above the high rows. reconstruct inverts one level, rows first and
 * then columns. Static fields carry strip settings and scratch buffers between calls.
 */
package com.brivorio.compress.image;

/**
 * The forward and reverse wavelet transform implementations.
 */
public class InverseWavelet {
	public static boolean USE_STRIP_TRANSFORM = true;

	// strip transform
	static int stripHeight=32;	// initial strip height for LPF. The height is rescaled for subbands at each iteration.
	static int minStripHeight=8; 	// minimal strip height for subbands
	static int currentStripHeight;
	static boolean useStrips;
	static int minTransformSize=512; // if size is smaller than this, don't use the strip transform
	public static final int STRIP_HEIGHT=32;	// the initial strip height, as read by the encoder
	public static boolean lastStripFlag;	// whether the last transform() used strips
	public static int lastStripHeight;	// the strip height of the last transform()

	/**
	 * Each level past 1 halves w, h and the strip height, rounding sizes up. A 1024×1024 image at
	 * level 3 gives a 256×256 region and strip height 8, so 256<512 disables strips.
	 */
	public static void transform(int TRANSFORM_LEVEL, int level, float[] data, int w, int h) {
		int scan=w;
		currentStripHeight=stripHeight;
		for (int j=0;j<level-1;j++) {
			w=(w+1)/2;
			h=(h+1)/2;
			currentStripHeight/=2;
		}

		// don't use strips if subbands are too narrow.
		if (w<minTransformSize || h<minTransformSize || currentStripHeight < minStripHeight) {
			useStrips=false;
		}
		else useStrips=USE_STRIP_TRANSFORM;
		lastStripFlag=useStrips;
		lastStripHeight=currentStripHeight;

		if (useStrips) transformStrips(data, 0,0, w,h, scan);
		else analyzeSubband(data, 0,0, w,h, scan);
	}

	/**
	 * Analyzes bands of currentStripHeight rows separately, the last band possibly shorter. It
	 * then collects every band's upper low-pass rows and lower high-pass rows and writes them back
	 * lows first, leaving one low half above one high half.
	 */
	private static void transformStrips(float[] data, int x0, int y0, int w, int h, int scan) {
		int H=h;
		int y00=y0;
		while (H>0) {
			// analyze strips
			if (H<currentStripHeight) {
				analyzeSubband(data, x0,y00, w, H, scan);
				H=0;
			}
			else {
				analyzeSubband(data, x0,y00, w, currentStripHeight, scan);
				H-=(currentStripHeight);
				y00+=(currentStripHeight);
			}
		}
		// repack
		float[] newdataLow = new float[w*h];
		float[] newdataHigh = new float[w*h];
		H=h; y00=y0;
		int yl=0;
		while (H>0) {
			if (H<currentStripHeight) {
				// A short last band of H rows keeps (H+1)/2 low rows, so 5 rows give 3 low and 2
				// high.
				H=(H+1)/2;
				for (int y=y00;y<y00+H;y++) {
					System.arraycopy(data, y*scan+x0, newdataLow, (yl)*w, (w));
					yl++;
				}
				H=0;
			}
			else {
				int HH=(currentStripHeight+1)/2;
				for (int y=y00;y<y00+HH;y++) {
					System.arraycopy(data,y*scan+x0, newdataLow, (yl)*w, (w));
					yl++;
				}
				H-=(currentStripHeight);
				y00+=(currentStripHeight);
			}
		}
		H=h; y00=y0;
		int yh=0;
		while (H>0) {
			if (H<currentStripHeight) {
				for (int y=y00+(H+1)/2;y<y00+H;y++) {
					System.arraycopy(data,y*scan+x0,newdataHigh, (yh)*w, (w));
					yh++;
				}
				H=0;
			}
			else {
				for (int y=y00+(currentStripHeight+1)/2;y<y00+currentStripHeight;y++) {
					System.arraycopy(data,y*scan+x0,newdataHigh, (yh)*w, (w));
					yh++;
				}
				H-=(currentStripHeight);
				y00+=(currentStripHeight);
			}
		}
		y00=y0;
		for (int y=0;y<yl;y++) {
			System.arraycopy(newdataLow, y*w, data, y00*scan+x0, w);
			y00++;
		}
		for (int y=0;y<yh;y++) {
			System.arraycopy(newdataHigh, y*w, data, y00*scan+x0, w);
			y00++;
		}
	}

	/**
	 * Columns are filtered before rows. Each line is copied to tmpVector because analyze_lpf
	 * writes its low half at the line start and its high half from (n+1)/2 into the same array it
	 * reads.
	 */
	private static void analyzeSubband(float[] data, int x0, int y0, int w, int h, int scan) {
		float[] tmpVector=new float[Math.max(w,h)];
		int ofs;
		for (int x=0;x<w;x++) {
			ofs=x0+x;
			for (int y=0;y<h; y++) {
				tmpVector[y]=data[ofs+(y0+y)*scan];
			}
			WaveletAnalysis.analyze_lpf(tmpVector, 0, h, 1, data, ofs+y0*scan,scan, data, ofs+y0*scan+((h+1)/2)*scan,scan);
		}
		for (int y=0;y<h;y++) {
			ofs=(y0+y)*scan;
			for (int x=0;x<w;x++) {
				tmpVector[x]=data[ofs+x0+x];
			}
			WaveletAnalysis.analyze_lpf(tmpVector, 0, w, 1, data, ofs+x0,1, data, ofs+x0+(w+1)/2, 1);
		}
	}

	public static long reconstructTotalTime=0;
	// reconstruct image to the given level
	public static void reconstruct(int level, float[] data, int w, int h) {
		// level picks the subband size to invert, halved as in transform, and the elapsed
		// milliseconds are added to reconstructTotalTime.
		int scan=w;
		for (int j=0;j<level-1;j++) { // reduce to next level
			w=(w+1)/2;
			h=(h+1)/2;
		}
		
		long t=System.currentTimeMillis();
		reconstruct(data, 0,0, w,h,scan);
		reconstructTotalTime+=(System.currentTimeMillis()-t);
	}

	private static void reconstructStrips(float[] data, int x0, int y0, int w, int h, int scan) {
		int H=h;
		int y00=y0;
		while (H>0) {
			// reconstruct strips
			if (H<stripHeight) {
				reconstruct(data, x0,y00, w, H, scan);
				H=0;
			}
			else {
				reconstruct(data, x0,y00, w, stripHeight, scan);
				H-=(stripHeight);
				y00+=(stripHeight);
			}
		}
	}

	/**
	 * Shared by every reconstruct call and replaced whenever max(w,h) differs from their length.
	 */
	private static float[] analysisBuffer=new float[1];
	private static float[] synthesisBuffer=new float[1];
	
	/**
	 * Each row holds (w+1)/2 low values followed by w/2 high ones, so w=5 gives 3 and 2. As a
	 * static synchronized method it holds the class lock, so two threads never use the scratch
	 * buffers at once.
	 */
	public static synchronized void reconstruct(float[] data, int x0, int y0, int w, int h, int scan) {
		int i,k,k1;
		int ofs=0,ulx;
		int ofd;
		ulx=0;
		int length=w>=h ? w:h; // max resolution
		if (analysisBuffer.length!=length) {
			analysisBuffer=new float[length];
			synthesisBuffer=new float[length];
		}
		float[] buf=analysisBuffer;
		float[] outSig=synthesisBuffer;

		int i1,i2,i3;
		
		// horizontal synthesis
		ofd=y0*scan+x0;
		int w1=(w+1)/2;
		for (i=0;i<h;) {
			System.arraycopy(data, ofd, buf, 0, w);
			WaveletSynthesis.synthetize_lpf(buf, 0,w1, buf,w1, w/2, data, ofd);
			i++;
			ofd+=scan;
		}
		// vertical synthesis
		int h1=(h+1)/2;
		ofs=y0*scan+x0;
		for (int j=0;j<w;) {
			// The column is gathered into buf and synthesized into outSig, since buf is still
			// being read.
			i1=h-1;
			k=ofs+i1*scan+scan;
			while (i1>=0) {
				i2=i1;
				i1--;
				buf[i2]=data[k-=scan];
			}		

			WaveletSynthesis.synthetize_lpf(buf, 0, h1, buf, h1, h/2, outSig, 0);

			i2=h-1;
			k1=ofs+i2*scan+scan;
			while (i2>=0) {
				i3=i2;
				i2--;
				data[k1-=scan]=outSig[i3];
			}
			j++;
			ofs++;
		}
		
	}
}
