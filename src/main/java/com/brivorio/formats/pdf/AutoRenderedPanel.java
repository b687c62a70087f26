/*
 * Shows PDF pages as bitmap images produced by an external process. openFile either finds the
 * source PDF in PageCache or runs the pdf2png Automator workflow, which writes page images into
 * the Render folder, and then waits for it. setCurrentPage loads one image, from the cache or by
 * polling that folder under a time limit. It then repaints with a 3D annotation overlay scaled
 * onto the page. errorShown limits repeated failures to one dialog per opened file.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;
import com.brivorio.ui.ImageWaiter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class AutoRenderedPanel extends PDFPanel {
	
	/**
	 * When true, pages are rendered from the project's original PDF rather than from the file
	 * being opened.
	 */
	public static boolean RENDER_ORIGINAL_ONLY = true;

	public static String renderedFolderName = "Render";

	/**
	 * The allowed render time is baseRenderTime plus perPageRenderTime for each page, in
	 * milliseconds. A 5-page file gets 10000 + 4000*5 = 30000 ms.
	 */
	private long baseRenderTime = 10000L;

	private long perPageRenderTime = 4000L;

	private long renderTimeLimit;

	private Image image = null;

	private BufferedImage fallbackImage = null;

	private int imageWidth;

	private int imageHeight;

	private final int defaultZoom = 5;

	private Annot3DOverlay pageOverlay;

	private boolean errorShown = false;

	private int pageCount;

	private Process renderProcess;
	
	private String sourcePath;

	long renderStartTime;
	

	public AutoRenderedPanel(My3DPDF application) {
		super(application);
	}

	public void release() {
		image = null;
		clearRenderedFolder();
		if (renderProcess != null) {
			renderProcess.destroy();
		}
	}

	public void openFile(String filename, int pageNo) throws Exception {
		if (RENDER_ORIGINAL_ONLY) {
			sourcePath = frame.getProject().getOriginalPDF().getAbsolutePath();
		} else {
			sourcePath = filename;
		}
		errorShown = false;

		File renderedFolder = new File(renderedFolderName);
		if (!renderedFolder.exists()) {
			renderedFolder.mkdir();
		} else {
			clearRenderedFolder();
		}

		// These are pairs of placeholder name and value, handed to the workflow's execute call.
		String[][] pars = new String[][]{{"$SOURCE_PDF", sourcePath},
				{"$TEMP_DIR", renderedFolder.getAbsolutePath()}};

		super.incrementalUpdate = new PdfIncrementalUpdater(filename);
		pageCount = super.incrementalUpdate.getNumberOfPages();
		try {

			if (!PageCache.inCache(new File(sourcePath))) {
				renderTimeLimit = baseRenderTime + perPageRenderTime
					* super.incrementalUpdate.getNumberOfPages();
				renderProcess = new AutomatorWorkflow(new File(".", "pdf2png.wflow")).
					execute(pars);
				// Blocks until the workflow process exits. The time limit set above is enforced
				// later, in loadPage.
				renderProcess.waitFor();
			}

			super.filePath = filename;

			int pageWithU3D = super.incrementalUpdate.pageWithU3D();
			if (pageWithU3D != 0) {
				super.pageNumber = pageWithU3D;
				setCurrentPage(pageWithU3D);
			} else {
				super.pageNumber = pageNo;
				setCurrentPage(pageNo);
			}
		} catch (Exception e) {
			if (!errorShown) {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),
						"error"), Translator.get(getClass(), "errorTitle"),
					JOptionPane.ERROR_MESSAGE);
			}
			errorShown = true;
			e.printStackTrace();
		}
	}

	public void setCurrentPage(int pageNo) {
		super.pageNumber = pageNo;
		try {
			// Page numbers are 1-based here but 0-based in loadPage.
			image = loadPage(pageNo - 1);
			imageWidth = image.getWidth(null);
			imageHeight = image.getHeight(null);
		} catch (Exception e) {
			e.printStackTrace();
			if (!errorShown) {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),
						"error"), Translator.get(getClass(), "errorTitle"),
					JOptionPane.ERROR_MESSAGE);
			}
			errorShown = true;
			// On failure, the size falls back to 85 by 110, so paint still has non-zero dimensions
			// for scaling the overlay.
			imageWidth = 85;
			imageHeight = 110;
			fallbackImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					fallbackImage.setRGB(x, y, Color.white.getRGB());
				}
			}
		}

		pageOverlay = new Annot3DOverlay(super.filePath, pageNo);
		repaint();
	}

	protected boolean prepareEditing() throws Exception {
		setCurrentPage(super.pageNumber);
		repaint();
		return true;
	}

	/**
	 * Calls paint directly, skipping the background clear, because paint fills the whole panel
	 * itself.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {

		Graphics2D g2 = (Graphics2D)g;
		int panelWidth = getWidth();
		int panelHeight = getHeight();

		// Fits the image inside the panel less a 10-pixel margin, keeping its aspect ratio, and
		// centres it. For example, a 610x410 panel with a 1200x800 image gives a scale of 0.5 and
		// a 600x400 image drawn at (5, 5).
		float scaleW = (float)(panelWidth - 10)/(float)imageWidth;
		float scaleH = (float)(panelHeight - 10)/(float)imageHeight;
		float scale = Math.min(scaleW, scaleH);

		int w = Math.round(imageWidth * scale);
		int h = Math.round(imageHeight * scale);
		int x0 = (panelWidth - w)/2;
		int y0 = (panelHeight - h)/2;

		g2.setColor(Color.lightGray);
		g2.fillRect(0, 0, panelWidth, panelHeight);
		if (image != null) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.drawImage(image, x0, y0, w, h, Color.lightGray, null);
		}

		try {
			if (pageOverlay != null) {
				pageOverlay.render(g, x0, y0, w, h);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void clearRenderedFolder()
	{
		// listFiles returns null when the folder does not exist, and then there is nothing to
		// delete.
		File[] files = new File(renderedFolderName).listFiles();
		if (files == null) {
			return;
		}
		for (int j=0;j<files.length; j++) {
			files[j].delete();
		}
	}

	private Image loadPage (int pageNo) throws Exception {
		if (PageCache.inCache(new File(sourcePath))) {
			return PageCache.getPageImage(new File(sourcePath), pageNo + 1);
		}
		long startWaitingTime = System.currentTimeMillis();
		File[] files = new File(renderedFolderName).listFiles();
		// Polls every 500 ms until at least pageCount files exist, and throws once renderTimeLimit
		// has passed since this call began.
		for (;files.length < pageCount;
			 files = new File(renderedFolderName).listFiles()) {
			Thread.sleep(500);
			if (System.currentTimeMillis()-startWaitingTime>renderTimeLimit)
				throw new Exception("Rendering time limit expired");
		}
		// orders rendered images by the page number at the end of their file name
		class FileComparator implements Comparable {
			File file;
			int pageNumber;
			FileComparator (File file) {
				this.file = file;
				pageNumber = parsePageNumber();
			}
			public int compareTo(Object other) {
				if (pageNumber == ((FileComparator)other).pageNumber)
					return 0;
				if (pageNumber < ((FileComparator)other).pageNumber)
					return -1;
				return 1;
			}
			private int parsePageNumber() {
				String filename = file.getName();
				int ind1 = filename.lastIndexOf(".");
				int ind0 = filename.lastIndexOf("-");
				// Takes the text between the last '-' and the last '.', so "page-12.png" gives 12.
				// Sorting on this number puts page 10 after page 9, which name order would not.
				String index = filename.substring(ind0+1, ind1);
				return Integer.parseInt(index);
			}
		};
		FileComparator[] os = new FileComparator[files.length];
		for (int j=0;j<files.length;j++) {
			os[j] = new FileComparator(files[j]);
		}
		Arrays.sort(os);
		// A zero-length file is treated as still being written, so the wait continues under the
		// same time limit.
		File pageImage = os[pageNo].file;
		while (pageImage.length() == 0) {
			Thread.sleep(500);
			if (System.currentTimeMillis()-startWaitingTime>renderTimeLimit)
				throw new Exception("Rendering time limit expired");
		}
		DataInputStream f = new DataInputStream(new FileInputStream(pageImage));
		byte[] buffer = new byte[(int)pageImage.length()];
		f.readFully(buffer);
		f.close();
		Image image = Toolkit.getDefaultToolkit().createImage(buffer);

		// Waits up to 30 seconds for the image to decode, then copies the folder into PageCache,
		// so later calls for this source take the cache path.
		ImageWaiter.waitForPixels(image, 30*1000);
		PageCache.toCache(new File(sourcePath), renderedFolderName);
		return image;
	}
}
