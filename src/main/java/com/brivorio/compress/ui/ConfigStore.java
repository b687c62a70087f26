/*
 * Keeps application settings in one static Hashtable that is read from vSpaceTexture.cfg by Java
 * object deserialization when the class is first used, and written back whole by save(). If the
 * file is missing or unreadable the table stays null, and each getter and putter then creates an
 * empty one, so callers just see unset properties. Booleans are stored as the strings "YES" and
 * "NO". Changes made through the put methods reach disk only when save() is called.
 */
package com.brivorio.compress.ui;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;

/** This class provides storing and reading of the persistent properties 
 *
 */
public class ConfigStore {
    private static ObjectInputStream reader;
    private static ObjectOutputStream writer;
    /**
     * Null when loading failed and replaced by the accessors on first use; holds String values
     * keyed by property name.
     */
    private static Hashtable settings;

    static {

        try {
            reader = new ObjectInputStream(new FileInputStream("vSpaceTexture.cfg"));
            settings = (Hashtable)reader.readObject();
        
        } catch(FileNotFoundException e) {
            System.out.println("Properties file not found");
        } catch(StreamCorruptedException e) {
            System.out.println("Properties file corrupted");
        } catch(ClassNotFoundException e) {
            System.out.println(e);
        } catch(IOException e) {
            System.out.println(e);
        }
    }

    public static String getString(String propertyName) {
        if (settings == null) settings = new Hashtable();
        return (String) settings.get(propertyName);
    }
    
    /** return false is Property is not YES */
    public static boolean getBoolean(String propertyName) {
        return getBoolean(propertyName, false);
    }
    
    /** return defaultValue if Property is not set, else whether it is YES */
    public static boolean getBoolean(String propertyName, boolean defaultValue) {
        if (settings == null) settings = new Hashtable();
        String v = (String) settings.get(propertyName);
        // Any stored value other than exactly "YES", including "NO" or "yes", gives false.
        if (v==null) return defaultValue;
        else return v.equals("YES");
    } 
    
    public static void putString(String propertyName, String value) {
        if (settings == null) settings = new Hashtable();
        settings.put(propertyName, value);
    }
    
    public static void putBoolean(String propertyName, boolean value) {
        if (settings == null) settings = new Hashtable();
        settings.put(propertyName, value?"YES":"NO");
    }
    
    public static void save() {
        try {
            // Overwrites the whole file with the current table; a write failure is silently
            // ignored and the in-memory settings are kept.
            writer = new ObjectOutputStream(new FileOutputStream("vSpaceTexture.cfg"));
            writer.writeObject(settings);
            writer.close();
        } catch (IOException e) {}
        
    }
 
}
