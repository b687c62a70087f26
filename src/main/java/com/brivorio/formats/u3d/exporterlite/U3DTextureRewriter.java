/*
 * Streams a block-structured file from input to output, copying every block unchanged except a
 * sentinelA block named "HotspotTexture.png". That block's embedded image is recoloured with
 * TextureColorizer and its size field corrected. Each block has a little-endian header of type,
 * size and extra, then size data bytes and extra bytes, each padded to 4. bytesRead and
 * bytesWritten track the two streams separately, so padding is skipped on input and emitted on
 * output independently. perform reads blocks until an IOException, treating the message "EOF" as
 * the normal end.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.ui.ImageWaiter;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class U3DTextureRewriter {
	private int sentinelA = 0xFFFFFF5C;
	private int sentinelB = 0xFFFFFF14;
	
	private InputStream input;
	private OutputStream output;

	private String colorSpec;
	private String transparencySpec;

	private int sectionType;
	private int sectionSize;
	private int sectionExtra;
	private int nameLength;
	private byte[] nameBytes;
	
	/**
	 * Counted from the stream start; after 13 bytes written, writePadding adds 3 zeros.
	 */
	private int bytesWritten = 0;
	private int bytesRead = 0;
	
	private byte[] copyBuffer = new byte[1024];
	
	public U3DTextureRewriter(InputStream ins, OutputStream outs, String color, String transparency) {
		input = ins;
		output = outs;
		colorSpec = color;
		transparencySpec = transparency;
	}		
	
	public void perform() {		
		try {			
			while (true) {
				processBlock();
			}
		}
		catch (IOException e) {
			if (!e.getMessage().equals("EOF"))
				e.printStackTrace();
		}

		try {
			output.close();
		}
		catch (IOException f) {;
		}		
	}
	
	private void readHeader() throws IOException {
		sectionType = readUInt();		
		sectionSize = readUInt();		
		sectionExtra = readUInt();		
	}
	
	private void writeHeader() throws IOException {
		writeInt(sectionType);		
		writeInt(sectionSize);		
		writeInt(sectionExtra);		
	}
	
	/**
	 * The caller has already written the header and any name. This copies the data and the extra
	 * bytes, keeping 4-byte alignment on both sides after each.
	 */
	private void copyChunk() throws IOException {
		copyBytes(sectionSize);
		skipInputPadding();
		writePadding();	
		if (sectionExtra > 0) {
			copyBytes(sectionExtra);
		}
		skipInputPadding();
		writePadding();				
	}

	private void processBlock() throws IOException {
		readHeader();
		
		if (sectionType == sentinelA) {
			String imageName = readName();
			
			if (imageName.equals("HotspotTexture.png")) {					
				System.out.println("HotspotTexture.png found");
				
				// The U32 after the name is passed through unchanged.
				int contIndex = readUInt();
				
				// The image is what remains after the 2-byte name length, the name and that U32.
				// For example, size 1000 with an 18-byte name gives 976.
				int imageLength = sectionSize - (nameLength + 2 + 4);				
				
				if (imageLength < 0)
					throw new IOException("Invalid section size: " + sectionSize);
				
				ByteArrayOutputStream imageData = new ByteArrayOutputStream();
				
				for (int j=0; j<imageLength; j++) {
					imageData.write(readByte());
				}
				
				byte[] imageBytes = imageData.toByteArray();
				
				skipInputPadding();
				
				Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
				ImageWaiter.waitForPixels(image, 300000L);   
							
				TextureColorizer colorizer = new TextureColorizer();
				byte[] bytes = colorizer.create(imageBytes, colorSpec, transparencySpec);
								
				// If the new PNG is 900 bytes, diff is -76 and the written size becomes 924.
				int diff = bytes.length - imageLength;
								
				sectionSize += diff;
														
				writeHeader();
				writeName();
				writeInt(contIndex);
												
				for (int j=0; j<bytes.length; j++) {
					writeByte(bytes[j]);
				}
				
				writePadding();
				if (sectionExtra > 0) {
					copyBytes(sectionExtra);
				}
				skipInputPadding();
				
				writePadding();								
			}
			else {
				writeHeader();
				// The name was already consumed and re-emitted, so copyChunk must copy only the
				// remainder.
				sectionSize -= (nameLength + 2);
				writeName();
				copyChunk();
			}
		}
		else {
			writeHeader();
			copyChunk();
		}
	}
	
	private int readByte() throws IOException {
		int v = input.read();
		
		if (v == -1)
			throw new IOException("EOF");
		
		bytesRead++;
		
		return v;				
	}
	
	private int readUShort() throws IOException {
		int low = readByte();
		int high = readByte();
		// Little-endian: the low byte comes first.
		return (high << 8) | low;
	}
	
	private int readUInt() throws IOException {
		int low = readUShort();
		int high = readUShort();
		// The result is a signed int, so header values such as the sentinels compare directly with
		// the int fields.
		return (high << 16) | low;
	}
	
	private float readFloat() throws IOException {
		return Float.intBitsToFloat(readUInt());
	}
	
	private void skipInputPadding() throws IOException {
		while (bytesRead % 4 != 0) {
			readByte(); 
		}
	}
	
	private void copyBytes(int n) throws IOException {
		if (n < 0)
			throw new IOException("Invalid section size: " + n);
		
		while (n > 0) {
			// Reads may return fewer bytes than asked; the loop continues until n bytes are
			// copied.
			int count = input.read(copyBuffer, 0, Math.min(n, copyBuffer.length));
			
			if (count == -1)
				throw new IOException("EOF");
			
			output.write(copyBuffer, 0, count);
			
			bytesRead += count;
			bytesWritten += count;
			n -= count;
		}
	}	
	
	private void writePadding() throws IOException {
		while (bytesWritten % 4 != 0) {
			writeByte(0); 
		}
	}	
	
	private void writeByte(int b) throws IOException {
		output.write(b & 0xFF);
		bytesWritten++;
	}
	
	private void writeShort(int b) throws IOException {
		writeByte(b);
		writeByte(b >>> 8);
	}
	
	private void writeInt(int b) throws IOException {
		writeShort(b);
		writeShort(b >>> 16);
	}		
	
	private void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}		
	
	private String readName() throws IOException {
		nameLength = readUShort();
		nameBytes = new byte[nameLength];
		
		for (int j=0; j<nameLength; j++) {
			nameBytes[j] = (byte)(readByte());			
		}
		
		// Decoded with the platform default charset.
		return new String(nameBytes);
	}
	
	private void writeName() throws IOException {
		writeShort(nameLength);
		
		for (int j=0; j<nameLength; j++) {
			writeByte(nameBytes[j]);			
		}
	}
	
	/**
	 * Takes the input and output paths as arguments, with a fixed colour spec and transparency
	 * 1.0, which gives alpha 255.
	 */
	public static void main(String[] arg) {
		try {
			FileInputStream ins = new FileInputStream(arg[0]);
			FileOutputStream outs = new FileOutputStream(arg[1]);
			new U3DTextureRewriter(ins, outs, "['RGB', 0/255, 0/255, 255/255]", "1.0").perform();
		}		
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
