package com.brivorio.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Utility class to wrap output bytestream and provide facility for outputting XML document instances.
 */
public class XMLOutputStream extends PrintWriter {
    /**
     * Reserved namespace - RDF
     */
    public final static String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
    /**
     * Reserved namespace - Dublin Core
     */
    public final static String DUBLIN_CORE_NAMESPACE = "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$

    //** fields ** //////////////////////////////////////////////////////////////////////////////
    protected Stack elementStack = new Stack();

    /**
     * Holds the namespace map that was in force outside each open element. It is pushed in
     * writeStartTag and popped in writeEndTag, in step with elementStack.
     */
    protected Stack namespaceStack = new Stack();
    /**
     * Maps a namespace URI to its prefix. An empty prefix marks a default namespace declared
     * through an "xmlns" attribute.
     */
    protected Hashtable namespaces = new Hashtable();
    /**
     * Never reset, so generated prefixes are unique across the whole stream. A URI declared again
     * after its element closed gets a new number.
     */
    protected int prefixCounter = 0;
    protected String nsPrefixBase;

    Object context;

    protected boolean forComparisonOnly = false;

    //** constructor **//////////////////////////////////////////////////////////////////////////

    public XMLOutputStream(OutputStream out) throws UnsupportedEncodingException {
        this(out, true, null);
    }

    /**
     * XMLOutputStream Constructor
     */
    public XMLOutputStream(OutputStream out, 
                           boolean writeXMLPI,
                           String nsPrefixBase) throws UnsupportedEncodingException {
        // The charset name "UTF8" must match the encoding named in the XML declaration below.
        super(new OutputStreamWriter(out, "UTF8")); //$NON-NLS-1$
        this.nsPrefixBase = nsPrefixBase==null ? "ns" : nsPrefixBase; //$NON-NLS-1$
        if (writeXMLPI)
            println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
    }

    public boolean isForComparisonOnly() {
        return forComparisonOnly;
    }

    public XMLOutputStream setForComparisonOnly(boolean flag) {
        forComparisonOnly = flag;
        return this;
    }

    public void setContext(Object o) {
        context = o;
    }

    public Object getContext() {
        return context;
    }

    //** write methods ** ////////////////////////////////////////////////////////////////////////

    public void serialize(XMLSerializable object) throws IOException {
        if (object != null)
            object.serialize(this);
    }

    /**
     * Relies on each XMLSerializable object in the Vector
     * to create a start tag and end tag!
     */
    public void serialize(Vector objects) throws IOException {
        // Non-serializable entries are printed raw with toString(), without escaping or
        // indentation.
        for (Enumeration i = objects.elements(); i.hasMoreElements(); ) {
            Object o = i.nextElement();
            if (o instanceof XMLSerializable)
                ((XMLSerializable)o).serialize(this);
            else
                print(o.toString());
        }
    }

    public void serialize(Hashtable map,
                          String elementName,
                          String keyAttr,
                          String valueAttr) throws IOException
    {
        Vector keys = new Vector(map.size());

        // sort keys

        Enumeration keyEnum = map.keys();
        while (keyEnum.hasMoreElements()) {
            String key = (String)keyEnum.nextElement();
            int pos = 0;
            int count = keys.size();
            // The new key is placed after every key greater than it, so the list ends up in
            // descending order. For example, "b", "a", "c" gives c, b, a.
            while (pos < count && key.compareTo((String)keys.elementAt(pos))<0) {
                pos++;
            }
            // OK, insert
            keys.insertElementAt(key,pos);
        }

        //Iterate over sorted keys

        Enumeration sortedEnum = keys.elements();
        while (sortedEnum.hasMoreElements()) {
            String key = (String)sortedEnum.nextElement();

            String value = (String)map.get(key);
            // Keys whose value is null produce no element.
            if (value != null)
                writeElement(elementName,
                                        new Object[] {
                                            keyAttr, key,
                                            valueAttr, value
                                        });
        }
    }

