/*
 * Declares the Guid for this event interface and two callbacks; the adapter class gives empty
 * defaults for both.
 */
package jcw.SHDocVw;

import com.obtenex.util.Guid;

public interface _SearchAssistantEvents {
    /**
     * Specify the Guid for this eventinterface.
     */
    public static Guid DIID = new Guid(0x1611FDDA, (short)0x445B, (short)0x11D2, new char[]{});


    public void onNextMenuSelect(int index);
    public void onNewSearch();
}
