package com.brivorio.formats.pdf;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Used to create the Recent Files menu item
 */
public class RecentFiles {
    /**
     * Index 0 is the most recent entry; entries are stored in Settings as FILE_i and TIME_i.
     */
    private static Vector recentFiles = new Vector();    // List of RecentEntry
    private static final int MAX_RECENT = 7;

    private static java.awt.Menu awtMenu;
    private static JMenu swingMenu;
    private static ActionListener actionListener;

    static {
        // Loading stops at the first missing FILE_i. Each TIME_i that is read must parse as a
        // long.
        for (int i = 0; i < MAX_RECENT; i++) {
            String filePath = Settings.getString("FILE_" + i);
            if (filePath == null)
                break;    // End of the list
            String lastUsed = Settings.getString("TIME_" + i);
            RecentEntry recentFileEntry = new RecentEntry(filePath, Long.parseLong(lastUsed));
            recentFiles.add(recentFileEntry);
        }
    }


    /**
     * Populates the passed recent files menu with the list of
     * files that have been opened recently. They are displayed
     * in order of most to least recently used
     *
     * @return <code>true</code> if there are recent files in the list
     */
    public static boolean createMenuItems(java.awt.Menu menu, ActionListener actionListener) {
        // Only the last menu passed is kept. If an AWT menu has been set, it takes precedence over
        // a Swing menu in createMenuItems().
        awtMenu = menu;
        RecentFiles.actionListener = actionListener;
        if (recentFiles.size() == 0)
            menu.setEnabled(false);
        else
            menu.setEnabled(true);
        createMenuItems();
        return (recentFiles.size() > 0);
    }

    /**
     * Populates the passed recent files menu with the list of
     * files that have been opened recently. They are displayed
     * in order of most to least recently used
     *
     * @return <code>true</code> if there are recent files in the list
     */
    public static boolean createMenuItems(JMenu menu, ActionListener actionListener) {
        swingMenu = menu;
        RecentFiles.actionListener = actionListener;
        if (recentFiles.size() == 0)
            menu.setEnabled(false);
        else
            menu.setEnabled(true);
        createMenuItems();
        return (recentFiles.size() > 0);
    }

    /**
     * Rebuilds the menu items once adjustments are
     * made to the <code>recentFiles</code> <code>Vector</code>
     */
    public static void createMenuItems() {
        // Needs a menu registered through one of the overloads first; with neither set, swingMenu
        // is used.
        if (awtMenu != null) {
            if (recentFiles.size() == 0)
                awtMenu.setEnabled(false);
            else
                awtMenu.setEnabled(true);
            awtMenu.removeAll();
        } else {
            if (recentFiles.size() == 0)
                swingMenu.setEnabled(false);
            else
                swingMenu.setEnabled(true);
            swingMenu.removeAll();
        }
        int numFiles = recentFiles.size();
        for (int i = 0; i < numFiles; i++) {
            RecentEntry entry = (RecentEntry) recentFiles.elementAt(i);
            String filePath = entry.filePath;

            if (awtMenu != null) {
                java.awt.MenuItem menuItem = new java.awt.MenuItem(filePath);
                menuItem.addActionListener(actionListener);
                awtMenu.add(menuItem);
            } else {
                JMenuItem menuItem = new JMenuItem(filePath);
                menuItem.addActionListener(actionListener);
                swingMenu.add(menuItem);
            }
        }
    }


    /**
     * Called whenever a new file is opened. This adds the file path
     * of the new file to the List of Recent Files
     * <p>
     * put() pushes the item to the top of the list, pushing out others if necessary
     *
     * @param newFilePath <code>String</code> holding the file path of the most recently opened file
     */
    public static void put(String newFilePath) {
        RecentEntry entry = null;
        boolean alreadyInList = false;
        for (int i = 0; i < recentFiles.size(); i++) {
            entry = (RecentEntry) recentFiles.elementAt(i);
            String filePath = entry.filePath;
            // Matching ignores case, and the entry keeps the spelling it was first stored with.
            if (filePath.equalsIgnoreCase(newFilePath)) {
                entry.lastUsed = System.currentTimeMillis();
                recentFiles.removeElement(entry);
                alreadyInList = true;
                break;
            }
        }

        // The oldest entry is dropped only when a new path is added, which keeps at most
        // MAX_RECENT entries.
        if (!alreadyInList && recentFiles.size() >= MAX_RECENT) {
            recentFiles.removeElement(recentFiles.lastElement());
        }

        RecentEntry myEntry = null;

        if (alreadyInList)
            myEntry = entry;
        else
            myEntry = new RecentEntry(newFilePath, System.currentTimeMillis());
        recentFiles.insertElementAt(myEntry, 0);    // push to top of list

        // Rewrites FILE_0 to FILE_n-1 in memory. Nothing reaches disk until Settings.save() is
        // called.
        for (int i = 0; i < recentFiles.size(); i++) {
            RecentEntry _entry = (RecentEntry) recentFiles.elementAt(i);
            Settings.putString("FILE_" + i, _entry.filePath);
            Settings.putString("TIME_" + i, new Long(_entry.lastUsed).toString());
        }
        createMenuItems();
    }

    /**
     * Removes the entry with the given file path from the list, if present
     *
     * @param filenameToRemove the file path to be removed from the list
     */
    public static void remove(String filenameToRemove) {
        // Compares with exact case and removes only the first match; the entries in Settings are
        // not rewritten.
        for (int i = 0; i < recentFiles.size(); i++) {
            RecentEntry entry = (RecentEntry) recentFiles.elementAt(i);
            if (entry.filePath.equals(filenameToRemove)) {
                recentFiles.remove(entry);
                createMenuItems();
                break;
            }
        }
    }


}
