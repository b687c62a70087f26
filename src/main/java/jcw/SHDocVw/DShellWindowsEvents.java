/*
 * Declares two event callbacks, each receiving one int, under the dispatch interface identifier
 * DIID.
 */
package jcw.SHDocVw;

import com.obtenex.util.Guid;

public abstract interface DShellWindowsEvents
{
  public static final Guid DIID = new Guid(0xFE4106E0, (short)0x399A, (short)0x11D0, new char[] {});

  public abstract void windowRegistered(int paramInt);

  public abstract void windowRevoked(int paramInt);
}
