/*
 * Shows one model's compression settings as a single row: a name label and eight checkboxes, each
 * starting from the matching WebModel value. Every checkbox change goes through stateChanged,
 * which keeps 16 bit and alpha from both being on and then calls apply. apply copies every box
 * back into the model. When the parent texture has a project, apply also marks it changed, saves
 * it and refreshes the parent's status and thumbnail info. The three priority boxes share one
 * ButtonGroup and can be changed only for the wavelet compression type; alpha is disabled for
 * jpeg.
 */
package com.brivorio.compress.ui;

import com.brivorio.master.model.WebModel;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//========================================================================
//
//        CompressionOptionsPanel
//
//------------------------------------------------------------------------
public class CompressionOptionsPanel extends JPanel implements ChangeListener {
//------------------------------------------------------------------------

private vSpaceTexture texture;

private WebModel model;

private JCheckBox bit16Box;
private JCheckBox alphaBox;
private JCheckBox ditherBox;
private JCheckBox blurBox;
private JCheckBox mipmapBox;
private JCheckBox normalPriorityBox;
private JCheckBox highPriorityBox;
private JCheckBox highestPriorityBox;
/**
 * Holds the three priority boxes so that at most one of them is selected at a time.
 */
private ButtonGroup priorityGroup = new ButtonGroup();

/** **********************************************************************
* Instantiates an options panel.
* <p>The options panel is a horizontal strip.
* It includes checkboxes and the image name.
* @param parent	Parent GUI component
* @param imageName	Image name
* @param webModel	WebModel
************************************************************************/
//------------------------------------------------------------------------
public CompressionOptionsPanel(vSpaceTexture parent, String imageName, WebModel webModel) {
//------------------------------------------------------------------------

  texture = parent;

  model = webModel;

  setPreferredSize(new Dimension(1000, 30));

  // With the row count fixed at one, GridLayout works out the column count from the number of
  // children, so the label and eight boxes get nine equal cells across the strip.
  setLayout(new GridLayout(1, 7));

  // checkboxes

  setBorder(BorderFactory.createLoweredBevelBorder());

  add(new JLabel(imageName));

  // Ticked only for a bit depth of exactly 16; apply writes an unticked box back as 32.
  bit16Box = new JCheckBox("16 bit", webModel.getBitDepth() == 16);

  add(bit16Box);

  alphaBox = new JCheckBox("Use Alpha", webModel.getUseAlpha());

  add(alphaBox);

  if (webModel.getCompressionType().equals("jpeg")) alphaBox.setEnabled(false);

  ditherBox = new JCheckBox("Dither", webModel.getDither());

  add(ditherBox);

  blurBox = new JCheckBox("Blur", webModel.getBlur());

  add(blurBox);

  mipmapBox = new JCheckBox("Mipmap", webModel.getMipmap());

  add(mipmapBox);

  normalPriorityBox = new JCheckBox("Normal Priority", webModel.getPriority() == 0);

  add(normalPriorityBox);

  priorityGroup.add(normalPriorityBox);

  if (!webModel.getCompressionType().equals("wavelet")) normalPriorityBox.setEnabled(false);

  highPriorityBox = new JCheckBox("High Priority", webModel.getPriority() == 1);

  add(highPriorityBox);

  priorityGroup.add(highPriorityBox);

  if (!webModel.getCompressionType().equals("wavelet")) highPriorityBox.setEnabled(false);

  // Any stored priority of 2 or more ticks this box, and apply writes it back as 2, so a stored 5
  // becomes 2 after the next change.
  highestPriorityBox = new JCheckBox("Highest Priority", webModel.getPriority() >= 2);

  add(highestPriorityBox);

  priorityGroup.add(highestPriorityBox);

  if (!webModel.getCompressionType().equals("wavelet")) highestPriorityBox.setEnabled(false);

  // add listener

  bit16Box.addChangeListener(this);

  // Listeners are attached only after all initial ticks are set, so building the panel does not
  // trigger apply or a save. Swing also sends ChangeEvents for pressed, armed and rollover
  // changes, so apply can run several times for one click.
  alphaBox.addChangeListener(this);

  ditherBox.addChangeListener(this);

  blurBox.addChangeListener(this);

  mipmapBox.addChangeListener(this);

  normalPriorityBox.addChangeListener(this);

  highPriorityBox.addChangeListener(this);

  highestPriorityBox.addChangeListener(this);

}  // end CompressionOptionsPanel

/** **********************************************************************
* Processes checkbox state change.
* @param e	Checkbox event
************************************************************************/
//------------------------------------------------------------------------
public void stateChanged(ChangeEvent e) {
//------------------------------------------------------------------------

  // 16 bit and alpha are mutually exclusive

  if (e.getSource() == alphaBox && alphaBox.isSelected()) bit16Box.setSelected(false);

  // Together with the alpha rule above, alpha always wins: ticking 16 bit while alpha is on clears
  // it again at once, and ticking alpha clears 16 bit. Each setSelected fires another
  // stateChanged, which runs apply again.
  if (e.getSource() == bit16Box && alphaBox.isSelected()) bit16Box.setSelected(false);

  // apply the change

  apply();

}  // stateChanged

/** **********************************************************************
* Applies the checkbox options to the data model.
************************************************************************/
//------------------------------------------------------------------------
public void apply() {
//------------------------------------------------------------------------

  // transfer options into the model

  model.setBitDepth(bit16Box.isSelected() ? 16 : 32);

  model.setUseAlpha(alphaBox.isSelected());

  model.setDither(ditherBox.isSelected());

  model.setBlur(blurBox.isSelected());

  model.setMipmap(mipmapBox.isSelected());

  // Stays 0 for Normal Priority and when no priority box is ticked; Highest is tested last, so it
  // would override High.
  int pr = 0;

  if (highPriorityBox.isSelected()) pr = 1;

  if (highestPriorityBox.isSelected()) pr = 2;

  model.setPriority(pr);

  // set dirty flag

  ProjectManager project = texture.getProject();
  
  // Without a project the model still holds the new values, but nothing is marked changed, saved
  // or refreshed.
  if (project == null) return;

  project.setChanged(true);

  // save the model

  project.save();

  // refresh the status label

  texture.showStatus();

  // refresh thumbnail labels

  texture.thumbnails.updateInfo();

}  // apply

}  // end CompressionOptionsPanel
