package com.brivorio.formats.pdf;

/**
 * Interface common to AWT and Swing menus
 */
public interface MenuController {
    /**
     * Enable or disable the menu for the document type
     */
    public void setEnabled(boolean enabled);

    /**
     * Update the menu when the document is loaded
     */
    public void loaded(boolean has3D);

    /**
     * Update the menu when the document is closed
     */
    public void closed();

    /**
     * Retrieve the menu handler
     *
     * @return the <code>MenuHandler</code> for this menu
     */
    public MenuHandler getMenuHandler();

    /**
     * Enables or disables the Undo menu item
     */
    public void setUndoEnabled(boolean enabled);

    /**
     * Enables or disables the Redo menu item
     */
    public void setRedoEnabled(boolean enabled);

    /**
     * Changes the label of the Undo menu item
     */
    public void setUndoLabel(String label);

    /**
     * Changes the label of the Redo menu item
     */
    public void setRedoLabel(String label);

    /**
     * Shows the first page of PDF in viewer
     *
     * @return true when the viewInReader menu item is active
     */
    public boolean viewInReader();

}
