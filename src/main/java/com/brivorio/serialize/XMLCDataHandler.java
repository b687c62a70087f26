package com.brivorio.serialize;

/** For handling CDATA events during XML deserialization */
public interface XMLCDataHandler {

    /**
     * May be called several times for one element. The array may be reused after return, so copy
     * what is needed.
     */
    public void characters(char[] cdata, int offset, int length);
}
