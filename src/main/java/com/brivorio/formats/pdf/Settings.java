/*
 * Keeps program settings in one static Properties table. It is loaded from a config file in the
 * working directory when the class initialises and written back only when save is called. Values
 * are stored as strings, and the typed getters convert them and fall back to a default when the
 * key is absent.
 */
package com.brivorio.formats.pdf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Accessors for a properties file which stores program settings between sessions
 */
public class Settings {
    private static Properties properties = new Properties();

    static {
        load();
    }


    public static void putString(String key, String value) {
        properties.setProperty(key, value);
    }

    public static String getString(String key) {
        return properties.getProperty(key);
    }

    public static void putBoolean(String key, boolean value) {
        properties.put(key, new Boolean(value).toString());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // Any stored text other than true, ignoring case, reads as false.
        String value = (String) properties.get(key);
        if (value == null)
            return defaultValue;
        else
            return Boolean.valueOf(value).booleanValue();
    }

    public static void putInteger(String key, int value) {
        properties.put(key, new Integer(value).toString());
    }

    public static int getInteger(String key, int defaultValue) {
        // A present but non-numeric value throws NumberFormatException instead of returning the
        // default.
        String value = (String) properties.get(key);
        if (value == null)
            return defaultValue;
        else
            return Integer.parseInt(value);
    }

    /**
     * Write to current location
     */
    public static void save() {
        try {
            properties.save(new FileOutputStream("StrataLive3Dpdf.cfg"), "StrataLive3Dpdf Properties");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read from current location
     */
    public static void load() {
        try {
            // A missing file leaves the table empty, so getString returns null and the typed
            // getters return their defaults.
            properties.load(new FileInputStream("StrataLive3Dpdf.cfg"));
        } catch (FileNotFoundException e) {
            // Ignore, is OK if file does not exist
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
