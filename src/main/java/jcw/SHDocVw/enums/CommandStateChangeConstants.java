package jcw.SHDocVw.enums;

public interface CommandStateChangeConstants {
    /**
     * Used to signify CommandStateChange is that the Forward and Back states should be updated. No <CODE>Command</CODE>ID is passed when this value is used. Call <CODE>CommandStateChange</CODE> with both (<CODE>CSC_NAVIGATEFORWARD</CODE> and <CODE>CSC_NAVIGATEBACK</CODE>) for the lowest common denominator when state is not known.
     */
    public static final int CSC_UPDATECOMMANDS = -1;
    /**
     * The state change is on the Forward button.
     */
    public static final int CSC_NAVIGATEFORWARD = 1;
    /**
     * The state change is on the Back button.
     */
    public static final int CSC_NAVIGATEBACK = 2;
}
