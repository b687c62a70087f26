/*
 * Implements every DWebBrowserEvents2 callback with an empty body, so a subclass overrides only
 * what it handles. No body touches its arguments, so arrays such as cancel, cx and cy keep exactly
 * the values the caller passed.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.Variant;

public class DWebBrowserEvents2Adapter
  implements DWebBrowserEvents2
{
  public void statusTextChange(String text)
  {
  }

  public void progressChange(int progress, int progressMax)
  {
  }

  public void commandStateChange(int command, boolean enable)
  {
  }

  public void downloadBegin() {
  }

  public void downloadComplete() {
  }

  public void titleChange(String text) {
  }

  public void propertyChange(String szProperty) {
  }

  public void beforeNavigate2(IDispatch pDisp, Variant[] url, Variant[] flags, Variant[] targetFrameName, Variant[] postData, Variant[] headers, boolean[] cancel)
  {
  }

  public void newWindow2(IDispatch[] pDisp, boolean[] cancel) {
  }

  public void navigateComplete2(IDispatch pDisp, Variant[] url) {
  }

  /**
   * Has the same signature as navigateComplete2, but it is a separate callback, so a subclass that
   * handles both must override each one.
   */
  public void documentComplete(IDispatch pDisp, Variant[] url)
  {
  }

  public void onQuit() {
  }

  public void onVisible(boolean visible) {
  }

  public void onToolBar(boolean toolBar) {
  }

  public void onMenuBar(boolean menuBar) {
  }

  public void onStatusBar(boolean statusBar) {
  }

  public void onFullScreen(boolean fullScreen) {
  }

  public void onTheaterMode(boolean theaterMode) {
  }

  public void windowSetResizable(boolean resizable) {
  }

  public void windowSetLeft(int left) {
  }

  public void windowSetTop(int top) {
  }

  public void windowSetWidth(int width) {
  }

  public void windowSetHeight(int height) {
  }

  /**
   * isChildWindow arrives by value; only cancel can be changed in a way the caller sees.
   */
  public void windowClosing(boolean isChildWindow, boolean[] cancel)
  {
  }

  /**
   * cx and cy are arrays, so an override can write new values into them; this default keeps the
   * caller's values.
   */
  public void clientToHostWindow(int[] cx, int[] cy) {
  }

  public void setSecureLockIcon(int secureLockIcon) {
  }

  public void fileDownload(boolean[] cancel) {
  }

  public void navigateError(IDispatch pDisp, Variant[] url, Variant[] targetFrameName, Variant[] statusCode, boolean[] cancel)
  {
  }

  public void printTemplateInstantiation(IDispatch pDisp) {
  }

  public void printTemplateTeardown(IDispatch pDisp) {
  }

  public void updatePageStatus(IDispatch pDisp, Variant[] nPage, Variant[] fDone)
  {
  }

  public void privacyImpactedStateChange(boolean bImpacted) {
  }

  /**
   * Overriding newWindow2 does not cover this callback, because the two methods have different
   * signatures.
   */
  public void newWindow3(IDispatch[] pDisp, boolean[] cancel, int dwFlags, String bstrUrlContext, String bstrUrl)
  {
  }
}
