package com.brivorio.serialize;

/**
 *
 * Package-private constants for the serialized SAX event stream.
 *
 */
interface SerializerConstants {
    //** attributes **//

    // Whether to transmit namespace URIs
    static final boolean transmitAttributeNSUri = true;

    // Whether to transmit local names
    static final boolean transmitAttributeLocalName = true;

    // Whether to transmit QNames (namespace prefix as well as local name)
    static final boolean transmitAttributeQName = false;

    // Whether to transmit attribute types
    static final boolean transmitAttributeType = false;

    //** elements **//

    // Whether to transmit namespace URIs
    static final boolean transmitNSUri = true;

    // Whether to transmit local names
    static final boolean transmitLocalName = true;

    // Whether to transmit QNames (namespace prefix as well as local name)
    static final boolean transmitQName = false;

    //** defaults **//

    // Default namespace URI, if undefined
    static final String defaultAttributeNSUri = null;

    // Default local name
    static final String defaultAttributeLocalName = null;

    // Default QName (namespace prefix)
    static final String defaultAttributeQName = null;

    // Default attribute type (always "CDATA", per SAX Documentation)
    static final String defaultAttributeType = "CDATA";

    //** elements **//

    // Default namespace URI, if undefined
    static final String defaultNSUri = null;

    // Default local name
    static final String defaultLocalName = null;

    // Default QName (namespace prefix)
    static final String defaultQName = null;

    //** streams **//

    // markers for different method calls
    static final char METHOD_startElement = 'E';
    /**
     * Each marker is a single char tag written into the stream ahead of the data it introduces.
     * The values must stay distinct from one another so that no tag can be read as another.
     */
    static final char METHOD_endElement = 'e';
    static final char METHOD_startDocument = 'D';
    static final char METHOD_endDocument = 'd';
    static final char METHOD_characters = 'C';
    static final char ATTRIBUTE_next = 'A';
    static final char ATTRIBUTE_done = 'a';
    /**
     * Three string tags keep a null string, an empty string and a real value apart. A plain length
     * prefix could not tell null from "".
     */
    static final char STRING_value = 'S';
    static final char STRING_null = 'N';
    static final char STRING_empty = 'n';

    /**
     * A nonzero-length String whose content is unlikely to occur in real life.
     */
    static final String LAST_NS_URI = "*";
}
