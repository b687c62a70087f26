/*
 * Lets the user pick an object id from the project's object tree, then step through the images
 * that object's triangles are textured with, one image at a time. The combo is filled once from
 * the master model's nested object list. Find, or a selection in the combo, scans the scene
 * runtime's objects, gathers the distinct image ids and shows the first one. Next and Prev move an
 * index through that list, and each image shown forces the owner's mesh view on. Cancel, or a
 * search that finds no images, puts the mesh view back to the recorded setting.
 */
package com.brivorio.compress.ui;

import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FindImageDialog extends JDialog implements ActionListener {
  private vSpaceTexture owner;
  /**
   * Object ids in depth-first order, each parent before its children; the combo is built on this
   * vector before it is filled.
   */
  private Vector objectIds = new Vector();
  /**
   * Distinct image ids found for the active object, in the order their triangles are met; rebuilt
   * on each search.
   */
  private Vector imageIds;

  private JComboBox objectCombo = new JComboBox(objectIds);
  private JPanel topPanel = new JPanel();
  private JPanel bottomPanel = new JPanel();
  private Border titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Select Object");
  private JButton findButton = new JButton("Find");
  private JButton nextButton = new JButton("Next");
  private JButton prevButton = new JButton("Prev.");
  private JButton cancelButton = new JButton("Cancel");

  private MaterialRuntime[] materials;
  private ImagesModel images;
  /**
   * Mesh-view state that cancel restores.
   */
  private boolean previousViewMesh;
  private String activeObjectId;
  /**
   * Position in imageIds of the image shown; the Next and Prev handlers keep it within 0 to
   * size-1.
   */
  private int imageIndex;
  private String selectedObjectId;

  public FindImageDialog(vSpaceTexture parent) {
    // Set up a non-modal dialog and its Swing components
    owner = parent;
    setModal(false);
    setTitle("Find images the object is mapped to");
    setResizable(false);
    setSize(280, 110);
    setLocation(200, 200);

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    topPanel.setLayout(new GridLayout(1, 2));
    topPanel.setBorder(titledBorder);
    topPanel.add(objectCombo);
    contentPane.add(topPanel, BorderLayout.NORTH);

    bottomPanel.add(findButton);
    bottomPanel.add(prevButton);
    bottomPanel.add(nextButton);
    bottomPanel.add(cancelButton);
    nextButton.setEnabled(false);
    prevButton.setEnabled(false);
    findButton.addActionListener(this);
    nextButton.addActionListener(this);
    prevButton.addActionListener(this);
    cancelButton.addActionListener(this);
    contentPane.add(bottomPanel, BorderLayout.SOUTH);

    // populate the object combo
    loadObjectList();
    objectCombo.addActionListener(this);
    setVisible(true);
  }

  /**
   * Records the mesh-view state after each show or hide, so cancel restores the state from when
   * the dialog was opened or last hidden.
   */
  public void setVisible(boolean b) {
    // save the previous viewMesh setting
    super.setVisible(b);
    previousViewMesh = owner.menus.viewMesh.isSelected();
  }

  private void loadObjectList() {
    MasterModel masterModel = owner.getProject().getMasterModel();
    ObjectsModel objects = masterModel.getObjects();
    addObjects(objects.getObject()); // Recursively collect the objects and their children

    for (int j = 0; j < objectIds.size(); j++) {
      String id = (String)objectIds.elementAt(j);
    }
  }

  /**
   * Resets the result list and scans every top-level runtime object for the selected id; materials
   * and images are fetched here because collectImages reads them.
   */
  public void getImagesList() {
    activeObjectId = selectedObjectId;
    imageIds = new Vector();
    MasterModel masterModel = owner.getProject().getMasterModel();
    images = masterModel.getImages();
    SceneRuntime sceneRuntime = masterModel.getSceneRuntime();
    ObjectRuntime[] objects = sceneRuntime.getObjects();
    materials = sceneRuntime.getMaterials();


    // recursively collect the images used by the selected object

    for (int j = 0; j < objects.length; j++) {
      collectImages(objects[j], selectedObjectId);
    }
  }

  /**
   * Walks the children before testing the node itself, so a match anywhere in a subtree is found.
   * Each match resets imageIndex to 0 and shows the first image. If no object has the id,
   * showImage is never reached and nothing changes on screen.
   */
  private void collectImages(ObjectRuntime object, String objectID) {
    if (object == null) {
      return;
    }

    ObjectRuntime[] children = object.children;
    if (children != null) {
      for (int j = 0; j < children.length; j++) {
        collectImages(children[j], objectID);
      }
    }
    if (object.id.equals(objectID) == false) {
      return;
    }

    // process this object's triangles and add their images to the imageIds list

    int[] tris = object.tris;
    if (tris == null) {
      return;
    }
    // Each triangle takes four ints, the fourth being a material index; for example tris {0,1,2,5}
    // is one triangle using materials[5].
    for (int t = 0; t < tris.length; t += 4) {
      int mat = tris[t + 3];
      String id = materials[mat].image;
      // Skips triangles with no image, ids already listed, and images flagged as part of a
      // composite.
      if (id == null || imageIds.contains(id) || images.getImage(id).isInComposite()) {
        continue;
      }
      imageIds.add(id);
    }
    imageIndex = 0;
    showImage();
  }

  private void addObjects(Vector objects) {
    if (objects == null) {
      return;
    }
    for (int j = 0; j < objects.size(); j++) {
      ObjectModel object = (ObjectModel)objects.elementAt(j);
      objectIds.add(object.getID());
      addObjects(object.getObject()); // Recursively merge in object's children
    }
  }

  /**
   * With an empty list it closes the dialog, which restores the mesh view, and then tells the
   * user.
   */
  private void showImage() {
    if (imageIds.size() == 0) {
      cancel();
      JOptionPane.showMessageDialog(owner, "No images are mapped to this object");
      return;
    }
    String image = (String)imageIds.elementAt(imageIndex);
    owner.menus.viewMesh.setSelected(true);

    // pass the active object id to the owner before showing the image
    owner.lastFileName = activeObjectId;
    owner.thumbnails.click(image, null);
    // With 3 images, index 0 enables only Next and index 2 enables only Prev.
    nextButton.setEnabled(imageIndex < imageIds.size() - 1);
    prevButton.setEnabled(imageIndex > 0);
  }

  public void actionPerformed(ActionEvent e) {
    // Choosing an entry in the combo starts the same search as Find.
    if (e.getSource() == findButton || e.getSource() == objectCombo) {
      selectedObjectId = (String)objectCombo.getSelectedItem();
      if (selectedObjectId == null) {
        return;
      }
      new ThreadRunner(this, "getImagesList", -1);
    }

    if (e.getSource() == nextButton) {
      // The bounds checks keep the index in range even though the buttons are already disabled at
      // the ends.
      if (imageIndex < imageIds.size() - 1) {
        imageIndex++;
      }
      showImage();
    }
    if (e.getSource() == prevButton) {
      if (imageIndex > 0) {
        imageIndex--;
      }
      showImage();
    }
    if (e.getSource() == cancelButton) {
      cancel();
    }
  }

  private void cancel() {
    // Clears the object id that showImage hands to the owner.
    owner.lastFileName = null;
    owner.menus.viewMesh.setSelected(previousViewMesh); // restore mesh setting
    setVisible(false);
  }

  /**
   * Lets other classes in the package close the dialog with the same restore steps as Cancel.
   */
  static void cancelDialog(FindImageDialog  dialog) {
    dialog.cancel();
  }
}
