package jcw.SHDocVw.enums;

public interface OLECMDEXECOPT {
    /**
     * Specifies <CODE>IOleCommandTarget</CODE> default command execution option.
     */
    public static final int OLECMDEXECOPT_DODEFAULT = 0;
    /**
     * Specifies <CODE>IOleCommandTarget</CODE> command prompt.
     */
    public static final int OLECMDEXECOPT_PROMPTUSER = 1;
    /**
     * Specifies <CODE>IOleCommandTarget</CODE> enables dont prompt.
     */
    public static final int OLECMDEXECOPT_DONTPROMPTUSER = 2;
    /**
     * Specifies <CODE>IOleCommandTarget</CODE> command Help.
     */
    public static final int OLECMDEXECOPT_SHOWHELP = 3;
}
