/*
 * Main window and entry point for a 3D PDF editor. main reads the operating system, rejects
 * unsupported ones, builds the single frame (kept in this_My3DPDF), runs the platform checks for
 * the reader components, and then calls init. init lays out the status bar and the centre panel
 * and opens any file named on the command line. The centre of the content pane holds one panel at
 * a time (quick start, PDF viewer or annotation panel), swapped through show, while the south area
 * holds the status panel. The viewer class depends on the OS and on the two static USE_ flags, so
 * those flags must be set before createViewPanel runs.
 */
package com.brivorio.formats.pdf;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;

import com.obtenex.comjni.Dll;
import com.brivorio.i18n.Translator;
import com.brivorio.ui.LicenseManager;
import com.brivorio.ui.MacAppHandlers;
import com.brivorio.ui.OpenDocumentHandler;
import com.brivorio.ui.QuitHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class My3DPDF extends JFrame implements QuitHandler, OpenDocumentHandler {
	static public boolean USE_QuickTimeJava = true; // set it to false in the
													// Mac platform to use
													// internal Viewer

	static public boolean USE_InternetExplorerToLoadReader = true; // for
																	// Windows
																	// only.
																	// Otherwise
																	// set this
																	// flag to
																	// false,
																	// but don't
																	// forget to
																	// deploy the
																	// activex
																	// component
																	// as well.

	static public boolean isRunningOnMAC = false, isRunningOnMAC_TigerOrLater = false;

	/**
	 * Set in main from os.name and read by the constructor to pick the menu bar class, so it must
	 * be set before the frame is built.
	 */
	static public boolean isRunningOnWindows = false;

	/**
	 * The single frame created in main. The static registry helpers use it as the parent of their
	 * error dialogs, so they can only run after construction.
	 */
	public static My3DPDF this_My3DPDF;

	/**
	 * Filled by findAdobeReader with the full path of the .app bundle it finds; stays null when
	 * nothing matches.
	 */
	public static String adobeReaderPath;

	public ProjectController project;

	public MenuController menu;

	private Container contentPane;

	public StatusPanel messagePanel;

	public PdfDocument acrobatPanel;

	public AnnotationPanel annotationPanel;

	public ProgressPanel progressbar;

	private JPanel currentPanel;

	/**
	 * Fallback frame size, used when restoreWindowState finds no complete saved geometry.
	 */
	public static int DEFAULT_WIDTH = 700;

	public static int DEFAULT_HEIGHT = 800;

	/**
	 * Builds the frame, applies the license check and chooses the menu class. The panels are
	 * created later in init.
	 */
	public My3DPDF() {
		try {
			UIManager.setLookAndFeel(UIManager.
					getSystemLookAndFeelClassName());
		}catch(Exception e){e.printStackTrace();}

		LicenseManager.expiredURL = "http://www.vendor.example/rd/live3dpdfexpired.html";
		// 30L forces long arithmetic: 30*24*60*60*1000 is 2,592,000,000 ms, which would overflow
		// an int (max 2,147,483,647).
		LicenseManager.trialDuration = 30L * 24 * 60 * 60 * 1000;// 30 days
		// A negative license result returns before the content pane, project and menu are set, so
		// they stay null in that case.
		if (LicenseManager.isLicensed(2) < 0) return;
        
		contentPane = getContentPane();

		// Saved geometry takes priority; otherwise the frame gets the default 700 by 800 size at
		// the platform's default location.
		if (!restoreWindowState())
			setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);

		setVisible(true);
		contentPane.setLayout(new BorderLayout());

		contentPane.getInsets();

		setTitle(VersionInfo.VERSION + Constants.COPYRIGHT);

		// The project controller is built after the frame is visible and before the menu, which is
		// given this frame.
		project = new ProjectController(this);

		if (isRunningOnWindows)
			menu = new MainMenuBar(this);
		else
			menu = new MenuSwing(this);

	}

	/**
	 * Must run after the constructor. It adds the status panel first so that show can treat
	 * component index 1 as the centre panel, then it picks the quick start or the viewer panel.
	 */
	public void init(String filename) {
		// This test is looser than isRunningOnMAC, which needs os.name to equal Mac OS X.
		if (System.getProperty("os.name").startsWith("Mac")) {
			registerUiHandlers();
		}
		messagePanel = new StatusPanel(this);
		progressbar = new ProgressPanel(300);

		contentPane.add(messagePanel, BorderLayout.SOUTH);
		// Quick start appears until the CheckboxPanel.prop setting is stored as true; meanwhile
		// the checkbox panel sits in the status area.
		boolean showQuickStart = !Settings.getBoolean(CheckboxPanel.prop, false);
		if (showQuickStart) {
			show(new QuickStartPanel());
			setPanel(new CheckboxPanel(messagePanel));
		}

		annotationPanel = new AnnotationPanel(this);

		// The viewer panel is created even when quick start is shown, so acrobatPanel is set once
		// init has run.
		createViewPanel();

		if (!showQuickStart) {
			show((JPanel) acrobatPanel);
		}

		if (filename != null) {
			// A relative path given on the command line is made absolute before it is opened.
			project.openFile(new File(filename).getAbsolutePath (), true);
		}
	}

	/**
	 * Picks one of four viewer classes: on Windows by USE_InternetExplorerToLoadReader, elsewhere
	 * by USE_QuickTimeJava.
	 */
	public void createViewPanel() {
		if (isRunningOnWindows) {
			if (USE_InternetExplorerToLoadReader) {
				acrobatPanel = new ActiveXPdfPanel(this);
			} else
				acrobatPanel = new AcrobatPanel(this);
		} else {
			if (USE_QuickTimeJava)
				acrobatPanel = new QTJViewPanel(this);
			else
				acrobatPanel = new AutoRenderedPanel(this);
		}
	}

	/**
	 * Passing the panel already shown does nothing. Index 0 is the status panel, which init adds
	 * first, so a count above 1 means a centre panel is present and index 1 is removed before the
	 * new panel is added.
	 */
	public void show(JPanel panel) {
		if (currentPanel != panel) {
			if (contentPane.getComponentCount() > 1)
				contentPane.remove(1);
			contentPane.add(panel, BorderLayout.CENTER);
			validate();
			panel.setVisible(true);
			currentPanel = panel;
		}
	}

	public boolean isAcrobatPanelActive() {
		return currentPanel == acrobatPanel;
	}

	public boolean isAnnotationPanelActive() {
		return currentPanel == annotationPanel;
	}

	public void setMessage(String msg) {
		messagePanel.setMessage(msg);
	}

	public void setPanel(JPanel panel) {
		messagePanel.setPanel(panel);
	}

	/**
	 * Places the progress bar in the status area and returns it, so the caller gets a visible bar
	 * to update.
	 */
	public ProgressPanel getProgressbar() {
		messagePanel.setPanel(progressbar);
		return progressbar;
	}

	public void resetProgressbar() {
		messagePanel.setMessage("");
	}

	public MenuHandler getMenuHandler() {
		return menu.getMenuHandler();
	}

	public ProjectController getProject() {
		return project;
	}

	public void setFrameTitle(String filename) {
		setTitle(VersionInfo.VERSION + Constants.COPYRIGHT + "     " + filename);
	}

	/**
	 * When the window is maximized only the flag is stored, so the last normal bounds are kept.
	 * Any failure, such as the frame not being on screen, is ignored.
	 */
	void saveWindowState() {
		try {
			// if window is maximized, don't save w/h or y/x.
			if ((getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
				Settings.putBoolean("FRAME_MAXIMIZED", true);
			} else {
				Point loc = getLocationOnScreen();
				Settings.putInteger("FRAME_X", loc.x);
				Settings.putInteger("FRAME_Y", loc.y);
				Settings.putInteger("FRAME_W", getWidth());
				Settings.putInteger("FRAME_H", getHeight());
				Settings.putBoolean("FRAME_MAXIMIZED", false);
			}
			Settings.save();
		} catch (Exception e) {
		}
	}

	private boolean restoreWindowState()
	{
    // Integer.MAX_VALUE marks a missing key. If any of the four is missing, nothing is applied and
    // false tells the constructor to use the defaults.
    int x = Settings.getInteger("FRAME_X", Integer.MAX_VALUE);
		int y = Settings.getInteger("FRAME_Y", Integer.MAX_VALUE);
		int w = Settings.getInteger("FRAME_W", Integer.MAX_VALUE);
		int h = Settings.getInteger("FRAME_H", Integer.MAX_VALUE);

		if ((x == Integer.MAX_VALUE) || (y == Integer.MAX_VALUE) ||
        (w == Integer.MAX_VALUE) || (h == Integer.MAX_VALUE))
    {
			return false;
		}

		setLocation(x, y);
		setSize(w, h);
    return true;
	}

	/**
	 * Looks up the registry entry for the viewer's COM component, and shows an error and exits if
	 * it is absent. Otherwise it registers the server file with regsvr32 and blocks until that
	 * finishes, which is before init creates the viewer.
	 */
	private static void registerActiveXControl() {
		String key = "CLSID\\{CA8A9780-280D-11CF-A24D-444553540000}\\InprocServer32";
		RegistryKey r = new RegistryKey(RootKey.HKEY_CLASSES_ROOT, key);
		if (!r.exists()) {
			JOptionPane.showMessageDialog(this_My3DPDF, Translator.get(this_My3DPDF.getClass(),
              "error"), Translator.get(this_My3DPDF.getClass(), "errorTitle"),
          JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		Iterator values = r.values();
		if (values.hasNext()) {
			RegistryValue v = (RegistryValue) values.next(); // First key is
																// default path
																// we are
																// looking for
			String path = (String) v.getData();

			try {
				String[] command = { "regsvr32.exe", "/s", path }; // "/s" is a
																	// key word
																	// to avoid
																	// popGUI.
				Process process = Runtime.getRuntime().exec(command);
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A key with no values also ends the program, because there is no server path to
			// register.
			JOptionPane.showMessageDialog(this_My3DPDF, Translator.get(this_My3DPDF.getClass(),
          "registryError"), Translator.get(this_My3DPDF.getClass(),
          "registryErrorTitle"), JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

	}

	/**
	 * Registers this frame as both the quit handler and the open-document handler. Failures are
	 * ignored, so startup continues without them.
	 */
	void registerUiHandlers() {
		try {
			MacAppHandlers.registerHandlers(this, this);
		} catch (Exception ex) {
		}
	}

	/**
	 * Checks that the reader application has a Read command under HKEY_CLASSES_ROOT, falling back
	 * to its Open command. If neither exists it shows an error and exits.
	 */
	private static void checkIeReaderRegistry() {
		String key = "Applications\\AcroRD32.exe\\shell\\Read\\command";
		RegistryKey r = new RegistryKey(RootKey.HKEY_CLASSES_ROOT, key);
		if (!r.exists()) {
			key = "Applications\\AcroRD32.exe\\shell\\Open\\command";
			r = new RegistryKey(RootKey.HKEY_CLASSES_ROOT, key);
			if (!r.exists()) {
				JOptionPane.showMessageDialog(this_My3DPDF, Translator.get(this_My3DPDF.getClass(),
            "error"), Translator.get(this_My3DPDF.getClass(), "errorTitle"),
            JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		}

	}

	public void handleQuit() {
		project.exit(true);
	}

	public void handleOpenDocument(java.io.File file) {
		try {
			// The canonical path resolves relative parts before the project opens the file; errors
			// are only printed.
			project.openFile(file.getCanonicalPath(), true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Scans /Applications for a directory whose name has the reader prefix, then looks inside it
	 * for an entry with the same prefix ending in .app. The first such entry is stored in
	 * adobeReaderPath and true is returned.
	 */
	public static boolean findAdobeReader() {
		String path = "/Applications";
		int i, j;
		File appl = new File(path);

		String dir[] = appl.list();
		for (i = 0; i < dir.length; i++) {
			if (dir[i].startsWith("Adobe Reader")) {
				if ((new File(path + File.separator + dir[i])).isDirectory()) {
					path += File.separator + dir[i];

					dir = new File(path).list();
					for (j = 0; j < dir.length; j++) {
						if (dir[j].startsWith("Adobe Reader")
								&& dir[j].endsWith(".app")) {
							adobeReaderPath = path + File.separator + dir[j];
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	@Override
	public void processWindowEvent(WindowEvent event) {
		// A close request goes ahead only when project.exit(false) returns true. Returning early
		// skips the default handling, so the window stays open.
		if ((event.getID() == WindowEvent.WINDOW_CLOSING) && !project.exit(false)) {
			return;
		}
		super.processWindowEvent(event);
	}

	public static void main(String[] arg) {
		String osname = System.getProperty("os.name");

		// The platform flags are set first because the constructor and createViewPanel read them.
		isRunningOnWindows = osname.startsWith("Windows");

		isRunningOnMAC = osname.equalsIgnoreCase("Mac OS X");

		String version = System.getProperty("os.version");
		if (isRunningOnMAC) {
			// Any os.version that does not start with 10.0 to 10.3 counts as Tiger or later; for
			// example, 10.4.11 gives true and 10.3.9 gives false.
			isRunningOnMAC_TigerOrLater = !version.startsWith("10.0")
					&& !version.startsWith("10.1")
					&& !version.startsWith("10.2") && !version.startsWith("10.3");
			System.getProperties().setProperty("apple.laf.useScreenMenuBar",
					"true");
		}
		System.out.println("Vendor Live 3D PDF " + VersionInfo.RELEASE
				+ " started in " +
        osname + " " + version +
        " at " + new SimpleDateFormat().format(new Date()));
		System.err.println("Vendor Live 3D PDF " + VersionInfo.RELEASE
				+ " started in " +
        osname + " " + version +
        " at " + new SimpleDateFormat().format(new Date()));

		// Any OS other than Windows or Mac OS X, and Windows whose name ends in 98 or ME, gets an
		// error dialog and exits before a frame is built.
		if ((!(isRunningOnWindows) && !isRunningOnMAC)
        || (isRunningOnWindows
        && (osname.endsWith("98") || osname.endsWith("ME")))) {
		
  		JOptionPane.showMessageDialog(new JFrame(), Translator.get(My3DPDF.class,
            "osError", System.getProperty("os.name"), System.getProperty("os.version")),
            Translator.get(My3DPDF.class,
            "osErrorTitle"), JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		String filename = null;
		if (arg.length > 0)
			filename = arg[0];

		// The frame is built before the platform checks because their error dialogs use
		// this_My3DPDF as their parent.
		this_My3DPDF = new My3DPDF();

		if (isRunningOnWindows) {
			if (USE_InternetExplorerToLoadReader) {
				// With the browser-hosted viewer only the reader's command key is checked;
				// otherwise the COM control is registered.
				checkIeReaderRegistry();
			} else
				registerActiveXControl();

			Dll.runRoyaltyFree(643325836L);
		} else {
			// Before Tiger, the reader bundle must be found on disk or the program exits.
			if (!isRunningOnMAC_TigerOrLater) {
				boolean found = findAdobeReader();
				if (!found) {
					JOptionPane.showMessageDialog(this_My3DPDF, Translator.get(
							this_My3DPDF.getClass(),
							"error"), Translator.get(this_My3DPDF.getClass(),
									"errorTitle"), JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}
			// PageCache is created only for the internal viewer, which is chosen when
			// USE_QuickTimeJava is false.
			if (!USE_QuickTimeJava) {
				new PageCache("Cache");
			}
		}

		// init runs last, so the viewer panel is created after the flags and checks above are
		// settled.
		this_My3DPDF.init(filename);
	}

}
