/*
 * Modal dialog that edits viewer properties in four tabs, all sharing one ViewerPropertySerializer
 * owned by a PropertiesEditor. Apply makes each tab save its values into that object, works out
 * whether the 3D content must also change, and hands the result to the editor's save. Import loads
 * a second PDF with a separate PropertiesEditor and copies in only the keys that the tabs' editors
 * show, then rebuilds the tabs. The dialog's offset from the main window is stored in Settings and
 * restored next time.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;
import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * PDF properties editor dialog
 */

public class PropertiesEditorPane extends JDialog implements ActionListener {
	private int    width = 400;
    private int    height = 250;
    private PropertiesEditor editor;
    private ViewerPropertySerializer properties;
    
	private JTabbedPane tabbedPane;
	private JPanel      buttonPanel;
	private JButton     applyButton  = new JButton(Translator.get(null, "apply"));
	private JButton     importButton = new JButton(Translator.get(null, "import"));
	private JButton     cancelButton = new JButton(Translator.get(null, "cancel"));
	
	/**
	 * Hotspot values as they were when the dialog opened; applyChanges compares against them, so
	 * both properties must be present.
	 */
	private String hotspotColor, hotspotTransparency;

    public PropertiesEditorPane(PropertiesEditor editor,
                                ViewerPropertySerializer properties) {
	    
		Container contentPane = getContentPane();

        this.editor = editor;
        this.properties = properties;
        
        setTitle(Translator.get(getClass(), "props"));
        // The main window's position and size are used only when no saved offset exists.
        Point loc = My3DPDF.this_My3DPDF.getLocationOnScreen();
        Dimension dim = My3DPDF.this_My3DPDF.getSize();

        setModal(true);
        setSize(width, height);
        if (!restoreDialogPosition()) {
			// The dialog is centred horizontally and placed one third down: a 1000×850 parent
			// gives an offset of (300, 200).
			setLocation((int)(loc.x + (dim.getWidth() - width) / 2.0),
		                (int)(loc.y + (dim.getHeight() - height) / 3.0));
        }
        contentPane.setLayout(new BorderLayout());
          
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		addTabs();
		contentPane.add(tabbedPane, BorderLayout.CENTER); 
		
		buttonPanel = new JPanel();
		
		buttonPanel.setLayout(new GridLayout(1,3,30, 5));
		// The button order is reversed on platforms other than Windows.
		if (My3DPDF.isRunningOnWindows) {
			buttonPanel.add(importButton);
			buttonPanel.add(applyButton);
			buttonPanel.add(cancelButton);
		}
		else {	
		    buttonPanel.add(cancelButton);
		    buttonPanel.add(applyButton);
		    buttonPanel.add(importButton);
		}
		
		applyButton.addActionListener(this);
		importButton.addActionListener(this);
		cancelButton.addActionListener(this);
		  
		contentPane.add(buttonPanel, BorderLayout.SOUTH); 
		
		validate();
		hotspotColor        = properties.getProperty("HOTSPOT_COLOR");
		hotspotTransparency = properties.getProperty("HOTSPOT_TRANSPARENCY");
           
		setVisible(true);
		
		addWindowListener(new WindowAdapter(){
		
			public void windowClosing(WindowEvent e){
				saveDialogPosition();
			}
		
		});       
        
	}
 
    // Add all tabs
    private void addTabs() {
		// Every tab must be a PropertyPanel, because applyChanges and importProperties cast each
		// tab to that type.
		tabbedPane.addTab(Translator.get(getClass(), "menu"),    new MenuProperties(properties));
		tabbedPane.addTab(Translator.get(getClass(), "hotspot"), new HotspotProperties(properties));
		tabbedPane.addTab(Translator.get(getClass(), "popup"),   new PopupProperties(properties));
		tabbedPane.addTab(Translator.get(getClass(), "content_3D"),   new Content3DProperties(properties));
    }

    public void actionPerformed(ActionEvent e) {
        // Apply closes the dialog; import leaves it open so the imported values can be reviewed.
        if (e.getSource() == applyButton) {
        	applyChanges();
			setVisible(false);
        }
		if (e.getSource() == importButton) {
        	importProperties();
        }
		if (e.getSource() == cancelButton) {
            setVisible(false);
		}
    }

