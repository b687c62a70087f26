/*
 * Modal dialog that collects import options for a converted VRML97 model and lets the user attach
 * alternate images or solid colors to its materials. The constructor builds the panels, fills the
 * material list from the model and restores the last options from ConfigStore. It then blocks in
 * setVisible until OK or Cancel hides the dialog. List selections decide which material buttons
 * are enabled, and the add and delete actions keep the list rows and the model's material
 * collection in step by index. OK pushes the options into the model and into ConfigStore, and
 * isCancelled reports whether that happened.
 */
package com.brivorio.compress.ui;

import com.brivorio.formats.vrml97.Vrml97Converter;
import com.brivorio.formats.vrml97.MaterialsCollector;
import com.brivorio.serialize.XMLSerializable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** dialog for setting up extra properties required to finish the content collection 
 */

public class ImportParamsDialog extends JDialog implements ActionListener, ListSelectionListener {
    
    /**
     * Property names under which the dialog's options are kept in ConfigStore between runs;
     * loadSettings and saveSettings must use the same keys.
     */
    private final String titleKey = "MODEL_TITLE";
    private final String copyrightKey = "MODEL_COPYRIGHT";
    private final String rescaleKey = "RESCALE";
    private final String dimensionKey = "DIMENSION";
    private final String aspectKey = "ASPECT";
    private final String unitKey = "UNIT";
    private final String smoothingGroupsKey = "SMOOTHING_GROUPS";
    private final String selfIlluminatedKey = "SELF_ILLUMINATED";
    
    private vSpaceTexture owner;
    
    private Vrml97Converter model;
    
    private JPanel metaPanel = new JPanel();
    private JPanel texturePanel = new JPanel();
    private JPanel materialsPanel = new JPanel();
    private JPanel preprocessPanel = new JPanel();
    private JButton addImageButton = new JButton("Add Alternate Image");
    private JButton addColorButton = new JButton("Add Alternate Solid Color");
    private JButton deleteButton = new JButton("Delete");
    private JButton preprocessSettingsButton = new JButton("Preprocessor Settings");
    JCheckBox preprocessCheckBox = new JCheckBox("Image Preprocessing", true);
    private JList materialList;
    private DefaultListModel materialListModel;
    private Vector materials;
    /**
     * Row of the material that the add and delete actions work on; it stays -1 until valueChanged
     * has run, and actionPerformed ignores material actions while it is negative.
     */
    private int selectedIndex = -1;
    
    private JPanel centerPanel = new JPanel();
    private JPanel northPanel = new JPanel();
    private JPanel optionsWrapperPanel = new JPanel();
    
    private JPanel aspectPanel = new JPanel();
    
    private Border optionsBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Options");
    private Border metaBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Meta-Information");
    private Border lightsBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Additional Lights");
    private Border textureOptionsBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Options");
    private Border materialsBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Additional Materials");

