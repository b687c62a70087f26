/*
 * Declares the dispatch interface, identified by IID, that CScriptErrorList implements; every
 * method declares ComJniException, so each call site must catch or rethrow it. Besides the advance
 * and retreat actions and their int-returning checks, it has read-only getters and two int
 * properties, detailsPaneOpen and perErrorDisplay, with both getters and setters.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.util.Guid;

public abstract interface IScriptErrorList extends IDispatch
{
  public static final Guid IID = new Guid(0xF3470F24, (short)0x15FD, (short)0x11D2, new char[] {});

  public abstract void advanceError()
    throws ComJniException;

  public abstract void retreatError()
    throws ComJniException;

  /**
   * Returns int rather than boolean, so callers must compare the result instead of using it
   * directly as a condition.
   */
  public abstract int canAdvanceError()
    throws ComJniException;

  public abstract int canRetreatError()
    throws ComJniException;

  public abstract int getErrorLine()
    throws ComJniException;

  public abstract int getErrorChar()
    throws ComJniException;

  public abstract int getErrorCode()
    throws ComJniException;

  public abstract String getErrorMsg()
    throws ComJniException;

  public abstract String getErrorUrl()
    throws ComJniException;

  public abstract int getAlwaysShowLockState()
    throws ComJniException;

  public abstract int getDetailsPaneOpen()
    throws ComJniException;

  public abstract void setDetailsPaneOpen(int paramInt)
    throws ComJniException;

  public abstract int getPerErrorDisplay()
    throws ComJniException;

  public abstract void setPerErrorDisplay(int paramInt)
    throws ComJniException;
}
