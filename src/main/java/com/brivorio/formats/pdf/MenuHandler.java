/*
 * Dispatches menu commands by their action command string to the project controller, the main
 * frame or the platform shell. Commands containing a path open that file after clearing the undo
 * history. Other commands go through a chain of independent checks against the Constants names
 * rather than an else-if chain, so every check that matches runs.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class MenuHandler implements ActionListener
{
	ProjectController project;
	My3DPDF frame;

	public MenuHandler(My3DPDF frame)
	{
		this.frame = frame;
		this.project = frame.project;
	}
		
	public void actionPerformed(ActionEvent e)
	{
		// The frame is reread from the static My3DPDF instance on every event, while project stays
		// the controller captured at construction.
		frame = My3DPDF.this_My3DPDF;	
		String command = e.getActionCommand();
		
		// Recent-file entries carry a path as their command
		if (command.indexOf(File.separator)!=-1) {
			UndoHistory.clear();
			project.openFile(command, true);
			return;
		}

		// startsWith still matches after the undo or redo item is relabelled, since Swing uses an
		// item's text as its action command, provided the new text begins with the constant.
		if (command.startsWith(Constants.UNDO)) project.undo();
		if (command.startsWith(Constants.REDO)) project.redo();

		if (command.equals(Constants.EXIT)) project.exit(false);
		
		if (command.equals(Constants.OPEN)) {
			// The menu stays disabled while the open and the first page view run, and is enabled
			// again afterwards.
			frame.menu.setEnabled(false);
			UndoHistory.clear();
			project.open();
			if (project.currentPDF!=null)
				project.viewPDF(project.currentPDF,1);
			frame.menu.setEnabled(true);
		}

		if (command.equals(Constants.NEW)) project.newDocument();
		
		if (command.equals(Constants.IMPORT_PDF)) {
			frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			project.invokeImport(Constants.IMPORT_PDF);
		}
	
		if (command.equals(Constants.IMPORT_U3D)) project.invokeImport(Constants.IMPORT_U3D);
		
		if (command.equals(Constants.IMPORT_VRML)) project.invokeImport(Constants.IMPORT_VRML);
	
		if (command.equals(Constants.IMPORT_DWF)) project.invokeImport(Constants.IMPORT_DWF);	
		
		if (command.equals(Constants.IMPORT_XMM)) project.invokeImport(Constants.IMPORT_XMM);	

		if (command.equals(Constants.EDIT_UI_PROPERTIES)) project.editProperties();

		if (command.equals(Constants.EDIT_UI_LAYOUT)) project.editUILayout();
		
		if (command.equals(Constants.EDIT_DOCUMENT_JS)) project.editJavaScript(0);

		if (command.equals(Constants.EDIT_RUNTIME_JS)) project.editJavaScript(1);
		
		if (command.equals(Constants.DELETE)) project.delete3D();

		if (command.equals(Constants.CLOSE)) project.close();
		
		if (command.equals(Constants.VIEW_IN_READER)) project.viewInReader(true);
		
		if (command.equals(Constants.SAVE)) {
			// Neither the wait cursor nor the disabled menu is restored in this method.
			frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			frame.menu.setEnabled(false);
			project.save();
		}
		
		if (command.equals(Constants.CHOOSE_TEMPLATE)) project.chooseTemplate();

		if (command.equals(Constants.MANUAL)) {
			// command is reused for the shell line, so the About check below cannot match after
			// this branch.
			command = "";

			try {
				// On Windows, cmd's start opens the file with its associated viewer; on macOS,
				// open -b picks the application by bundle identifier; the file name is resolved
				// against the working directory.
				if (My3DPDF.isRunningOnWindows) command = "cmd /c start Example_Manual.pdf";
				else if (My3DPDF.isRunningOnMAC) command = "open -b com.apple.Preview Example_Manual.pdf";
				Runtime.getRuntime().exec(command);
			}
			catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
		
		if (command.equals(Constants.ABOUT)) JOptionPane.showMessageDialog(frame,Constants.ABOUT_TEXT+"\nJava VM: "+Constants.RUN_TIME_ENV,Translator.get(getClass(),"about"),JOptionPane.INFORMATION_MESSAGE);
	}
}
