/*
 * Builds the AWT menu bar for the main frame, sends every item's actions to one MenuHandler and
 * installs the bar on the frame. Enabled states follow the document lifecycle: the constructor
 * ends by calling closed, and loaded enables the document commands, with the 3D-only items gated
 * by has3D. Undo and redo are driven separately through their own setters.
 */
package com.brivorio.formats.pdf;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;

/**
 * My3DPDF main menubar
 */
public class MainMenuBar implements com.brivorio.formats.pdf.MenuController {
    My3DPDF frame;

    MenuBar menuBar = new MenuBar();
    /**
     * Undo and Redo start disabled and change only through setUndoEnabled and setRedoEnabled, and
     * their labels through the label setters.
     */
    MenuItem undoItem = new MenuItem(Constants.UNDO);
    MenuItem redoItem = new MenuItem(Constants.REDO);
    Menu importMenu;
    MenuItem saveItem = new MenuItem(Constants.SAVE);
    MenuItem deleteItem = new MenuItem(Constants.DELETE);
    MenuItem editUiPropertiesItem = new MenuItem(Constants.EDIT_UI_PROPERTIES);
    MenuItem editUiLayoutItem = new MenuItem(Constants.EDIT_UI_LAYOUT);
    Menu editMenu = new Menu(Constants.EDIT);
    Menu viewMenu = new Menu(Constants.VIEW);
    MenuItem closeItem = new MenuItem(Constants.CLOSE);

    Menu advancedMenu = new Menu(Constants.ADVANCED);

    private boolean enabled;

    MenuHandler menuHandler;


    public MainMenuBar(My3DPDF frame) {
        this.frame = frame;

        menuHandler = new MenuHandler(frame);

        // File Menu

        Menu file = new Menu(Constants.FILE);
        file.add(new MenuItem(Constants.NEW)).addActionListener(menuHandler);
        file.add(new MenuItem(Constants.OPEN)).addActionListener(menuHandler);


        Menu openRecent = new Menu(Constants.OPEN_RECENT);
        // RecentFiles keeps this menu and the handler in static fields and rebuilds the items
        // itself when the list changes, disabling the menu when the list is empty.
        RecentFiles.createMenuItems(openRecent, menuHandler);
        file.add(openRecent);


        importMenu = new Menu(Constants.IMPORT);
        // Menu extends MenuItem, so add returns the submenu itself and the handler is attached to
        // it as well as to each item below.
        file.add(importMenu).addActionListener(menuHandler);

        importMenu.add(new MenuItem(Constants.IMPORT_PDF)).addActionListener(menuHandler);
        importMenu.add(new MenuItem(Constants.IMPORT_U3D)).addActionListener(menuHandler);
        importMenu.add(new MenuItem(Constants.IMPORT_VRML)).addActionListener(menuHandler);

        MenuItem importDWF = new MenuItem(Constants.IMPORT_DWF);
        importMenu.add(importDWF).addActionListener(menuHandler);        // DWF import is not available on OSX
        // The DWF item is still added on macOS, only greyed out, so the import menu holds the same
        // entries on every platform.
        if (My3DPDF.isRunningOnMAC)
            importDWF.setEnabled(false);

        importMenu.add(new MenuItem(Constants.IMPORT_XMM)).addActionListener(menuHandler);
        file.add(saveItem).addActionListener(menuHandler);
        file.add(closeItem).addActionListener(menuHandler);
        // Exit is added only on Windows; on other platforms this menu has no exit item.
        if (My3DPDF.isRunningOnWindows)
            file.add(new MenuItem(Constants.EXIT)).addActionListener(menuHandler);
        menuBar.add(file);

        // Edit menu

        editMenu.add(undoItem).addActionListener(menuHandler);
        undoItem.setEnabled(false);
        editMenu.add(redoItem).addActionListener(menuHandler);
        redoItem.setEnabled(false);
        editMenu.addSeparator();

        editMenu.add(editUiPropertiesItem).addActionListener(menuHandler);
        editMenu.add(editUiLayoutItem).addActionListener(menuHandler);
        editMenu.addSeparator();
        editMenu.add(deleteItem).addActionListener(menuHandler);
        editMenu.addSeparator();
        advancedMenu.add(new MenuItem(Constants.EDIT_DOCUMENT_JS)).addActionListener(menuHandler);
        advancedMenu.add(new MenuItem(Constants.EDIT_RUNTIME_JS)).addActionListener(menuHandler);
        editMenu.add(advancedMenu);
        menuBar.add(editMenu);

        // View menu

        viewMenu.add(new MenuItem(Constants.VIEW_IN_READER)).addActionListener(menuHandler);
        menuBar.add(viewMenu);

        // Preferences menu

        Menu preferences = new Menu(Constants.PREFERENCES);
        preferences.add(new MenuItem(Constants.CHOOSE_TEMPLATE)).addActionListener(menuHandler);
        menuBar.add(preferences);

        // Help menu

        Menu help = new Menu(Constants.HELP);
        help.add(new MenuItem(Constants.MANUAL)).addActionListener(menuHandler);
        help.add(new MenuItem(Constants.ABOUT)).addActionListener(menuHandler);
        menuBar.add(help);
        frame.setMenuBar(menuBar);

        // Runs after the bar is installed, so the program starts with import, save, close, Edit
        // and View disabled.
        closed();            // Start with no document loaded
    }

    /**
     * Touches only the top-level menus, and the items inside keep their own states, so re-enabling
     * brings back whatever loaded or closed last set.
     */
    public void setEnabled(boolean enabled) {
        int count = menuBar.getMenuCount();
        for (int i = 0; i < count; i++) {
            menuBar.getMenu(i).setEnabled(enabled);
        }
    }

    /**
     * Call when a PDF is loaded
     */
    public void loaded(boolean has3D) {
        importMenu.setEnabled(true);
        saveItem.setEnabled(true);
        viewMenu.setEnabled(true);
        closeItem.setEnabled(true);
        editMenu.setEnabled(true);
        // closed does not reset these four, but they can't be reached then because the Edit menu
        // holding them is disabled, and the next loaded call sets them again.
        deleteItem.setEnabled(has3D);
        editUiPropertiesItem.setEnabled(has3D);
        editUiLayoutItem.setEnabled(has3D);
        advancedMenu.setEnabled(has3D);
    }

    /**
     * Call when the document is closed
     */
    public void closed() {
        // File, Preferences and Help are left as they are, so New, Open and Open Recent stay
        // usable with no document.
        importMenu.setEnabled(false);
        saveItem.setEnabled(false);
        closeItem.setEnabled(false);
        advancedMenu.setEnabled(false);
        editMenu.setEnabled(false);
        viewMenu.setEnabled(false);
    }



    public MenuHandler getMenuHandler() {
        return menuHandler;
    }

    public void setUndoEnabled(boolean enabled) {
        undoItem.setEnabled(enabled);
    }

    public void setRedoEnabled(boolean enabled) {
        redoItem.setEnabled(enabled);
    }

    public void setUndoLabel(String label) {
        undoItem.setLabel(label);
    }

    public void setRedoLabel(String label) {
        redoItem.setLabel(label);
    }

    public boolean viewInReader() {
        return true;
    }
}
