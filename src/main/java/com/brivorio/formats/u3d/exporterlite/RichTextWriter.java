/*
 * Parses a quoted rich-text string into numbered segments, written as script assignments under
 * arrayName. Each segment holds its text, the names of the tags that enclose it, and the span id
 * and init expression of the innermost tag. Text up to a '{' becomes a tag name and '}' closes the
 * latest tag. A lone '%' ends the current segment, while '%%', '%{' and '%}' give the literal
 * second character. Open tags live on tagStack.
 */
package com.brivorio.formats.u3d.exporterlite;

import java.io.PrintStream;
import java.util.Stack;

import static com.brivorio.formats.u3d.exporterlite.U3DExporterLite.string;

public class RichTextWriter {
    private int index = 0;
    private String text;
    private String arrayName;
    private PrintStream out;
    private ViewerPropertySerializer context;
    private Stack tagStack = new Stack();
    public RichTextWriter(String text, String arrayName, PrintStream out, ViewerPropertySerializer context) {
        this.text = text;
        this.arrayName = arrayName;
        this.out = out;
        this.context = context;
    }

    public void serializeMesonText() {
        // Numbering restarts at 0 on each call; null or empty text writes nothing.
        index = 0;
        if (text == null || text.length() == 0) return;

        // the first and last characters (the enclosing quotes) are skipped
        StringBuffer toRender = new StringBuffer();
        for (int i=1; i<text.length()-1; i++) {
            char ch = text.charAt(i);
            // The loop stops before the closing quote, so next can be that quote but never lies
            // past the string.
            char next = ((i==text.length()-1)?' ':text.charAt(i+1));
            // For example, the text "Hi%b{there}" emits Hi first. Then b becomes a tag, and there
            // is emitted with tags [b].
            if (ch == '%') {
                if (next=='%' || next=='{' || next=='}') {
                    toRender.append(next);
                    i++;
                    continue;
                }

                if (toRender.length()>0) {
                    String str = toRender.toString();
                    emitSegment(str);
                }
            } else if (ch=='{') {
                // The buffered text is the tag spec, not a segment: '#' becomes '_', and an
                // optional ':' suffix gives the span id.
                String spec = toRender.toString().replace('#', '_');
                int colon = spec.indexOf(':');

                String objID = null;
                // Without a colon the new tag reuses the enclosing tag's span id; with one, the
                // suffix is appended to it.
                if (tagStack.isEmpty()) {
                    objID = null;
                } else {
                    objID = ((String[])tagStack.peek())[1];
                }
                String initExpr = null;
                if (colon != -1) {
                    String temp = spec.substring(colon + 1);

                    //handle initExpr
                    int paren = temp.indexOf('(');
                    if (paren!=-1) {
                        initExpr = temp.substring(paren+1);
                        // For example, the suffix a1(go()) gives initExpr go() and temp a1; only
                        // one trailing ')' is stripped.
                        if (initExpr.endsWith(")")) initExpr = initExpr.substring(0, initExpr.length()-1);

                        temp = temp.substring(0, paren);
                    }

                    //final spec
                    objID = ((objID==null)?"":objID)+temp;
                    spec = spec.substring(0, colon);
                }
                tagStack.push(new String[]{spec.intern(), objID, initExpr, "true"});
            } else if (ch=='}') {
                if (toRender.length()>0) {
                    String str = toRender.toString();
                    emitSegment(str);
                }

                if (!tagStack.isEmpty()) tagStack.pop();
            } else {
                toRender.append(ch);
                continue;
            }
            // Escapes and ordinary characters continue above, so only an unescaped '%', '{' or '}'
            // clears the buffer here.
            toRender.setLength(0);
        }

        if (toRender.length() > 0) {
            String str = toRender.toString();
            emitSegment(str);
        }
    }

    private void emitSegment(String str) {
        out.println(arrayName + "[" + index + "] = new Object();");
        out.println(arrayName + "[" + index + "].text = " + string(str) + ";");
        // Stack.toArray lists tags from outermost to innermost, so tags come out in nesting order
        // and the last entry supplies spanID and initExpr.
        Object[] stack = tagStack.toArray();
        out.print(arrayName + "[" + index + "].tags = [ ");
        for (int j = 0; j < stack.length; j++) {
            out.print(string(((String[]) stack[j])[0]));
            if (j < stack.length - 1) out.print(", ");
        }
        out.println("];");
        if (stack.length > 0) {
            if (((String[]) stack[stack.length - 1])[1] != null) {
                out.println(arrayName + "[" + index + "].spanID = " + string(((String[]) stack[stack.length - 1])[1]) + ";");
            }
            if (((String[]) stack[stack.length - 1])[2] != null) {
                out.println(arrayName + "[" + index + "].initExpr = " + string(((String[]) stack[stack.length - 1])[2]) + ";");
            }
        }
        index++;
        // leading BULLET tags apply to one segment only
        while (!tagStack.isEmpty()) {
            String tag = ((String[]) tagStack.firstElement())[0];
            tag = tag.toUpperCase();
            if (tag.startsWith("BULLET")) tagStack.remove(tagStack.firstElement());
            else break;
        }
    }
}
