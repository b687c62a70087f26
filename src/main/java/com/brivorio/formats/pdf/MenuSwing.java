/*
 * Builds the window's menu bar and keeps its enabled states in step with whether a document is
 * open. Every item forwards its action to one shared MenuHandler, which tells items apart by
 * action command. The constructor ends with closed(), so menus that need a document start disabled
 * until loaded() runs; setEnabled() switches all top-level menus at once, while undo and redo are
 * driven through their own setters. Some items depend on the platform: Exit appears only on
 * Windows, and on macOS DWF import is disabled and the auto-start option is shown.
 */
package com.brivorio.formats.pdf;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MenuSwing implements MenuController, ChangeListener
{
	My3DPDF frame;
	MenuHandler menuHandler;
	JMenuBar menuBar = new JMenuBar();
	JMenuItem undoItem = new JMenuItem(Constants.UNDO);
	JMenuItem redoItem = new JMenuItem(Constants.REDO);
	JMenu importMenu;
	JMenuItem saveItem = new JMenuItem(Constants.SAVE);
	JMenuItem deleteItem = new JMenuItem(Constants.DELETE);
	JMenuItem editPropertiesItem = new JMenuItem(Constants.EDIT_UI_PROPERTIES);
	JMenuItem editLayoutItem = new JMenuItem(Constants.EDIT_UI_LAYOUT);
	JMenu editMenu = new JMenu(Constants.EDIT);
	JMenu viewMenu = new JMenu(Constants.VIEW);
	JMenuItem closeItem = new JMenuItem(Constants.CLOSE);
	JMenu advancedMenu = new JMenu(Constants.ADVANCED);
	public JCheckBoxMenuItem autoStartReader = new JCheckBoxMenuItem(Constants.AUTO_START, true);

	public MenuSwing(My3DPDF frame)
	{	
		this.frame = frame;
		this.menuHandler = new MenuHandler(frame);
		
		JMenu file = new JMenu(Constants.FILE);

		file.add(new JMenuItem(Constants.NEW)).addActionListener(menuHandler);
		
		file.add(new JMenuItem(Constants.OPEN)).addActionListener(menuHandler);
		// A heavyweight popup is drawn above heavyweight components in the frame, where a
		// lightweight Swing popup would be hidden; each menu below is set the same way.
		file.getPopupMenu().setLightWeightPopupEnabled(false);

		JMenu openRecent = new JMenu(Constants.OPEN_RECENT);
		RecentFiles.createMenuItems(openRecent,menuHandler);
		file.add(openRecent);
		
		importMenu = new JMenu(Constants.IMPORT);

		file.add(importMenu).addActionListener(menuHandler);

		importMenu.add(new JMenuItem(Constants.IMPORT_PDF)).addActionListener(menuHandler);
		importMenu.add(new JMenuItem(Constants.IMPORT_U3D)).addActionListener(menuHandler);
		importMenu.add(new JMenuItem(Constants.IMPORT_VRML)).addActionListener(menuHandler);

		JMenuItem importDWF = new JMenuItem(Constants.IMPORT_DWF);
		importMenu.add(importDWF).addActionListener(menuHandler);
		if (My3DPDF.isRunningOnMAC) importDWF.setEnabled(false);

		importMenu.add(new JMenuItem(Constants.IMPORT_XMM)).addActionListener(menuHandler);
		importMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		
		file.add(saveItem).addActionListener(menuHandler);

		file.add(closeItem).addActionListener(menuHandler);
		if (My3DPDF.isRunningOnWindows) file.add(new JMenuItem(Constants.EXIT)).addActionListener(menuHandler);
		
		menuBar.add(file);
		
		editMenu.add(undoItem).addActionListener(menuHandler);
		// Undo and redo start disabled; in this class only setUndoEnabled and setRedoEnabled
		// change them.
		undoItem.setEnabled(false);
		editMenu.add(redoItem).addActionListener(menuHandler);
		redoItem.setEnabled(false);
		editMenu.addSeparator();

		editMenu.add(editPropertiesItem).addActionListener(menuHandler);
		editMenu.add(editLayoutItem).addActionListener(menuHandler);

		editMenu.addSeparator();
		editMenu.add(deleteItem).addActionListener(menuHandler);

		editMenu.addSeparator();

		advancedMenu.add(new JMenuItem(Constants.EDIT_DOCUMENT_JS)).addActionListener(menuHandler);
		advancedMenu.add(new JMenuItem(Constants.EDIT_RUNTIME_JS)).addActionListener(menuHandler);
		advancedMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		editMenu.add(advancedMenu);
		editMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		menuBar.add(editMenu);
		
		viewMenu.add(new JMenuItem(Constants.VIEW_IN_READER)).addActionListener(menuHandler);
		viewMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		menuBar.add(viewMenu);
		
		JMenu preferences = new JMenu(Constants.PREFERENCES);
		if (My3DPDF.isRunningOnMAC) {
			preferences.add(autoStartReader);
			// Only on macOS is the stored AUTO_START_READER value loaded; elsewhere the item is
			// not added and keeps the true it was constructed with unless other code changes it.
			boolean selected = Settings.getBoolean("AUTO_START_READER", true);
			autoStartReader.setSelected(selected);
			autoStartReader.addChangeListener(this);
		}
		preferences.add(new JMenuItem(Constants.CHOOSE_TEMPLATE)).addActionListener(menuHandler);
		preferences.getPopupMenu().setLightWeightPopupEnabled(false);
		menuBar.add(preferences);

		JMenu help = new JMenu(Constants.HELP);
		help.add(new JMenuItem(Constants.MANUAL)).addActionListener(menuHandler);
		help.add(new JMenuItem(Constants.ABOUT)).addActionListener(menuHandler);
		help.getPopupMenu().setLightWeightPopupEnabled(false);
		menuBar.add(help);

		frame.setJMenuBar (menuBar);
		closed();
	}
	
	/**
	 * Acts only on the top-level menus, so setEnabled(true) also re-enables Edit and View even
	 * after closed() disabled them; the items inside keep their own states.
	 */
	public void setEnabled(boolean b)
	{
		int n = menuBar.getMenuCount();
		for (int j=0;j<n;j++) menuBar.getMenu(j).setEnabled(b);
	}

	/**
	 * pdf3D decides delete, property and layout editing and the Advanced menu; the remaining menus
	 * become available for any loaded document.
	 */
	public void loaded(boolean pdf3D)
	{
		importMenu.setEnabled(true);
		saveItem.setEnabled(true);
		viewMenu.setEnabled(true);
		closeItem.setEnabled(true);
		editMenu.setEnabled(true);

		deleteItem.setEnabled(pdf3D);
		editPropertiesItem.setEnabled(pdf3D);
		editLayoutItem.setEnabled(pdf3D);
		advancedMenu.setEnabled(pdf3D);

	}
	
	/**
	 * The delete, properties and layout items keep their last state but cannot be reached while
	 * the Edit menu is disabled.
	 */
	public void closed()
	{
		importMenu.setEnabled(false);
		saveItem.setEnabled(false);
		closeItem.setEnabled(false);
		advancedMenu.setEnabled(false);
		editMenu.setEnabled(false);
		viewMenu.setEnabled(false);
	}

	public MenuHandler getMenuHandler()
	{
		return menuHandler;
	}

	public void setUndoEnabled(boolean b)
	{
		undoItem.setEnabled(b);
	}

	public void setRedoEnabled(boolean b)
	{
		redoItem.setEnabled(b);
	}

	public void setUndoLabel(String undo)
	{
		// The new text also becomes the item's action command, which MenuHandler matches with
		// startsWith.
		undoItem.setLabel(undo);
	}

	public void setRedoLabel(String redo)
	{
		redoItem.setLabel(redo);
	}
	
	public boolean viewInReader()
	{
		// Reports the item's state on every platform, including those where the item is never
		// shown.
		return autoStartReader.getState();
	}

	public void stateChanged(ChangeEvent e)
	{
		// A ChangeListener fires on arming, pressing and rollover as well as on selection, so the
		// setting is written and saved on each such change, always with the current state.
		if (e.getSource()==autoStartReader)
		{
			Settings.putBoolean("AUTO_START_READER", autoStartReader.getState());
			Settings.save();
		}
	}
}
