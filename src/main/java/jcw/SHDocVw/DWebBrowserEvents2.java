/*
 * Declares the callbacks of an event interface identified by DIID, again with no checked
 * exceptions. Several callbacks take IDispatch and Variant[] rather than Strings, and any value
 * that must flow back goes through arrays such as boolean[] or int[]. The seven methods from
 * statusTextChange to propertyChange have the same signatures as in DWebBrowserEvents, so a class
 * implementing both interfaces satisfies each pair with one method.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public abstract interface DWebBrowserEvents2
{
  public static final Guid DIID = new Guid(0x34A715A0, (short)0x6587, (short)0x11D0, new char[] {});

  public abstract void statusTextChange(String paramString);

  public abstract void progressChange(int paramInt1, int paramInt2);

  public abstract void commandStateChange(int paramInt, boolean paramBoolean);

  public abstract void downloadBegin();

  public abstract void downloadComplete();

  public abstract void titleChange(String paramString);

  public abstract void propertyChange(String paramString);

  /**
   * Five Variant[] arguments are followed by a trailing boolean[], the same closing position the
   * boolean[] has in newWindow2, windowClosing and navigateError.
   */
  public abstract void beforeNavigate2(IDispatch paramIDispatch, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, Variant[] paramArrayOfVariant3, Variant[] paramArrayOfVariant4, Variant[] paramArrayOfVariant5, boolean[] paramArrayOfBoolean);

  public abstract void newWindow2(IDispatch[] paramArrayOfIDispatch, boolean[] paramArrayOfBoolean);

  public abstract void navigateComplete2(IDispatch paramIDispatch, Variant[] paramArrayOfVariant);

  public abstract void documentComplete(IDispatch paramIDispatch, Variant[] paramArrayOfVariant);

  public abstract void onQuit();

  public abstract void onVisible(boolean paramBoolean);

  public abstract void onToolBar(boolean paramBoolean);

  public abstract void onMenuBar(boolean paramBoolean);

  public abstract void onStatusBar(boolean paramBoolean);

  public abstract void onFullScreen(boolean paramBoolean);

  public abstract void onTheaterMode(boolean paramBoolean);

  public abstract void windowSetResizable(boolean paramBoolean);

  public abstract void windowSetLeft(int paramInt);

  public abstract void windowSetTop(int paramInt);

  public abstract void windowSetWidth(int paramInt);

  public abstract void windowSetHeight(int paramInt);

  /**
   * Pairs a plain boolean with a boolean[], so only the second argument can carry a value back to
   * the caller.
   */
  public abstract void windowClosing(boolean paramBoolean, boolean[] paramArrayOfBoolean);

  /**
   * Both arguments are int[], so an implementation can change the two values in place.
   */
  public abstract void clientToHostWindow(int[] paramArrayOfInt1, int[] paramArrayOfInt2);

  public abstract void setSecureLockIcon(int paramInt);

  public abstract void fileDownload(boolean[] paramArrayOfBoolean);

  public abstract void navigateError(IDispatch paramIDispatch, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2, Variant[] paramArrayOfVariant3, boolean[] paramArrayOfBoolean);

  public abstract void printTemplateInstantiation(IDispatch paramIDispatch);

  public abstract void printTemplateTeardown(IDispatch paramIDispatch);

  public abstract void updatePageStatus(IDispatch paramIDispatch, Variant[] paramArrayOfVariant1, Variant[] paramArrayOfVariant2);

  public abstract void privacyImpactedStateChange(boolean paramBoolean);

  /**
   * Begins with the same IDispatch[] and boolean[] pair as newWindow2 and appends an int and two
   * Strings.
   */
  public abstract void newWindow3(IDispatch[] paramArrayOfIDispatch, boolean[] paramArrayOfBoolean, int paramInt, String paramString1, String paramString2);
}