    public void writeElement(String name,
                             Object[] propVals) throws IOException {
        // A nested "xmlns" attribute may replace the namespace map. Restoring it here keeps that
        // declaration limited to this empty element.
        Hashtable enclosing = namespaces;
        writeIndent();
        print("<"+ name); //$NON-NLS-1$
        writeAttributes(propVals, false);
        println("/>"); //$NON-NLS-1$
        namespaces = enclosing;
    }

    // Same as writeElement but forces ASCII output of attribute values

    public void writeElementASCII(String name,
                                  Object[] propVals) throws IOException {
        Hashtable enclosing = namespaces;
        writeIndent();
        print("<"+ name); //$NON-NLS-1$
        writeAttributes(propVals, true);
        println("/>"); //$NON-NLS-1$
        namespaces = enclosing;
    }

    public void writeComment(String comment) throws IOException {
        writeIndent();
        print("<!-- "+comment); //$NON-NLS-1$
        println(" -->");
    }

    public void writeComment(String[] comment) throws IOException {
        writeIndent();
        println("<!-- "); //$NON-NLS-1$
        // The pushed entry indents the comment lines one level deeper than the markers. It is
        // popped again before the closing marker.
        elementStack.push("comment"); //$NON-NLS-1$
        for (int j = 0; j < comment.length; j++) {
            writeIndent();
            println(comment[j]);
        }
        elementStack.pop();
        writeIndent();
        println(" -->");
    }

    // open element, methods without namespace specifications
    public void openElement(String name,
                            Object[] propVals) throws IOException {
        writeStartTag(null, name, propVals, null, true);
    }

    // open element, without namespace declarations.  If namespace is not yet declared (with default prefix string),
    // one will be assigned and declared.
    public void openElement(String ns,
                            String name,
                            Object[] propVals) throws IOException {
        writeStartTag(ns, name, propVals, null, true);
    }

    // open element, with namespace declarations.
    public void openElement(String ns,
                            String name,
                            Object[] propVals,
                            String[] declNS) throws IOException {
        writeStartTag(ns, name, propVals, declNS, true);
    }

    private void writeStartTag(String ns,
                               String name,
                               Object[] propVals,
                               String[] declNS,
                               boolean addNewLine) throws IOException {

        // Indentation uses the parent's depth, because this element is pushed only at the end of
        // this method.
        writeIndent();

        // first check main namespace

        // save the enclosing namespace map; closing the element restores it
        namespaceStack.push(namespaces);

        // use shared, just in case no new NS is to be added
        String nsa = null;
        boolean newNS = false;
        if (ns != null && ns.length() > 0) {

            // Check shared namespace map for prefix
            // set prefix if not declared elsewhere.  Add to map and set flag newNS
            // to indicate need for xmlns:prefix attribute to be added
            nsa = getNamespacePrefix(ns, false);
            // The enclosing map is cloned before the new prefix is added to it. That leaves the
            // saved map on namespaceStack unchanged for writeEndTag to restore.
            if (nsa == null) {

                // prepare to add a declaration
                newNS = true;

                // Need to save and update namespaces hash, since we're adding something...
                namespaces = (Hashtable)namespaces.clone();

                // now set new value for namespaces hash

                nsa = getNamespacePrefix(ns, true);
            }

            // An empty prefix means the namespace is the declared default, so the name stays
            // unqualified.
            if (nsa.length() > 0) {
                name = nsa + ":" + name; //$NON-NLS-1$
            }
        }

        print( '<');
        print(name);

        if (newNS) {
            print(" xmlns:"); //$NON-NLS-1$
            print(nsa);
            print("=\""); //$NON-NLS-1$
            print(ns);
            print('"');
        }

        // now check declared namespaces...
        if (declNS != null) {
            for (int i=0; i<declNS.length; i++) {
                String dNS = declNS[i];
                // A URI that is already declared in scope is not declared again.
                if (getNamespacePrefix(dNS, false) == null) {
                    // Note that newNS could have been set true for the main namespace; if it's not,
                    // we first need to clone the namespaces hash to prepare for additions.
                    // Note we only need to do this once...

                    if (!newNS) {
                        namespaces = (Hashtable)namespaces.clone();

                        // Set to indicate our change from the surrounding context...
                        newNS = true;
                    }

                    String dNSA = getNamespacePrefix(dNS, true);

                    print(" xmlns:"); //$NON-NLS-1$
                    print(dNSA);
                    print("=\""); //$NON-NLS-1$
                    print(dNS);
                    print('"');

                }
            }
        }

        // An "xmlns" attribute here changes the map only after this element's own name has been
        // resolved, so it affects child elements only.
        writeAttributes(propVals, false);

        print(">"); //$NON-NLS-1$
        if (addNewLine) {
            println();
        }
        // The prefixed name is stored so that the end tag matches it exactly.
        elementStack.push(name);
    }

