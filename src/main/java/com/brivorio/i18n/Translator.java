package com.brivorio.i18n;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ResourceBundle;

/**
 * Class for translating String constants into the local language.<p>
 *
 * The class works by using the {@link ResourceBundle#getBundle(String)}
 * method to find the resource bundle named after this class
 * for the current Locale. A given string will be replaced by looking up
 * a key formed by the name of the class passed to translate or lookup
 * appended with a dot ('.'), which is then appended with the string to be
 * translated, as given by a call to {@link #translate(Class, String)}.
 * If no class is given, the string alone is used as the key.
 *
 * @see #translate(Class,String,String[])
 */
public class Translator {
  
  // Is this Macintosh? If so the text after '|' in {[...|...]}
  // blocks is used instead of the text before it.
  static final boolean isMac = System.getProperty("os.name").startsWith("Mac");
  
  /**
   * The bundle is loaded when the singleton is first created, so a missing bundle makes
   * getInstance throw and leaves instance null.
   */
  private ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName());
  
  /**
   * The branding string.
   */
  public static String branding = "";
  
  private static Translator instance;
  
  private Translator() { }
  
  public static Translator getInstance()
  {
    if (instance == null)
      instance = new Translator();
    return instance;
  }
  
  /**
   * Look up a string in the translation tables.
   *
   * @param scope the name of a class used to remove ambiguity
   * @param name the string to look up
   * @param nullIfFailed if true, return null if failed; otherwise
   *     print an error message
   * @return the string for which to search or the translated string
   * @see #translate(Class,String,String[])
   */
  private String lookup(Class scope, String name, boolean nullIfFailed) {

    // Keys are the class name, a dot, then the name: Foo's "Save" is looked up as its fully
    // qualified class name followed by ".Save".
    if (scope != null) {
      name = new StringBuffer(scope.getName()).append(".").append(name).toString();
    }

    String p = null;
    // getString throws for an absent key, and the exception only leaves p null.
    try {
      p = bundle.getString(name);
    }
    catch (Exception e) {
      // Do nothing - leave as null.
    }

    if (p == null) {
      if (nullIfFailed)
        p = null;
      else {
        // A missing key prints a stack trace and returns the class-qualified key, not the bare
        // name.
        System.err.println("Translation table missing entry for " + name);
        Thread.dumpStack();
        p = name;
      }
    }

    return p;
  }

  /**
   * Translate a string using the current Locale.
   *
   * @param scope the name of a class used to remove ambiguity
   * @param name the string to translate
   * @return the translated string
   */
  public String translate(Class scope, String name) {
    return translate(scope, name, null);
  }
  
  /**
   * Translate a string using the current Locale.
   *
   * @param scope the name of a class used to remove ambiguity
   * @param name the string to translate
   * @param inserts the strings which replace {0}, {1}, ... in the
   *     translation. May be null if there are no inserts.
   * @return the translated string
   */
  public String translate(Class scope, String name, String[] inserts) {
    return translate(scope, name, inserts, false);
  }

  /**
   * Translate a string using the current Locale.
   *
   * @param scope the name of a class used to remove ambiguity
   * @param name the string to translate
   * @param inserts the strings which replace {0}, {1}, ... in the
   *     translation. May be null if there are no inserts.
   * @param nullIfFailed See {@link #lookup(Class, String, boolean)}
   * @return the translated string
   */
  public String translate(Class scope, String name, String[] inserts,
      boolean nullIfFailed) {
    StringBuffer result = new StringBuffer();
    String internal = lookup(scope, name, nullIfFailed);
    if (internal == null)
      return null;
    
    if (internal.equals(""))
      return "";
    
    StringCharacterIterator i = new StringCharacterIterator(internal);
    char c, ca;
    
    
    // Only two brace forms are parsed: {[a|b]} platform blocks and single-digit inserts {0} to
    // {9}. Everything else is copied.
    for(c = i.first(); c != CharacterIterator.DONE; c = i.next()) {
      if(c == '{') {
        // {[Ctrl|Cmd]} becomes Ctrl here and Cmd on Mac. On Mac, a block without '|' yields
        // nothing.
        if((ca = i.next()) == '[') {
          // {[...|...]} block: one side of the '|' is kept depending on
          // the platform.
          if (isMac) {
            // found first bracket, now search for "|"
            do {
              ca = i.next();
            }
            while (ca != '|' && ca != '}' && ca != CharacterIterator.DONE);
            // we must have found a tag...
            if(ca == '|') {
              // now search and display but don't include ']'
              do {
                if((ca = i.next()) != ']' && ca != '}')
                  result.append(ca);
              } while(ca != '}' && ca != CharacterIterator.DONE);
            }
          } else {
            // keep the text before the '|'
            boolean skipping = false;
            // Characters from '|' up to the closing '}' are dropped, including the closing
            // brackets.
            do {
              ca = i.next();
              if (ca == '|')
                skipping = true;
              if (!skipping)
                result.append(ca);
            }
            while(ca != '}' && ca != CharacterIterator.DONE);
          }
        } else {
          // Exactly one digit followed by '}' is needed. {10} is copied through as written, and so
          // is any index beyond inserts or any insert when inserts is null.
          char cc = i.next();
          int digit = ((int)ca)-((int)'0');
          if (inserts != null
			  && digit >= 0
			  && digit <= inserts.length - 1
			  && cc == '}')
            result.append(inserts[digit]);
          else
            result.append('{').append(ca).append(cc);
        }
      }
      else
        result.append(c);
    }
    
    return result.toString();
  }


  /**
   * Determine whether there is a translation table entry
   * matching the provided parameters.
   *
   * @param scope the name of a class used to remove ambiguity
   * @param name the string to test
   * @return true if found, false if not.
   */
  public boolean exists(Class scope, String name) {

    // This uses the same key scheme as lookup, but never logs or falls back.
    if (scope != null) {
      name = new StringBuffer(scope.getName()).append(".").append(name).toString();
    }

    String p = null;
    try {
      p = bundle.getString(name);
    }
    catch (Exception e) {
      // Do nothing - leave as null.
    }

    return p == null ? false : true;
  }

  /**
   * Returns the translated string for the current
   * Locale or the lookup key if there was no entry
   * in the translation table.
   */
  public static String get(Class c, String key) {
    // A missing key yields the class-qualified key, not the bare key.
    return getInstance().translate(c, key);
  }

  /**
   * Returns the translated string for the current
   * Locale or the lookup key if there was no entry
   * in the translation table.
   */
  public static String get(Class c, String key, String args0) {
    return getInstance().translate(c, key, new String [] {args0});
  }

    /**
     * Returns the translated string for the current
     * Locale or the lookup key if there was no entry
     * in the translation table.
     */
  public static String get(Class c, String key, String args0, String args1) {
      return getInstance().translate(c, key, new String [] {args0, args1});
  }

    /**
     * Returns the translated string for the current
     * Locale or the lookup key if there was no entry
     * in the translation table.
     */
  public static String get(Class c, String key, String args0, String args1, String args2) {
      return getInstance().translate(c, key, new String [] {args0, args1, args2});
  }
  
    /**
     * Returns the translated string for the current
     * Locale or the lookup key if there was no entry
     * in the translation table.
     */
  public static String get(Class c, String key, String args0, String args1, String args2, String args3) {
      return getInstance().translate(c, key, new String [] {args0, args1, args2, args3});
  }
  
      /**
     * Returns the translated string for the current
     * Locale or the lookup key if there was no entry
     * in the translation table.
     */
  public static String get(Class c, String key, String args0, String args1, String args2, String args3, String args4) {
      return getInstance().translate(c, key, new String [] {args0, args1, args2, args3, args4});
  }
  
}
