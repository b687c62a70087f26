/*
 * Declares, as a Java interface, the browser operations layered on IWebBrowserApp: navigation with
 * optional arguments, command query and execution, browser bars, ready state and a set of boolean
 * window settings. It holds no code itself; InternetExplorer and ShellBrowserWindow in this
 * package implement it through IWebBrowser2JCW, and every method can fail with ComJniException.
 */
package jcw.SHDocVw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public interface IWebBrowser2 extends IWebBrowserApp {

    /**
     * Interface identifier; it hides the IID inherited from IWebBrowserApp, so IWebBrowser2.IID
     * names this one, and the creating constructors of InternetExplorer and ShellBrowserWindow
     * pass it to ComLib.coCreateInstance.
     */
    public static final Guid IID = new Guid(-754182559,(short)-12881,(short)4560,
        new char[] {});

    /**
     * The navigate2 overloads take one to five Variant arrays, adding Flags, TargetFrameName,
     * PostData and Headers in that order, so a caller can leave out only trailing arguments.
     */
    public void        navigate2(Variant[] URL) throws ComJniException;
    public void        navigate2(Variant[] URL,Variant[] Flags)
        throws ComJniException;
    public void        navigate2(Variant[] URL,Variant[] Flags,
        Variant[] TargetFrameName)
        throws ComJniException;
    public void        navigate2(Variant[] URL,Variant[] Flags,
        Variant[] TargetFrameName,Variant[] PostData)
        throws ComJniException;
    public void        navigate2(Variant[] URL,Variant[] Flags,
        Variant[] TargetFrameName,Variant[] PostData,Variant[] Headers)
        throws ComJniException;
    public int         queryStatusWB(int cmdID) throws ComJniException;
    /**
     * As with navigate2, the execWB overloads differ only by the trailing pvaIn and pvaOut arrays;
     * cmdID and cmdexecopt are always required.
     */
    public void        execWB(int cmdID,int cmdexecopt) throws ComJniException;
    public void        execWB(int cmdID,int cmdexecopt,Variant[] pvaIn)
        throws ComJniException;
    public void        execWB(int cmdID,int cmdexecopt,Variant[] pvaIn,
        Variant[] pvaOut)
        throws ComJniException;
    public void        showBrowserBar(Variant[] pvaClsid)
        throws ComJniException;
    public void        showBrowserBar(Variant[] pvaClsid,Variant[] pvarShow)
        throws ComJniException;
    public void        showBrowserBar(Variant[] pvaClsid,Variant[] pvarShow,
        Variant[] pvarSize)
        throws ComJniException;
    public int         getReadyState() throws ComJniException;
    /**
     * From here on each setting is a get/set pair sharing one name and a boolean value.
     */
    public boolean     getOffline() throws ComJniException;
    public void        setOffline(boolean Offline) throws ComJniException;
    public boolean     getSilent() throws ComJniException;
    public void        setSilent(boolean Silent) throws ComJniException;
    public boolean     getRegisterAsBrowser() throws ComJniException;
    public void        setRegisterAsBrowser(boolean RegisterAsBrowser)
        throws ComJniException;
    public boolean     getRegisterAsDropTarget() throws ComJniException;
    public void        setRegisterAsDropTarget(boolean RegisterAsDropTarget)
        throws ComJniException;
    public boolean     getTheaterMode() throws ComJniException;
    public void        setTheaterMode(boolean TheaterMode)
        throws ComJniException;
    public boolean     getAddressBar() throws ComJniException;
    public void        setAddressBar(boolean AddressBar) throws ComJniException;
    public boolean     getResizable() throws ComJniException;
    public void        setResizable(boolean Resizable) throws ComJniException;
}
