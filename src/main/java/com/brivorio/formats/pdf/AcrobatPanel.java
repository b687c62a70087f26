/*
 * Hosts the AcroPDF ActiveX control inside a Swing panel and drives it to show a PDF, change pages
 * and prepare a page for editing. Each operation gets a fresh AcroPDF wrapper from the control's
 * IUnknown, makes its calls and then releases that wrapper. The shared state (file path, page
 * number, incremental updater) lives in PDFPanel fields. openFile has to run first: it checks the
 * reader version, records the file and loads a temporary copy rather than the file itself.
 */
package com.brivorio.formats.pdf;

import com.obtenex.axjni.JActiveX;
import com.obtenex.axjni.event.AxEvent;
import com.obtenex.axjni.event.AxEventListener;
import com.obtenex.comjni.Variant;
import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;

import jcw.AcroPDFLib.AcroPDF;


public class AcrobatPanel extends PDFPanel implements AxEventListener {

	private JActiveX activeX;

	public AcrobatPanel(My3DPDF frame)
	{
		super(frame);
		// The ProgID string picks which COM control is created, and every later getUnknown call
		// refers to this one instance.
		activeX = new JActiveX("AcroPDF.PDF");
		setLayout(new BorderLayout());
		activeX.addAxEventListener(this);
		add(activeX, BorderLayout.CENTER);
		validate();
	}

	public void openFile(String filename, int pageNo)  throws Exception{
		AcroPDF  pdf =
		    AcroPDF.getAcroPDFFromUnknown(activeX.getUnknown());

		// If the version check fails, filePath, pageNumber and incrementalUpdate keep their old
		// values, because the updater is only built after the check passes.
		if (pdf != null && checkVersion(pdf)) {
			super.incrementalUpdate = new PdfIncrementalUpdater(filename);
			pdf.setView("Fit");
			// A page holding U3D content takes priority over the requested page, and pageWithU3D
			// returns 0 when there is none. The requested pageNo is still what gets stored in
			// pageNumber below.
			int u3dPage = super.incrementalUpdate.pageWithU3D();
			if (u3dPage != 0) {
				pdf.setCurrentPage(u3dPage);
			} else {
				pdf.setCurrentPage(pageNo);
			}

			pdf.loadFile(copyToTempFile(filename));

			pdf.release();
			super.filePath = filename;
			super.pageNumber = pageNo;
		}
		else {
			System.err.println("AcroPDF object hasn't been created!");
		}
	}

	public void setCurrentPage(int pageNo) {
		try {
			AcroPDF  pdf = AcroPDF.getAcroPDFFromUnknown(activeX.getUnknown());
			if (pdf != null) {
				pdf.setCurrentPage(pageNo);
				pdf.release();
				super.pageNumber = pageNo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void editAndUpdate(int pageNo, String import3DFromPDF, String updateFilename) throws Exception {
		super.pageNumber = pageNo;
		super.previewPath = import3DFromPDF;
		super.sourceName = updateFilename;

		super.initiatingEditing = false;
		initiateEditing(pageNo);
	}

	protected boolean prepareEditing() throws Exception {
		AcroPDF  pdf = AcroPDF.getAcroPDFFromUnknown(activeX.getUnknown());
		if (pdf != null) {
			pdf.setCurrentPage(super.pageNumber);
			pdf.setView("Fit");
			pdf.setPageMode("none");
			pdf.release();
		}
		else {
			return false;
		}
		return true;
	}

	public void init(AxEvent evt) {
	}

	public void done(AxEvent evt) {
	}

	public void release() {
		activeX.release();
	}

	private boolean versionChecked = false;
	/**
	 * Only success is cached in versionChecked, so after a failure the dialog can appear again on
	 * the next open. When the versions text has no "Annots=", the check passes.
	 */
	private boolean checkVersion(AcroPDF  pdf) throws Exception {

		if (versionChecked) {
			return true;
		}
		Variant versions = pdf.getVersions();
		String sv = versions.toString();
		// the major reader version is the digits following "Annots="
		int index = sv.indexOf("Annots=");
		if (index != -1) {
			int end = index + 7;
			while (end < sv.length() && Character.isDigit(sv.charAt(end))) {
				end++;
			}
			// For example, if the digits after the marker are "6", readerVersion is "6" and the
			// check fails. If no digits follow, the substring is empty and parseInt throws.
			String readerVersion = sv.substring(index+7, end);
			if (Integer.parseInt(readerVersion) < 7) {
				String msg = Translator.get(getClass(), "version", readerVersion);
				String title = Translator.get(getClass(), "dialogTitle");
				JOptionPane.showMessageDialog(super.frame, msg, title, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		versionChecked = true;
		return true;
	}


	private String copyToTempFile(String filename) throws Exception{
		File tempFile = File.createTempFile(ProjectController.VIEW_FILE_PREFIX, ".pdf");
		tempFile.deleteOnExit();
		FileOutputStream ofile = new FileOutputStream(tempFile);
		FileInputStream ifile = new FileInputStream(filename);
		int length = (int)(new File(filename).length());
		byte[] buffer = new byte[65536];
		int n;

		// The loop counts down the file size read before copying. A 150000-byte file is written in
		// reads of at most 65536 bytes until the count reaches zero or below.
		while (length > 0) {
			n = ifile.read(buffer, 0, buffer.length);
			ofile.write(buffer, 0, n);
			length -= n;
		}
		ofile.close();
		ifile.close();

		return tempFile.getAbsolutePath();
	}
}
