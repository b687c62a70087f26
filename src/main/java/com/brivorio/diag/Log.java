package com.brivorio.diag;

import com.brivorio.i18n.Translator;

import java.util.Enumeration;

/**
 * Base implementation writes every message to System.err and keeps no history; a LogImpl subclass,
 * when it can be loaded, replaces it as the shared instance.
 */
public class Log {
  // very simple implementation of a log facility.
  // A fuller implementation (com.brivorio.diag.LogImpl) is loaded
  // reflectively when it is available.

  static int LEVEL_DEBUG = 0;
  static int LEVEL_INFO = 1;
  static int LEVEL_NOTICE = 2;
  static int LEVEL_WARNING = 3;
  /**
   * One past the highest level; it sizes levelNames, so a new level needs this raised and matching
   * "level"+n and "header"+n resources.
   */
  static int LEVEL_COUNT = 4;

  private int minLevel = LEVEL_INFO;

  // subclasses may have different defaults.
  String appName = "kaon";
  /**
   * The base class only stores these settings and never reads them; subclasses may.
   */
  boolean alertOnWarnings = false;
  boolean fileLogging = true;
  boolean terminateOnError = true;

  int logSize = 250;

  public class Message {
    private final Log owner;
    // basic log message object.
    private long timestamp;
    private int level;
    private String text;

    Message(int level, String message) {
      owner = Log.this;
      timestamp = System.currentTimeMillis();
      this.level = level;
      text = message;
    }

    public String toString() {
      // Key is "header" plus the level number, e.g. "header3" for a warning.
      return Translator.get(Message.class, "header"+level) + text;
    }
    public String getAge() {
      // Whole seconds, truncated: a message 1999 ms old reports 1.
      int dt = (int) ((System.currentTimeMillis() - timestamp) / 1000);
      return Translator.get(Message.class, "age", Integer.toString(dt));
    }
    public int getLevel() {
      return level;
    }
    public boolean sameAs(String msg) {
      int dt = (int) ((System.currentTimeMillis() - timestamp) / 1000);
      // Matches only within the first second: a message 1000 ms or older never matches, even with
      // equal text.
      return (dt < 1) && text.equals(msg);
    }
  } // end of Message class
  String[] levelNames;
  private static Log instance = null;
  private static boolean initialized = true;

  /**
   * Level names are translated once here, so Translator must be usable before the first Log is
   * built and the names are not looked up again.
   */
  protected Log() {
    levelNames = new String[LEVEL_COUNT];
    for (int i = 0; i < LEVEL_COUNT; i++) {
      levelNames[i] = Translator.get(Log.class, "level" + i);
    }
  }
  // get the instance of the Log class
  // NOTE: the instance (dumb or real) is cached.
  public static Log getInstance() {
    try {
      if (instance == null) {
        // Any failure here, including a missing class, falls back to a plain Log. That fallback is
        // cached too, so the lookup and the stderr note happen at most once.
        Class logImplClass = Class.forName("com.brivorio.diag.LogImpl");
        instance = (Log)logImplClass.newInstance();
      }
    } catch (Throwable e) {
      System.err.println("Using dumb log instance");
    }
    if (instance != null) {
      return instance;
    }
    return getDumbInstance();
  }
  // always creates a new instance of the log implementation.
  public static Log getNewInstance() {
    try {
      // Replaces the cached instance on success. On failure the previously cached instance is
      // returned, or a new plain Log if none is cached.
      Class logImplClass = Class.forName("com.brivorio.diag.LogImpl");
      instance = (Log)logImplClass.newInstance();
    } catch (Throwable e) {
      System.err.println("Using dumb log instance");
    }
    if (instance != null) {
      return instance;
    }
    return getDumbInstance();
  }

  public static Log getDumbInstance() {
    // Returns whatever is cached, which may be a LogImpl; a plain Log is created only when nothing
    // is cached yet.
    if (instance == null) {
      instance = new Log();
    }
    return instance;
  }

  // close the instance of the Log class
  public static void close() {
    // Goes through getInstance, so closing before any use may first load LogImpl; the base
    // closeAndCopy does nothing.
    getInstance().closeAndCopy();
  }

