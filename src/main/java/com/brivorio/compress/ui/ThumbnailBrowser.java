/*
 * Builds and manages a vertical scrolling column of thumbnail panels, one per image, kept in
 * thumbnailsByName under the upper-cased image name. A click either opens the image as the current
 * texture or, when the current texture is a composite and the edit-composite menu item is
 * selected, checks the image and stores it in the pending fields. compositeThread then adds it to
 * the composite, rebuilds the composite image, saves it as PNG with its thumbnail and refreshes
 * the composite's thumbnail. recreateComposite reuses those pending fields with no image to
 * rebuild at another TPI or scale. Other members reorder, colour and enable thumbnails, create and
 * delete composites, and store the scroll position in ConfigStore.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.CompositeImage;
import com.brivorio.compress.image.CodecConstants;
import com.brivorio.compress.image.TextureSizeEstimator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;
import com.keypoint.PngEncoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * Runnable only through run, which clicks through the thumbnails one after another.
 */
public class ThumbnailBrowser implements Runnable {

   /**
    * Used as both the unit and the block increment of the vertical scroll bar, so one wheel step
    * and one page step move the view by the same 30 pixels.
    */
   private int scrollIncrement = 30;
   /**Background color of the thumbnail if the image is marked as incomposable*/
   private Color incomposableColor = new Color(0xE9, 0xE9, 0x88);
   private Color compositeColor = new Color(0xE8, 0xE8, 0xE8);

   /**
    * Placeholder held in selectedName until a standard image is clicked.
    */
   private final String unknownValue = "N/A";

   /**Name of the selected image*/
   private String selectedName = unknownValue;
   /**
    * Vertical BoxLayout container that is the view of scrollPane; the sort methods empty it and
    * refill it in the new order.
    */
   private JPanel thumbnailPanel;
   /**
    * Owner window giving access to the project, the current texture, the menus, the status bar and
    * the main split pane.
    */
   private vSpaceTexture spaceTexture;

   /**
    * Replaced by setThumbnails, which also installs the new pane as the left side of the main
    * split.
    */
   private JScrollPane scrollPane;

   /**Map with upper-cased image names as keys and ThumbnailPanel as values*/
   private Hashtable thumbnailsByName;
   /**
    * Supplies thumbnail names, compression types and thumbnail bytes; null after the one-argument
    * constructor until setThumbnails provides one.
    */
   private ThumbnailManager thumbnailSource;
   /**Image Name to be added to the composite*/
   private String pendingImageName;
   /**
    * Thumbnail of the pending image, hidden after a successful rebuild; restoreThumbnail and
    * enableIncomposable also assign it while looping.
    */
   private ThumbnailPanel pendingThumbnail;
   /**
    * TPI handed to createComposite; set to 0 by a click when the composite is scale based.
    */
   private float pendingTpi;
   /**
    * Scale handed to createComposite; set to 0 by a click when the composite is TPI based.
    */
   private float pendingScale = 0.0f;

   /**
    * Most recently clicked thumbnail, reset at the start of the next click.
    */
   private ThumbnailPanel lastThumbnail;
   /**
    * Static, so the how-to hint is shown once per run across all browsers, not once per browser.
    */
   private static boolean compositeHintShown = false;

   /**
    * Create the browser without thumbnails
    */
   public ThumbnailBrowser(vSpaceTexture spaceTexture) {
      // Passes no thumbnail source, so the panel starts empty and updateInfo finds no keys.
      this(spaceTexture, null);
   }

