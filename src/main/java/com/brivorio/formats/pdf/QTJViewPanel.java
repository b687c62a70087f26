/*
 * Shows a PDF page rendered through QuickTime for Java, scaled to fit the panel, with an
 * Annot3DOverlay drawn over it. openFile opens an incremental updater, counts the pages and picks
 * the page to show; setCurrentPage renders that page into an image, or into a blank placeholder if
 * rendering fails. paint scales the image with a fixed margin and marks the page as ready once the
 * current image has been drawn. The QuickTime session is opened on first render and closed by
 * release.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.io.QTFile;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.util.EncodedImage;
import quicktime.util.RawEncodedImage;

/* Page view that renders PDF pages through QuickTime for Java.
 */

public class QTJViewPanel extends PDFPanel {

    // Annotation stuff
    private Color highlightColor = Color.red;
    /**
     * pageImage is what paint draws; lastImage records the image set by the last setCurrentPage so
     * that paint can tell when it has been drawn.
     */
    private Image pageImage  = null;  
    private Image lastImage = null; 
    private boolean pageRendered;
    private BufferedImage blankImage  = null;  
    private int pageWidth, pageHeight;
    private final int margin = 5;

    // other instance variables
    private Annot3DOverlay renderer; 
    /**
     * Ensures at most one error dialog per opened file; openFile resets it.
     */
    private boolean errorShown = false;
    private int pageCount;
    private String filePath2;
    private int xdist, ydist, nx, ny;
    private float[] wpt;
    
    private boolean quickTimeOpened = false;

    public QTJViewPanel(My3DPDF frame) {
        super(frame);
        setLayout(null);
        setBackground(Color.gray);  
        readerReady = true;
    }

	@Override
	public void release() {
		// The session is closed only if renderPage opened it.
		if (quickTimeOpened) {
			QTSession.close();
		}
		
		pageImage = null;
	}

    public void openFile(String filename, int pageNumber) throws Exception {
        // QuickTime opens page 1 from this path; other pages go through a temporary copy.
        filePath2 = filename; // For QuickTime
    	errorShown = false;
    	
		// Open our incremental updater
        incrementalUpdate = new PdfIncrementalUpdater(filename);
		pageCount = incrementalUpdate.getNumberOfPages();
        
		try {   		
			filePath = filename;
			
			// Get page with U3D
			int	pageNumWithU3D = incrementalUpdate.pageWithU3D();
			// Page With U3D found -- render it else render the passed in page
			if (pageNumWithU3D > 0)
				setCurrentPage(pageNumWithU3D);
			else
				setCurrentPage(pageNumber);

		}
		catch (Exception ex) {
    		if (!errorShown)
	            JOptionPane.showMessageDialog(
	                    frame, Translator.get(getClass(), "error"),
						Translator.get(getClass(), "errorTitle"),
						JOptionPane.ERROR_MESSAGE);
    		errorShown = true;
			ex.printStackTrace();
		}
    }

    @Override
    public void setCurrentPage(int pageNumber) {
        this.pageNumber = pageNumber;
        
        try {
            pageImage = renderPage(pageNumber);
            pageWidth  = pageImage.getWidth(null);
            pageHeight = pageImage.getHeight(null);
            
            lastImage = pageImage;            
            
            // Cleared here and set again by the next paint that draws this image, so isPageReady
            // is false until the new page is on screen.
            pageRendered = false;            
        }
        catch(Exception e) {
            e.printStackTrace();
            if (!errorShown)
                JOptionPane.showMessageDialog(
                        frame, Translator.get(getClass(), "error"),
						Translator.get(getClass(), "errorTitle"),
						JOptionPane.ERROR_MESSAGE);
            errorShown = true;
            
            // When rendering fails, for example when renderPage returns null, pageImage stays null
            // and paint draws this 85×110 opaque white image.
            pageWidth   = 85;
            pageHeight  = 110;         
            blankImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_ARGB);
            for(int y=0; y<pageHeight; y++)
            	for(int x=0; x< pageWidth; x++)
            	    blankImage.setRGB(x, y, 0xFFFFFFFF);

        }

        // Install annotation renderer.
        renderer = new Annot3DOverlay(filePath, pageNumber);       
        
