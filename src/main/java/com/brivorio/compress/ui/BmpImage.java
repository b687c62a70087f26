package com.brivorio.compress.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes uncompressed 24 bits per pixel BMP files. Pixels are kept as 0xAARRGGBB ints,
 * row-major, with the top row at index 0.
 */
public class BmpImage
{
	File file;
	BufferedInputStream input=null;
	BufferedOutputStream output=null;
	Image image;
	int[] pixels;
	int width, height;

	public BmpImage(File file)
	{
		this.file=file;
	}

	public int[] loadPixels()
	{
		try
		{
			input=new BufferedInputStream(new FileInputStream(file),1000000);
		}
		catch(FileNotFoundException e)
		{
			System.out.println(e);
			return null;
		}
		try
		{
			// 'B'
			input.mark(1000);
			char b0=(char)input.read();

			// 'M'
			char b1=(char)input.read();
			if((b0!='B')||(b1!='M'))
			{
				System.out.println("Invalid image format");
				return null;
			}

			// All header fields are little-endian. Only the width, height, bit count, compression
			// and pixel offset are used afterwards.
			int fileSize=readInt();
			int reserved=readInt();
			int pixelOffset=readInt();
			int biSize=readInt();
			width=readInt();
			height=readInt();
			int biPlanes=readShort();
			int biBitCount=readShort();
			int biCompression=readInt();
			// skip 5 ints
			
			readInt();
			readInt();
			readInt();
			readInt();
			readInt();
			// By this point 54 bytes have been consumed: 2 magic + 12 file header + 40 info
			// header. That is why the skip loop below starts at 54.
			if(biBitCount!=24)
			{
				System.out.println("Invalid  Bits per Pixel parameter of BMP file. Only 24bpp files are allowed.");
				System.out.println("Invalid  biBitCount=" + biBitCount + " of BMP file");
				return null;
			}
			if(biCompression!=0)
			{   
				System.out.println("Invalid  compression of BMP file, only uncompressed files are allowed");
				System.out.println("Invalid  biCompressiont=" + biCompression + " of BMP file");
				return null;
			}
			// skip to start of pixel data (54 header bytes read so far)
			for(int k=54; k<pixelOffset; k++)
			{
				input.read();
			}

			// allocate 32 bit buffer to store image data
			pixels=new int[width*height];

			// read image data line by line
			// note that lines are stored from bottom of image to top
			for(int y=height-1; y>=0; y--)
			{
				int xl=0;
				for(int x=0; x<width; x++)
				{
					// read pixel color from input
					int blue=input.read();
					int green=input.read();
					int red=input.read();

					// store pixel color value to buffer in Java 1.0 Color type format
					// fill alpha with 0xFF
					int rgb=0xFF000000|(red<<16)|(green<<8)|(blue);
					// The file stores the bottom row first, so y counts down and row y still lands
					// at y*width, keeping the top row first in the array.
					pixels[y*width+x]=rgb;
				}

				// round array width to multiple of 4 bytes
				int bytes=width*3;
				// Each row is padded to a multiple of 4 bytes. For example, width 5 gives 15
				// bytes, so 1 pad byte is skipped.
				if(bytes%4!=0)
				{
					for(int k=0; k<4-bytes%4; k++)
					{
						input.read();
					}
				}
			}
		}
		catch(IOException e)
		{
			System.out.println(e);
			return null;
		}
		finally
		{
			try
			{
				// Runs on every path after the file is opened, including the early format
				// rejections.
				input.close();
			}
			catch(IOException e)
			{
				System.out.println(e);
			}
		}
		return pixels;
	}