    /**
     * Apply changes.
     */ 
    private void applyChanges() {
		ProjectController project  = My3DPDF.this_My3DPDF.getProject();

		// Each panel's save writes its field values into the shared properties before they are
		// read back below.
		for (int j = 0; j < tabbedPane.getTabCount(); j++) {
			PropertyPanel panel = (PropertyPanel) tabbedPane.getComponentAt(j);
			panel.save();
		}
		String HOTSPOT_COLOR         = properties.getProperty("HOTSPOT_COLOR");
		String HOTSPOT_TRANSPARENCY  = properties.getProperty("HOTSPOT_TRANSPARENCY");
		// A changed hotspot colour or transparency forces a 3D content update and is stored on the
		// project.
		boolean needU3DChange = !hotspotColor.equals(HOTSPOT_COLOR) ||
								!hotspotTransparency.equals(HOTSPOT_TRANSPARENCY);
		if (needU3DChange) {
			project.uiScriptName      = HOTSPOT_COLOR;
			project.runtimeScriptName = HOTSPOT_TRANSPARENCY;
		}
		// The orientation properties must parse as floats; any non-zero angle also forces a 3D
		// content update.
		project.ORI_THETA = Float.parseFloat(properties.getProperty("ORI_THETA"));
		project.ORI_PHI   = Float.parseFloat(properties.getProperty("ORI_PHI"));
		project.ORI_PSI   = Float.parseFloat(properties.getProperty("ORI_PSI"));
		if (project.ORI_THETA != 0 || project.ORI_PHI != 0 || project.ORI_PSI != 0)
			needU3DChange = true;
		// The measure unit passed here is written into the runtime script's MILLIMETER value.
		editor.save(needU3DChange, 
					properties.getProperty("MEASURE_TOOL_UNIT"));
		saveDialogPosition();
    }
    
    /**
     * Import properties from other PDF.
     */
    private void importProperties() {
    	// Get edit panel components
    	Vector components = new Vector();
    	// Editors are gathered before the tabs are rebuilt so that their property names choose the
    	// keys to import.
    	for (int j = 0; j < tabbedPane.getTabCount(); j++) {
			PropertyPanel panel = (PropertyPanel) tabbedPane.getComponentAt(j);
			Vector comps = panel.getComponentsVector();
			components.addAll(comps);
    	}
    	ProjectController project  = My3DPDF.this_My3DPDF.getProject();
    	File importUIPDF = project.getImportFile(Translator.get(getClass(), "importProps"), 
    									new String[] { "pdf" },
    									"PDF");
   		// A cancelled file chooser returns null and nothing changes.
   		if (importUIPDF == null) 
   			return;
    
    	// A separate editor on the chosen file leaves this dialog's properties untouched until the
    	// copy below.
    	PropertiesEditor propLoader = new PropertiesEditor(project, importUIPDF);
    	boolean ok = propLoader.load(this);
    	if (ok)
    		applyImportedProperties(propLoader.getProperties(), components);
    	toFront();
    
	}
    
    /**
     * Update editor properties
     */
    private void applyImportedProperties(ViewerPropertySerializer source, 
												Vector nameList) {
		// Only keys present in the imported file are copied; keys missing there keep their current
		// values.
		for (int j = 0; j < nameList.size(); j++) {
			String key = ((PropertyEditor) nameList.elementAt(j)).getPropertyName();
			String value = source.getProperty(key);
			if (value != null)
				properties.putProperty(key, value);
		}
		// The tabs are recreated so that every field shows the updated properties.
		tabbedPane.removeAll();
		addTabs();
		
        toFront();
        JOptionPane.showMessageDialog(this, 
						  Translator.get(getClass(), "imported"),
						  Translator.get(getClass(), "importedTitle"),
						  JOptionPane.INFORMATION_MESSAGE);
	}
    
    /**
     * save dialog offset from parent frame
     */
    void  saveDialogPosition() {
    	Point loc = getLocationOnScreen();
    	Point parentLoc = My3DPDF.this_My3DPDF.getLocationOnScreen();
    	// The offset is stored relative to the main window, so the dialog follows the window if it
    	// moves.
    	Settings.putInteger("PROP_DIALOG_X", loc.x - parentLoc.x);
    	Settings.putInteger("PROP_DIALOG_Y",  loc.y - parentLoc.y);
    	Settings.save();
    }
    
    // restore dialog position
    private boolean restoreDialogPosition() {
    	// Integer.MAX_VALUE marks a missing setting, and in that case the constructor's default
    	// placement is used.
    	int x = Settings.getInteger("PROP_DIALOG_X", Integer.MAX_VALUE);
    	int y = Settings.getInteger("PROP_DIALOG_Y", Integer.MAX_VALUE);
    	if (x == Integer.MAX_VALUE || y == Integer.MAX_VALUE)
    		return false;
    	Point parentLoc = My3DPDF.this_My3DPDF.getLocationOnScreen();
    	setLocation(parentLoc.x + x, parentLoc.y + y);
    	return true;
    }
}
