/*
 * Declares the dispatch interface, identified by IID, that ISearchAssistantOC2 and
 * ISearchAssistantOC3 extend; every method declares ComJniException. It mixes void commands,
 * boolean and String queries, and property accessors, and getSearches links it to ISearches, whose
 * items are ISearch objects.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.util.Guid;

public abstract interface ISearchAssistantOC extends IDispatch
{
  public static final Guid IID = new Guid(0x72423E8F, (short)0x8011, (short)0x11D2, new char[] {});

  public abstract void addNextMenuItem(String paramString, int paramInt)
    throws ComJniException;

  public abstract void setDefaultSearchUrl(String paramString)
    throws ComJniException;

  public abstract void navigateToDefaultSearch()
    throws ComJniException;

  public abstract boolean isRestricted(String paramString)
    throws ComJniException;

  public abstract boolean getShellFeaturesEnabled()
    throws ComJniException;

  public abstract boolean getSearchAssistantDefault()
    throws ComJniException;

  /**
   * Returns the ISearches collection, from which item() or item(Variant) yields individual ISearch
   * entries.
   */
  public abstract ISearches getSearches()
    throws ComJniException;

  public abstract boolean getInWebFolder()
    throws ComJniException;

  /**
   * putProperty and getProperty both start with a boolean and a String; putProperty adds a second
   * String as the value.
   */
  public abstract void putProperty(boolean paramBoolean, String paramString1, String paramString2)
    throws ComJniException;

  public abstract String getProperty(boolean paramBoolean, String paramString)
    throws ComJniException;

  public abstract void setEventHandled(boolean paramBoolean)
    throws ComJniException;

  public abstract void resetNextMenu()
    throws ComJniException;

  public abstract void findOnWeb()
    throws ComJniException;

  public abstract void findFilesOrFolders()
    throws ComJniException;

  public abstract void findComputer()
    throws ComJniException;

  public abstract void findPrinter()
    throws ComJniException;

  public abstract void findPeople()
    throws ComJniException;

  public abstract String getSearchAssistantURL(boolean paramBoolean1, boolean paramBoolean2)
    throws ComJniException;

  public abstract void notifySearchSettingsChanged()
    throws ComJniException;

  /**
   * setASProvider and getASProvider form a String property, while setASSetting and getASSetting
   * below form an int property.
   */
  public abstract void setASProvider(String paramString)
    throws ComJniException;

  public abstract String getASProvider()
    throws ComJniException;

  public abstract void setASSetting(int paramInt)
    throws ComJniException;

  public abstract int getASSetting()
    throws ComJniException;

  public abstract void nETDetectNextNavigate()
    throws ComJniException;

  public abstract void putFindText(String paramString)
    throws ComJniException;

  public abstract int getVersion()
    throws ComJniException;

  /**
   * Takes two Strings and a boolean and returns a String; the Java Strings passed in are
   * immutable, so the call cannot change them.
   */
  public abstract String encodeString(String paramString1, String paramString2, boolean paramBoolean)
    throws ComJniException;
}
