// Stand-in for the Windows COM bridge (com.obtenex.comjni): a user-defined COM record held in a native buffer.
// No native buffer is allocated here, so a record stays unallocated (buffer 0, size 0).
package com.obtenex.comjni;

public class UDT {

    protected int mBuffer;
    protected int mSize;

    public int getBuffer() {
        return mBuffer;
    }

    public int getSize() {
        return mSize;
    }
}
