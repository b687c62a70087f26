/*
 * Declares the dispatch interface, identified by IID, that IShellNameSpace extends; every method
 * declares ComJniException. Eight methods are void commands with no arguments, three return
 * booleans, and two take a String.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.util.Guid;

public abstract interface IShellFavoritesNameSpace extends IDispatch
{
  public static final Guid IID = new Guid(0x55136804, (short)0xB2DE, (short)0x11D1, new char[] {});

  public abstract void moveSelectionUp()
    throws ComJniException;

  public abstract void moveSelectionDown()
    throws ComJniException;

  public abstract void resetSort()
    throws ComJniException;

  public abstract void newFolder()
    throws ComJniException;

  public abstract void synchronize()
    throws ComJniException;

  /**
   * Ends in an underscore because import is a Java keyword and cannot be used as a method name.
   */
  public abstract void import_()
    throws ComJniException;

  public abstract void export()
    throws ComJniException;

  public abstract void invokeContextMenuCommand(String paramString)
    throws ComJniException;

  public abstract void moveSelectionTo()
    throws ComJniException;

  public abstract boolean getSubscriptionsEnabled()
    throws ComJniException;

  public abstract boolean createSubscriptionForSelection()
    throws ComJniException;

  public abstract boolean deleteSubscriptionForSelection()
    throws ComJniException;

  /**
   * IShellNameSpace overloads this with setRoot(Variant); a call with a String argument still
   * resolves to this method.
   */
  public abstract void setRoot(String paramString)
    throws ComJniException;
}
