package com.brivorio.serialize;

import java.io.IOException;

/**
 * An interface implemented by all standard document entities.
 * Handles two aspects of an object's persistence requirements:
 *   -- write xml serialized representation to output stream
 *   -- (after reading from input stream) set objects to be "dirty"
 */
public interface XMLSerializable {
    /**
     * Must write a complete element, with start and end tag, because serialize(Vector) relies on
     * that.
     */
    public void serialize(XMLOutputStream stream) throws IOException;
    /**
     * Marks the object as changed after it has been read back from a stream.
     */
    public void setDirty();
}
