/*
 * Compresses the pane's current image with the options in a CompressionPanel, then writes the
 * encoded blocks as numbered files into the project's compressed directory. It decodes the blocks
 * back into pixels for display, rates the quality, and can build a map of the nonzero quantized
 * coefficients. compress runs compressThread synchronously on the caller's thread. loadPixels
 * fills width, height and pixels, which every later step reads. Encoder results such as the Y
 * factor, the bitrate, the size and the alpha codebook settings are written back into the panel's
 * fields and sliders.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.LongHashMap;
import com.brivorio.compress.image.CodecConstants;
import com.brivorio.compress.image.ImageEncoder;
import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.compress.image.StreamDecoder;
import com.brivorio.compress.image.WaveletImageDecoder2;
import com.brivorio.compress.lossless.AlphaChannelEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.LosslessCompressionModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.model.WaveletCompressionModel;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;

public class TextureCompressor {
	/**
	 * This flag is overwritten on each compressThread call from the view-coefficients menu item,
	 * and it decides whether the coefficient map is built.
	 */
	public boolean PRESERVE_QUANTIZED_CHANNELS = true;
	private boolean debug = false;
	private vSpaceTexture texture;
	private ImageCompressionPane textureImage;
	private CompressionPanel settings;
	
	private NoiseReduceTask statusSink;
	private float quality;
	private int width, height;
	/**
	 * Holds ARGB pixels row by row, width*height long, filled by loadPixels. The same array is the
	 * encoder input and the reference for the SSIM estimate.
	 */
	private int[] pixels;
	private int[] pixelizedCoefs;
	private ProgressPanel progressBar;
	private boolean checkRunningThread;
	
	public TextureCompressor(vSpaceTexture parent, ImageCompressionPane textureImage, CompressionPanel settings){
		this.texture = parent;
		this.textureImage = textureImage;
		this.settings = settings;
	}
    
    public void compress(ProgressPanel progressBar){
    	compress(progressBar, true);
    }
    
    /**
     * When checkRunningThread is false, a successful trial decode also calls
     * settings.setCompressed().
     */
    public void compress(ProgressPanel progressBar, boolean checkRunningThread){
    	this.progressBar = progressBar;
    	this.checkRunningThread = checkRunningThread;
    	compressThread();
    }
    
    private void punchCheckerHoles(int[] pix, int w, int h){
	   for(int y = 0; y < h; y++){
	   	for (int x = 0; x < w; x++) {
			if((y/100)%2 == 0 && (x/100)%2 == 0)
				pix[y*w+x] = pix[y*w+x]&0x80ffffff;
		}
	   }
    }
        
	public void compressThread(){
		// This records whether the displayed quality is the requested target or an SSIM estimate.
		boolean qualityDrivenCompression = false;
    	// initializing project related things
        String cmprDir = texture.getProject().getCompressedDir();
        MasterModel model = texture.getProject().getMasterModel();
        ImageModel imageModel = model.getImages().getImage(textureImage.getImageName());
        WebModel webModel = imageModel.getWebModel();
        WaveletCompressionModel waveletComprModel = webModel.getWaveletCompressionModel();
        File cmprDirectory = new File(cmprDir);
        // File.mkdir creates only the last directory level, so the parent directory has to exist
        // already.
        if(!cmprDirectory.exists())
        	cmprDirectory.mkdir();
        	
        long t = System.currentTimeMillis();
        PRESERVE_QUANTIZED_CHANNELS = texture.menus.viewCoefs.isSelected();
    
        ImageEncoder encoder;
        try{
    		// loadPixels must run first, because pixels, width and height are constructor
    		// arguments.
    		loadPixels();
            // The lossless alpha flag is on only when both the lossless and the alpha checkboxes
            // are selected.
            encoder = new ImageEncoder(pixels,
            						   width,
            						   height,
			 						   settings.alphaCheck.isSelected(),
			 						   settings.losslessCheck.isSelected() && settings.alphaCheck.isSelected(),
			 						   progressBar,
			 						   PRESERVE_QUANTIZED_CHANNELS,
			 						   settings.sharpenCheck.isSelected(),
			 						   settings.channel1Check.isSelected(),
			 						   settings.channel15Check.isSelected(),
									   settings.getBitAllocVersion(),
									   settings.getBitAllocPower0(),
									   settings.getBitAllocPower1(),
			 						   settings.qualitySlider.isSelected());
            encoder.setYFactor(settings.compression);
            encoder.setCrCbFactor(settings.colorAlphaSlider.getValue());
			encoder.setROI(settings.roiQualitySlider.getValue(), textureImage.getROIList());
			encoder.setEncodeAlpha(webModel.getUseAlpha());
			// Codebook settings saved in the model are loaded into the encoder here. After
			// encoding, the values the encoder chose are written back into the same model.
			if(settings.losslessCheck.isSelected() && settings.alphaCheck.isSelected()){
				LosslessCompressionModel alphaComprModel = settings.alphaLosslessModel;
		        encoder.setCodepage(alphaComprModel.getCodepage());
		        encoder.setKH(alphaComprModel.getKH());
		        encoder.setKW(alphaComprModel.getKW());
		        encoder.setAlphaPalette(alphaComprModel.getAlphaPalette());
			}
			
			// In quality mode the encoder aims at the target quality and may pick its own CrCb
			// factor, which is copied back to the slider. If the 1.5 channel option was requested
			// but the encoder did not use it, the channel 3 checkbox is selected instead.
			if(settings.qualitySlider.isSelected()) {
				encoder.encode(settings.qualitySlider.getValue());
				settings.colorAlphaSlider.setValue(encoder.getCrCbFactor());
				if(settings.channel15Check.isSelected() && !encoder.getChannels1_5())
					settings.channel3Check.setSelected(true);
				qualityDrivenCompression = true;
			}
			else {
				// In bitrate mode, a bpp slider value that differs from the last run's value is
				// encoded toward that bitrate. Otherwise the image is encoded with the current
				// factors.
				if(settings.bppSlider.getValue() != settings.lastBitRate)
		            encoder.encode(settings.bppSlider.getValue(), true);
	            else
	    	        encoder.encode();
			}
			settings.compression = encoder.getYFactor();
            settings.bppSlider.setValue(encoder.getBPP());
            // The total size is shown in KiB, so 51200 bytes shows as 50.0.
            settings.fileSizeSlider.setValue((float)encoder.getTotalSize()/1024f);
		}
        catch(OutOfMemoryError emem) {
        	emem.printStackTrace(System.out);
			JOptionPane.showMessageDialog(texture,
                                          "Out of Memory Error on encoding",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
			return;
        }
        catch(Exception e) {
        	e.printStackTrace(System.out);
			JOptionPane.showMessageDialog(texture,
                                          "Exception on encoding",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
			return;
		}
        
        if(debug){
    	    System.out.println("******* Image Encoder done ****************");
    	    System.out.println("******* Transform level = " + encoder.getTransformLevel());
        	System.out.println("******* Width = " + encoder.getWidth());
        	System.out.println("******* Height = " + encoder.getHeight());
        	System.out.println("******* Seed image size = " + encoder.getSeedImage().length);
        	if(encoder.getROIChannel() != null)
        		System.out.println("******* ROI channel size = " + encoder.getROIChannel().length);
        	for(int j = 0; j < encoder.getTransformLevel(); j++)
        		System.out.println("******* Subband:" + j + " size = " + encoder.getSubbands()[j].length);
        	System.out.println("-----------------------------------------------------");
		    System.out.println("******* Total size = " + encoder.getTotalSize());
		    System.out.println("******* Bits per pixel = " + encoder.getBPP());
		    System.out.println("******* Total Encoding Time = " + (System.currentTimeMillis() - t));
        }
        
		settings.coder = encoder.getAlphaEncoder();
        if(settings.losslessCheck.isSelected() && settings.alphaCheck.isSelected()){
        	LosslessCompressionModel alphaComprModel = settings.alphaLosslessModel;
        	AlphaChannelEncoder alphaEncoder = encoder.getAlphaEncoder();
	        alphaComprModel.setCodepage(alphaEncoder.getCodebookEncoder().getCodepageSize());
	        alphaComprModel.setKH(alphaEncoder.getCodebookEncoder().getKH());
	        alphaComprModel.setKW(alphaEncoder.getCodebookEncoder().getKW());
	        alphaComprModel.setFilesize(alphaEncoder.getEncoded().length);
			// The rate is bits per pixel cut to two decimals. For example, 1234 bytes on a 100x100
			// image gives 9872/10000 = 0.9872, then 98.72, then 98, then 0.98.
			float bpp = (float)alphaEncoder.getEncoded().length*8/width/height;
			bpp = (int)(100*bpp)/(float)100;
	        alphaComprModel.setBPP(bpp);
		}
        
        // This bitrate is the one the next call compares the slider against.
        settings.lastBitRate = settings.bppSlider.getValue();
        // Final decoding for GUI
		if(progressBar != null){
			progressBar.setMinMax(null,0,100);
			progressBar.setText("Trial decoding...");
		}
		try {
			// Decoding chain: the StreamDecoder feeds the wavelet decoder, and the PixelGrabber
			// copies its output into p. Blocks are registered under "Test.kwl" and fed under names
			// like "0.Test.kwl".
			StreamDecoder streamDecoder = new StreamDecoder(false);
			WaveletImageDecoder2 consumer = new WaveletImageDecoder2(null);
			int[] p = new int[width*height];
			PixelGrabber pg = new PixelGrabber(consumer, 0, 0, width, height, p, 0, width);
			String filename = "Test.kwl";
			streamDecoder.addImage(filename);
			streamDecoder.addConsumer(pg, filename);
			// Old block files are deleted in order from 0 to 11, stopping at the first missing
			// number, so at most twelve are removed.
			for(int j = 0; j < 12; j++){	//delete old cmpr files
	        	String name = textureImage.getName();
		        int ind = name.lastIndexOf('.');
		       	// The image name loses its extension, so "wall.png" is written as "0.wall.kwl",
		       	// "1.wall.kwl" and so on.
		       	if(ind != -1) name = name.substring(0,ind);
	        	File f = new File(cmprDir + File.separator + j + "." + name + ".kwl");
	        	if(!f.exists())
	        		break;
	        	f.delete();
	        }
			byte[][] block = encoder.getDataBlocks();
			int totalSize = 0;
			for (int j = 0; j < block.length; j++) {
				String name = textureImage.getName();
		        int ind = name.lastIndexOf('.');
		       	if(ind != -1) name = name.substring(0,ind);
				FileOutputStream f = new FileOutputStream(cmprDir + File.separator + j + "." + name + ".kwl");
				f.write(block[j]);
				f.close();
				totalSize += block[j].length;
			}
			t = System.currentTimeMillis();
			// Blocks are decoded in file order, and the decoder's running percent is forwarded to
			// the progress bar.
			for (int j = 0; j < block.length; j++) {
				streamDecoder.decode(j+"." + filename, block[j]);
				if(debug)
					System.out.println("Loaded percent = " + streamDecoder.getPercent() + "%");
				if(progressBar != null)
					progressBar.setValue(streamDecoder.getPercent());
			}
			System.out.println("******* Total Decoding Time = " + (System.currentTimeMillis() - t));
			// grabPixels waits for the consumer's pixels. If the wait is interrupted, that is only
			// logged and p is used as it stands.
			try{pg.grabPixels();}
        	catch (InterruptedException e){System.err.println("Interrupted while waiting for pixels");}
			textureImage.setCompressed(p, width, height);
			if(!checkRunningThread)
				settings.setCompressed();
			if(qualityDrivenCompression)
				settings.setQuality(settings.qualitySlider.getValue());
			else{
				// SSIM compares the encoder input, which is already noise-reduced when that option
				// is on, with the decoded pixels.
				float estimatedQuality = new SsimQualityEstimator(pixels, width, height, progressBar == null ? null : new ProgressAdapter(progressBar)).getQuality(p);
				settings.setQuality(estimatedQuality);
			}
			if(progressBar != null)
				progressBar.reset();
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
			JOptionPane.showMessageDialog(texture,
                                          "Exception on trial decoding",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
		// Each pixel starts as opaque black. Channel 1 sets red, channel 0 sets green and channel
		// 2 sets blue to full wherever the quantized coefficient is nonzero. For example, nonzero
		// values in channels 1 and 2 give 0xffff00ff. Each channel array must hold at least
		// pixels.length values.
		if(PRESERVE_QUANTIZED_CHANNELS){
			pixelizedCoefs = new int[pixels.length];
			for (int j = 0; j < pixels.length; j++)
				pixelizedCoefs[j] = 0xff000000;
			float[] qc = encoder.getQuantizedChannel(1);
			for (int j = 0; j < pixels.length; j++) {
				int red = qc[j] == 0f ? 0 : 0xff;
				pixelizedCoefs[j] |= red<<16;
			}
			qc = encoder.getQuantizedChannel(0);
			for (int j = 0; j < pixels.length; j++) {
				int green = qc[j] == 0f ? 0 : 0xff;
				pixelizedCoefs[j] |= green<<8;
			}
			qc = encoder.getQuantizedChannel(2);
			for (int j = 0; j < pixels.length; j++) {
				int blue = qc[j] == 0f ? 0 : 0xff;
				pixelizedCoefs[j] |= blue;
			}
			textureImage.setPixelizedCoefs(pixelizedCoefs, width, height);
		}
		else
			textureImage.removePixelizedCoefs();
		if(progressBar != null)
			progressBar.reset();
    }
	
	public int[] getPixelizedCoefs(){
		return pixelizedCoefs;
	}
    
    private void loadPixels(){
    	// The encoder input starts from the rescaled original, not from the unscaled image.
    	BufferedImage image = textureImage.getOriginalRescaledImage();
        if(settings.noiseCheck.isSelected()){
        	if(progressBar != null)
        		progressBar.setText("Noise reducing...");
	        // Noise reduction is limited to the pane's ROI list when the ROI option is on, and the
	        // pane's own image is left unchanged because replace is false.
	        if(settings.roiCheck.isSelected())
    		    image = new ImageRescaler(texture, textureImage).removeColorNoise(false, textureImage.getROIList());
    	    else
    		    image = new ImageRescaler(texture, textureImage).removeColorNoise(false);
	    	// This writes a shared static flag that other codec classes can read; inside this
	    	// branch its value is always true.
	    	CodecConstants.DISCARD_LAST_HH_CRCB_BANDS = settings.noiseCheck.isSelected();
        }
		width = image.getWidth(null);
		height = image.getHeight(null);
		pixels = new int[width*height];
    	// getRGB fills the array in default ARGB form, row-major, with a scan width equal to the
    	// image width.
    	image.getRGB(0, 0, width, height, pixels, 0, width);
    }
    
    /**
     * Counts distinct 32-bit ARGB values, so two pixels that differ only in alpha count as two
     * colors. A key is added only when get returns -1, so duplicates are stored once.
     */
    public static int numberOfColors(int[] pix){
    	LongHashMap map = new LongHashMap(2000000);
    	for (int j = 0; j < pix.length; j++) {
			if(map.get(pix[j]) == -1)
				map.put(pix[j],0);
    	}
    	return map.getSize();
    }
    
    /**
     * The image is first copied into an ARGB array of w*h values.
     */
    public static int numberOfColors(BufferedImage image){
    	int w = image.getWidth();
    	int h = image.getHeight();
    	int[] pix = new int[w*h];
    	image.getRGB(0, 0, w, h, pix, 0, w);
    	return numberOfColors(pix);
    }
}
