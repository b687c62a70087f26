/*
 * Declares a collection-style dispatch interface, identified by IID, with a count, indexed item
 * access and an IUnknown enumerator, plus registration and notification methods; every method
 * declares ComJniException.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface IShellWindows extends IDispatch
{
  public static final Guid IID = new Guid(0x85CB6900, (short)0x4D95, (short)0x11CF, new char[] {});

  public abstract int getCount()
    throws ComJniException;

  public abstract IDispatch item()
    throws ComJniException;

  public abstract IDispatch item(Variant paramVariant)
    throws ComJniException;

  public abstract IUnknown _NewEnum()
    throws ComJniException;

  /**
   * The trailing int[] is the only parameter an implementation can fill with a value for the
   * caller; registerPending also ends with one.
   */
  public abstract void register(IDispatch paramIDispatch, int paramInt1, int paramInt2, int[] paramArrayOfInt)
    throws ComJniException;

  public abstract void registerPending(int paramInt1, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, int paramInt2, int[] paramArrayOfInt)
    throws ComJniException;

  public abstract void revoke(int paramInt)
    throws ComJniException;

  public abstract void onNavigate(int paramInt, Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void onActivated(int paramInt, boolean paramBoolean)
    throws ComJniException;

  /**
   * Mixes input Variant[] arguments with an int[], which, being an array, can carry an int back
   * alongside the IDispatch result.
   */
  public abstract IDispatch findWindowSW(Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, int paramInt1, int[] paramArrayOfInt, int paramInt2)
    throws ComJniException;

  public abstract void onCreated(int paramInt, IUnknown paramIUnknown)
    throws ComJniException;

  public abstract void processAttachDetach(boolean paramBoolean)
    throws ComJniException;
}
