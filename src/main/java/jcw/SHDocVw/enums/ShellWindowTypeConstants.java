package jcw.SHDocVw.enums;

public interface ShellWindowTypeConstants {
    /**
     * The type of shell window is from Explorer.
     */
    public static final int SWC_EXPLORER = 0;
    /**
     * The document hosting type is Internet Explorer.
     */
    public static final int SWC_BROWSER = 1;
    /**
     * A window type from another party.
     */
    public static final int SWC_3RDPARTY = 2;
    /**
     * A message will be called back to get the class identifier (CLSID) for each shell window.
     */
    public static final int SWC_CALLBACK = 4;
}
