package jcw.SHDocVw.enums;

public interface OLECMDF {
    /**
     * Command item supported.
     */
    public static final int OLECMDF_SUPPORTED = 1;
    /**
     * Command item enabled.
     */
    public static final int OLECMDF_ENABLED = 2;
    /**
     * Command item latched.
     */
    public static final int OLECMDF_LATCHED = 4;
    /**
     * Command item in an indeterminate state.
     */
    public static final int OLECMDF_NINCHED = 8;
    /**
     * Command item invisible.
     */
    public static final int OLECMDF_INVISIBLE = 16;
    /**
     * Command item hidden on context menu.
     */
    public static final int OLECMDF_DEFHIDEONCTXTMENU = 32;
}
