/*
 * Chunk type named by the interned string "JSEP". Both constructors pass the type, the position,
 * and either a byte array or a random-access source and length straight to AbstractChunk.
 */
package com.cytania.reader.jng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class JSEPchunk extends AbstractChunk {
    public static final String NAME = "JSEP".intern();

    public JSEPchunk(int type, byte[] data, long pos) {
        super(type, data, pos);
    }


    public JSEPchunk(int type, RandomAccessRO source, long pos, int length) throws IOException {
        super(type, source, pos, length);
    }
}