	/**
	 * Returns null when loadPixels fails. Otherwise it builds the image from the same buffer, with
	 * scan width equal to width.
	 */
	public Image load()
	{
		if(loadPixels()==null)
		{
			return null;
		}
		
		// create awt  image and return it to caller
		Image image=Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels, 0, width));
		return image;
	}

	public int getWidth()
	{
		return width;
	}
	public int getHeight()
	{
		return height;
	}
	/**
	 * Little-endian 32-bit read: b0 is the least significant byte.
	 */
	private int readInt() throws IOException
	{
		int b0=input.read();
		int b1=input.read();
		int b2=input.read();
		int b3=input.read();
		int n=(b3<<24)|(b2<<16)|(b1<<8)|b0;
		return n;
	}
	/**
	 * Little-endian 16-bit read, giving a value from 0 to 65535.
	 */
	private int readShort() throws IOException
	{
		int b0=input.read();
		int b1=input.read();
		int n=(b1<<8)|b0;
		return n;
	}
	// store pixels in image object to BMP file
	public void save(Image image)
	{
		// get size of the image
		int width=image.getWidth(null);
		int height=image.getHeight(null);

		// create 32 bit pixels array to hold image pixels
		pixels=new int[width*height];
		PixelGrabber pg=new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		
		try
		{
			pg.grabPixels();
			
		}
		catch(InterruptedException e)
		{
			System.out.println(e);
		}
		savePixels(pixels, width, height);
	}
	public void savePixels(int[] pixels, int width, int height)
	{
		// construct output stream to store image pixels in BMP file
		try
		{
			// Replaces any existing content of the file.
			output=new BufferedOutputStream(new FileOutputStream(file), 1000000);
		}
		catch(FileNotFoundException e)
		{
			System.out.println(e);
			return;
		}
		try
		{
			// write BMP header
			output.write('B');
			output.write('M');

			// write file size
			writeInt(calculateFileSize(width, height));

			// write reserved 0
			writeInt(0);

			// write offset to the image data
			writeInt(54);

			// write BITMAPINFOHEADER
			writeInt(40);
			writeInt(width);
			writeInt(height);
			// 1 plane and 24 bits per pixel. Then six zero ints follow: compression none, image
			// size, two resolutions, and two color counts.
			writeShort(1);
			writeShort(24);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeInt(0);

			// write image data bottom to top
			for(int j=height-1; j>=0; j--)
			{
				// write pixels of one line
				int rowStart=j*width;
				for(int column=0; column<width; column++)
				{
					// take pixel from image array
					int pixel=pixels[j*width+column];
					
					// extract color intensities for 3 color components from 32 bit pixel
					int red=(pixel>>16)&0xff;
					int green=(pixel>>8)&0xff;
					int blue=pixel&0xff;
									
					// write 8 bit  intensity values to BMP file in order blue-green-red
					output.write(blue);
					output.write(green);
					output.write(red);
				}

				// round array width to multiple of 4 bytes
				int bytes=width*3;
				if(bytes%4!=0)
				{
					for(int k=0; k<4-bytes%4; k++)
					{
						output.write(0);
					}
				}
			}
			output.close();
		}
		catch(FileNotFoundException e)
		{
			System.out.println(e);
			return;
		}
		catch(IOException e)
		{
			System.out.println(e);
			return;
		}
	}
	/**
	 * Worked example: width 5 gives 15 bytes per row, padded to 16; height 2 gives 32 + 54 = 86
	 * bytes.
	 */
	private int calculateFileSize(int width, int height)
	{
		// get the part of file size that is number of bytes in pixel array
		int rowlen=width*3;
		if(rowlen%4!=0)
		{
			rowlen+=(4-rowlen%4);
		}
		// 14 byte file header plus 40 byte BITMAPINFOHEADER
		int headerSize=54;
		return rowlen*height+headerSize;
	}
	private void writeInt(int n) throws IOException
	{
		// split into bytes, b0 being the most significant
		int b0=(n>>24)&0xFF;
		int b1=(n>>16)&0xFF;
		int b2=(n>>8)&0xFF;
		int b3=(n)&0xFF;

		// write bytes least significant first (little endian)
		output.write(b3);
		output.write(b2);
		output.write(b1);
		output.write(b0);
	}
	private void writeShort(int n) throws IOException
	{
		// split into bytes, b0 being the most significant
		int b0=(n>>8)&0xFF;
		int b1=(n)&0xFF;

		// write bytes least significant first (little endian)
		output.write(b1);
		output.write(b0);
	}
}
