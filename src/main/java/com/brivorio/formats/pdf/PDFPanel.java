/*
 * Abstract base for the PDF viewer panels shown in the centre of the main frame. It keeps the open
 * file path and page number, and builds one PdfIncrementalUpdater from filePath on first use; the
 * update, page-count and capture methods all share it. Editing runs as initiateEditing, then the
 * subclass's prepareEditing, then a background thread that waits for the page to draw and calls
 * captureAndImport. captureAndImport takes a screenshot of the panel, gives the page's media box
 * to a PageLayout, and either opens the annotation panel or starts an import. Subclasses supply
 * opening, page selection, release and preparation.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class PDFPanel extends JPanel implements PdfDocument {
	protected My3DPDF frame;
	
	protected PdfIncrementalUpdater incrementalUpdate;
	/**
	 * Set from the project by extractPageNumber, and passed to the annotation panel when editing
	 * starts from a 3D annotation.
	 */
	protected Pdf3DAnnotationReader extractor;
	protected PageLayout pdfPageMap;
	protected String previewPath ;
	protected String sourceName;
	protected int pageNumber;
	protected String filePath;
	
	/**
	 * True only when editing began from the 3D annotation's page; captureAndImport then opens the
	 * annotation panel with the extractor.
	 */
	protected boolean initiatingEditing = false;	
	
  /**
   * When true, the fixed startup wait is skipped and captureAndImport polls isPageReady. The cast
   * there requires this to be a QTJViewPanel.
   */
  protected boolean readerReady = false;
	/**
	 * Pixel buffer reused across isPageDrawn calls and reallocated only when the image size
	 * changes.
	 */
	private int[] pixels;

	public PDFPanel(My3DPDF frame)
	{
	 	this.frame = frame;
  }
	
	/**
	 * Reopens the stored filePath at the stored pageNumber.
	 */
	public void openFile() throws Exception {
		openFile(filePath, pageNumber);
	}

	public void openFile(String filename) throws Exception{
		openFile(filename, pageNumber);
	}
	
	public abstract void openFile(String filename, int page)
    throws Exception;

	// extract the pagenumber of 3Dannot that corresponded with current 3D
	// context
	private int extractPageNumber()
  {
    // Any failure, including a missing extractor, yields -1, which initiateEditing treats as
    // having no 3D page.
    try {
      extractor = frame.getProject().getExtractor();
      int pageNo = extractor.get3DpageNumber();
      return pageNo;
    }
    catch (Exception e) {e.printStackTrace();}
    return -1;
	}
	
	public void setCurrentPage()
  {
    setCurrentPage(pageNumber);
  }	
	public abstract void setCurrentPage(int p);

  
	public PageLayout getPdfPageMap()
  {
    return pdfPageMap;
  }	
	
	/**
	 * Records pageNo as the current page before updating. The updater is bound to filePath when it
	 * is first created and is reused afterwards, even if filePath later changes.
	 */
	public int update(int pageNo,String import3DFromPDF, String importFromU3D, String updateFilename)
	  throws Exception
  {
    pageNumber = pageNo;
    if(incrementalUpdate == null)
      incrementalUpdate = new PdfIncrementalUpdater(filePath);

    int n = incrementalUpdate.update(pageNo, import3DFromPDF, importFromU3D, updateFilename);
    return n;
  }			
	
	public int update(String import3DFromPDF, String updateFilename) throws Exception
  {
    if(incrementalUpdate == null)
      incrementalUpdate = new PdfIncrementalUpdater(filePath);

    int n = incrementalUpdate.update(import3DFromPDF, updateFilename);
    return n;
  }	
	
	/**
	 * Returns null when the updater cannot be built; getNumberOfPages reports 0 in the same case.
	 */
	public PdfIncrementalUpdater getIncrementalUpdate()
  {
    try {
      if(incrementalUpdate == null)
        incrementalUpdate = new PdfIncrementalUpdater(filePath);
      return incrementalUpdate;
    } catch(Exception e) {e.printStackTrace();}
    return null;
	}
	
	public int getNumberOfPages()
  {
		try {
			if(incrementalUpdate == null)
        incrementalUpdate = new PdfIncrementalUpdater(filePath);

      return incrementalUpdate.getNumberOfPages();
		}
    catch(Exception e) {e.printStackTrace();}
    return 0;
	}

	public abstract void release();

	public void restore() { frame.show(this); }
	
	
	/**
	 * Shows a capture of this panel in the annotation panel, with a null layout and a null
	 * extractor.
	 */
	public void replaceWithScreenShot()
  {
    BufferedImage capture = null;
		try	{	
			capture = new ScreenCapture(frame.getContentPane(), this).capture();
			frame.annotationPanel.setImage(pageNumber, capture, null, null);
			frame.show(frame.annotationPanel);
		} catch(Exception e) {e.printStackTrace();}
	}
	
	public void initiateEditing(int pageNo)
  {
    // -1 asks for the page that holds the 3D annotation. Only that path sets initiatingEditing,
    // and each early exit below re-enables the menu.
    if(pageNo == -1) {
      pageNo = extractPageNumber();
      
      if(pageNo == -1) {
        frame.menu.setEnabled(true);
        JOptionPane.showMessageDialog(frame, Translator.get(
            this.getClass(), "error"), Translator.get(this.getClass(),
            "errorTitle"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      initiatingEditing = true;
    }
    else
      initiatingEditing = false;

    pageNumber = pageNo;

    try {
      boolean ok = prepareEditing();
      if(!ok) { frame.menu.setEnabled(true); return; }
    } catch(Exception e) {
      frame.menu.setEnabled(true);
      e.printStackTrace();
      return;
    }

    PDFPanel panel = this;
    // The wait and the capture run off the calling thread. Without readerReady the thread sleeps 1
    // s, or 3 s for a 3D PDF, before capturing.
    new Thread(new Runnable() {
      public void run() {
        if(!readerReady) {
          try {
            // give the viewer time to draw before the screenshot
            long timeOut = 1000;
            if(((PDFPanel)panel).getIncrementalUpdate().is3DPDF())
              timeOut = 3000;

            Thread.sleep(timeOut);
          } catch(Exception e) {}
        }
        captureAndImport();
      }
    }).start();
	}
	
	protected abstract boolean prepareEditing() throws Exception;
	
	protected void captureAndImport()
  {
    // Polls every 64 ms until the viewer reports the page ready.
    if(readerReady) { // wait until the QTJ viewer is ready
      while(!((QTJViewPanel)this).isPageReady()) {
        try {
          Thread.sleep(64);
        }
        catch (Exception e){}
      }
    }

		BufferedImage capture = null;
		try	{

      if(readerReady) {
        capture = new ScreenCapture(frame.getContentPane(), this).capture();
      }
      else {// wait untill the page is drawn
        // Captures once a second until isPageDrawn sees content, then waits 500 ms and takes the
        // capture that is used.
        stableCount = 0;

        do {
          capture = new ScreenCapture(frame.getContentPane(), this).capture();

          try {
            Thread.sleep(1000);
          } catch(Exception e) {};
        } while(!isPageDrawn(capture));

        try {
          Thread.sleep(500);
        } catch(Exception e) {};

        // now it is stable.
        capture = new ScreenCapture(frame.getContentPane(), this).capture();
      }
			pdfPageMap = new PageLayout(capture);
			if(incrementalUpdate == null)
        incrementalUpdate = new PdfIncrementalUpdater(filePath);

      // setPageToUpdate fixes the target page before the layout is given that page's media box.
      incrementalUpdate.setPageToUpdate(pageNumber);

      pdfPageMap.setPdfPageMediaBox(incrementalUpdate.getMediaBox (pageNumber));

			if(initiatingEditing) {
				frame.annotationPanel.setImage(pageNumber, capture, pdfPageMap, extractor);
				frame.show(frame.annotationPanel);
			}
			else {
				int importMode;
				// IMPORT_MODE 2 opens the annotation panel with a new 3D rectangle, 1 imports
				// straight into the page, and 0 (the default) or any other value stops once the
				// layout is built.
				importMode = Settings.getInteger("IMPORT_MODE", 0);

				if(importMode == 2) {
					frame.annotationPanel.setImage(pageNumber, capture, pdfPageMap, null);
					frame.annotationPanel.createNewRect(AnnotationPanel.content_3D);
					frame.show(frame.annotationPanel);
				}
				else if(importMode == 1) {
					My3DPDF.this_My3DPDF.getProject().doImport(pageNumber, false);
				}
			}
		} catch(Exception e) {
      frame.menu.setEnabled(true);
      e.printStackTrace();
		}
	}
	
	private int stableCount = 0;

	// true once a non-white pixel shows in the middle column below the top rows
	private boolean isPageDrawn(BufferedImage image)
  {
    if(image == null) return false;

    int w = image.getWidth(), h = image.getHeight();

    if(pixels == null || w * h != pixels.length)
      pixels = new int[w * h];

    PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);

    try	{
      pg.grabPixels();
    } catch(Exception e) {}

      // For example, a 400 by 300 capture is tested at x 200 for y 5 to 299. 0xffffffff is opaque
      // white in ARGB. If grabbing fails, the buffer keeps its earlier contents.
      for(int y = 5; y < h; y++) {
        if(pixels[y * w + (w / 2)] != 0xffffffff)  {
          return true;
        }
      }

    return false;
  }
}
