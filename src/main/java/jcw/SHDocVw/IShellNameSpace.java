/*
 * Extends IShellFavoritesNameSpace with getter and setter pairs for int, String, IDispatch and
 * Variant properties, plus a few commands; every method declares ComJniException.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface IShellNameSpace extends IShellFavoritesNameSpace
{
  public static final Guid IID = new Guid(0xE572D3C9, (short)0x37BE, (short)0x4AE2, new char[] {});

  public abstract int getEnumOptions()
    throws ComJniException;

  public abstract void setEnumOptions(int paramInt)
    throws ComJniException;

  public abstract IDispatch getSelectedItem()
    throws ComJniException;

  public abstract void setSelectedItem(IDispatch paramIDispatch)
    throws ComJniException;

  /**
   * The root is read back as a Variant, even though it can be set through either setRoot(String)
   * or setRoot(Variant).
   */
  public abstract Variant getRoot()
    throws ComJniException;

  /**
   * Overloads the inherited setRoot(String); a literal null argument matches both methods and
   * needs a cast to choose one.
   */
  public abstract void setRoot(Variant paramVariant)
    throws ComJniException;

  public abstract int getDepth()
    throws ComJniException;

  public abstract void setDepth(int paramInt)
    throws ComJniException;

  public abstract int getMode()
    throws ComJniException;

  public abstract void setMode(int paramInt)
    throws ComJniException;

  public abstract int getFlags()
    throws ComJniException;

  public abstract void setFlags(int paramInt)
    throws ComJniException;

  public abstract void setTVFlags(int paramInt)
    throws ComJniException;

  public abstract int getTVFlags()
    throws ComJniException;

  public abstract String getColumns()
    throws ComJniException;

  public abstract void setColumns(String paramString)
    throws ComJniException;

  public abstract int getCountViewTypes()
    throws ComJniException;

  public abstract void setViewType(int paramInt)
    throws ComJniException;

  /**
   * Returns the selection as a plain IDispatch, while getSelectedItem and setSelectedItem each
   * handle a single IDispatch.
   */
  public abstract IDispatch selectedItems()
    throws ComJniException;

  public abstract void expand(Variant paramVariant, int paramInt)
    throws ComJniException;

  public abstract void unselectAll()
    throws ComJniException;
}
