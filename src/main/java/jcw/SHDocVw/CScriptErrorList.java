/*
 * Wraps a COM interface pointer or an IUnknown as an IScriptErrorList object, or creates a new
 * instance through ComLib.coCreateInstance. The static factories return null for a zero pointer or
 * a null IUnknown. Otherwise they call the matching protected constructor, and each constructor
 * passes its arguments straight to the IScriptErrorListJCW superclass.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.ComLib;
import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

import jcw.SHDocVw.jcw.IScriptErrorListJCW;

public class CScriptErrorList extends IScriptErrorListJCW
    implements IScriptErrorList
{
  /**
   * Class identifier that both public constructors pass to coCreateInstance, together with
   * IScriptErrorList.IID.
   */
  public static Guid ClassID = new Guid(0xEFD01300, (short)0x160F, (short)0x11D2, new char[] {});

  public static CScriptErrorList getCScriptErrorListFromComPtr(int ptr, boolean addRef)
    throws ComJniException
  {
    return ptr == 0 ? null : new CScriptErrorList(ptr, addRef);
  }

  public static CScriptErrorList getCScriptErrorListFromComPtr(int ptr)
    throws ComJniException
  {
    return ptr == 0 ? null : new CScriptErrorList(ptr);
  }

  public static CScriptErrorList getCScriptErrorListFromUnknown(IUnknown unknown)
    throws ComJniException
  {
    return unknown == null ? null : new CScriptErrorList(unknown);
  }

  /**
   * Passes true as the middle argument only to select the three-argument superclass constructor;
   * the caller's addRef is forwarded unchanged.
   */
  public static CScriptErrorList convertComPtrToCScriptErrorList(int ptr, boolean addRef)
    throws ComJniException
  {
    return ptr == 0 ? null : new CScriptErrorList(ptr, true, addRef);
  }

  protected CScriptErrorList(int ptr, boolean addRef) throws ComJniException
  {
    super(ptr, addRef);
  }

  protected CScriptErrorList(int ptr) throws ComJniException {
    super(ptr);
  }

  protected CScriptErrorList(IUnknown obj) throws ComJniException {
    super(obj);
  }

  protected CScriptErrorList(int ptr, boolean dummy, boolean addRef) throws ComJniException {
    super(ptr, dummy, addRef);
  }

  /**
   * Creates a new instance using the caller's context value and passes false for addRef; the
   * no-argument constructor below omits the context.
   */
  public CScriptErrorList(short context) throws ComJniException
  {
    super(ComLib.coCreateInstance(ClassID, IScriptErrorList.IID, context), false);
  }

  public CScriptErrorList() throws ComJniException {
    super(ComLib.coCreateInstance(ClassID, IScriptErrorList.IID), false);
  }
}
