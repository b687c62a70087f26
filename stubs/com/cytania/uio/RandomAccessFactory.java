/*
 * Stands in for com.cytania.uio.RandomAccessFactory of the com.cytania reader
 * library: creates the read-only random access inputs the readers work on.
 * The byte order defaults to big-endian (0x4D4D).
 */
package com.cytania.uio;

import com.cytania.uio.buffer.RABufferManager;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;

public class RandomAccessFactory {

	public static RandomAccessRO createRO(String name) throws IOException {
		return createRO(new File(name));
	}

	public static RandomAccessRO createRO(File f) throws IOException {
		return createRO(f, RandomAccessRO.BIG_ENDIAN);
	}

	public static RandomAccessRO createRO(File f, int order) throws IOException {
		return createRO(f, 0L, order);
	}

	public static RandomAccessRO createRO(File f, long offset, int order) throws IOException {
		return new RandomAccessFileRO(f, offset, order);
	}

	public static RandomAccessRO createRO(byte[] data) {
		return createRO(data, RandomAccessRO.BIG_ENDIAN);
	}

	public static RandomAccessByteArrayRO createRO(byte[] data, int order) {
		return createRO(data, 0, data.length, order);
	}

	public static RandomAccessByteArrayRO createRO(byte[] data, int offset, int length, int order) {
		return new RandomAccessByteArrayRO(data, offset, length, order);
	}

	public static RandomAccessBufferRO createBufferedRO(RABufferManager manager) {
		return new RandomAccessBufferRO(manager);
	}

	public static RandomAccessBufferRO createBufferedRO(RandomAccessRO source, long offset, int length) {
		return createBufferedRO(new RABufferManager(source, offset, length));
	}

	public static DataInput create(byte[] data) {
		return createRO(data);
	}
}
