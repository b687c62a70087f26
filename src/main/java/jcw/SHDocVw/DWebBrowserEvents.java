/*
 * Declares the callbacks of an event interface identified by DIID, with no checked exceptions.
 * Strings and primitives arrive by value, so any answer an implementation hands back can only
 * travel through array parameters, such as the trailing boolean[] of the navigation and quit
 * callbacks.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface DWebBrowserEvents
{
  public static final Guid DIID = new Guid(0xEAB22AC2, (short)0x30C1, (short)0x11CF, new char[] {});

  /**
   * Has the same parameter shape as newWindow, frameBeforeNavigate and frameNewWindow: a String,
   * an int, a String, a Variant[], a String and a trailing boolean[].
   */
  public abstract void beforeNavigate(String paramString1, int paramInt, String paramString2, Variant[] paramArrayOfVariant, String paramString3, boolean[] paramArrayOfBoolean);

  public abstract void navigateComplete(String paramString);

  public abstract void statusTextChange(String paramString);

  public abstract void progressChange(int paramInt1, int paramInt2);

  public abstract void downloadComplete();

  public abstract void commandStateChange(int paramInt, boolean paramBoolean);

  public abstract void downloadBegin();

  public abstract void newWindow(String paramString1, int paramInt, String paramString2, Variant[] paramArrayOfVariant, String paramString3, boolean[] paramArrayOfBoolean);

  public abstract void titleChange(String paramString);

  public abstract void frameBeforeNavigate(String paramString1, int paramInt, String paramString2, Variant[] paramArrayOfVariant, String paramString3, boolean[] paramArrayOfBoolean);

  public abstract void frameNavigateComplete(String paramString);

  public abstract void frameNewWindow(String paramString1, int paramInt, String paramString2, Variant[] paramArrayOfVariant, String paramString3, boolean[] paramArrayOfBoolean);

  /**
   * Its single boolean[] is the only parameter, so it is the one way an implementation can pass a
   * value back.
   */
  public abstract void quit(boolean[] paramArrayOfBoolean);

  public abstract void windowMove();

  public abstract void windowResize();

  public abstract void windowActivate();

  public abstract void propertyChange(String paramString);
}
