/*
 * Drives a SAX parse and turns elements into objects through factories. Each startElement picks a
 * factory by local name, then by namespace URI, then by "*". It builds the object with the top of
 * parentStack as its parent and pushes it, or pushes null when no factory matches. endElement pops
 * the object, hands it to the object below through newChild when that is an XMLParent, and records
 * it as result. Text goes to the top object when it is an XMLCDataHandler. A factory must be
 * registered, directly or by an object's constructor, before the elements it handles start.
 */
package com.brivorio.serialize;

import com.brivorio.diag.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Reads XML data from an InputStream, building objects through registered
  * factories.
  *
  * Assumes that all encodings will be in UTF8.
  *
  * Factories are looked up by element name, then by namespace, then by "*".
  * A context object can be attached for use by the constructed objects. */
public class XMLInputStream {

    public static final String encoding_UTF8 = "UTF8";
    
    /**
     * Namespace awareness makes the parser report separate URIs and local names, which the factory
     * lookup keys on. The three features turn off external entities and external DTD loading; if
     * the parser does not recognize one, setFeature throws and no reader is returned.
     */
    public static final XMLReader createDefaultReader() throws SAXException, IOException, ParserConfigurationException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        spf.setNamespaceAware(true);
        // external entities are never resolved
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader reader = saxParser.getXMLReader();
        return reader;
    }
    
    XMLReader reader;
    InputStream stream;
    /**
     * Not used by this class itself; constructed objects can fetch it through getContext during
     * the parse.
     */
    Object context;
    /**
     * Written by endElement each time an element closes.
     */
    Object result;

    public XMLInputStream(InputStream stream) throws SAXException, IOException, ParserConfigurationException {
        this(stream, createDefaultReader(), null);
    }

    /**
     * A root left at the bottom of the stack becomes the parent of top-level elements, which
     * receive it through newChild when they close. Installing the handlers here replaces any
     * handlers the reader already had.
     */
    public XMLInputStream(InputStream stream, XMLReader reader, XMLParent root) {
        this.stream = stream;
        this.reader = reader;
        if (root != null) {
            parentStack.push(root);
        }
        reader.setContentHandler(new XISContentHandler());
        reader.setErrorHandler(new XISErrorHandler(System.err));
    }

    public void setContext(Object o) {
        context = o;
    }

    public Object getContext() { return context; }

    /** Parses the stream and returns the last completed top-level object. */
    public Object read() throws IOException, SAXException {
        InputSource inputSource = new InputSource(stream);
        // Fixing the encoding on the InputSource tells the parser to decode as UTF8.
        inputSource.setEncoding(encoding_UTF8);
        reader.parse(inputSource);
        return result;
    }

    /**
     * A single table holds element names, namespace URIs and "*" as keys, so a key matches
     * whichever lookup step hits it first.
     */
    private Hashtable factories = new Hashtable();

    /** Registers the given factory under its element name. The parent is not
      * used for lookup. */
    public void register(XMLParent parent, XMLFactory factory) {
        String element = factory.getElementName();
        factories.put(element, factory);
    }

    /**
     * Updated at every startElement, so these hold the element being started during the factory
     * call, and afterwards the most recently started element rather than the enclosing one.
     */
    private String currentNamespace = "";
    private String currentElement = "";
    private Stack parentStack = new Stack();

    public String getCurrentNamespace() { return currentNamespace; }
    public String getCurrentElement() { return currentElement; }
    
    static String setCurrentNamespace(XMLInputStream x, String s) { x.currentNamespace = s; return s; }
    static String setCurrentElement(XMLInputStream x, String s) { x.currentElement = s; return s; }
    static Hashtable getFactories(XMLInputStream x) { return x.factories; }
    static Stack getParentStack(XMLInputStream x) { return x.parentStack; }

    /** Dispatches element events to the registered factories. */
    private class XISContentHandler extends DefaultHandler {
        private final XMLInputStream owner = XMLInputStream.this;
        public void startElement(String namespaceURI,
                                     String localName, // local name
                                     String rawName, // qualified name
                                     Attributes atts) throws SAXException {
            // Set before the lookup so that constructors such as RDFElement's can read them from
            // the stream.
            XMLInputStream.setCurrentNamespace(owner, namespaceURI);
            XMLInputStream.setCurrentElement(owner, localName);

            try {
                // For "title" in namespace U the lookup tries factories["title"], then
                // factories[U], then factories["*"]. The null check is needed because
                // Hashtable.get(null) throws NullPointerException.
                XMLFactory factory = (XMLFactory) XMLInputStream.getFactories(owner).get(localName);
                if(factory == null && namespaceURI != null) {
                    factory = (XMLFactory) XMLInputStream.getFactories(owner).get(namespaceURI);
                }
                if(factory == null) {
                    factory = (XMLFactory) XMLInputStream.getFactories(owner).get("*");
                }
                if(factory == null) {
                    // can't parse this.  just push a null.
                    Log.whisper("Skipping element " + localName + " for lack of a factory");
                    // Pushing null keeps the stack in step with endElement. Children of a skipped
                    // element get a null parent, are never attached, and its text is dropped.
                    XMLInputStream.getParentStack(owner).push(null);
                } else {
                    Object parent = null;
                    if(!XMLInputStream.getParentStack(owner).empty()) {
                        parent = XMLInputStream.getParentStack(owner).peek();
                    }
                    // A factory may return null, as DefaultXMLFactory does when construction
                    // fails, and that null then behaves like a skipped element.
                    XMLInputStream.getParentStack(owner).push(factory.newInstance(owner, new XMLAttributes(atts), parent));
                }
            } catch (RuntimeException ex) {
				ex.printStackTrace();
                // Rethrowing the exception ends the parse.
                throw ex;
            }
        }

		public void endElement(String namespaceURI, String localName,
                                   String rawName) throws SAXException {
			try {
				Object child = XMLInputStream.getParentStack(owner).pop();
				// A null child is never attached; a child is attached only when something remains
				// below it on the stack.
				if(child != null && !XMLInputStream.getParentStack(owner).empty()) {
					// still hold a parent
					Object parent = XMLInputStream.getParentStack(owner).peek();
					if(parent instanceof XMLParent) {
						((XMLParent) parent).newChild(child);
					}
				}
				// After a full parse this holds the outermost element's object, or null when that
				// element had no factory, even if inner objects were built.
				owner.result = child;
            } catch (RuntimeException ex) {
				ex.printStackTrace();
				throw ex;
			}
        }
    
        public void characters(char ch[], int start, int length) throws SAXException {
            Object parent = null;
            if(!XMLInputStream.getParentStack(owner).empty()) {
                parent = XMLInputStream.getParentStack(owner).peek();
            }
            // The instanceof test also handles a null top of stack, so the null check before it
            // has no separate effect.
            if(parent != null && parent instanceof XMLCDataHandler) {
                ((XMLCDataHandler) parent).characters(ch, start, length);
            }
        }
    }

    /** A simple error handler which prints warnings to the specified
      * stream, and throws on errors and fatal errors. */
    private static class XISErrorHandler implements ErrorHandler {
        private PrintStream out;

        XISErrorHandler (PrintStream out) {
            this.out = out;
        }

        /** Formats the location and message of a parse exception */
        private String formatError(SAXParseException spe) {
            // A stream parsed without a system id reports "URI=null".
            String systemId = spe.getSystemId();
            if (systemId == null) {
                systemId = "null";
            }
            String info = "URI=" + systemId +
                " Line=" + spe.getLineNumber() +
                ": " + spe.getMessage();
            return info;
        }

        // The following methods are standard SAX ErrorHandler methods.
        // See SAX documentation for more info.
    
        public void warning(SAXParseException spe) throws SAXException {
            // Warnings are only printed, and parsing continues.
            out.println("Warning: " + formatError(spe));
        }
    
        public void error(SAXParseException spe) throws SAXException {
            // Recoverable errors are thrown just like fatal ones, so any error ends the parse. The
            // new SAXException keeps only the formatted message, not the original exception.
            String message = "Error: " + formatError(spe);
            throw new SAXException(message);
        }
    
        public void fatalError(SAXParseException spe) throws SAXException {
            String message = "Fatal Error: " + formatError(spe);
            throw new SAXException(message);
        }
    }
}
