package com.brivorio.serialize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/** An XMLReader for reading files in Simple XML format. */
public class SXMLReader implements XMLReader, SerializerConstants {

    /**
     * Last namespace given explicitly. An element whose namespace is written as "*" inherits it.
     */
    private String defaultNamespace = "";
    private ContentHandler contentHandler;
    /**
     * Holds the names of each open element so that 'e' can report them. An 'e' without a matching
     * 'E' throws EmptyStackException.
     */
    private Stack elementStack = new Stack();

    /** Return the current content handler. */
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    /** Return the current DTD handler. */
    public DTDHandler getDTDHandler() {
        return null;
    }

    /** Return the current entity resolver. */
    public EntityResolver getEntityResolver() {
        return null;
    }

    /** Return the current error handler. */
    public ErrorHandler getErrorHandler() {
        return null;
    }

    /** Look up the value of a feature. */
    public boolean getFeature(String name) {
        return false;
    }

    /** Look up the value of a property. */
    public Object getProperty(String name) {
        return null;
    }

    /** Parse an XML document. */
    public void parse(InputSource input) throws org.xml.sax.SAXException, java.io.IOException
    {
        // Each record is one code character followed by its operands. 'D' and 'd' start and end
        // the document. 'E' takes a namespace and a local name, followed by any number of 'A'
        // records (uri, local name, value). 'e' closes the innermost element and 'C' carries text.
        // Unknown codes are skipped.
        try {
            BufferedReader in =
                new BufferedReader(new InputStreamReader(input.getByteStream(), "UTF8"), 0x1000);
            int code;
            while ((code = in.read()) >= 0) {
                switch (code) {
                    case 'E': {
                        String namespaceURI = defaultNSUri;
                        namespaceURI = readString(in);
                        if ("*".equals(namespaceURI)) {
                            namespaceURI = defaultNamespace;
                        } else {
                            defaultNamespace = namespaceURI;
                        }
                        String localName = defaultLocalName;
                        localName = readString(in);
                        // The qualified name is never read from the input. Every element reports
                        // the same value.
                        String rawName = defaultQName;

                        elementStack.push(new String[] {namespaceURI, localName, rawName});

                        AttributesImpl atts = new AttributesImpl();
                        int nextCode;
                        // The first code that isn't 'A' ends the attribute list and is consumed
                        // here, not handed to the outer switch. If the input ends first,
                        // startElement is never sent.
                        while ((nextCode = in.read()) >= 0) {
                            if (nextCode != 'A') {
                                contentHandler.startElement(namespaceURI, localName, rawName, atts);
                                break;
                            } else {
                                String uri = defaultAttributeNSUri;
                                uri = readString(in);
                                String attrLocalName = defaultAttributeLocalName;
                                attrLocalName = readString(in);
                                String qName = defaultAttributeQName;
                                String type = "CDATA";
                                String value = readString(in);
                                atts.addAttribute(uri, attrLocalName, qName, type, value);
                            }
                        }
                        break;
                    }
                    case 'e':
                        String[] params = (String[]) elementStack.pop();
                        String namespaceURI = params[0];
                        String localName = params[1];
                        String rawName = params[2];
                        contentHandler.endElement(namespaceURI, localName, rawName);
                        break;
                    case 'C': {
                        String text = readString(in);
                        char[] ch = text.toCharArray();
                        contentHandler.characters(ch, 0, ch.length);
                        break;
                    }
                    case 'D':
                        contentHandler.startDocument();
                        break;
                    case 'd':
                        contentHandler.endDocument();
                        break;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }

    private String readString(BufferedReader reader) throws IOException {
        // The first character marks a null ('N'), empty ('n') or non-empty string
        int code = reader.read();
        // A result of -1 (end of stream) and a NUL character both read as null. A non-empty string
        // runs to the end of the line, so line breaks must be escaped.
        if (code <= 0 || code == 'N') {
            // String is null
            return null;
        } else if (code == 'n') {
            // String is empty
            return "";
        } else {
            // String is non-empty, so read it
            return unescape(reader.readLine());
        }
    }

    /** Parse an XML document from a system identifier (URI). */
    public void parse(String systemId) {
    }

    /** Allow an application to register a content event handler. */
    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    /** Allow an application to register a DTD event handler. */
    public void setDTDHandler(DTDHandler handler) {
    }

    /** Allow an application to register an entity resolver. */
    public void setEntityResolver(EntityResolver resolver) {
    }

    /** Allow an application to register an error event handler. */
    public void setErrorHandler(ErrorHandler handler) {
    }

    /** Set the value of a feature. */
    public void setFeature(java.lang.String name, boolean value) {
    }


    /** Set the value of a property. */
    public void setProperty(java.lang.String name, java.lang.Object value) {
    }

    // Internal utility functions

    /** Resolves the \\, \n, \r and \\uXXXX escapes in a line. */
    private String unescape(String s) {
        // Returns the same instance when there is nothing to unescape.
        if (s == null || s.length() == 0 || s.indexOf('\\') < 0 ) {
            return s;
        }
         
        StringBuffer sb = new StringBuffer(s.length());

        char c;
        // Decoding happens in place. newIndex never passes i, because each escape consumes at
        // least two characters and writes one.
        char[] data = s.toCharArray(); 
        int newIndex = 0;
        for (int i = 0; i < data.length; i++)
        {
            c = data[i];
            if (c == '\\')
            {
                // A backslash must be followed by another character. Unknown escapes such as "\t"
                // drop both characters.
                switch (c = data[++i]) {
                    case 'r':
                        data[newIndex++] = '\r';
                        break;
                    case 'n':
                        data[newIndex++] = '\n';
                        break;
                    case '\\':
                        data[newIndex++] = '\\';
                        break;
                    case 'u':
                        data[newIndex++] = (char)
                            ((Character.digit(data[i + 1], 16) << 12 & 61440) |
                             (Character.digit(data[i + 2], 16) << 8 & 3840) |
                             (Character.digit(data[i + 3], 16) << 4 & 240) |
                             (Character.digit(data[i + 4], 16) << 0 & 15));
                        i += 4;
                        break;
                    default:
                        // Ignore
                        break;
                }
            } else {
                data[newIndex++] = c;
            }
        }
        return new String(data, 0, newIndex); 
    }
}
