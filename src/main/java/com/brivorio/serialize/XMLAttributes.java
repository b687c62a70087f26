/*
 * Maps attribute names to values and offers typed getters that fall back to a default. Each getter
 * looks up the key and returns the default when the key is missing or when converting the text
 * throws. toFlatArray gives the pairs as an alternating name/value array for output.
 */
package com.brivorio.serialize;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/** Basically a hashtable with some convenience functions.
  * Substitute for SAX2 Attributes */
public class XMLAttributes extends Hashtable {
    
    public XMLAttributes() {
        super();
    }

    /**
     * Keys are local names only, so two attributes with the same local name in different
     * namespaces collapse, and the later one wins.
     */
    public XMLAttributes(Attributes attributes) {
        int len = attributes.getLength();
        for(int i = 0; i < len; i++) {
            put(attributes.getLocalName(i), attributes.getValue(i));
        }
    }
    
    /** Same stuff, flat. */
    public Object[] toFlatArray() {
        // Pairs come in Hashtable key order, not document order: {a=1, b=2} may give [a, 1, b, 2]
        // or [b, 2, a, 1].
        int sz = size() * 2;
        Object[] result = new Object[sz];
        int index = 0;
        Object key;
        for(Enumeration i = keys(); i.hasMoreElements();) {
            key = i.nextElement();
            result[index] = key;
            result[index + 1] = get(key);
            index += 2;
        }
        return result;
    }
    
    public String get(String key, String def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            return value.toString();
        }
    }

    /**
     * "42" gives 42, while "4.2" or " 42" makes parseInt throw and gives the default.
     */
    public int get(String key, int def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                return Integer.parseInt(value.toString());
            } catch (Exception ex) {
                return def;
            }
        }
    }

    /**
     * Parsing as a long and then casting lets full 32-bit values fit: "ffffffff" becomes
     * 4294967295, which is -1 as an int. A "0x" prefix makes the parse fail and returns the
     * default.
     */
    public int getHex(String key, int def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                return (int) Long.parseLong(value.toString(), 16);
            } catch (Exception ex) {
                return def;
            }
        }
    }

    public boolean get(String key, boolean def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                // The value counts as true when it appears anywhere inside this text,
                // case-sensitively: "yes" and "1" give true, "no" and "TRUE" give false, and ""
                // gives true because indexOf("") is 0.
                return "true yes on 1".indexOf(value.toString()) != -1;
            } catch (Exception ex) {
                return def;
            }
        }
    }

    public float get(String key, float def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                // Float.valueOf also accepts forms such as "1e3" and "NaN".
                return Float.valueOf(value.toString()).floatValue();
            } catch (Exception ex) {
                return def;
            }
        }
    }

    public Float get(String key, Float def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                return new Float(value.toString());
            } catch (Exception ex) {
                return def;
            }
        }    
    }

    public char get(String key, char def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                // An empty value makes charAt throw, so it yields the default.
                return value.toString().charAt(0);
            } catch (Exception ex) {
                return def;
            }
        }
    }

    public Date get(String key, Date def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                // The expected date text follows the default locale's date-time format, so the
                // same string can parse differently on another machine.
                return DateFormat.getDateTimeInstance().parse(value.toString());
            } catch (Exception ex) {
                return def;
            }
        }
    }

    public File get(String key, File def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                // For a non-null string new File does not throw, so the default is returned only
                // when the key is missing.
                return new File(value.toString());
            } catch (Exception ex) {
                return def;
            }
        }
    }

    public File get(String key, File parent, File def) {
        Object value = get(key);
        if(value == null) {
            return def;
        } else {
            try {
                String path = value.toString();
                // A value starting with '/' or with ':' as its second character, as in "C:\x", is
                // used as is; any other value is resolved against parent. An empty value makes
                // charAt(0) throw and returns the default.
                if(path.charAt(0) == '/' || (path.length() > 1 && path.charAt(1) == ':')) {
                    return new File(path);
                } else {
                    return new File(parent, path);
                }
            } catch (Exception ex) {
                return def;
            }
        }
    }
}