  // close the instance of the Log class
  public void closeAndCopy() {}

  // get the file path of the log
  public String getFilePath() { return null; }

  // set a name for this run.
  public void setAppName(String appname) {
    this.appName = appname;
  }

  public void setAlertOnWarnings(boolean alert) {
    this.alertOnWarnings = alert;
  }

  public void setConsoleMode(boolean terminateOnError) {
    // File logging is turned off whatever the argument; the argument only sets terminateOnError.
    fileLogging = false;
    this.terminateOnError = terminateOnError;
  }

  public void setLogSize(int size) {
    this.logSize = size;
  }

  public String[] getLevelNames() {
    return levelNames;
  }

  public static boolean isSerious(int level) {
    // True for NOTICE and WARNING; isSevere is true only for WARNING.
    return (level > LEVEL_INFO);
  }
  public static boolean isSevere(int level) {
    return (level > LEVEL_NOTICE);
  }

  public Enumeration getMessages() {
    // impl should retrieve messages from its instance.
    // a dumb implementation should return an empty enumeration
    return new Enumeration() {
      public boolean hasMoreElements() {return false;}
      public Object nextElement() {return null;}
    };
  }

  void flush() {}

  void reset() {}

  protected void writeMessage(int level, String msg) {
    // The base ignores level and minLevel; every message reaches stderr.
    System.err.println(msg);
  }

  void writeBytes(byte[] buffer, int length) {
    // length must not exceed buffer.length.
    System.err.write(buffer, 0, length);
  }

  // whisper to the log file.
  public static void whisper(String msg) {
    getInstance().writeMessage(LEVEL_INFO, msg);
  }
  // whisper to the log file.
  public static void whisper(Exception e) {
    // The trace goes to stderr before the message; a null message falls back to toString.
    e.printStackTrace();
    String exmsg = e.getMessage();
    if (exmsg == null) exmsg = e.toString();
    whisper(exmsg);
  }

  // write stack trace
  public static void recordStackTrace() {
    Thread.dumpStack();
  }

  // say something to the user.
  // This uses a resource bundle for internationalization of error messages.
  public static void say(Class contextClass, String resId) {
    getInstance().writeMessage(LEVEL_NOTICE, Translator.get(contextClass, resId));
  }

  // say something to the user.
  // This uses a resource bundle for internationalization of error messages.
  public static void say(Class contextClass, String resId, String param) {
    getInstance().writeMessage(LEVEL_NOTICE, Translator.get(contextClass, resId, param));
  }

  // say something to the user.
  // This uses a resource bundle for internationalization of error messages.
  public static void say(Class contextClass, String resId, String param1, String param2) {
    getInstance().writeMessage(LEVEL_NOTICE, Translator.get(contextClass, resId, param1, param2));
  }

  // say something to the user.
  // This uses a resource bundle for internationalization of error messages.
  public static void say(Class contextClass, String resId, Exception e) {
    String exmsg = e.getMessage();
    if (exmsg == null) exmsg = e.toString();
    getInstance().writeMessage(LEVEL_NOTICE, Translator.get(contextClass, resId, exmsg));
  }

  // warn the user.
  // This uses a resource bundle for internationalization of error messages.
  // Log class implementation may choose to alert the user.
  public static void shout(Class contextClass, String resId) {
    getInstance().writeMessage(LEVEL_WARNING, Translator.get(contextClass, resId));
  }

  // warn the user.
  // This uses a resource bundle for internationalization of error messages.
  // Log class implementation may choose to alert the user.
  public static void shout(Class contextClass, String resId, Exception e) {
    // Unlike say with an exception, the stack trace is printed here as well.
    e.printStackTrace();
    String exmsg = e.getMessage();
    if (exmsg == null) exmsg = e.toString();
    getInstance().writeMessage(LEVEL_WARNING, Translator.get(contextClass, resId, exmsg));
  }

  // warn the user.
  // This uses a resource bundle for internationalization of error messages.
  // Log class implementation may choose to alert the user.
  public static void shout(Class contextClass, String resId, String msg) {
    getInstance().writeMessage(LEVEL_WARNING, Translator.get(contextClass, resId, msg));
  }
}