   public ThumbnailBrowser(vSpaceTexture spaceTexture, ThumbnailManager thumbnails) {
      thumbnailsByName = new Hashtable();
      this.spaceTexture = spaceTexture;
      thumbnailSource = thumbnails;
      thumbnailPanel = new JPanel();
      thumbnailPanel.setLayout(new BoxLayout(thumbnailPanel, BoxLayout.Y_AXIS));

      if (thumbnails != null) {
         // The two arrays are read in parallel: thumbnail name i belongs to image name i, so
         // hashName must be at least as long as imageNames.
         String[] hashName = thumbnails.getThumbnailNames();
         String[] imageNames = thumbnails.getImageNames();

         for (int i = 0; i < imageNames.length; i++) {
            ThumbnailPanel thumbPanel = new ThumbnailPanel(this, thumbnails,
                  imageNames[i], hashName[i]);
            // Upper-cased keys make lookups case-insensitive; two names differing only in case
            // share one key, and the later panel replaces the earlier in the map.
            thumbnailsByName.put(imageNames[i].toUpperCase(), thumbPanel);
            thumbnailPanel.add(thumbPanel);
            thumbnailPanel.add(new JSeparator());
         }
      }

      // Fills each panel's info text; an image without project, master model or web model is
      // skipped.
      updateInfo();
      thumbnailPanel.validate();

      // This pane always shows the vertical bar, whereas the one built by setThumbnails shows it
      // only as needed.
      scrollPane = new JScrollPane(thumbnailPanel,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.getVerticalScrollBar().setBlockIncrement(scrollIncrement);
      scrollPane.getVerticalScrollBar().setUnitIncrement(scrollIncrement);
      scrollPane.add(thumbnailPanel);
      scrollPane.repaint();
   }

   public void repaint() {
      scrollPane.repaint();
   }

   /**
    * Sorts the upper-cased keys in natural String order, so A10 comes before A2, then re-adds only
    * the thumbnail panels in that order; panels hidden earlier stay hidden.
    */
   public void sortByName() {
      // Without a project the list is left unchanged.
      if (spaceTexture.getProject() == null) {
         return;
      }
      Vector res = new Vector();
      for (Enumeration e = thumbnailsByName.keys(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         res.add(key);
       }
      Object[] arr = res.toArray();
      Arrays.sort(arr);

      thumbnailPanel.removeAll();
      for (int i = 0; i < arr.length; i++) {
         ThumbnailPanel jp = (ThumbnailPanel) thumbnailsByName.get((String)arr[i]);
         thumbnailPanel.add(jp);
      }
      thumbnailPanel.validate();
   }

   /**
    * Computes one integer key per image from sortOption, sorts descending on it and re-adds the
    * thumbnails in that order. For type sorting the rank is composite 4, wavelet 3, lossless 2,
    * jpeg 1, anything else or no web model 0, so a jpeg, a composite and a wavelet image come out
    * composite, wavelet, jpeg.
    */
   public void sortBySize(String sortOption) {
      if (spaceTexture.getProject() == null) {
         return;
      }
      ImagesModel im = spaceTexture.getProject().getMasterModel().getImages();
      Vector res = new Vector();
      for (Enumeration e = thumbnailsByName.keys(); e.hasMoreElements();) {
         // imName is the upper-cased map key; the same key is used to fetch the panel after
         // sorting.
         String imName = (String)e.nextElement();
         ImageModel im1 = im.getImage(imName);
         float size = 1;
         if (im1.getWebModel() != null) {
            size = im1.getWebModel().getScale();
         }
         int imSize = 0;
         if (sortOption.equals("Sort by File Size")) {
            // An image without a web model counts as file size 0.
            imSize = im1.getWebModel() == null ? 0 : im1.getWebModel().getFilesize();
         } else if (sortOption.equals("Sort by Runtime Memory")) {
            // Same estimate that updateInfo shows divided by 1024 as kilobytes.
            imSize = TextureSizeEstimator.estimate(im1.getWebModel());
         } else if (im1.isComposite()) {
            imSize = 4;
         } else if (im1.getWebModel() == null) {
            imSize = 0;
         } else if (im1.getWebModel().getCompressionType().equals("wavelet")) {
            imSize = 3;
         } else if (im1.getWebModel().getCompressionType().equals("lossless")) {
            imSize = 2;
         } else if (im1.getWebModel().getCompressionType().equals("jpeg")) {
            imSize = 1;
         } else {//all other images
            imSize = 0;
         }
         res.add(new SortEntry(imName, imSize));
      }
      Object[] arr = res.toArray();
      /**Comparator sorts first by SortEntry.size in descendent order, then by
       * SortEntry.name if sizes are equal
       */
      if (sortOption.equals("Sort by Type and Name")) {
         // Descending by rank, then case-insensitive by name, so two jpeg images b.jpg and A.jpg
         // come out A.jpg then b.jpg.
         java.util.Arrays.sort(arr, new Comparator() {
            public int compare(Object a1, Object a2) {
               int res = 0;
               SortEntry e1 = (SortEntry)a1;
               SortEntry e2 = (SortEntry)a2;
               if (e1.size > e2.size) {
                  res = -1;
                  return res;
               } else if (e1.size == e2.size) {
                  return e1.name.compareToIgnoreCase(e2.name);
               }
               return 1;
            }
         });

      } else {
         // For file size and memory the order is descending by value; equal values compare as 0,
         // and Arrays.sort on objects is stable, so ties keep the Hashtable enumeration order.
         java.util.Arrays.sort(arr, new Comparator() {
            public int compare(Object a1, Object a2) {
               SortEntry e1 = (SortEntry)a1;
               SortEntry e2 = (SortEntry)a2;
               if (e1.size > e2.size) {
                  return -1;
               }
               if (e1.size == e2.size) {
                  return 0;
               }
               return 1;
            }
         });
      }

      thumbnailPanel.removeAll();
      for (int i = 0; i < arr.length; i++) {
         // The name in each entry came from the map keys, so every lookup finds its panel.
         ThumbnailPanel ib = (ThumbnailPanel) thumbnailsByName.get(((SortEntry) arr[i]).name);
         thumbnailPanel.add(ib);
      }
      thumbnailPanel.validate();
   }

   /**
    * Pairs a thumbnail key with its rank or size value for sorting.
    */
   private static class SortEntry {
      String name;
      int size;

      SortEntry(String n, int s) {
         name = n;
         size = s;
      }
   }

   /**
    * Set new set of thumbnails to show at the left pane
    */
   public void setThumbnails(ThumbnailManager thumbnails) {

      // All existing panels and the name map are discarded before the list is rebuilt from the new
      // source.
      thumbnailSource = thumbnails;
      thumbnailPanel.removeAll();
      thumbnailsByName.clear();

      // A fresh pane wraps the same thumbnailPanel and becomes the left side of the main split;
      // its minimum size limits how far the divider can squeeze it, to 160 by 100 pixels.
      scrollPane = new JScrollPane(thumbnailPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setMinimumSize(new Dimension(160, 100));
      scrollPane.getVerticalScrollBar().setBlockIncrement(scrollIncrement);
      scrollPane.getVerticalScrollBar().setUnitIncrement(scrollIncrement);

      spaceTexture.mainSplit.setLeftComponent(scrollPane);

      if (thumbnails != null) {
         String[] hashName = thumbnails.getThumbnailNames();
         String[] imageNames = thumbnails.getImageNames();
         thumbnails.getCompressionTypes();
         for (int i = 0; i < imageNames.length; i++) {
            ThumbnailPanel thumbPanel = new ThumbnailPanel(this, thumbnails,
                  imageNames[i], hashName[i]);
            thumbnailsByName.put(imageNames[i].toUpperCase(), thumbPanel);
            thumbnailPanel.add(thumbPanel);
            thumbnailPanel.repaint();
            // Images already aggregated into a composite are hidden and their panel is registered
            // with the project; restoreThumbnail shows them again when their composite is deleted.
            if (spaceTexture.getProject().isAggregated(imageNames[i])) {
//hide aggregated thumbnails from another composite images
               thumbPanel.setVisible(false);
               spaceTexture.getProject().setThumbnail(imageNames[i], thumbPanel);
            }
            // The incomposable check runs after the composite one, so its background wins if an
            // image is both.
            if (spaceTexture.getProject().isComposite(imageNames[i])) {
               setThumbnailColor(imageNames[i], Color.black, compositeColor);
            }
            if (spaceTexture.getProject().isIncomposable(imageNames[i])) {
               //paint thumbnail background for incomposable
               setThumbnailColor(imageNames[i], Color.black, incomposableColor);
            }
         }
      }

      // After rebuilding, the info texts, the layout and the stored scroll position (through
      // getViewport) are restored before the status line refreshes.
      updateInfo();
      thumbnailPanel.validate();
      getViewport();

      spaceTexture.showStatus();
   }

   public void updateInfo() {
//update assigned images
      for (Enumeration e = thumbnailsByName.keys(); e.hasMoreElements();) {
         String key = (String)e.nextElement();
         // Keys are already upper-cased, so this toUpperCase returns the same key.
         updateInfo(key, (ThumbnailPanel)thumbnailsByName.get(key . toUpperCase()));
      }
   }

   /**
    * Builds one info line, for example A.JPG: Compression=jpeg(auto) size=640x480 scale=1.0
    * tpi=0.0 filesize=20480 rt-memory=12.5K ALPHA, then recolours the name. Returns without
    * changes when project, master model or web model is missing.
    */
   public void updateInfo(String imageName, ThumbnailPanel imgBtn) {
      ProjectManager pm = spaceTexture.getProject();
      if (pm == null) {
         return;
      }
      MasterModel m = pm.getMasterModel();
      if (m == null)
      {
         return;
      }
      ImagesModel imgs = m.getImages();
      WebModel webModel = imgs.getWebModel(imageName);
      if (webModel == null) {
         return;
      }
      int w = webModel.getWidth();
      int h = webModel.getHeight();
      float scale = webModel.getScale();
      float tpi = webModel.getTPI();


      String compType = webModel.getCompressionType();
      if (webModel.isAutoCompressed()) {
         compType += "(auto)";
      }
      int fsize = webModel.getFilesize();
      String info = imageName + ": " + "Compression=" + compType + " size=" +
            w + "x" + h + " scale=" + scale + " tpi=" + tpi +
            " filesize=" + fsize;
      // Bytes to kilobytes, truncated to one decimal: 12850 bytes gives 12.548, times 10 is
      // 125.48, the cast makes 125, so 12.5K.
      float rtMemory = TextureSizeEstimator.estimate(webModel) / 1024f;
      rtMemory = (int) (rtMemory * 10) / 10f;
      info += " rt-memory=" + rtMemory + "K";
      ImageModel img = imgs.getImage(imageName);
      if (img.getType().equals("incomposable")) {
         info += " INCOMPOSABLE";
      }

      if (img.hasAlpha()) {
         info += " ALPHA";
      }

      // Tested after the auto suffix was appended, so an auto-compressed wavelet image, whose type
      // reads wavelet(auto), shows no channel count.
      if (compType.equals("wavelet")) {
         info += " chnl=" + webModel.getWaveletCompressionModel().getNChannels();
      }
      imgBtn.setInfo(info);
      // Sets the name colour from the compression state, replacing any colour set earlier for this
      // thumbnail.
      resetThumbnailColor(imageName);
   }

   /**
    * Synchronized together with compositeThread
    */
   public synchronized void click(String name, ThumbnailPanel imgBtn) {

      // no click if status bar displays an active thread
      if (spaceTexture.isBackgroundThreadActive()) {
         // An ignored click changes no state. Because click and compositeThread both lock this
         // browser, a click arriving while compositeThread runs elsewhere waits for it to finish.
         return;
      }

      // Undo the previous thumbnail's selection look before handling the new click.
      if (lastThumbnail != null) {
         lastThumbnail.reset();
      }
      // Composite-edit mode needs all three: a current texture, that it is a composite, and the
      // edit menu item selected; otherwise the click opens the image normally.
      if (spaceTexture.getCurrentTexture() != null &&
            // check if the current image is composite
            spaceTexture.getCurrentTexture().isComposite() &&
            // check if edit checkbox is checked
            spaceTexture.menus.editComposite.isSelected()) {
         // add the image to the composite
         // seemed to be a double click on the composite image: don't need to do aggregation
         if (spaceTexture.getCurrentTexture().getName().equals(name) ||
               spaceTexture.getProject().isComposite(name)) {
            // Each rejection shows a message and returns before any pending field is set, so no
            // rebuild starts.
            JOptionPane.showMessageDialog(spaceTexture,
                  "This image is a composite image.\n" +
                  "It can't be aggregated into another composite image");
            return;
         }

         if (spaceTexture.getProject().materialHasAlpha(name)) {
            JOptionPane.showMessageDialog(spaceTexture,
            "The material has Alpha attribute.\n"+
            "This image can't be aggregated into the composite image");
            return;
         }

         if (spaceTexture.getProject().hasAlphaChannel(name)) {
            JOptionPane.showMessageDialog(spaceTexture,
                  "This image has Alpha channel.\n" +
                  "It can't be aggregated into the composite image");
            return;
         }
         if (spaceTexture.getProject().isAggregated(name)) {
            JOptionPane.showMessageDialog(spaceTexture,
                  "This image has already been aggregated into the composite " +
                  "image");
            return;
         }
         // TPI of the clicked image; 0 means no triangles are mapped to it.
         float mytpi =
               spaceTexture.getProject().getMasterModel().getImages().getImage(name).
               getWebModel().getTPI();
         if (mytpi == 0 && spaceTexture.getCurrentTexture().getComposite().isTPIbased()) {
            JOptionPane.showMessageDialog(spaceTexture,
                  "This image has no triangles mapped to it.\n" +
                  "It can't be aggregated into the composite image");
            return;
         }

         // Stays 0 for scale-based composites, where no TPI comparison is made.
         float avTPI = 0;
         if (spaceTexture.getCurrentTexture().getComposite().isTPIbased()) {
            avTPI = spaceTexture.getCurrentTexture().getComposite().getAverageTPI();
            // A relative deviation above 25% asks for confirmation: with average 100 and image
            // 130, 30/100 = 0.3 asks; 120 gives 0.2 and passes silently. An average of 0 skips the
            // test and so avoids dividing by zero.
            if (avTPI != 0 && Math.abs(mytpi - avTPI) / avTPI > 0.25f) {
               int n = JOptionPane.showConfirmDialog(spaceTexture,
                     "Images aggregated into this composite have an average " +
                     avTPI + " TPI " +
                     "\nThis image " + mytpi + " TPI differs too much." +
                     "\nDo you still want to aggregate this image?",
                     "Different TPIs", JOptionPane.YES_NO_OPTION);
               if (n != JOptionPane.YES_OPTION) {
                  return;
               }
            }
         }
//composition is accepted
         pendingImageName = name;
         // From here the click is accepted; the pending fields carry the work to compositeThread.
         pendingThumbnail = imgBtn;

         lastThumbnail = imgBtn;
         if (spaceTexture.getCurrentTexture().getComposite().isTPIbased()) {
            // An average of 0 is taken as the first image, whose TPI is quartered, 200 becoming
            // 50; later images reuse the composite's own TPI so its resolution stays the same.
            if (avTPI == 0) {
               //first image in the composite: tpi should equal
               //one quart of the triangle related tpi
                pendingTpi = mytpi / 4;
             }  else {
                pendingTpi = spaceTexture.getCurrentTexture().getComposite().getTPI();
             }
             // The current texture gets the chosen TPI before the rebuild starts.
             spaceTexture.getCurrentTexture().updateTPI(pendingTpi);
             pendingScale = 0;
          } else {
             // Scale-based composites keep their current scale and pass TPI 0.
             pendingScale = spaceTexture.getCurrentTexture().getComposite().getScale();
             pendingTpi = 0;
          }
         // compositeThread is handed to ThreadRunner by name rather than called here;
         // recreateComposite with thread false calls it directly instead.
         new ThreadRunner(this, "compositeThread", 0, spaceTexture);
      } else { // do operation with standard image
        // Standard mode: the image becomes current, its name turns magenta and it is saved at once
        // as OPEN_IMAGE in ConfigStore.
        selectedName = name;
         spaceTexture.setCurrentTexture(name, null);
         spaceTexture.showStatus();
         setThumbnailColor(name, Color.magenta);
         ConfigStore.putString("OPEN_IMAGE", name);
         ConfigStore.save();
         // Callers may pass null; the panel is then looked up by name, and lastThumbnail stays
         // unchanged when none exists.
         if (imgBtn == null) {
          imgBtn = getThumbnail(name);
         }
         if (imgBtn != null) {
           lastThumbnail = imgBtn;
         }
      }
   }

   private ThumbnailPanel getThumbnail(String name) {
      // Case-insensitive through the upper-cased key; null when no thumbnail has that name.
      return (ThumbnailPanel) thumbnailsByName.get(name.toUpperCase());
   }

   public void recreateComposite() {
      // Rebuilds at the composite's current TPI and scale through ThreadRunner.
      recreateComposite(spaceTexture.getCurrentTexture().getComposite().getTPI(),
            spaceTexture.getCurrentTexture().getComposite().getScale());
   }

   public void recreateComposite(boolean thread) {
      recreateComposite(spaceTexture.getCurrentTexture().getComposite().getTPI(),
            spaceTexture.getCurrentTexture().getComposite().getScale(),
            thread);
   }

   /**
    * Just recreate composite image for the same set of images with another
    * tpi and scale
    */
   public void recreateComposite(float tpi, float scale) {
      recreateComposite(tpi, scale, true);
   }

   public void recreateComposite(float tpi, float scale, boolean thread) {
//recreate composite image according to another selected size
      pendingImageName = null;
      pendingThumbnail = null;
      pendingTpi = tpi;
      pendingScale = scale;
      if (thread) {
         new ThreadRunner(this, "compositeThread", 0, spaceTexture);
      } else {
         compositeThread();
      }
      spaceTexture.getProject().setChanged(true);
   }

   /**
    * Adds the pending image (if any) to the current composite and recreates it
    */
   public synchronized void compositeThread() {
      boolean res = true;
      CompositeImage ci = spaceTexture.getCurrentTexture().getComposite();

      // Both values are set together only by an accepted click and cleared by recreateComposite,
      // so this block runs only for a newly clicked image.
      if (pendingImageName != null && pendingThumbnail != null) {
         res = ci.addImage(pendingImageName, pendingThumbnail);
         if (!res) {
            JOptionPane.showMessageDialog(spaceTexture,
                  "This image can not be aggregated into the composite image.",
                  "Error", JOptionPane.ERROR_MESSAGE);
            // After a failed add nothing is rebuilt, and the progress bar and status line are left
            // as they are.
            return;
         }
         // The composite, not the added image, becomes the stored open image.
         ConfigStore.putString("OPEN_IMAGE", spaceTexture.getCurrentTexture().getName());
         ConfigStore.save();
      }

      // A false result is reported below as exceeding
      // CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE.
      res = ci.createComposite(pendingTpi, pendingScale);
      if (res) {
         // Order on success: save the project, replace the displayed image, hide the added
         // thumbnail, make a new thumbnail from bi, then write image and thumbnail to disk.
         spaceTexture.getProject().save();
         //replace currently displayed image in the composite pane
         BufferedImage bi = ci.getCompositeImage();
         spaceTexture.getCurrentTexture().replaceOriginalImage(bi, true);

         if (pendingThumbnail != null) {
//remove appended image: only composite remains
            pendingThumbnail.setVisible(false);
         }
//add thumbnail image corresponding to the composition
         byte[] bb = thumbnailSource.createThumbnail( null, null, bi, pendingImageName);
         ImageIcon img = thumbnailSource.getThumbnailImage(bb);

         // The composite's own panel is found by the current texture's name; without one the icon
         // is not updated but the files are still written.
         ThumbnailPanel imgBtn1 = (ThumbnailPanel) thumbnailsByName.get(spaceTexture.getCurrentTexture().getName().
               toUpperCase());
         if (imgBtn1 != null) {
            imgBtn1.setIcon(img);
         }

         saveCompositeImage(ci, bi, bb);

         if (spaceTexture.getCurrentTexture().hasROI()) {
            JOptionPane.showMessageDialog(spaceTexture,
                  "Re-compositing of the composite image might " +
                  "displace ROIs.\n" +
                  "Please, ensure ROIs are on the proper locations");
         }
      } else //composite can't be recreated
      {
         // The pending image is taken out again; on a plain rebuild pendingImageName is null.
         ci.removeImage(pendingImageName);
         int mv = CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE;
         if (ci.isTPIbased())
              JOptionPane.showMessageDialog(spaceTexture,
                  "The composite image can not be recreated\n" +
                  "with " + Math.round(pendingTpi) + " tpi resolution\n" +
                  "due to " + mv + "x" + mv + " size limit");
         else {
            // Scale is shown as a percentage, 0.25 appearing as 25.0%.
            JOptionPane.showMessageDialog(spaceTexture,
                  "The composite image can not be recreated\n" +
                  "with " + (pendingScale*100) + "% resolution\n" +
                  "due to " + mv + "x" + mv + " size limit");
            }
      }
      // Reached after a rebuild, successful or not, but not after a failed add.
      spaceTexture.statusBar.getProgressbar().reset();
      spaceTexture.statusBar.showStatus();

      // With exactly one primary image, thumbnails that cannot join are disabled through the
      // browser held by spaceTexture.thumbnails; eligible ones are left alone.
      if (ci.getPrimaryImagesCount() == 1) {
         //just one image within the composite exist
         spaceTexture.thumbnails.enableIncomposable(false);
      }
   }

   /**
    * Save the composite image and its thumbnail into the project directory
    */
   public void saveCompositeImage(CompositeImage ci,
   BufferedImage bi, byte[] bb) {
      // The composite file is named by the composite's ID inside the project directory, and the
      // thumbnail path is derived from that full path.
      String fullName = spaceTexture.getProject().getProjectDir() +
                        File.separator + ci.getID();

      String thumbnail =
            ThumbnailManager.thumbnailFileName(fullName);
      // The PNG is encoded fully in memory before the file is opened.
      PngEncoder encoder = new PngEncoder(bi);
      encoder.setCompressionLevel(5);
      // no PNG filter
      encoder.setFilter(0);
           byte[] bbb = encoder.pngEncode();
      FileOutputStream fos;
      try {
         // A write error is reported in a dialog and not rethrown; the thumbnail write is still
         // attempted.
         fos = new FileOutputStream(fullName);
         fos.write(bbb);
         fos.close();
      } catch (Exception e) {
         JOptionPane.showMessageDialog(spaceTexture,
               "IO Error while writing " + fullName, "IO Error",
               JOptionPane.ERROR_MESSAGE);
      }
      // bb may be null, in which case only the image file is written.
      if (bb != null) {
         try {
            fos = new FileOutputStream(thumbnail);
            fos.write(bb);
            fos.close();
         } catch (Exception e) {
            JOptionPane.showMessageDialog(spaceTexture,
                  "IO Error while writing " + thumbnail, "IO Error",
                  JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   public void setThumbnailColor(String imageName, Color c) {
      setThumbnailColor(imageName, c, null);
   }

   public void setThumbnailColorBG(String imageName, Color c) {
      setThumbnailColor(imageName, null, c);
   }

   /**
    * A null colour leaves that colour unchanged; a name without a thumbnail does nothing.
    */
   public void setThumbnailColor(String imageName, Color c, Color bc) {
      ThumbnailPanel tp = (ThumbnailPanel) thumbnailsByName.get(imageName.toUpperCase());
      if (tp != null) {
         if (c != null) {
            tp.setColor(c);
         }
         if (bc != null) {
            tp.setBackground(bc);
         }
      }

   }

   /**
    * Red for undefined, a lighter blue for auto-compressed, plain blue otherwise; an image with no
    * known type keeps its colour.
    */
   public void resetThumbnailColor(String imageName) {
      thumbnailSource.getCompressionTypes();
      String t = thumbnailSource.getCompressionType(imageName);
      if (t == null) {
         return;
      }
      Color c = null;
      if (t.equals("undefined")) {
         c = Color.red;
      } else if (thumbnailSource.isAutoCompressed(imageName)) {
         c = new Color(0, 0x80, 0xFF);
      } else {
         c = Color.blue;
      }
      setThumbnailColor(imageName, c);
   }

   public void createCompositeImage() {
      // Edit mode is off while the name is asked and switched back on once the composite exists.
      spaceTexture.menus.editComposite.setSelected(false);
      String img = JOptionPane.showInputDialog(spaceTexture,
            "Enter the new composite image name");
      // null means the dialog was cancelled.
      if (img == null) {
         return;
      }
      if (img.length() == 0) {
         JOptionPane.showMessageDialog(spaceTexture,
               "Name of the composed image can't be empty");
         return;
      }
      // A name without a dot gets .png, walls becoming walls.png; walls.v2 is kept as is.
      if (img.indexOf('.') == -1) {
         img += ".png";
      }
      // Checked after the suffix is added and case-insensitively, against composites and plain
      // images alike.
      if (isUsed(img)) {
         JOptionPane.showMessageDialog(spaceTexture,
               "Duplicate name of the composed image");
         return;
      }
      // 1x1 placeholder displayed until the first rebuild produces the real composite; scale
      // becomes 0.25 when the scale-based menu item is selected, else 0.
      BufferedImage sample = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
      float scale = 0f;
      if (spaceTexture.menus.scaleBased.isSelected()) {
         scale = 0.25f;
      }
//create an instance of blank composite image
      CompositeImage ci = new CompositeImage(img, 0, scale,
            32,
            CodecConstants.
            MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE,
            CodecConstants.
            MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE,
            spaceTexture.getProject().getMasterModel(),
            spaceTexture.getProject().getMasterDataSource(),
            false, false);
      // The composite becomes the current texture before its panel is added, so the next click
      // sees a composite current texture.
      spaceTexture.setCurrentTexture(img, sample);
      spaceTexture.getCurrentTexture().setComposite(ci);
      spaceTexture.getProject().addComposite(ci);
//create thumbnail for yet uncompleted composite image
      String thumbnail = ThumbnailManager.thumbnailFileName(img);
      ThumbnailPanel imgBtn = new ThumbnailPanel(this, thumbnailSource,
            img, thumbnail);
      thumbnailsByName.put(img.toUpperCase(), imgBtn);
      setThumbnailColor(img, Color.black, Color.white);
      // Index 0 puts the new composite at the top of the list.
      thumbnailPanel.add(imgBtn, 0);
      thumbnailsByName.put(img.toUpperCase(), imgBtn);
      if (!compositeHintShown) {
         JOptionPane.showMessageDialog(spaceTexture,
               "Now just click on thumbnails to add images to the composite one.\nDouble click on the image appearance on the composite image to remove this image from the composite one.",
                "Composite image created",
               JOptionPane.PLAIN_MESSAGE);
         compositeHintShown = true;
      }
      spaceTexture.menus.editComposite.setSelected(true);
      spaceTexture.getProject().setCurrentImage(img);
      spaceTexture.getProject().save();
      spaceTexture.getProject().setChanged(true);

      spaceTexture.menus.enableItems();
      spaceTexture.statusBar.showStatus();
      // Disables at once the thumbnails that cannot join the new composite.
      enableIncomposable(false, false);
   }

   public void deleteComposite(boolean confirm) {
      // Assumes the current texture is a composite that has a thumbnail panel.
      ImageCompressionPane im = spaceTexture.getCurrentTexture();
      String imageName = im.getName();

      int n = 0;
      if (confirm) {
         n = JOptionPane.showConfirmDialog(spaceTexture,
                                          "Do you really want to delete permanently composite image " + imageName,
               "Delete?", JOptionPane.YES_NO_OPTION);
      }
      // Without confirmation n stays 0, which equals JOptionPane.YES_OPTION, so deletion goes
      // ahead.
      if (n == JOptionPane.YES_OPTION) {
// delete file
       enableIncomposable(true, true);
       ThumbnailPanel thumbPanel = (ThumbnailPanel) thumbnailsByName.get(imageName.
             toUpperCase());
       String thumbName = thumbPanel.getThumbnailName();
       ProjectManager projManager = spaceTexture.getProject();
       // Deletes the thumbnail file and then the composite file; the results of delete are not
       // checked.
       File f2 = new File(projManager.getProjectDir(), thumbName);
       f2.delete();
       File f1 = new File(projManager.getProjectDir(),
                          projManager.getCurrentImageID());
       f1.delete();
       // The bytes stored under the composite's ID are dropped from the data source as well.
       projManager.getMasterDataSource().dropBytes(projManager.getCurrentImageID());

       thumbnailPanel.remove(thumbPanel);
       thumbnailsByName.remove(imageName.toUpperCase());

       CompositeImage composite = im.getComposite();

       // Each remaining thumbnail that belongs to the composite is shown again and removed from it
       // in the project before the composite itself is deleted.
       for (Enumeration e = thumbnailsByName.keys();e.hasMoreElements();) {
          String key = (String) e.nextElement();
          restoreThumbnail(key, composite);
       }
       im.close();
       composite.delete();
       projManager.removeComposite(composite);
       projManager.setChanged(true);
       projManager.save();
       projManager.deleteCompressedCodes(imageName);
       spaceTexture.removeCurrentTexture();
       spaceTexture.setCurrentTexture(null, null);

       // clear config store
       ConfigStore.putString("OPEN_IMAGE", "");
       spaceTexture.menus.editComposite.setSelected(false);
    }
}

   public void restoreThumbnail(String toRestore, CompositeImage composite) {
      // Names not in the composite are skipped; for the others a panel is expected in the map.
      if (composite.contains(toRestore)){
        pendingThumbnail = (ThumbnailPanel) thumbnailsByName.get(toRestore.toUpperCase());
        pendingThumbnail.setVisible(true);
        spaceTexture.getProject().removeFromComposite(toRestore);}
      }

  public boolean isUsed(String imageName) {
    // True when any thumbnail, composite or plain, already has this name in any letter case.
    ThumbnailPanel found = (ThumbnailPanel) thumbnailsByName.get(imageName.toUpperCase());
    if (found != null) return true;

    else return false;
  }

  public void enableIncomposable(boolean b) {
    // Conditional form: only thumbnails that cannot join the current composite change.
    enableIncomposable(b, false);
  }

  /**
   * - if unconditional then all thumbnails are enabled or disabled according to the param
   * - if not unconditional then only the incomposable images, the composite images and
   * the images that can't be aggregated with the current composite are affected.*/
  public void enableIncomposable(boolean b, boolean unconditional) {
    String name = null;
    AggregationChecker checker = null;
    MasterModel masterModel = spaceTexture.getProject().getMasterModel();
    if (masterModel == null) {
      return;
    }
    ImagesModel images = masterModel.getImages();
    Vector imageList = images.getImages();

    if (!unconditional) {
      // In conditional mode a current texture must exist, since its name is the composite checked
      // against.
      name = spaceTexture.getCurrentTexture().getName();//current image name

      checker = new AggregationChecker(this, masterModel.getMaterials().getMaterial());
    }
    for (int i = 0; i < imageList.size(); i++) {
      ImageModel im = (ImageModel) imageList.elementAt(i);
      String imName = im.getImage();
      // Short-circuit order means the checker is never used in unconditional mode, where it is
      // null. With b false, an incomposable image is disabled and greyed, while a plain image that
      // passes canAggregate is untouched.
      if (unconditional || im.isIncomposable() || im.isComposite() ||
          !checker.canAggregate(name, imName)) {
          pendingThumbnail = (ThumbnailPanel)thumbnailsByName.get(imName.toUpperCase());
         if (pendingThumbnail != null) {
            pendingThumbnail.setEnabled(b);
         }
         // Enabling restores the compression colour rather than any earlier colour.
         if (!b) {
            setThumbnailColor(imName, Color.lightGray);
         } else {
            resetThumbnailColor(imName);
         }
      }
   }
}

  public void saveViewport() {
    // Only the vertical offset is stored, as a decimal string under SCROLLPANE_POS.
    Point location = scrollPane.getViewport().getViewPosition();
    ConfigStore.putString("SCROLLPANE_POS", Integer.toString(location.y));
  }

  public void getViewport() {
    String s = ConfigStore.getString("SCROLLPANE_POS");
    // A missing or unparsable value leaves the view where it is.
    if (s == null) {
      return;
    }
    try {
      int y = Integer.parseInt(s);
      scrollPane.getViewport().setViewPosition(new Point(0, y));
    } catch (Exception e) {
    }
  }

  public void resetViewport() {
    // Resets the stored offset to the top without moving the current view.
    ConfigStore.putString("SCROLLPANE_POS", "0");
  }

  public void run() {
    // Clicks each thumbnail present when run starts, one every two seconds, repeating without end;
    // panels added later are not included, and an interrupt only shortens the current pause.
    final Component[] comps = thumbnailPanel.getComponents();
    while (true) {
      for (int i = 0; i < comps.length; i++) {
        if (comps[i] instanceof ThumbnailPanel) {
          ThumbnailPanel imgBtn = (ThumbnailPanel) comps[i];
          imgBtn.actionPerformed(null);
          try {
            Thread.sleep(2000);
          } catch (InterruptedException ie) {
          }
        }
      }
    }
  }

  /**
   * Lets AggregationChecker, which holds only a browser reference, reach the private spaceTexture.
   */
  static vSpaceTexture getSpaceTexture(ThumbnailBrowser browser) {
    return browser.spaceTexture;
  }

}
