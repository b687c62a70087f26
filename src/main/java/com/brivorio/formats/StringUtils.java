package com.brivorio.formats;

import java.util.Vector;

public class StringUtils {
  //
  // Determines if the given string "src" contains the token "tok",
  // delimited by "sep" or the ends of the string.
  //
  public static boolean contains(String src, String sep, String tok) {
      // A match needs sep, or the string start, directly before tok, and sep, or the string end,
      // directly after it. contains("a,bc,b", ",", "b") rejects "bc" and then accepts the final
      // "b".
      int pos, len_src = src.length(), len_sep = sep.length(), len_tok = tok.length();

      // look through the string for the token
      for (pos = 0; (pos = src.indexOf(tok, pos)) >= 0 && pos < len_src; pos += len_tok) {
         if ((pos == 0 || ((pos-len_sep >= 0) && sep.equals(src.substring(pos-len_sep, pos))))
              &&
             (pos+len_tok == len_src || src.substring(pos+len_tok).startsWith(sep))) return true;
      }

      return false;
  }

  //
  // Splits the source string into an array of strings by using the
  // specified token as a delimiter.
  //
  public static String[] split(String str, String separator) {
    // Empty fields are kept. "a,,b" gives ["a","","b"], a trailing separator adds a final "", and
    // "" gives [""].
    Vector v = new Vector(8+str.length()/8);
    int idx = 0; int start = 0;

    // Break the string into smaller string
    while ((idx = str.indexOf(separator, start)) >= 0) {
      // Add the string to the v
      v.addElement(str.substring(start,idx));

      // Determine the starting point for the next search
      start = idx + separator.length();
    }

    // Now add what's left
    v.addElement(str.substring(start));

    // Convert the v to an array
    String[] str_array = new String[v.size()];
    for (int i =0, n = v.size(); i < n; i++) {
      str_array[i] = (String)v.elementAt(i);
    }
    return str_array;
  }
}