        repaint();
    }
    
    @Override
    protected boolean prepareEditing() throws Exception {
        setCurrentPage(pageNumber);
        repaint();
        return true;
    }
    
    public boolean isPageReady() {
        return pageRendered;
    }

    /**
     * Painting directly avoids the default background clear, since paint fills the whole panel
     * itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    // Paints the full 3D page + annotation
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        int panelWidth  = getWidth();
        int panelHeight = getHeight();    
        // Example: a 400×300 panel and a 200×100 page give scaleW 1.95 and scaleH 2.9, so scale
        // 1.95, w 390, h 195, x0 5, y0 52.
        float scaleW = (panelWidth - margin*2.0f) / pageWidth;
        float scaleH = (panelHeight - margin*2.0f) / pageHeight;
        float scale = Math.min(scaleW, scaleH);
        int w = Math.round(pageWidth*scale);
        int h = Math.round(pageHeight*scale);

        int x0 = (panelWidth - w)/2;
        int y0 = (panelHeight - h)/2;
        
        g2.setColor(Color.lightGray);
        g2.fillRect(0, 0, panelWidth, panelHeight);
                
        if(pageImage != null) {
        	
        	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                    RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
	                    RenderingHints.VALUE_RENDER_QUALITY);
	        
        	g2.drawImage(pageImage, x0, y0, w, h, Color.lightGray, null);                    		
        }
        else if(blankImage != null) {
        	g2.drawImage(blankImage, x0, y0, w, h, Color.lightGray, null);
        }

        try {
            if (renderer != null)
                renderer.render(g, x0, y0, w, h);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // Update page number
        if (pageImage == lastImage) {
            pageRendered = true;
        }
    }

    // Renders the given page to an image
    private Image renderPage(int pageNumber) throws Exception {
    	try{
	    	// The session is opened once and reused until release.
	    	if (!quickTimeOpened) {
				QTSession.open();
				quickTimeOpened = true;
	    	}
	    	
	    	QTFile qtf = null;
	    	
	    	// Pages other than 1 are copied to a temporary PDF with the chosen page moved to the
	    	// front, and that copy is what the importer renders.
	    	if(pageNumber != 1) {
            // Load a temporary PDF that has the selected page moved to the front.

            File temp = File.createTempFile(ProjectController.TEMP_FILE_PREFIX, ".pdf");
            temp.deleteOnExit();
	        incrementalUpdate.makeFirst(pageNumber, temp.getAbsolutePath());
	        qtf = new QTFile(temp);
	    	}
	    	else
	    		qtf = new QTFile(filePath2);
	    	
				GraphicsImporter gi = new GraphicsImporter(qtf);
				EncodedImage ei = new GraphicsImporterDrawer(gi).getImage();

	    		// create the ImageDescription from the GraphicsImporter that loaded the original image.
	    		ImageDescription desc = ImageDescription.fromGraphicsImporter(gi);
	    	    QDRect rect = desc.getBounds();  
	    	    
	    	    // decompress the image in preparation for copying the pixels out
	    	    QDGraphics qdg = new QDGraphics(desc, 0);
	    	    QTImage.decompress(ei, desc, qdg, rect, 0);   
	    	    
	    	    // extract the pixel data
	    	    PixMap pm = qdg.getPixMap();
	    	    RawEncodedImage pixels = pm.getPixelData();  
	    	    int imW = rect.getWidth();
	    	    int imH = rect.getHeight();
	    	    // Rows may be padded, so each row starts at y × rowBytes rather than y × width ×
	    	    // 4.
	    	    int rowBytes = pm.getRowBytes();
	
	    	    // copy our byte data into a pixel array for use later, 
	    	    // the source bytes are ARGB; the alpha byte is replaced by opaque.
	    	    byte pix0[] = new byte[pixels.getSize()];
	    	    pixels.copyToArray(0, pix0, 0, pix0.length);
	    	    int pix[] = new int[imW*imH];
	    	    for(int y=0; y<imH; y++) {
	    	    	int offs = y*imW;
	    	    	int offs0 = y*rowBytes;
	    	    	for(int x=0; x< imW; x++) {
	    	    		// Bytes 1 to 3 of each 4-byte pixel become red, green and blue, byte 0 is
	    	    		// dropped and alpha is forced opaque: bytes 00 12 34 56 give 0xFF123456.
	    	    		pix[offs + x] =
	    	    			0xFF000000 |
	    	    			((((int)pix0[offs0+1] & 0xFF)<<16)& 0x00FF0000) |
	    	    			((((int)pix0[offs0+2] & 0xFF)<< 8)& 0x0000FF00) |
	    	    			((((int)pix0[offs0+3] & 0xFF)    )& 0x000000FF);
	    	    		offs0 += 4;
	    	    	}
	    	    }
	    	    BufferedImage bimage = new BufferedImage(imW, imH, BufferedImage.TYPE_INT_ARGB);
	    	    bimage.setRGB(0, 0, imW, imH, pix, 0, imW);
	    	    return bimage;
	    	} 
	    	catch (Exception e) {
	    	    // On any failure the trace is printed and null is returned, which setCurrentPage
	    	    // handles with its blank image.
	    	    e.printStackTrace();
	    	}
	    	
	    	return null;
    }
}
