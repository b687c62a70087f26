// Stand-in for iicm.vrml.pw.an, the obfuscated VRMLparser of the IICM Graz "pw" VRML 97 parser (VRwave),
// written from its callers in com.brivorio.formats.vrml97. It reads VRML 97 text (UTF-8): the header, DEF/USE,
// PROTO/EXTERNPROTO, IS, ROUTE and the node types the converter knows; other nodes are kept as generic nodes.
package iicm.vrml.pw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class an {

    static final int ID = 0, NUM = 1, STR = 2, SYM = 3, EOF = 4;

    static class Tok {
        int kind;
        String text;
        int line;
        Tok(int kind, String text, int line) { this.kind = kind; this.text = text; this.line = line; }
        boolean is(String s) { return kind == ID && text.equals(s); }
        boolean isSym(String s) { return kind == SYM && text.equals(s); }
        public String toString() { return kind == EOF ? "end of file" : "'" + text + "'"; }
    }

    static class ParseError extends RuntimeException {
        ParseError(String msg) { super(msg); }
    }

    private InputStream input;
    private Vector tokens = new Vector();
    private int pos = 0;
    private Hashtable defs = new Hashtable();
    private Hashtable protos = new Hashtable();
    private Hashtable translationRoutes = new Hashtable();
    private Hashtable rotationRoutes = new Hashtable();

    public an(InputStream input) {
        this.input = input;
    }

    /** Parses the whole stream; returns the scene root, or null on a bad header or a syntax error. */
    public as readStream() {
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = input.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            input.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException exc) {
            System.err.println("VRML read error: " + exc.getMessage());
            return null;
        }
        // VRML 97 requires the header "#VRML V2.0 utf8". This check accepts any encoding word
        // after "V2.0" and always decodes the text as UTF-8.
        if (!text.startsWith("#VRML V2.0")) {
            System.err.println("Not a VRML 2.0 file: header #VRML V2.0 missing");
            return null;
        }
        try {
            tokenize(text);
            as root = new as("Scene");
            while (peek().kind != EOF) {
                readStatement(root.children.nodes);
            }
            return root;
        } catch (ParseError err) {
            System.err.println("VRML syntax error " + err.getMessage());
            return null;
        }
    }

    /** DEF name of the node whose translation is routed from the given node (an interpolator), or null. */
    public String getTranslationRouteNode(String name) {
        return name == null ? null : (String) translationRoutes.get(name);
    }

    /** DEF name of the node whose rotation is routed from the given node (an interpolator), or null. */
    public String getRotationRouteNode(String name) {
        return name == null ? null : (String) rotationRoutes.get(name);
    }

    // ---------------------------------------------------------------- tokenizer

    private static boolean isDelimiter(char c) {
        return c <= ' ' || c == ',' || c == '"' || c == '#' || c == '\'' || c == '[' || c == ']' || c == '{' || c == '}' || c == '.' || c == '\\';
    }

    private void tokenize(String s) {
        int i = 0, line = 1, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') { line++; i++; continue; }
            if (c <= ' ' || c == ',') { i++; continue; }
            if (c == '#') {
                while (i < n && s.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '"') {
                StringBuffer sb = new StringBuffer();
                i++;
                while (i < n && s.charAt(i) != '"') {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < n) { i++; d = s.charAt(i); }
                    if (d == '\n') line++;
                    sb.append(d);
                    i++;
                }
                if (i >= n) throw new ParseError("at line " + line + ": unterminated string");
                i++;
                tokens.addElement(new Tok(STR, sb.toString(), line));
                continue;
            }
            boolean number = (c >= '0' && c <= '9')
                || ((c == '-' || c == '+' || c == '.') && i + 1 < n && (Character.isDigit(s.charAt(i + 1)) || (c != '.' && s.charAt(i + 1) == '.')));
            if (number) {
                int start = i;
                i++;
                while (i < n) {
                    char d = s.charAt(i);
                    if (Character.isLetterOrDigit(d) || d == '.' || ((d == '-' || d == '+') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E'))) i++;
                    else break;
                }
                tokens.addElement(new Tok(NUM, s.substring(start, i), line));
                continue;
            }
            if (c == '{' || c == '}' || c == '[' || c == ']' || c == '.') {
                tokens.addElement(new Tok(SYM, String.valueOf(c), line));
                i++;
                continue;
            }
            int start = i;
            while (i < n && !isDelimiter(s.charAt(i))) i++;
            if (i == start) throw new ParseError("at line " + line + ": unexpected character '" + c + "'");
            tokens.addElement(new Tok(ID, s.substring(start, i), line));
        }
        tokens.addElement(new Tok(EOF, "", line));
    }

    Tok peek() {
        return (Tok) tokens.elementAt(pos);
    }

    Tok next() {
        Tok t = (Tok) tokens.elementAt(pos);
        if (t.kind != EOF) pos++;
        return t;
    }

    ParseError error(String msg) {
        return new ParseError("at line " + peek().line + ": " + msg);
    }

    private String nextId() {
        Tok t = next();
        if (t.kind != ID) throw error("name expected instead of " + t);
        return t.text;
    }

    private void expect(String sym) {
        Tok t = next();
        if (!t.isSym(sym)) throw error("'" + sym + "' expected instead of " + t);
    }

    // ---------------------------------------------------------------- values

    float readFloat() {
        Tok t = next();
        if (t.kind != NUM) throw error("number expected instead of " + t);
        try {
            // Hexadecimal is accepted here as well, although VRML 97 defines it only for integer
            // fields.
            if (t.text.startsWith("0x") || t.text.startsWith("0X")) return Long.parseLong(t.text.substring(2), 16);
            return Float.parseFloat(t.text);
        } catch (NumberFormatException exc) {
            throw error("bad number " + t);
        }
    }

    /**
     * Hexadecimal is the VRML 97 form for SFInt32. Any other number is read as a float and
     * truncated toward zero, so "2.9" gives 2, where VRML 97 allows only integers.
     */
    int readInt() {
        Tok t = peek();
        if (t.kind == NUM && (t.text.startsWith("0x") || t.text.startsWith("0X"))) {
            next();
            return (int) Long.parseLong(t.text.substring(2), 16);
        }
        return (int) readFloat();
    }

    boolean readBool() {
        Tok t = next();
        if (t.is("TRUE")) return true;
        if (t.is("FALSE")) return false;
        throw error("TRUE or FALSE expected instead of " + t);
    }

    /** Reads one value of n numbers, or a bracketed list of them. */
    float[] readFloats(int n) {
        Vector values = new Vector();
        if (peek().isSym("[")) {
            next();
            while (!peek().isSym("]")) values.addElement(new Float(readFloat()));
            next();
        } else {
            for (int i = 0; i < n; i++) values.addElement(new Float(readFloat()));
        }
        float[] res = new float[values.size() - values.size() % n];
        for (int i = 0; i < res.length; i++) res[i] = ((Float) values.elementAt(i)).floatValue();
        return res;
    }

    int[] readInts() {
        Vector values = new Vector();
        if (peek().isSym("[")) {
            next();
            while (!peek().isSym("]")) values.addElement(new Integer(readInt()));
            next();
        } else {
            values.addElement(new Integer(readInt()));
        }
        int[] res = new int[values.size()];
        for (int i = 0; i < res.length; i++) res[i] = ((Integer) values.elementAt(i)).intValue();
        return res;
    }

    String[] readStrings() {
        Vector values = new Vector();
        boolean list = peek().isSym("[");
        if (list) next();
        while (list ? !peek().isSym("]") : values.isEmpty()) {
            Tok t = next();
            if (t.kind != STR) throw error("string expected instead of " + t);
            values.addElement(t.text);
        }
        if (list) next();
        String[] res = new String[values.size()];
        values.copyInto(res);
        return res;
    }

    /** Reads the nodes of an MFNode value into the list (PROTO and ROUTE statements are also accepted there). */
    void readNodes(Vector list) {
        if (peek().isSym("[")) {
            next();
            while (!peek().isSym("]")) {
                if (peek().kind == EOF) throw error("']' expected");
                readStatement(list);
            }
            next();
        } else {
            ar node = readNode();
            if (node != null) list.addElement(node);
        }
    }

    /** A proto instance in a single node slot stands for the first node of the proto body. */
    ar resolve(ar node) {
        int depth = 0;
        while (node instanceof dd && depth++ < 50) {
            de proto = ((dd) node).proto;
            node = (proto == null || proto.children.nodes.isEmpty()) ? null : (ar) proto.children.nodes.elementAt(0);
        }
        return node;
    }

    /** Skips a value of a field the node class does not hold (its nested nodes are still parsed, so DEFs stay known). */
    void skipValue() {
        if (peek().isSym("[")) {
            next();
            while (!peek().isSym("]")) {
                if (peek().kind == EOF) throw error("']' expected");
                skipSingle();
            }
            next();
        } else {
            skipSingle();
        }
    }

    private void skipSingle() {
        Tok t = peek();
        if (t.kind == NUM) {
            while (peek().kind == NUM) next();
        } else if (t.kind == STR || t.is("TRUE") || t.is("FALSE")) {
            next();
        } else if (t.kind == ID) {
            readNode();
        } else {
            throw error("unexpected " + t);
        }
    }

    // ---------------------------------------------------------------- statements and nodes

    private void readStatement(Vector container) {
        Tok t = peek();
        if (t.is("PROTO") || t.is("EXTERNPROTO")) {
            next();
            de proto = readProto(t.is("EXTERNPROTO"));
            if (proto != null) container.addElement(proto);
        } else if (t.is("ROUTE")) {
            next();
            readRoute();
        } else {
            ar node = readNode();
            if (node != null) container.addElement(node);
        }
    }

    ar readNode() {
        Tok t = next();
        if (t.kind != ID) throw error("node expected instead of " + t);
        if (t.is("NULL")) return null;
        if (t.is("USE")) {
            String name = nextId();
            ar node = (ar) defs.get(name);
            if (node == null) System.err.println("VRML: USE of undefined name " + name + " ignored");
            return node;
        }
        if (t.is("DEF")) {
            String name = nextId();
            ar node = readNode();
            if (node != null) {
                node.objname = name;
                defs.put(name, node);
            }
            return node;
        }
        ar node = create(t.text);
        expect("{");
        readBody(node);
        return node;
    }

    private void readBody(ar node) {
        while (true) {
            Tok t = next();
            if (t.isSym("}")) return;
            if (t.kind != ID) throw error("field name expected instead of " + t);
            if (t.is("PROTO") || t.is("EXTERNPROTO")) {
                de proto = readProto(t.is("EXTERNPROTO"));
                if (proto != null && node instanceof as) ((as) node).children.nodes.addElement(proto);
                continue;
            }
            if (t.is("ROUTE")) {
                readRoute();
                continue;
            }
            if (t.is("field") || t.is("exposedField") || t.is("eventIn") || t.is("eventOut")) {
                // Script interface declaration
                nextId();
                nextId();
                if (peek().is("IS")) {
                    next();
                    nextId();
                } else if (t.is("field") || t.is("exposedField")) {
                    skipValue();
                }
                continue;
            }
            if (peek().is("IS")) {
                next();
                nextId();   // IS bindings keep the default value
                continue;
            }
            Field field = node.field(t.text);
            if (field != null) {
                field.read(this);
            } else {
                skipValue();
            }
        }
    }

    private de readProto(boolean external) {
        String name = nextId();
        de proto = new de(name);
        expect("[");
        while (!peek().isSym("]")) {
            Tok kind = next();
            if (!(kind.is("field") || kind.is("exposedField") || kind.is("eventIn") || kind.is("eventOut"))) {
                throw error("interface declaration expected instead of " + kind);
            }
            nextId();   // type
            nextId();   // name
            if (!external && (kind.is("field") || kind.is("exposedField"))) skipValue();
        }
        next();
        // The url is skipped and the definition is not loaded, as VRML 97 would require. The proto
        // keeps an empty body, so resolve turns its instances into null.
        if (external) {
            skipValue();   // url
            protos.put(name, proto);
            return null;
        }
        expect("{");
        while (!peek().isSym("}")) {
            if (peek().kind == EOF) throw error("'}' expected");
            if (peek().is("PROTO") || peek().is("EXTERNPROTO")) {
                boolean ext = next().is("EXTERNPROTO");
                readProto(ext);   // nested prototypes are only registered
            } else {
                readStatement(proto.children.nodes);
            }
        }
        next();
        protos.put(name, proto);
        return proto;
    }

    private void readRoute() {
        String from = nextId();
        expect(".");
        nextId();
        if (!next().is("TO")) throw error("TO expected in ROUTE");
        String to = nextId();
        expect(".");
        String toField = nextId();
        // One entry is kept per source node, so a later ROUTE from the same node overwrites an
        // earlier one. VRML 97 lets one eventOut feed several targets.
        if (toField.equals("set_translation") || toField.equals("translation")) translationRoutes.put(from, to);
        if (toField.equals("set_rotation") || toField.equals("rotation")) rotationRoutes.put(from, to);
    }

    private ar create(String type) {
        de proto = (de) protos.get(type);
        if (proto != null) return new dd(type, proto);
        if (type.equals("Group")) return new a0();
        if (type.equals("Transform")) return new bc();
        if (type.equals("Inline")) return new be();
        if (type.equals("Switch")) return new bi();
        if (type.equals("Anchor") || type.equals("Billboard") || type.equals("Collision") || type.equals("LOD")) return new as(type);
        if (type.equals("Shape")) return new br();
        if (type.equals("IndexedFaceSet")) return new ce();
        if (type.equals("Box")) return new b5();
        if (type.equals("Cone")) return new b7();
        if (type.equals("Cylinder")) return new b8();
        if (type.equals("Sphere")) return new cj();
        if (type.equals("ElevationGrid") || type.equals("Extrusion") || type.equals("IndexedLineSet") || type.equals("PointSet") || type.equals("Text")) return new GenericGeometry(type);
        if (type.equals("Appearance")) return new cq();
        if (type.equals("Material")) return new ct();
        if (type.equals("ImageTexture")) return new cu();
        if (type.equals("TextureTransform")) return new cz();
        if (type.equals("Color")) return new cl();
        if (type.equals("Coordinate")) return new cn();
        if (type.equals("Normal")) return new co();
        if (type.equals("TextureCoordinate")) return new cp();
        if (type.equals("DirectionalLight")) return new bn();
        if (type.equals("SpotLight")) return new bt();
        if (type.equals("PositionInterpolator")) return new c5();
        if (type.equals("OrientationInterpolator")) return new c4();
        return new GenericNode(type);
    }
}
