/*
 * Declares application-level browser operations on top of IWebBrowser: quitting, turning client
 * sizes into window sizes, named properties held as Variant values, and read/write window settings
 * such as visibility, status bar and text, tool bar, menu bar and full screen. IWebBrowser2
 * extends it, so every class in this package that implements IWebBrowser2 must provide these
 * methods as well.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public interface IWebBrowserApp extends IWebBrowser {

    /**
     * Identifier for this interface; IWebBrowser2 declares its own IID that hides this one.
     */
    public static final Guid IID = new Guid(188165,(short)0,(short)0,
        new char[] {});

    public void quit() throws ComJniException;
    /**
     * pcx and pcy are int arrays rather than plain ints, which lets the implementation hand values
     * back through their elements.
     */
    public void clientToWindow(final int[] pcx,final int[] pcy)
        throws ComJniException;
    /**
     * Takes a single Variant, unlike the Variant arrays used by the IWebBrowser2 methods.
     */
    public void putProperty(final String Property,
        final Variant vtValue)
        throws ComJniException;
    public Variant getProperty(final String Property)
        throws ComJniException;
    public String  getName() throws ComJniException;
    public int     getHWND() throws ComJniException;
    public String  getFullName() throws ComJniException;
    public String  getPath() throws ComJniException;
    public boolean getVisible() throws ComJniException;
    public void    setVisible(boolean Visible) throws ComJniException;
    public boolean getStatusBar() throws ComJniException;
    public void    setStatusBar(boolean StatusBar) throws ComJniException;
    public String  getStatusText() throws ComJniException;
    public void    setStatusText(String StatusText) throws ComJniException;
    /**
     * The tool bar setting is an int, unlike the boolean bar settings around it.
     */
    public int     getToolBar() throws ComJniException;
    public void    setToolBar(int Toolbar) throws ComJniException;
    public boolean getMenuBar() throws ComJniException;
    public void    setMenuBar(boolean Menubar) throws ComJniException;
    public boolean getFullScreen() throws ComJniException;
    public void    setFullScreen(boolean FullScreen) throws ComJniException;
}
