/*
 * Declares a dispatch interface, identified by IID, whose methods all declare ComJniException.
 * Several operations come as overload families that differ only in how many trailing Variant[]
 * arguments they take, so callers pass just the leading Strings when the extra arguments are not
 * needed. showBrowserUI is the only method that returns something other than void or boolean.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface IShellUIHelper extends IDispatch
{
  public static final Guid IID = new Guid(0x729FE2F8, (short)0x1EA8, (short)0x11D1, new char[] {});

  public abstract void resetFirstBootMode()
    throws ComJniException;

  public abstract void resetSafeMode()
    throws ComJniException;

  public abstract void refreshOfflineDesktop()
    throws ComJniException;

  public abstract void addFavorite(String paramString)
    throws ComJniException;

  public abstract void addFavorite(String paramString, Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void addChannel(String paramString)
    throws ComJniException;

  /**
   * Starts a family of five overloads: two Strings followed by zero to four Variant[] arguments,
   * each form adding one more than the previous.
   */
  public abstract void addDesktopComponent(String paramString1, String paramString2)
    throws ComJniException;

  public abstract void addDesktopComponent(String paramString1, String paramString2, Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void addDesktopComponent(String paramString1, String paramString2, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2)
    throws ComJniException;

  public abstract void addDesktopComponent(String paramString1, String paramString2, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, Variant[] paramArrayOfVariant3)
    throws ComJniException;

  public abstract void addDesktopComponent(String paramString1, String paramString2, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, Variant[] paramArrayOfVariant3, Variant[] paramArrayOfVariant4)
    throws ComJniException;

  public abstract boolean isSubscribed(String paramString)
    throws ComJniException;

  /**
   * navigateAndFind has no shorter overload, so its Variant[] argument must always be passed.
   */
  public abstract void navigateAndFind(String paramString1, String paramString2, Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void importExportFavorites(boolean paramBoolean, String paramString)
    throws ComJniException;

  /**
   * autoCompleteSaveForm and autoCompleteAttach each come as a no-argument form and a form with
   * one Variant[].
   */
  public abstract void autoCompleteSaveForm()
    throws ComJniException;

  public abstract void autoCompleteSaveForm(Variant[] paramArrayOfVariant)
    throws ComJniException;

  /**
   * The second overload keeps these two Strings and appends one Variant[].
   */
  public abstract void autoScan(String paramString1, String paramString2)
    throws ComJniException;

  public abstract void autoScan(String paramString1, String paramString2, Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void autoCompleteAttach()
    throws ComJniException;

  public abstract void autoCompleteAttach(Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract Variant showBrowserUI(String paramString, Variant[] paramArrayOfVariant)
    throws ComJniException;
}
