/*
 * Status bar panel that sums statistics over all images of the current project and shows them in
 * four text labels, next to a progress panel that other code obtains through getProgressbar.
 * setProject stores the project and refreshes at once, and showStatus recomputes every total from
 * scratch on each call. Images the project reports as aggregated are left out. Image sizes not yet
 * known are read once from the master model and cached in the web model.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.TextureSizeEstimator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** status bar panel showing the compression statistics */
public class StatusBar extends JPanel  { 
    
    private ProjectManager project;
    
    private JLabel compressedCountLabel = new JLabel();
    private JLabel estimatedSizeLabel = new JLabel();
    private JLabel runtimeMemoryLabel = new JLabel();
    private JLabel pixelsLabel = new JLabel();
    private JPanel statusPanel = new MemoryMeterPanel();
    private JPanel compressedPanel = new JPanel();
    private JPanel sizePanel = new JPanel();
    private JPanel memoryPanel = new JPanel();
    private JPanel pixelsPanel = new JPanel();
    /**
     * Totals rebuilt by each showStatus call; imageCount counts only images whose scaled size is
     * non-zero.
     */
    private int imageCount;
    private int compressedCount = 0;
    private int estimatedBytes = 0;
    private int runtimeBytes = 0;
    private int originalPixels = 0;
    private int scaledPixels = 0;
    private ProgressPanel progressBar = new ProgressPanel(150);
    
    public StatusBar()  {
        
        setPreferredSize(new Dimension(1200, 38));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));    

        // A Swing component has one parent, so adding this label to compressedPanel below moves it
        // out of statusPanel.
        statusPanel.add(compressedCountLabel);
        statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        compressedPanel.add(compressedCountLabel);
        compressedPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        sizePanel.add(estimatedSizeLabel);
        sizePanel.setBorder(BorderFactory.createLoweredBevelBorder());
        memoryPanel.add(runtimeMemoryLabel);
        memoryPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        pixelsPanel.add(pixelsLabel);
        pixelsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        add(compressedPanel);
        add(sizePanel);
        add(memoryPanel);
        add(pixelsPanel);
        add(progressBar);
        add(statusPanel);
        
        progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
        setVisible(true);
    }
    
    public void setProject(ProjectManager manager) {
        project = manager;
        showStatus();
    }
    
    public ProgressPanel getProgressbar() {
        return progressBar;
    }
    
    /** calculate and show status of all images in the project */
    public void showStatus() {
        // Without a project, every label is blanked.
        if (project == null) {
            compressedCountLabel.setText("");
            estimatedSizeLabel.setText("");
            runtimeMemoryLabel.setText("");
            pixelsLabel.setText("");
            return;
        }
        statusPanel.repaint();
        MasterModel mm = project.getMasterModel();
            
        if (mm == null) return;
        ImagesModel imageModels = mm.getImages();
        Vector images = imageModels.getImages();
        ImageModel imageModel = null;
        String imageName;

        imageCount = 0;
        compressedCount = 0;
        estimatedBytes = 0;
        runtimeBytes = 0;
        originalPixels = 0;
        scaledPixels = 0;

        for (int i = 0; i < images.size(); i++) {
            imageModel = (ImageModel) images.elementAt(i);
            imageName = imageModel.getImage();
            if (project.isAggregated(imageName))
                continue;

            WebModel webModel = imageModel.getWebModel();
            
            // The compressed count and estimated size include images that are skipped further down
            // for a zero scaled size.
            if (webModel.isCompressed()) {
                compressedCount++;
                estimatedBytes += webModel.getFilesize();
            }
                
            int width  = webModel.getWidth();
            int height = webModel.getHeight();
            float scale = webModel.getScale();
            // A non-positive size means the dimensions have not been read yet; composite images
            // are not loaded here and keep contributing zero pixels.
            if ((width <= 0) || (height <= 0)) {
                // not yet loaded size 
                if (!imageModel.getType().equals("composite") && (project != null)) {
                    BufferedImage im = project.loadFromMasterModel(imageName);
                    if (im != null) {
                        width  = im.getWidth();
                        height = im.getHeight();
                        // cache it
                        webModel.setWidth(width);
                        webModel.setHeight(height);
                        im.flush();
                    }
                }
            }
            // Original pixels are counted before scaling; the scale then rounds each side, so
            // 1000x500 at 0.3 gives 300x150.
            originalPixels += width*height;
            width = Math.round(width*scale);
            height = Math.round(height*scale);
            if ((width <= 0) || (height <= 0)) 
                continue;
            imageCount++;
            scaledPixels += width*height; 
            
            // Runtime memory is estimated from the web model settings, and only for images with a
            // non-zero scaled size.
            runtimeBytes += TextureSizeEstimator.estimate(webModel);
        }
        String rtUnit = "M";
        // Truncated to one decimal place; below 0.1 MB the value is shown in kilobytes instead, so
        // 50000 bytes gives 0.0 M and then 48.8 K.
        float rt = runtimeBytes/1024F/1024F;
        rt = (int) (rt*10)/10F;
        if (rt == 0) {
            rt = runtimeBytes/1024F;
            rt = (int) (rt*10)/10F;
            rtUnit = "K";
        }
        
        compressedCountLabel.setText("Compressed Textures: " + compressedCount + " of " + imageCount + " ");
        // Integer division truncates, so 1500 bytes shows as 1K.
        estimatedSizeLabel.setText("Estimated Size: " + estimatedBytes/1024 + "K");
        runtimeMemoryLabel.setText("Runtime Memory: " + rt + rtUnit);
        String pls = "Mpels";
        float mpels = (int)(scaledPixels/1024F/1024F*10f)/10F;
        float orMpels = (int)(originalPixels/1024F/1024F*10f)/10F;
        // The switch to Kpels depends on the scaled total alone, and both figures change unit
        // together so they stay comparable; 2000000 scaled pixels shows as 1.9 Mpels.
        if (mpels == 0) {
            mpels = (int)(scaledPixels/1024F*10F)/10F;
            orMpels = (int)(originalPixels/1024F*10F)/10F;
            pls = "Kpels";
        }
        pixelsLabel.setText(pls + ": " + mpels + "/" + orMpels);
    
    }
}