    private Border aspectBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "View Aspect and Scale");

    private Border preprocessBorder = 
          BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Image Preprocessing");
    
    private JButton okButton = new JButton("OK");
    private JButton cancelButton = new JButton("Cancel");
    private JPanel buttonPanel = new JPanel();
    
    /**
     * Starts true and is cleared only by the OK button, so isCancelled answers true for Cancel,
     * for closing the window and for declining the no-textures prompt.
     */
    private boolean confirmed = true;
    
    /** Model Title and Copyright */
    private JTextField titleField = new JTextField(80);
    private JTextField copyrightField = new JTextField(80);
    
    private String[] aspectChoices = { "Square", "Portrait", "Landscape" };
    private JComboBox aspectBox = new JComboBox(aspectChoices);
    private JTextField unitField = new JTextField(6);
    
    private JCheckBox smoothingGroupsCheckBox = new JCheckBox("Generate Smoothing Groups from Normals", false);
    private JCheckBox selfIlluminatedCheckBox = new JCheckBox("Self-Illuminated Textures", true);
    
    private JFileChooser fileChooser = null;
    
    /**
     * Non-empty URLs of the model's own materials, gathered by initMaterialList; its size decides
     * whether the no-textures prompt appears, and it is handed to the preprocessor dialog.
     */
    private Vector imageUrls = new Vector();
    
    public ImagePreprocDialog imagePreprocessorParams;
    
    /** Create new parameters dialog */
    public ImportParamsDialog(vSpaceTexture owner, Vrml97Converter model)  {
        this.owner = owner;
        this.model = model;
        setModal(true);
        setTitle("VRML97 Import Parameters");
        setResizable(false);
        int w = 500;
        int h = 500;
        setSize(w, h);
        // Centers the dialog over the owner; for example, an owner at x=100 that is 1200 wide
        // gives 100+(1200-500)/2 = 450.
        setLocation(owner.getLocation().x+(owner.getWidth()-w)/2, owner.getLocation().y+(owner.getHeight()-h)/2);
               
        Container cp = getContentPane(); 
        cp.setLayout(new BorderLayout());
        
        // meta panel
        metaPanel.setBorder(metaBorder);
        metaPanel.setLayout(new GridLayout(2, 2));
        metaPanel.add(new JLabel("Title_____________________________"));
        metaPanel.add(titleField);
        metaPanel.add(new JLabel("Copyright_________________________"));
        metaPanel.add(copyrightField);
        
        northPanel.setLayout(new BorderLayout());
        northPanel.add(metaPanel, BorderLayout.NORTH);
               
        aspectPanel.setBorder(aspectBorder);
        aspectPanel.add(new JLabel("View Aspect: "));
        aspectPanel.add(aspectBox);
        aspectPanel.add(new JLabel("    Model Unit: "));
        aspectPanel.add(unitField);
        unitField.setText("1");
        aspectPanel.add(new JLabel("millimeters"));
        northPanel.add(aspectPanel, BorderLayout.SOUTH);
        
        cp.add(northPanel, BorderLayout.NORTH);
        
        // texture panel
        texturePanel.setBorder(textureOptionsBorder);
        texturePanel.add(smoothingGroupsCheckBox);
        texturePanel.add(selfIlluminatedCheckBox);
        // combine options panels
        optionsWrapperPanel.setLayout(new BorderLayout());
        optionsWrapperPanel.add(texturePanel, BorderLayout.NORTH);

        // image preprocessor panel
        preprocessPanel.setBorder(preprocessBorder);
        preprocessPanel.setLayout(new FlowLayout());
        preprocessPanel.add(preprocessCheckBox);
        preprocessPanel.add(preprocessSettingsButton);
        preprocessSettingsButton.addActionListener(this);

        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(optionsWrapperPanel, BorderLayout.NORTH);
              
        // materials panel
        materialsPanel.setBorder(materialsBorder);
        // Must run before the size check below, because this call is what fills imageUrls.
        initMaterialList();
        if (imageUrls.size() == 0) {
            int res = JOptionPane.showConfirmDialog(owner, "There are no texture images in the model.\nNothing to do with this model in vSpace Texture.\nDo you still want to continue?",
                "No texture images", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // Declining returns before the rest of the dialog is built or shown, leaving confirmed
            // true so the caller sees a cancel.
            if (res != JOptionPane.YES_OPTION) return;
            preprocessCheckBox.setSelected(false);
            preprocessCheckBox.setEnabled(false);
            preprocessSettingsButton.setEnabled(false);
            preprocessPanel.setEnabled(false);
        }
        centerPanel.add(materialsPanel, BorderLayout.CENTER);
        centerPanel.add(preprocessPanel, BorderLayout.SOUTH);
        cp.add(centerPanel, BorderLayout.CENTER);
               
        // buttons
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        cp.add(buttonPanel, BorderLayout.SOUTH);
        
        // Runs after every field exists, so stored values overwrite the defaults set above, such
        // as the unit of "1".
        loadSettings();
        
        validate();

        imagePreprocessorParams = new ImagePreprocDialog(owner, imageUrls);
        // The dialog is modal, so this call does not return until actionPerformed hides the
        // dialog; the constructor therefore finishes only after the user's choice.
        setVisible(true);        
        
    }
    
    /**
     * Builds the list with one row per material from the model, in the model's order, so list
     * index i names materials.elementAt(i); the delete button starts disabled until an alternate
     * row is selected.
     */
    private void initMaterialList() {
        materialList = new JList();
        materialList.setSelectedIndex(0);
        materialList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        materialList.getSelectionModel().addListSelectionListener(this);
        
        materials = model.getMaterials();
        materialListModel = new DefaultListModel();
        for (int i=0; i < materials.size(); i++) {
            MaterialEntry mat = (MaterialEntry) materials.elementAt(i);
            materialListModel.addElement(mat.getIDandURL());
            // Only non-empty URLs count as texture images.
            if (!mat.getURL().equals("")) imageUrls.add(mat.getURL());
        }
        
        materialList.setModel(materialListModel);
        
        JScrollPane scrollPane = new JScrollPane(materialList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.validate();
        
        JPanel buttons = new JPanel();
        buttons.setLayout(new GridLayout(3, 1));
        buttons.add(addImageButton);
        addImageButton.addActionListener(this);
        buttons.add(addColorButton);
        addColorButton.addActionListener(this);
        buttons.add(deleteButton);
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(this);
        
        materialsPanel.add(scrollPane);
        materialsPanel.add(buttons);
    }
    
    /**
     * Endpoints of the previous selection event, used by valueChanged to tell the old row from the
     * new one.
     */
    private int lastFirstIndex = 0;
    private int lastLastIndex = 0;
    
    /**
     * A single-selection list reports the changed range as a first and last index that cover both
     * the old and the new row, so the code picks the endpoint that is new. After an event (0,2)
     * that selected row 2, clicking row 5 gives (2,5); 2 matches the previous last index, so row 5
     * is chosen. Clicking row 1 next gives (1,5); 1 matches neither previous endpoint, so row 1 is
     * chosen. A repeat of the same range switches to whichever endpoint is not the current
     * selection.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return;
        if ((lastFirstIndex == e.getFirstIndex()) && (lastLastIndex == e.getLastIndex())) {
            if (e.getFirstIndex() != selectedIndex)
                selectedIndex = e.getFirstIndex();
            else
                selectedIndex = e.getLastIndex();
        } else {
            if ((e.getFirstIndex() != lastFirstIndex) && (e.getFirstIndex() != lastLastIndex))
                selectedIndex = e.getFirstIndex();
            else
                selectedIndex = e.getLastIndex();
        }
        lastFirstIndex = e.getFirstIndex();
        lastLastIndex = e.getLastIndex();
        materials = model.getMaterials();
        // Alternate entries can only be deleted and original materials can only receive
        // alternates, so the buttons are switched as a pair.
        boolean alt = ((MaterialEntry) materials.elementAt(selectedIndex)).isAlternate();
        addImageButton.setEnabled(!alt);
        addColorButton.setEnabled(!alt);
        deleteButton.setEnabled(alt);
        
    }
    
        
    /**
     * Fields whose key is unset keep their current values; the two check boxes fall back to
     * unchecked when unset.
     */
    private void loadSettings() {
        /** load stored values */
        String value;
        
        value = ConfigStore.getString(titleKey);
        if (value != null) titleField.setText(value);
        
        value = ConfigStore.getString(copyrightKey);
        if (value != null) copyrightField.setText(value);
        
        value = ConfigStore.getString(aspectKey);
        if (value != null) aspectBox.setSelectedItem(value);
        
        value = ConfigStore.getString(unitKey);
        if (value != null) unitField.setText(value);
        
        smoothingGroupsCheckBox.setSelected(ConfigStore.getBoolean(smoothingGroupsKey));
        selfIlluminatedCheckBox.setSelected(ConfigStore.getBoolean(selfIlluminatedKey));
    }
    
    /**
     * Stores into ConfigStore's in-memory table only; the values reach disk once
     * ConfigStore.save() is called.
     */
    private void saveSettings() {
        ConfigStore.putString(titleKey, titleField.getText());
        ConfigStore.putString(copyrightKey, copyrightField.getText());
        ConfigStore.putString(aspectKey, (String) aspectBox.getSelectedItem());
        ConfigStore.putString(unitKey, unitField.getText());
        
        ConfigStore.putBoolean(smoothingGroupsKey, smoothingGroupsCheckBox.isSelected());
        ConfigStore.putBoolean(selfIlluminatedKey, selfIlluminatedCheckBox.isSelected());
    }
        
    /**
     * OK, Cancel and the preprocessor settings button return early; every other source is one of
     * the material buttons, which act on the selected row.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            confirmed = false;
            applySettingsToModel();
            saveSettings();
            setVisible(false);
            return;
        } else if (e.getSource() == cancelButton) {
            setVisible(false);
            return;
        } else if (e.getSource() == preprocessSettingsButton) {
            imagePreprocessorParams.setVisible(true);
            return;
        } 
        // Reloaded from the model so that lookups by selectedIndex see any entries added or
        // removed since the last action.
        materials = model.getMaterials();
        if (selectedIndex < 0) return;
        MaterialEntry mat = (MaterialEntry) materials.elementAt(selectedIndex);
        if (e.getSource() == addImageButton) 
            addAlternateImage(mat);
        if (e.getSource() == addColorButton) 
            addAlternateColor(mat);
        if (e.getSource() == deleteButton) {
            materialListModel.remove(selectedIndex);
            // Moves the selection to the row above, which for an alternate row is its original
            // material or an earlier alternate.
            selectedIndex--;
            model.getMaterialsCollector().remove(mat);
            deleteButton.setEnabled(false);
        }
    }
    
    private File lastDirectory = null;
    
    /**
     * The chooser is created once and reused, so its filter and folder persist across clicks; its
     * first start folder is the stored VRML_DIR, or OPEN_DIR when that is unset.
     */
    private void addAlternateImage(MaterialEntry mat) {
        String url = "";
        String[] urls = null;
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            
            ExtensionFileFilter filter = new ExtensionFileFilter();
            filter.addExtension("jpg");
            filter.addExtension("png");
            filter.addExtension("gif");
            filter.setDescription("Pick an Alternate Image ");
            fileChooser.setFileFilter(filter);
            fileChooser.setMultiSelectionEnabled(true);
            if (lastDirectory == null) {
                String VRML_DIR = ConfigStore.getString("VRML_DIR");
                if (VRML_DIR == null)
                    lastDirectory = new File(ConfigStore.getString("OPEN_DIR"));
                else
                    lastDirectory = new File(VRML_DIR);
            }                                                    
            fileChooser.setCurrentDirectory(lastDirectory);
        }
        int returnVal = fileChooser.showOpenDialog(this);
        // Only an explicit cancel stops here; the chosen files are then turned into canonical
        // paths, and any failure aborts without adding anything.
        if (returnVal == JFileChooser.CANCEL_OPTION) return;
        try {
            File[] files = fileChooser.getSelectedFiles();
            urls = new String[files.length];
            for (int i=0; i < files.length; i++)
                urls[i] = files[i].getCanonicalPath();
        } catch (IOException e) {
           JOptionPane.showMessageDialog(this, "IO Error while reading image " + url,
                                         "IO Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        lastDirectory = fileChooser.getCurrentDirectory(); 
        for (int i=0; i < urls.length; i++) {
            String fn = MaterialsCollector.fileName(urls[i]);
        
            // File names are compared case-insensitively with every existing material URL; a clash
            // stops the loop, so files already handled in this call stay added and later ones are
            // skipped.
            for (int j=0; j < materials.size(); j++) {
                if (((MaterialEntry) materials.elementAt(j)).getURL().equalsIgnoreCase(fn)) {
                   JOptionPane.showMessageDialog(this, "Duplicate image name " + fn + ".\nPlease rename the image and try again." ,
                                         "Duplicate Image Name", JOptionPane.ERROR_MESSAGE);
                   return;
               }
            }
            // Each new entry goes in at selectedIndex+1, the same position used for its list row,
            // so picking a.jpg and b.jpg in one go leaves the rows ordered material, b.jpg, a.jpg.
            MaterialEntry altMat1 = model.getMaterialsCollector().getEmptyMaterial(mat, selectedIndex+1);
            altMat1.setURL(urls[i]);
            materialListModel.add(selectedIndex+1, "    " + altMat1.getIDandURL());
        }
        
    }
    
    private void addAlternateColor(MaterialEntry mat) {
        Color select = JColorChooser.showDialog(this, "Pick a Color" , Color.white);
        // color chooser was cancelled
        if (select == null) return;
        // getRGB packs alpha into the top byte; the mask keeps only red, green and blue, so white
        // 0xffffffff becomes ffffff. The hex text has no leading zeros, so pure blue is stored as
        // "ff".
        int rgb = select.getRGB();
        rgb &= 0x00ffffff;
        MaterialEntry altMat1 = model.getMaterialsCollector().getEmptyMaterial(mat, selectedIndex+1);
        altMat1.setDiffuseColor(Long.toHexString(rgb));
        materialListModel.add(selectedIndex+1, "    " + altMat1.getIDandURL());
    }
    
    
    private void applySettingsToModel() {
        
        if (!titleField.getText().trim().equals(""))
            model.setTitle(titleField.getText());
        
        if (!copyrightField.getText().trim().equals(""))
            model.setCopyright(copyrightField.getText());
        
        model.setAspect((String) aspectBox.getSelectedItem());
        
        model.setUnit(unitField.getText());
        model.setGenerateSmoothingGroups(smoothingGroupsCheckBox.isSelected());
        model.setSelfIlluminated(selfIlluminatedCheckBox.isSelected());
        
        String value = "";
    
    }
    
    /**
     * True unless OK was pressed.
     */
    public boolean isCancelled() {
        return confirmed;
    }
    
}