    // Check shared namespace map for prefix.
    // If current value is null and addIfUndeclared is true, set
    // NS prefix and add to map.
    // If null but no add, do not add to map and return null.

    protected String getNamespacePrefix(String ns, boolean addIfUndeclared) {
        if (ns == null || ns.length() == 0)
            return null;

        String nsa = (String)namespaces.get(ns);
        if (nsa == null && addIfUndeclared) {
            if (RDF_NAMESPACE.equals(ns)) {
                nsa = "rdf";  //$NON-NLS-1$
            }
            else if (DUBLIN_CORE_NAMESPACE.equals(ns)) {
                nsa = "dc"; //$NON-NLS-1$
            }
            else {
                // For example, base "ns" gives "ns1", then "ns2". The two reserved namespaces
                // always get "rdf" and "dc" instead.
                nsa = nsPrefixBase + ++prefixCounter;
            }
            namespaces.put(ns,nsa);
        }

        return nsa;
    }

    /**
     * @param propVals Prop/Val array of attributes to add
     * @param forceASCII If true, force ASCII output
     */

    private void writeAttributes(Object[] propVals, boolean forceASCII) throws IOException {
        if (propVals == null) return;

        if (propVals != null) {
            // The array must be flat name/value pairs, such as {"id", "7", "lang", "en"}. An odd
            // length throws.
            if (0 != (propVals.length & 1)) {
                throw new RuntimeException("Expecting flat array of name/value pairs"); //$NON-NLS-1$
            }
            for(int i=0; i < propVals.length; i+=2) {

                // A pair with a null name or a null value is skipped entirely.
                if (propVals[i] == null || propVals[i+1] == null) continue;

                String attr = propVals[i].toString();

                String value = propVals[i+1].toString();

                // The map is cloned before the change so that the enclosing scope's map is left
                // untouched. The saved copy is restored when the element closes.
                if (attr.equals("xmlns")) { //$NON-NLS-1$
                    namespaces = (Hashtable)namespaces.clone();
                    namespaces.put(value,""); //$NON-NLS-1$
                }
                StringBuffer sbuf = new StringBuffer();
                sbuf.append('"');
                if (value.length() > 0) {
                    StringCharacterIterator sci = new StringCharacterIterator(value);
                    for(char ch = sci.first(); ch != CharacterIterator.DONE; ch=sci.next()) {
                        // Quote, ampersand and less-than are escaped. With forceASCII, a char
                        // above 127 becomes a numeric reference; for example, 'é' (233) becomes
                        // "&#233;".
                        if (ch == '"')
                            sbuf.append("&quot;"); //$NON-NLS-1$
                        else if (ch == '&')
                            sbuf.append("&amp;"); //$NON-NLS-1$
                        else if (ch == '<')
                            sbuf.append("&lt;"); //$NON-NLS-1$
                        else if (forceASCII && ch > 127)
                            sbuf.append("&#"+((int)ch)+";");
                        else
                            sbuf.append(ch);
                    }
                }
                sbuf.append('"');
                value = sbuf.toString();

                print(" "+ attr + "=" + value); //$NON-NLS-1$
            }
        }
    }

