/*
 * Declares callbacks for a dispatch event interface identified by DIID; none declares a checked
 * exception, so implementations cannot throw ComJniException from them.
 */
package jcw.SHDocVw;

import com.obtenex.util.Guid;

public abstract interface DShellNameSpaceEvents
{
  public static final Guid DIID = new Guid(0x55136806, (short)0xb2de, (short)0x11d1, new char[] {});

  public abstract void favoritesSelectionChange(int paramInt1, int paramInt2, String paramString1, String paramString2, int paramInt3, String paramString3, int paramInt4);

  public abstract void selectionChange();

  public abstract void doubleClick();

  public abstract void initialized();
}
