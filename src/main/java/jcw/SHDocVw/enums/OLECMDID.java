package jcw.SHDocVw.enums;

public interface OLECMDID {
    /**
     * Open (create with default viewer or using document and viewer specifed on the command line).
     */
    public static final int OLECMDID_OPEN = 1;
    /**
     * New (create with given document and specified viewer).
     */
    public static final int OLECMDID_NEW = 2;
    /**
     * Save document on current filename.
     */
    public static final int OLECMDID_SAVE = 3;
    /**
     * Save document obtaining a new filename.
     */
    public static final int OLECMDID_SAVEAS = 4;
    /**
     * Save document as a copy, without changing filename.
     */
    public static final int OLECMDID_SAVECOPYAS = 5;
    /**
     * Print.
     */
    public static final int OLECMDID_PRINT = 6;
    /**
     * Print preview.
     */
    public static final int OLECMDID_PRINTPREVIEW = 7;
    /**
     * Page setup dialog.
     */
    public static final int OLECMDID_PAGESETUP = 8;
    /**
     * Spell-check.
     */
    public static final int OLECMDID_SPELL = 9;
    /**
     * Properties dialog.
     */
    public static final int OLECMDID_PROPERTIES = 10;
    /**
     * Cut.
     */
    public static final int OLECMDID_CUT = 11;
    /**
     * Copy.
     */
    public static final int OLECMDID_COPY = 12;
    /**
     * Paste.
     */
    public static final int OLECMDID_PASTE = 13;
    /**
     * Paste Special dialog.
     */
    public static final int OLECMDID_PASTESPECIAL = 14;
    /**
     * Undo last action.
     */
    public static final int OLECMDID_UNDO = 15;
    /**
     * Redo last action.
     */
    public static final int OLECMDID_REDO = 16;
    /**
     * Select all.
     */
    public static final int OLECMDID_SELECTALL = 17;
    /**
     * Clear selection.
     */
    public static final int OLECMDID_CLEARSELECTION = 18;
    /**
     * Zoom.
     */
    public static final int OLECMDID_ZOOM = 19;
    /**
     * Get the Zoom Range.
     */
    public static final int OLECMDID_GETZOOMRANGE = 20;
    /**
     * Update command status.
     */
    public static final int OLECMDID_UPDATECOMMANDS = 21;
    /**
     * Refresh
     */
    public static final int OLECMDID_REFRESH = 22;
    /**
     * Stop dynamic page actions
     */
    public static final int OLECMDID_STOP = 23;
    /**
     * Hide toolbars.
     */
    public static final int OLECMDID_HIDETOOLBARS = 24;
    /**
     * Set progress maximum.
     */
    public static final int OLECMDID_SETPROGRESSMAX = 25;
    /**
     * Set progress position.
     */
    public static final int OLECMDID_SETPROGRESSPOS = 26;
    /**
     * Set progress text.
     */
    public static final int OLECMDID_SETPROGRESSTEXT = 27;
    /**
     * Set title.
     */
    public static final int OLECMDID_SETTITLE = 28;
    /**
     * Set download state.
     */
    public static final int OLECMDID_SETDOWNLOADSTATE = 29;
    /**
     * Stop download.
     */
    public static final int OLECMDID_STOPDOWNLOAD = 30;
    /**
     * Toolbar activated.
     */
    public static final int OLECMDID_ONTOOLBARACTIVATED = 31;
    /**
     * Find
     */
    public static final int OLECMDID_FIND = 32;
    /**
     * Delete
     */
    public static final int OLECMDID_DELETE = 33;
    /**
     * Http Equiv
     */
    public static final int OLECMDID_HTTPEQUIV = 34;
    /**
     * Http Equiv Done
     */
    public static final int OLECMDID_HTTPEQUIV_DONE = 35;
    /**
     * Enables/Disables interactions (scripts, etc.)
     */
    public static final int OLECMDID_ENABLE_INTERACTION = 36;
    /**
     * On unload.
     */
    public static final int OLECMDID_ONUNLOAD = 37;
    /**
     * Property bag 2.
     */
    public static final int OLECMDID_PROPERTYBAG2 = 38;
    /**
     * Pre-refresh.
     */
    public static final int OLECMDID_PREREFRESH = 39;
    /**
     * Show script error.
     */
    public static final int OLECMDID_SHOWSCRIPTERROR = 40;
    /**
    * Show message.
    */
    public static final int OLECMDID_SHOWMESSAGE = 41;
    /**
    * Show find.
    */
    public static final int OLECMDID_SHOWFIND = 42;
    /**
    * Show page setup.
    */
    public static final int OLECMDID_SHOWPAGESETUP = 43;
    /**
    * Show print.
    */
    public static final int OLECMDID_SHOWPRINT = 44;
    /**
    * Close.
    */
    public static final int OLECMDID_CLOSE = 45;
    /**
    * Allow save as without UI.
    */
    public static final int OLECMDID_ALLOWUILESSSAVEAS = 46;
    /**
    * Do not download CSS.
    */
    public static final int OLECMDID_DONTDOWNLOADCSS = 47;
    /**
    * Update page status.
    */
    public static final int OLECMDID_UPDATEPAGESTATUS = 48;
    /**
     * Print (second form).
     */
    public static final int OLECMDID_PRINT2 = 49;
    /**
     * Print preview (second form).
     */
    public static final int OLECMDID_PRINTPREVIEW2 = 50;
    /**
     * Set print template.
     */
    public static final int OLECMDID_SETPRINTTEMPLATE = 51;
    /**
     * Get print template.
     */
    public static final int OLECMDID_GETPRINTTEMPLATE = 52;
    /**
    * Page action blocked.
    */
    public static final int OLECMDID_PAGEACTIONBLOCKED = 55;
    /**
    * Page action UI query.
    */
    public static final int OLECMDID_PAGEACTIONUIQUERY = 56;
    /**
     * Focus view controls.
     */
    public static final int OLECMDID_FOCUSVIEWCONTROLS = 57;
    /**
    * Focus view controls query.
    */
    public static final int OLECMDID_FOCUSVIEWCONTROLSQUERY = 58;
    /**
    * Show pluggable action menu.
    */
    public static final int OLECMDID_SHOWPAGEACTIONMENU = 59;
}
