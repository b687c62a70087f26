/*
 * Gives both DShellWindowsEvents callbacks empty bodies, so a subclass can override either one.
 */
package jcw.SHDocVw;

public class DShellWindowsEventsAdapter
  implements DShellWindowsEvents
{
  public void windowRegistered(int lCookie)
  {
  }

  public void windowRevoked(int lCookie) {
  }
}
