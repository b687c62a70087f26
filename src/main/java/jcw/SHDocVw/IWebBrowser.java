/*
 * Declares a dispatch interface, identified by IID, made up of navigation commands, IDispatch
 * accessors, read-only queries, and int position and size properties with setters. Every method
 * declares ComJniException, so each call site must catch or propagate it.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface IWebBrowser extends IDispatch
{
  public static final Guid IID = new Guid(0xEAB22AC1, (short)0x30C1, (short)0x11CF, new char[] {});

  public abstract void goBack()
    throws ComJniException;

  public abstract void goForward()
    throws ComJniException;

  public abstract void goHome()
    throws ComJniException;

  public abstract void goSearch()
    throws ComJniException;

  /**
   * First of five navigate overloads: a String followed by zero to four Variant[] arguments, each
   * form adding one more than the previous.
   */
  public abstract void navigate(String paramString)
    throws ComJniException;

  public abstract void navigate(String paramString, Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void navigate(String paramString, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2)
    throws ComJniException;

  public abstract void navigate(String paramString, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, Variant[] paramArrayOfVariant3)
    throws ComJniException;

  public abstract void navigate(String paramString, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, Variant[] paramArrayOfVariant3, Variant[] paramArrayOfVariant4)
    throws ComJniException;

  /**
   * refresh takes no arguments, while refresh2 comes as a no-argument form and a form with one
   * Variant[].
   */
  public abstract void refresh()
    throws ComJniException;

  public abstract void refresh2()
    throws ComJniException;

  public abstract void refresh2(Variant[] paramArrayOfVariant)
    throws ComJniException;

  public abstract void stop()
    throws ComJniException;

  /**
   * These four getters return plain IDispatch references rather than any interface declared in
   * this package.
   */
  public abstract IDispatch getApplication()
    throws ComJniException;

  public abstract IDispatch getParent()
    throws ComJniException;

  public abstract IDispatch getContainer()
    throws ComJniException;

  public abstract IDispatch getDocument()
    throws ComJniException;

  public abstract boolean getTopLevelContainer()
    throws ComJniException;

  public abstract String getType()
    throws ComJniException;

  /**
   * Left, top, width and height are int properties, each with a getter and a setter.
   */
  public abstract int getLeft()
    throws ComJniException;

  public abstract void setLeft(int paramInt)
    throws ComJniException;

  public abstract int getTop()
    throws ComJniException;

  public abstract void setTop(int paramInt)
    throws ComJniException;

  public abstract int getWidth()
    throws ComJniException;

  public abstract void setWidth(int paramInt)
    throws ComJniException;

  public abstract int getHeight()
    throws ComJniException;

  public abstract void setHeight(int paramInt)
    throws ComJniException;

  public abstract String getLocationName()
    throws ComJniException;

  public abstract String getLocationURL()
    throws ComJniException;

  /**
   * getTopLevelContainer and getBusy are the boolean queries, and neither has a setter.
   */
  public abstract boolean getBusy()
    throws ComJniException;
}
