/*
 * Declares a dispatch interface, identified by IID, with three String getters, each of which may
 * throw the checked ComJniException.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.util.Guid;

public abstract interface ISearch extends IDispatch
{
  public static final Guid IID = new Guid(0xBA9239A4, (short)0x3DD5, (short)0x11D2, new char[] {});

  public abstract String getTitle()
    throws ComJniException;

  public abstract String getId()
    throws ComJniException;

  public abstract String getURL()
    throws ComJniException;
}
