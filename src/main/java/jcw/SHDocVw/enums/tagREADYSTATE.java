/*
 * Ready-state codes run from 0 to 4, one step apart, in order from uninitialized through loading,
 * loaded and interactive to complete, so states compare by number.
 */
package jcw.SHDocVw.enums;

public interface tagREADYSTATE {
    /**
     * Uninitialized.
     */
    public static final int READYSTATE_UNINITIALIZED = 0x00000000;
    /**
     * Loading.
     */
    public static final int READYSTATE_LOADING = 0x00000001;
    /**
     * Loaded.
     */
    public static final int READYSTATE_LOADED = 0x00000002;
    /**
     * Interactive.
     */
    public static final int READYSTATE_INTERACTIVE = 0x00000003;
    /**
     * Complete.
     */
    public static final int READYSTATE_COMPLETE = 0x00000004;
}
