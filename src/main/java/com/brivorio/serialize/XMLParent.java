package com.brivorio.serialize;

/**
 * An interface implemented by entity objects capable of
 * creating and parenting other document objects
 */
public interface XMLParent {

    /**
     * Receives a child object to be attached to this parent.
     */
    public void newChild(Object child);

}
