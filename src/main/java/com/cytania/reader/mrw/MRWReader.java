package com.cytania.reader.mrw;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.FilteredImageProducerAdapter;
import com.cytania.reader.bayer.BilinearBayerFilter;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;
import com.cytania.uio.Sys;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

public class MRWReader extends AbstractImageReader {

	MRMBlock mrmBlock;
	PRDBlock prdBlock;
	TTWBlock ttwBlock;
	WBGBlock wbgBlock;
	RIFBlock rifBlock;
	PADBlock padBlock;
	long imageOffset;
	float scaleX;
	float scaleY;

	Rectangle roi;

	public MRWReader(String name) throws IOException {
		this(RandomAccessFactory.createRO(name));
	}

	public MRWReader(File file) throws IOException {
		this(RandomAccessFactory.createRO(file));
	}

	public MRWReader(byte[] data) throws IOException {
		this(RandomAccessFactory.createRO(data));
	}

	public MRWReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		ro.seek(0);

		mrmBlock = new MRMBlock(ro);
		prdBlock = new PRDBlock(ro);
		ttwBlock = new TTWBlock(ro);
		ro.seek(ttwBlock.offset + ttwBlock.length + 8);
		wbgBlock = new WBGBlock(ro);
		rifBlock = new RIFBlock(ro);
		padBlock = new PADBlock(ro);
		ro.seek(padBlock.offset + padBlock.length + 8);
		imageOffset = mrmBlock.length + 8;
		{
			ro.seek(12);
			ro.seek(ro.readInt() + 4 + ro.getFilePointer());
			ro.seek(ro.readInt() + 12 + ro.getFilePointer());

			scaleX = ro.readShort();
			scaleX /= ro.readShort();

			scaleY = ro.readShort();
			scaleY = ro.readShort() / scaleY;
			Sys.out.println(labels[1] + scaleX);
			Sys.out.println(labels[0] + scaleY);
		}
	}

	public static boolean canRead(byte[] data) {
		return MRMBlock.canRead(data);
	}

	public int getImageCount() {
		return 1;
	}

	public ImageProducer getProducer(int imageIndex) {
		return createBilinearProducer(0);
	}

	public ImageProducer getProducer(int imageIndex, int channel) {
		return null;
	}

	public int getWidth(int imageIndex) {
		return prdBlock.ccdWidth;
	}

	public int getHeight(int imageIndex) {
		return prdBlock.ccdHeight;
	}

	public void setROI(int imageIndex, Rectangle roi) {
		this.roi = roi;
	}

	public int getChannelCount(int imageIndex) {
		return 3;
	}

	public int getCCDWidth() {
		return prdBlock.ccdWidth;
	}

	public int getCCDHeight() {
		return prdBlock.ccdHeight;
	}

	public ImageProducer getBayer() {
		ImageProducer bip = null;
		try {
			bip = new BayerImageProducer(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bip;
	}

	ImageProducer createBilinearProducer(int i) {
		try {
			FilteredImageProducerAdapter fipa = new BilinearBayerFilter(12, getListener(0));
			fipa.setProducer(new BayerImageProducer(this));
			return fipa;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public long getAvailableChannels(int index) {
		return 65543L;
	}

	public long getOriginalChannels(int index) {
		return 65536L;
	}

	private static String[] labels = { decode("$s_(\u0008\u000e0\u0003d"), decode("$s_(\u0008\u000f0\u0003d") }; // "scaleY = ", "scaleX = "

	/**
	 * Restores an obfuscated string literal.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 87;
				break;
			case 1:
				key = 16;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 109;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