    public void closeElement() throws IOException {
        writeEndTag(true);
    }

    private void writeEndTag(boolean indent) throws IOException {
        // Every call must pair with an earlier writeStartTag. Both stacks are popped together, so
        // an unmatched close throws on the empty stack.
        String name = (String)elementStack.pop();
        namespaces = (Hashtable)namespaceStack.pop();

        if (indent) writeIndent();
        println("</"+name+">"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Note the interface here - this function will wrap cdata in <![CDATA ... ]]>

    public void writeCDATAElement(String name,
                                  Object[] propVals,
                                  String cdata) throws IOException
    {
        writeCDATAElement(null, name, propVals, cdata);
    }

    public void writeCDATAElement(String ns,
                                  String name,
                                  Object[] propVals,
                                  String cdata) throws IOException
    {
        // The newline after the start tag and the indentation before the end tag are suppressed so
        // the whole element fits on one line.
        writeStartTag(ns, name, propVals, null, false);
        writeCDATA(cdata,false);
        writeEndTag(false);
    }

    public void writeCDATA(String cdata) throws IOException {
        writeCDATA(cdata, true);
    }

    // Any "]]>" inside the data is split by inserting a space, so it cannot end the CDATA section early.

    public void writeCDATA(String cdata, boolean indentAndCR) throws IOException {
        if (cdata == null) return;

        if (indentAndCR)
            writeIndent();
        int index;
        // A space is inserted after the first ']'. For example, "a]]>b" becomes "a] ]>b". Each
        // pass removes one occurrence, so the loop ends.
        while ((index = cdata.indexOf("]]>"))>=0) //$NON-NLS-1$
            cdata = cdata.substring(0, index+1) + " " + cdata.substring(index+1); //$NON-NLS-1$

        print("<![CDATA["+cdata+"]]>"); //$NON-NLS-1$ //$NON-NLS-2$
        if (indentAndCR)
            println(""); //$NON-NLS-1$
    }

    // char[] variants
    public void writeCDATA(char[] cdata) throws IOException {
        writeCDATA(new String(cdata));
    }

    public void writeCDATA(char[] cdata, boolean indentAndCR) throws IOException {
        writeCDATA(new String(cdata), indentAndCR);
    }

    private void writeIndent() throws IOException {
        // Two spaces are written per open element.
        int indentSize = elementStack.size();
        for (int i = 0; i < indentSize; i++)
            print("  "); //$NON-NLS-1$
    }

    public static String toXMLString(XMLSerializable x) {
        return toXMLString(x, null, false);
    }

    public static String toXMLString(Vector x) {
        return toXMLString(x, null, false);
    }

    public static String toXMLString(XMLSerializable x, boolean forComparisonOnly) {
        return toXMLString(x, null, forComparisonOnly);
    }

    public static String toXMLString(XMLSerializable x, Object context) {
        return toXMLString(x, context, false);
    }

    public static String toXMLString(Object x, Object context, boolean forComparisonOnly) {
        if (x == null) return null;
        try {
            ByteArrayOutputStream bstr = new ByteArrayOutputStream(2048); // initial buffer size of 2k
            // No XML declaration is written, so the result can be embedded in other output.
            XMLOutputStream xstr = new XMLOutputStream(bstr, false, null);
            xstr.setForComparisonOnly(forComparisonOnly);
            if (context != null)
                xstr.setContext(context);
            if (x instanceof Vector)
                xstr.serialize((Vector)x);
            else
                xstr.serialize((XMLSerializable)x);
            // Closing flushes the writer, so the buffer holds every byte before it is decoded.
            xstr.close();
            return bstr.toString("UTF8"); //$NON-NLS-1$
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            // Returns null on a null input or on a write failure.
            return null;
        }
    }
}
