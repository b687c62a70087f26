/*
 * Implements every DShellNameSpaceEvents callback with an empty body, so a subclass overrides only
 * the events it needs.
 */
package jcw.SHDocVw;

public class DShellNameSpaceEventsAdapter
  implements DShellNameSpaceEvents
{
  public void favoritesSelectionChange(int cItems, int dwSelected1, String szSelectedPath1, String szSelectedUrl1, int dwSelected2, String szSelectedPath2, int Flags)
  {
  }

  public void selectionChange() {
  }

  public void doubleClick() {
  }

  public void initialized() {
  }
}
