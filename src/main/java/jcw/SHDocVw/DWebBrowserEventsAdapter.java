/*
 * Implements every DWebBrowserEvents callback with an empty body, so a subclass overrides only the
 * events it cares about; the empty bodies leave the postData and cancel arrays untouched.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.Variant;

public class DWebBrowserEventsAdapter
  implements DWebBrowserEvents
{
  /**
   * Shares its parameter list with newWindow, frameBeforeNavigate and frameNewWindow, yet each is
   * a distinct method, so overriding one does not handle the others.
   */
  public void beforeNavigate(String url, int flags, String targetFrameName, Variant[] postData, String headers, boolean[] cancel)
  {
  }

  public void navigateComplete(String url)
  {
  }

  public void statusTextChange(String text) {
  }

  public void progressChange(int progress, int progressMax) {
  }

  public void downloadComplete() {
  }

  public void commandStateChange(int command, boolean enable) {
  }

  public void downloadBegin() {
  }

  public void newWindow(String url, int flags, String targetFrameName, Variant[] postData, String headers, boolean[] cancel)
  {
  }

  public void titleChange(String text) {
  }

  public void frameBeforeNavigate(String url, int flags, String targetFrameName, Variant[] postData, String headers, boolean[] cancel)
  {
  }

  public void frameNavigateComplete(String url) {
  }

  public void frameNewWindow(String url, int flags, String targetFrameName, Variant[] postData, String headers, boolean[] cancel)
  {
  }

  public void quit(boolean[] cancel) {
  }

  public void windowMove() {
  }

  public void windowResize() {
  }

  public void windowActivate() {
  }

  public void propertyChange(String property) {
  }
}
