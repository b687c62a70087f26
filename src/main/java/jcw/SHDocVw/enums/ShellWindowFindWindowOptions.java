package jcw.SHDocVw.enums;

public interface ShellWindowFindWindowOptions {
    /**
     * The found window must provide a dispatch object.
     */
    public static final int SWFO_NEEDDISPATCH = 1;
    /**
     * Windows that are still pending are included.
     */
    public static final int SWFO_INCLUDEPENDING = 2;
    /**
     * Cookie is pointing to memory containing the <CODE>IDLIST</CODE> that indicates the item to activate.
     */
    public static final int SWFO_COOKIEPASSED = 4;
}
