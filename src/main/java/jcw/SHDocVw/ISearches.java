/*
 * Declares a collection-style dispatch interface with a count, a default String, indexed access to
 * ISearch items, and an enumerator returned as a plain IUnknown.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface ISearches extends IDispatch
{
  public static final Guid IID = new Guid(0x47C922A2, (short)0x3DD5, (short)0x11D2, new char[] {});

  public abstract int getCount()
    throws ComJniException;

  public abstract String getDefault()
    throws ComJniException;

  /**
   * This no-argument overload lets callers leave out the index Variant that item(Variant) takes.
   */
  public abstract ISearch item()
    throws ComJniException;

  public abstract ISearch item(Variant paramVariant)
    throws ComJniException;

  public abstract IUnknown _NewEnum()
    throws ComJniException;
}
