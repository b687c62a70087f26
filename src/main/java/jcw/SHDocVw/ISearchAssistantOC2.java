/*
 * Extends ISearchAssistantOC with one boolean getter and redeclares IID, so through this type the
 * name IID refers to this field and hides the inherited one.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.util.Guid;

public abstract interface ISearchAssistantOC2 extends ISearchAssistantOC
{
  public static final Guid IID = new Guid(0x72423E8F, (short)0x8011, (short)0x11D2, new char[] {});

  public abstract boolean getShowFindPrinter()
    throws ComJniException;
}
