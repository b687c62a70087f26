/*
 * Asks which page to import into and how, offering an optional page chooser and three mutually
 * exclusive modes (exact, automatic, manual, stored as 0, 1 and 2). The constructor restores the
 * last mode from Settings. ok() writes the choice under both IMPORT_MODE_PROP and
 * IMPORT_MODE_LAST, hides the dialog, then reads the mode back to pick a path: mode 0 calls the
 * project controller's doImport, and any other mode brings the frame forward and starts editing on
 * the chosen page. Cancel only re-enables the frame's menu and hides the dialog.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportDialog extends JDialog implements ActionListener
{
	private int width = 240;
	private int height = 180;
	/**
	 * Mode assumed when nothing is stored: 1, automatic.
	 */
	private int defaultIndex = 1;
	public static final String IMPORT_MODE_PROP = "IMPORT_MODE";
	public static final String IMPORT_MODE_LAST = "IMPORT_MODE_LAST";
	private My3DPDF pdfFrame;
	private ProjectController projectController;
	private JPanel buttonPanel = new JPanel();
	private JButton okButton = new JButton(Translator.get(null,"ok"));
	private JButton cancelButton = new JButton(Translator.get(null,"cancel"));
	ButtonGroup buttonGroup = new ButtonGroup();
	private JCheckBox exactCheckBox = new JCheckBox(Translator.get(getClass(),"exact"), false);
	private JCheckBox automaticCheckBox = new JCheckBox(Translator.get(getClass(),"automatic"), false);
	private JCheckBox manualCheckBox = new JCheckBox(Translator.get(getClass(),"manual"), false);
	private JComboBox pageComboBox;
	private int pageCount = 1;
	
	public ImportDialog(My3DPDF frame, ProjectController projectController, boolean noExactMatch)
	{
		Container contentPane = getContentPane();
		pdfFrame = frame;
		this.projectController = projectController;
		// Five rows hold the page chooser, three mode boxes and the button panel; with a single
		// page only four rows are added.
		contentPane.setLayout(new GridLayout(5,1));
		Dimension dim = frame.getSize();
		Point loc = frame.getLocationOnScreen();
		setSize(width,height);
		// Centers the dialog horizontally and a third of the way down: an 800x600 frame at
		// (100,50) gives x = 100+(800-240)/2 = 380 and y = 50+(600-180)/3 = 190.
		setLocation ((int)(loc.x+(dim.getWidth()-width)/2), (int)(loc.y+(dim.getHeight()-height)/3));
		setTitle(Translator.get(getClass(),"title"));
		pageCount = frame.acrobatPanel.getNumberOfPages();
		if (pageCount>1) {
			Vector list = new Vector();
			// Entry j holds page j, so selected index 0 means page 1 in ok().
			for (int j=1;j<=pageCount;j++) list.add(new Integer(j));
			pageComboBox = new JComboBox(list);
			JPanel pageNo = new JPanel();
			pageNo.setLayout(new BorderLayout());
			pageNo.add(new JLabel(Translator.get(getClass(),"pageNo")),BorderLayout.WEST);
			pageNo.add(pageComboBox,BorderLayout.CENTER);
			contentPane.add(pageNo);
		}
		buttonGroup.add(exactCheckBox);
		buttonGroup.add(automaticCheckBox);
		buttonGroup.add(manualCheckBox);
		
		// A stored value other than 0, 1 or 2 leaves no box selected.
		int impMode = Settings.getInteger(IMPORT_MODE_LAST, defaultIndex);
		exactCheckBox.setSelected(impMode==0);
		automaticCheckBox.setSelected(impMode==1);
		manualCheckBox.setSelected(impMode==2);

		if (noExactMatch) {
			exactCheckBox.setEnabled(false);
			// Selecting automatic inside the button group deselects exact, so a remembered exact
			// mode falls back to automatic.
			if (exactCheckBox.isSelected()) automaticCheckBox.setSelected(true);
		}

		if (My3DPDF.isRunningOnWindows) {
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
		}
		else {
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
		}

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		contentPane.add(exactCheckBox);
		contentPane.add(automaticCheckBox);
		contentPane.add(manualCheckBox);
		contentPane.add(buttonPanel);
		validate();
	}
	
	public void ok()
	{
		if (exactCheckBox.isSelected())
		{	
			Settings.putInteger(IMPORT_MODE_PROP, 0);
			Settings.putInteger(IMPORT_MODE_LAST, 0);
		}
		if (automaticCheckBox.isSelected())
		{
			Settings.putInteger(IMPORT_MODE_PROP, 1);
			Settings.putInteger(IMPORT_MODE_LAST, 1);
		}
		if (manualCheckBox.isSelected())
		{	
			Settings.putInteger(IMPORT_MODE_PROP, 2);
			Settings.putInteger(IMPORT_MODE_LAST, 2);
		}
		setVisible(false);
		int pageNo = 1;
		if (pageCount>1)
			pageNo = pageComboBox.getSelectedIndex()+1;
		
		// Read back from Settings instead of from the boxes, so if none was selected, the earlier
		// stored mode or the default 1 decides.
		int mode = Settings.getInteger(IMPORT_MODE_PROP,defaultIndex);
		if (mode!=0)	
		{
			pdfFrame.toFront();
			pdfFrame.acrobatPanel.initiateEditing(pageNo);
		}
		else
			projectController.doImport(pageNo,false);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==okButton) ok();
		if (e.getSource()==cancelButton) {
			pdfFrame.menu.setEnabled(true);
			setVisible(false);
		}
	}	
}
