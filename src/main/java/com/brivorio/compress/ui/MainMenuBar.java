/*
 * Builds the application's menu bar, attaches it to the frame and keeps item enablement in step
 * with the frame's project and current texture. The constructor creates the menus in display order
 * and registers one shared MenuActionHandler on most items. It loads checkbox preferences from
 * ConfigStore and finally calls enableItems. enableItems needs to run again whenever the project
 * or current texture changes, and it ends with enableViewItems, which checks the disk for built
 * model files. Public fields let other classes read or change item state directly.
 */
package com.brivorio.compress.ui;

import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class MainMenuBar {

	private vSpaceTexture frame;
	/**
	 * One handler instance listens to every item that gets a listener. Swing uses an item's text
	 * as its default action command, so changing a label also changes the command string this
	 * handler receives.
	 */
	private MenuActionHandler menuHandler;

	// Menu item variables
	public JCheckBoxMenuItem viewROIs = new JCheckBoxMenuItem	("View",true);
	public JCheckBoxMenuItem editROIs = new JCheckBoxMenuItem	("Edit",false);
	public JCheckBoxMenuItem editComposite = new JCheckBoxMenuItem	("Edit Mode",false);
	/**
	 * add is disabled at construction, and nothing in this class enables it again. file is left
	 * enabled here.
	 */
	public JMenu add,file,openRecent;

	private JMenuItem saveItem;
	private JMenuItem closeItem;
	private JMenuItem importSchemaItem;
	private JMenuItem placeholderItem;
	private JMenuItem deleteCompositeItem,extraItem;

	private JMenu editMenu,viewMenu,compositeMenu,roiMenu,
	buildMenu,thumbnailsMenu;

	public JMenuItem cropImages;
	public JMenuItem delete;
	public JMenuItem deleteAll;
	public JMenuItem viewWeb;
	public JMenuItem viewHDcontents;
	public JMenuItem viewHD;

	public JCheckBoxMenuItem viewCoefs = new JCheckBoxMenuItem("Show Compression Coefficients",false);
	public JCheckBoxMenuItem viewMesh = new JCheckBoxMenuItem("Mesh",false);
	public JCheckBoxMenuItem closeOnExit = new JCheckBoxMenuItem("Close Project on Exit",true);

	//TODO: change the labels for translations
	public JCheckBoxMenuItem magnifier2x = new JCheckBoxMenuItem("2X",false);
	public JCheckBoxMenuItem magnifier4x = new JCheckBoxMenuItem("4X",false);
	/**
	 * 6X is the initial selection, and the magnifiers group keeps at most one magnifier selected.
	 */
	public JCheckBoxMenuItem magnifier6x = new JCheckBoxMenuItem("6X",true);
	public JCheckBoxMenuItem magnifier8x = new JCheckBoxMenuItem("8X",false);
	public JCheckBoxMenuItem magnifier10x = new JCheckBoxMenuItem("10X",false);
	public ButtonGroup magnifiers = new ButtonGroup();

	public ButtonGroup compositingGroup = new ButtonGroup();
	public JCheckBoxMenuItem tpiBased = new JCheckBoxMenuItem("TPI-based Composites",true);
	public JCheckBoxMenuItem scaleBased = new JCheckBoxMenuItem("Scale-based Composites",false);

	public JCheckBoxMenuItem ignoreAlpha = new JCheckBoxMenuItem("Ignore Alpha Channel",false);

	/**
	 * Create the main menubar
	 */
	public MainMenuBar(vSpaceTexture frame) {
		this.frame = frame;

		menuHandler = new MenuActionHandler(frame);

		JMenuBar menubar = new JMenuBar();

		file = new JMenu("File");
		file.add(new JMenuItem("Open")).addActionListener(menuHandler);

		openRecent = new JMenu("Open Recent");
		// When createMenuItems returns false, the Open Recent submenu is disabled so an empty
		// submenu is not offered.
		boolean added = RecentFiles.createMenuItems(openRecent,menuHandler);
		if(!added)openRecent.setEnabled(false);
		file.add(openRecent);
		file.add(saveItem = new JMenuItem("Save")).addActionListener(menuHandler);

		file.add(closeItem = new JMenuItem("Close")).addActionListener(menuHandler);
		file.add(new JSeparator());
		file.add(new JMenuItem("Import VRML97 Model")).addActionListener(menuHandler);
		file.add(importSchemaItem = new JMenuItem("Import Compression Schema")).addActionListener(menuHandler);
		file.add(new JSeparator());
		file.add(new JMenuItem("Exit")).addActionListener(menuHandler);

		menubar.add(file);

		editMenu = new JMenu("Edit");
		editMenu.add(new JMenuItem("Rendering Parameters")).addActionListener(menuHandler);
		editMenu.add(new JSeparator());
		editMenu.add(cropImages = new JMenuItem("Crop Images")).addActionListener(menuHandler);
		editMenu.add(new JSeparator());
		editMenu.add(new JMenuItem("Reset Auto-Compression")).addActionListener(menuHandler);

		menubar.add(editMenu);

		viewMenu = new JMenu("View");
		viewMenu.add(new JMenuItem("Master.xml")).addActionListener(menuHandler);
		viewMenu.add(viewWeb = new JMenuItem("Web Model Contents")).addActionListener(menuHandler);
		viewMenu.add(viewHDcontents = new JMenuItem("HD Model Contents")).addActionListener(menuHandler);
		viewMenu.add(viewHD = new JMenuItem("HD Model")).addActionListener(menuHandler);
		viewMenu.addSeparator();
		viewMenu.add(viewMesh);
		viewMesh.addActionListener(menuHandler);

		menubar.add(viewMenu);

		compositeMenu = new JMenu("Composite");

		compositeMenu.add(editComposite);
		editComposite.addActionListener(menuHandler);

		compositeMenu.add(new JMenuItem("New Composite Image")).addActionListener(menuHandler);
		compositeMenu.add(deleteCompositeItem = new JMenuItem("Delete Composite Image")).addActionListener(menuHandler);
		menubar.add(compositeMenu);

		roiMenu = new JMenu("ROI");
		roiMenu.add(viewROIs);
		roiMenu.add(editROIs);

		viewROIs.addActionListener(menuHandler);
		editROIs.addActionListener(menuHandler);

		add = new JMenu("Add");
		// The Add submenu and the Delete and Delete All items below start disabled. enableItems
		// does not touch them.
		add.setEnabled(false);
		add.add(new JMenuItem("Rectangle")).addActionListener(menuHandler);
		add.add(new JMenuItem("Circle")).addActionListener(menuHandler);
		add.add(new JMenuItem("Polygon")).addActionListener(menuHandler);
		roiMenu.add(add);

		delete = new JMenuItem("Delete");
		delete.setEnabled(false);
		roiMenu.add(delete).addActionListener(menuHandler);

		deleteAll = new JMenuItem("Delete All");
		deleteAll.setEnabled(false);
		roiMenu.add(deleteAll).addActionListener(menuHandler);
		menubar.add(roiMenu);

		buildMenu = new JMenu("Build");
		buildMenu.add(new JMenuItem("Web Model")).addActionListener(menuHandler);
		buildMenu.add(new JMenuItem("High-Definition Model")).addActionListener(menuHandler);
		menubar.add(buildMenu);

		thumbnailsMenu = new JMenu("Thumbnails");
		thumbnailsMenu.add(new JMenuItem("Sort by Name")).addActionListener(menuHandler);
		thumbnailsMenu.add(new JMenuItem("Sort by Type and Name")).addActionListener(menuHandler);
		thumbnailsMenu.add(new JMenuItem("Sort by File Size")).addActionListener(menuHandler);
		thumbnailsMenu.add(new JMenuItem("Sort by Runtime Memory")).addActionListener(menuHandler);
		menubar.add(thumbnailsMenu);

		JMenu preferences = new JMenu("Preferences");
		preferences.add(new JMenuItem("Java Look-and-Feel")).addActionListener(menuHandler);
		preferences.add(new JMenuItem("Native Look-and-Feel")).addActionListener(menuHandler);
		preferences.add(new JMenuItem("Mesh Color")).addActionListener(menuHandler);
		JMenu magnifier = new JMenu("Magnifier");
		magnifier.add(magnifier2x);
		magnifiers.add(magnifier2x);
		magnifier.add(magnifier4x);
		magnifiers.add(magnifier4x);
		magnifier.add(magnifier6x);
		magnifiers.add(magnifier6x);
		magnifier.add(magnifier8x);
		magnifiers.add(magnifier8x);
		magnifier.add(magnifier10x);
		magnifiers.add(magnifier10x);
		preferences.add(magnifier);

		preferences.add(ignoreAlpha);
		// Each checkbox is added first and then set from its stored key, with the second argument
		// passed as the fallback value.
		ignoreAlpha.setSelected(ConfigStore.getBoolean("IGNORE_ALPHA",false));

		preferences.add(viewCoefs);
		viewCoefs.setSelected(ConfigStore.getBoolean("VIEW_COEFS",false));

		preferences.add(new JSeparator());
		preferences.add(scaleBased);
		// scaleBased and tpiBased share compositingGroup, so selecting one clears the other.
		compositingGroup.add(scaleBased);

		preferences.add(tpiBased);

		compositingGroup.add(tpiBased);
		// Both buttons are already in the group, so the order of these calls decides the result.
		// If they return true and false, scaleBased ends selected. If both return true, tpiBased's
		// later call selects it and clears scaleBased. If both return false, the group ignores the
		// deselect, so tpiBased keeps its initial selection.
		scaleBased.setSelected(ConfigStore.getBoolean("SCALE_BASED",true));
		tpiBased.setSelected(ConfigStore.getBoolean("TPI_BASED",false));

		preferences.add(new JSeparator());
		preferences.add(closeOnExit);
		closeOnExit.setSelected(ConfigStore.getBoolean("CLOSE_ON_EXIT",false));

		menubar.add(preferences);

		JMenu help = new JMenu("Help");
		help.add(new JMenuItem("User Manual")).addActionListener(menuHandler);
// The Check for Update item exists only when UPDATE_URL is non-null.
if(TextureConstants.UPDATE_URL!=null){
		help.add(new JMenuItem("Check for Update")).addActionListener(menuHandler);
}
		help.add(new JMenuItem("About")).addActionListener(menuHandler);

		menubar.add(help);

		// enableItems reads fields assigned above, so it has to run after every menu and item has
		// been built.
		frame.setJMenuBar(menubar);
		enableItems();
	}

	/**
	 * Returns the menu action handler
	 */
	public MenuActionHandler getMenuHandler() {
		return menuHandler;
	}

	/*  Sets menu items to enable/disabled */
	public void enableItems() {

		// With no project loaded, every project-dependent item and menu is disabled.
		boolean enable = frame.getProject() != null;
// Save also requires IS_LICENSED. Without it, Save stays disabled even when a project is open.
if(TextureConstants.IS_LICENSED){
		saveItem.setEnabled(enable);
} else {
		saveItem.setEnabled(false);
}
		closeItem.setEnabled(enable);
		importSchemaItem.setEnabled(enable);

		editMenu.setEnabled(enable);
		viewMenu.setEnabled(enable);
		compositeMenu.setEnabled(enable);
		roiMenu.setEnabled(enable);
		buildMenu.setEnabled(enable);
		thumbnailsMenu.setEnabled(enable);

		// This second assignment overrides the project-based setting, so the ROI menu depends only
		// on whether a current texture exists. If this block is moved above the project checks,
		// the ROI menu would follow the project instead.
		enable = frame.getCurrentTexture() != null;
		roiMenu.setEnabled(enable);
		viewMesh.setEnabled(enable);

		// The null check runs first, so isComposite is never called on a missing texture.
		enable = frame.getCurrentTexture() !=null && frame.getCurrentTexture().isComposite();
		editComposite.setEnabled(enable);
		deleteCompositeItem.setEnabled(enable);

		enableViewItems();
	}

	/*
	 * Enables the view menu items for the models that have been built
	 */

	public void enableViewItems() {
		// Both flags stay false when no project is loaded, which disables all three view items.
		boolean code = false;
		boolean data = false;

		// This reads the frame's project field directly rather than going through getProject.
		ProjectManager project = frame.project;
		if (project != null) {
			String webDir = project.getWebModelDir();

			// Both jars are looked up in the same web model directory. For example, directory out
			// and jar name m.jar give the path out plus the separator plus m.jar.
			String webModel = webDir + File.separator + project.getProjectJarName(false);
			String hdModel = webDir + File.separator + project.getProjectHDJarName();

			code = (new File(webModel)).exists();
			// data tracks the HD jar alone, so HD Model Contents and HD Model are always enabled
			// or disabled together.
			data = (new File(hdModel)).exists();
		}

		viewWeb.setEnabled(code);
		viewHDcontents.setEnabled(data);
		viewHD.setEnabled(data);

	}
}
