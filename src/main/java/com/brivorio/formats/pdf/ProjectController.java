/*
 * Drives the editing session for a PDF that carries a 3D annotation: opening, creating and closing
 * documents, importing 3D content from PDF, U3D, VRML, DWF or XMM sources, replacing embedded
 * JavaScript, undo and redo, saving, and showing the file in the viewer panel or an external
 * reader. Edits write a new temporary PDF, push the previous file onto UndoHistory and make the
 * temp file currentPDF, while originalPDF keeps the file that was loaded as the document. Slow
 * steps run on background threads (ImportPdfTask, DoImportTask, ViewPdfTask, DocumentInfoTask and
 * this class's own run method), which share state with the event thread through fields such as
 * importSource, u3dFile, updatedPDF, viewFile, viewPage and viewReady. The modified flag and
 * checkIfSaved guard actions that would drop unsaved work. The incremental update offset from
 * PdfIncrementalUpdater, or -1 when none is found, decides whether an existing 3D annotation can
 * be edited or stripped.
 */
package com.brivorio.formats.pdf;

import com.brivorio.compress.MasterModelCompressorU3D;
import com.brivorio.compress.ui.ExtensionFileFilter;
import com.brivorio.formats.vrml97.Vrml97Converter;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.optimize.MasterOptimizer;
import com.brivorio.ui.progress.ProgressInputStream;
import com.lowagie.text.pdf.PdfDictionary;

import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This class controls operations for the PDF document like viewing, importing, editing, etc.
 **/

public class ProjectController implements Runnable, Cancelable
{	
	/**
	 * deleteOldTempFiles removes any PDF in the temp folder whose name starts with either prefix;
	 * the temp files made in this class use TEMP_FILE_PREFIX.
	 */
	public static String TEMP_FILE_PREFIX = "StrataTemp_";
	public static String VIEW_FILE_PREFIX = "StrataView_";
		
	/**
	 * Set by each constructor call and returned by getInstance, so it names the most recently
	 * created controller.
	 */
	private static ProjectController instance;
	/**
	 * Mode values for the script methods: in getDocumentJS and replaceJavaScript, DOCUMENT_JS
	 * selects the document-level script and any other value selects the runtime script.
	 */
	public static final int DOCUMENT_JS = 0;
	public static final int RUNTIME_JS  = 1;
	/**
	 * Resolved against the working directory; the open and import dialogs start here when Settings
	 * holds no stored folder.
	 */
	public final File samplesDirectory = new File(".","Tutorial Files");
	
	private My3DPDF frame;
	private File currentDirectory; // directory of last file opened
	private File saveDirectory; // directory to default to for save dialog
	private File originalPDF; // the original PDF, before any changes we made
	/**
	 * Set by loadDocument when it is called with title false, as newDocument does; save then does
	 * not preselect originalPDF as the target.
	 */
	private boolean untitled = false;
	File currentPDF;  // the current PDF we are editing
	File importSource; // PDF file that is a source of a 3D model, U3D stream, and/or associated template PDF document
	File updatedPDF; // the current PDF after it has been updated in memory, but before it is displayed
	File u3dFile; // file containing U3D data to be imported
	byte[] javaScript, documentJavaScript; // JavaScript generated for the imported model
	
	private PropertiesEditor propertiesEditor;	
	/**
	 * Set by edits. It is cleared by a completed save copy, by a No answer in checkIfSaved, by
	 * newDocument, and by undo once the history is empty; checkIfSaved reads it to decide whether
	 * to ask at all.
	 */
	boolean modified = false;
	/**
	 * Editor processes started by launchEditor; exit destroys each one before the VM stops.
	 */
	private Vector processes = new Vector();	
	/**
	 * Passed to the incremental update only when replaceJavaScript runs with needU3DChanges; clear
	 * resets both to null.
	 */
	String uiScriptName = null;
	String runtimeScriptName = null;
	private String importFormat;
	
	/**
	 * Progress bar taken from the main frame; showProgress, invokeImport and the import thread
	 * fetch it again before each stage sets its text and range.
	 */
	private ProgressPanel progress;
	/**
	 * Chosen by importVRML_DWF_XMM on the calling thread and read by the conversion in
	 * importVRML_DWF_Thread.
	 */
	private File importFile;	
	/**
	 * Orientation angles, reset to zero by clear when openFile finishes.
	 */
	public float ORI_THETA;
	public float ORI_PHI;
	public float ORI_PSI;
	
	JFileChooser openChooser = new JFileChooser();
	JFileChooser importChooser = new JFileChooser();
	JFileChooser saveChooser = new JFileChooser();	
	JFileChooser templateChooser = new JFileChooser();
	
	/**
	 * Cached reader for the file named by extractorPath; getExtractor builds a new one only when a
	 * different path is requested.
	 */
	private Pdf3DAnnotationReader extractor;
	private String extractorPath = ""; // path for which extractor was created
	private boolean dirty = false;
	
	/**
	 * Cleared by viewPDF before it starts the viewer thread and set through setViewReady;
	 * waitForViewReady polls it.
	 */
	private boolean viewReady = false; // whether the PDF Viewer thread is ready to display a new PDF
	private File viewFile; // file to be displayed
	private int viewPage; // page to be displayed
	private boolean openInReader; // whether to show the viewFile in the reader
	/**
	 * Set by doImport and read by doImport_Thread to choose between rebuilding the layout from
	 * originalPDF and inserting importSource.
	 */
	private boolean layoutChanged;
	
	
	/**
	 * Temp PDFs left by earlier runs are deleted before this instance makes any of its own. The
	 * open and import dialogs then start in the folders stored in Settings, or in the samples
	 * folder.
	 */
	public ProjectController(My3DPDF frame)
	{
		deleteOldTempFiles();		
		this.frame = frame;
		
		String OPEN_MASTER_DIR = Settings.getString("OPEN_MASTER_DIR");
		if(OPEN_MASTER_DIR != null) openChooser.setCurrentDirectory(new File(OPEN_MASTER_DIR));
		else openChooser.setCurrentDirectory(samplesDirectory);
		
		String OPEN_IMPORT_DIR = Settings.getString("OPEN_IMPORT_DIR_PDF");
		if(OPEN_IMPORT_DIR != null) importChooser.setCurrentDirectory(new File(OPEN_IMPORT_DIR));
		else importChooser.setCurrentDirectory(samplesDirectory);
		
		instance = this;
	}
	
	public Pdf3DAnnotationReader getExtractor() {
		return getExtractor(currentPDF);
	}
	
	/**
	 * Returns the cached reader when the absolute path matches extractorPath; otherwise builds one
	 * for the file. If construction throws, an error dialog is shown and the method returns the
	 * extractor field unchanged.
	 */
	public Pdf3DAnnotationReader getExtractor(File file) {
		if(extractor == null || !file.getAbsolutePath().equals(extractorPath)) {
			extractorPath = file.getAbsolutePath();
			try {
				extractor = new Pdf3DAnnotationReader(extractorPath);
			}
			catch(Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, e, Translator.get(null,"error"), JOptionPane.ERROR_MESSAGE);
			}
		}
		return extractor;
	}
	
	public void cancel() {
		
	}
		
	/**
	 * Resets the view orientation and the script names that replaceJavaScript hands to the
	 * incremental update.
	 */
	public void clear() {	
		ORI_THETA = 0f;
		ORI_PHI = 0f;
		ORI_PSI = 0f;
		uiScriptName = null;
		runtimeScriptName = null;
	}
	
	/**
	 * UndoHistory.pop receives the current file, and its result becomes currentPDF and is shown at
	 * page 1; modified is cleared only once nothing is left to undo.
	 */
	public void undo() {
		currentPDF = UndoHistory.pop(currentPDF);		
		viewPDF(currentPDF, 1);
		if(UndoHistory.isEmpty())modified = false;
	}
	
	/**
	 * The file from the redo history becomes currentPDF and is shown at page 1; modified is left
	 * as it was.
	 */
	public void redo() {
		currentPDF = UndoHistory.redo(currentPDF);		
		viewPDF(currentPDF, 1);
	}
	
	private void loadOriginal(File f) {		
		loadDocument(f, true /*title*/);		
	}
	
	/**
	 * Stores f as originalPDF and shows its path as the title only when f is non-null and title is
	 * true. untitled becomes the opposite of title, so close, which passes null with title true,
	 * leaves it false, while newDocument sets it. Document info is gathered on a separate
	 * DocumentInfoTask thread.
	 */
	private void loadDocument(File f, boolean title) {
		originalPDF = f;
		if(f!=null && title)frame.setFrameTitle(f.getAbsolutePath());
		else frame.setFrameTitle("");
		frame.messagePanel.setMessage("");				
		untitled = !title;
		new Thread(new DocumentInfoTask(this)).start();
	}

	public File getOriginalPDF() {
		return originalPDF;
	}
	
	/**
	 * SAVE_DIR from Settings overrides the remembered saveDirectory. The chooser is changed only
	 * when some folder is known, and originalPDF is preselected unless a new original is being
	 * saved.
	 */
	private void prepareSaveChooser(boolean newOriginalPDF) {
		String SAVE_DIR = Settings.getString("SAVE_DIR");
		if(SAVE_DIR != null) {
			saveDirectory = new File(SAVE_DIR);
		}
		
		if(saveDirectory != null) {
			saveChooser.setCurrentDirectory(saveDirectory);
			if(!newOriginalPDF) {
				saveChooser.setSelectedFile(originalPDF);
			}
		}
	}
	
	
	/**
	 * Opens only when checkEditable passes; each call builds a new editor for currentPDF.
	 */
	public void editProperties() {
		boolean ok = checkEditable();
		if(!ok)return;
        propertiesEditor = new PropertiesEditor(this, currentPDF);
		propertiesEditor.show();
	}
	
	public void delete3D() 
	{		
		boolean ok = checkEditable();
		if(!ok)return;
		try
		{
            // Refreshes the extractor field for currentPDF; the next line reads that field
            // directly.
            getExtractor();
            if (extractor.getAnnot3D() == null) 
            {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"no3DError"),Translator.get(getClass(),"no3DErrorTitle"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// An offset of -1 is reported as non-editable, so removal goes ahead only when
			// PdfIncrementalUpdater finds an offset.
			long incrementalUpdateOffset = PdfIncrementalUpdater.incrementalUpdateOffset(currentPDF.getAbsolutePath());
			if (incrementalUpdateOffset == -1) 
            {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"noneditableError"),Translator.get(getClass(),"noneditableErrorTitle"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			int response = JOptionPane.showConfirmDialog(frame, Translator.get(getClass(),"delete"),Translator.get(getClass(),"deleteTitle"),JOptionPane.YES_NO_OPTION);
			if (response == JOptionPane.YES_OPTION) 
			{				
				// The file as it was before removal goes onto the undo stack before currentPDF is
				// replaced by the new temp file.
				UndoHistory.push("Delete 3D", currentPDF);
				currentPDF = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
				currentPDF.deleteOnExit();
				// The copy is made from originalPDF using the offset measured on currentPDF. The
				// result is opened without becoming the original and without the external reader.
				PdfIncrementalUpdater.copyFile(new FileInputStream(originalPDF), new FileOutputStream(currentPDF),incrementalUpdateOffset, true);
				openFile(currentPDF.getAbsolutePath(),false/*original*/, true/*view*/, false/*openInReader*/);				
				// Set after openFile, so openFile's save prompt appears only if modified was
				// already true from an earlier edit.
				modified = true;				
			}
		}
		catch (Exception e) {
			e.printStackTrace();			
		}
	}

	
	/**
	 * Starts from Blank.pdf in the working directory, copied into a temp file; the copy becomes
	 * currentPDF, so later edits produce temp files derived from it.
	 */
	public void newDocument() 
	{		
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) return;
		try 
		{
			File newPDF = new File("Blank.pdf");
			currentPDF = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
			currentPDF.deleteOnExit();
			// Integer.MAX_VALUE (0x7FFFFFFF) is passed in the position where other callers pass an
			// incremental update offset.
			PdfIncrementalUpdater.copyFile(new FileInputStream(newPDF), new FileOutputStream(currentPDF), 0x7FFFFFFF, true);
			openFile(currentPDF.getAbsolutePath(),false/*original*/, true/*view*/, false/*openInReader*/);
			// Passing title false marks the document untitled and leaves the frame title blank;
			// SAVE_FILE and the undo history are then cleared for the fresh document.
			loadDocument(currentPDF, false);
			Settings.putString("SAVE_FILE", "");
			UndoHistory.clear();
			modified = false;
		} 
		catch (Exception e) {
			// Any failure, including a missing Blank.pdf, leaves no current document.
			currentPDF = null;
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"ioerror"),Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}
		
	/**
	 * Asks to save pending changes first, and a Cancel aborts. The chooser starts in
	 * OPEN_MASTER_DIR or the samples folder and preselects the last opened file, or a sample file
	 * when none is stored.
	 */
	public void open() 
	{
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) return;		
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addExtension("pdf");
		openChooser.setDialogTitle("Open PDF File");
		openChooser.setFileFilter(filter);
		openChooser.setFileHidingEnabled(true);
		String OPEN_MASTER_DIR = Settings.getString("OPEN_MASTER_DIR");
		if(OPEN_MASTER_DIR != null) currentDirectory = new File(OPEN_MASTER_DIR);
		else currentDirectory = samplesDirectory;			 		
		openChooser.setCurrentDirectory(currentDirectory);
			
		String LAST_OPEN_FILE = Settings.getString("LAST_OPEN_FILE");
		if(LAST_OPEN_FILE != null)
		{
			openChooser.setSelectedFile(new File(LAST_OPEN_FILE));
		}
		else openChooser.setSelectedFile(new File(currentDirectory, "Live 3D Sony.pdf"));
		int returnVal = openChooser.showOpenDialog(frame);
		
 		if(returnVal == JFileChooser.APPROVE_OPTION) 
 		{
  			// The folder and SAVE_FILE are stored before the readability check, so an unreadable
  			// choice still updates them.
  			currentDirectory = openChooser.getCurrentDirectory();
  			Settings.putString("OPEN_MASTER_DIR",currentDirectory.getPath());
 			currentPDF = openChooser.getSelectedFile();
 			Settings.putString("SAVE_FILE",currentPDF.getAbsolutePath());
 			if (!currentPDF.canRead())
        	{
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"notfound",currentPDF.getAbsolutePath()),
									Translator.get(getClass(),"notfoundTitle"), JOptionPane.ERROR_MESSAGE);
				currentPDF = null;
			}
			else 
			{				
				// Only a readable file becomes the original, is loaded and enters the recent list.
				Settings.putString("LAST_OPEN_FILE", currentPDF.getPath());
				loadOriginal(currentPDF);
				RecentFiles.put(currentPDF.getAbsolutePath());
			}
 		}
	}
		
	public void openFile(String filename, boolean original) {
		openFile(filename, original, true);
	}
	
	public void openFile(String filename, boolean original, boolean view)
	{
		openFile(filename,original,view,true);
	}
	
	/**
	 * Returns early with nothing changed when the save prompt is cancelled or the file can't be
	 * read or written. An unwritable file is reported as in use and dropped from the recent list,
	 * just like a missing one.
	 */
	public void openFile(String filename, boolean original, boolean view, boolean viewInReader)
	{
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) return;
		if (!new File(filename).canRead())
        {
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"notfound",filename),Translator.get(getClass(),"notfoundTitle"), JOptionPane.ERROR_MESSAGE);
			RecentFiles.remove(filename);
			return;
		}
		if(!new File(filename).canWrite())
        {
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"inuse",filename), Translator.get(getClass(),"inuseTitle"), JOptionPane.ERROR_MESSAGE);
			RecentFiles.remove(filename);
			return;
		}
		currentPDF = new File(filename);
		// Callers pass original false for temp files produced by edits, so those files do not
		// replace originalPDF, the title or SAVE_FILE.
		if(original)
        {
			loadOriginal(currentPDF);
			RecentFiles.put(currentPDF.getAbsolutePath());
			Settings.putString("SAVE_FILE",currentPDF.getAbsolutePath());
		}
		// On Windows the file is shown whatever the view flag says; on Mac only when view is true;
		// on other systems it is not shown here.
		if(My3DPDF.isRunningOnWindows || (view && My3DPDF.isRunningOnMAC))
        {
			viewPDF(currentPDF, 1, viewInReader);
		}
		clear();
	}
	
	/**
	 * After a Cancel at the save prompt nothing changes. Otherwise the document files are dropped,
	 * the viewer panel is released and rebuilt, the undo history is cleared, and
	 * loadOriginal(null) blanks the title and the status message.
	 */
	public void close() 
	{
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) return;
		currentPDF = null;
		importSource = null;
		updatedPDF = null;
		frame.acrobatPanel.release();
		frame.createViewPanel();
		frame.show((JPanel)frame.acrobatPanel);
		UndoHistory.clear();
		frame.menu.closed();
		loadOriginal((File)null);
	}
	
	/**
	 * runImport calls this for the PDF format. Each early exit restores the default cursor. A
	 * nonzero checkIfHas3D means the user either cancelled or chose to strip the existing 3D
	 * content, and in the second case checkIfHas3D has already posted a new import.
	 */
	public void importPDF() 
	{
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		boolean ok = checkEditable();
		if(!ok) {
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}	
		importSource = null;
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) {
			frame.menu.setEnabled(true);
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return; 
		}
		try
		{
			if(checkIfHas3D() != 0)
			{
				frame.menu.setEnabled(true);
				frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}
			importSource = getImportFile(Translator.get(getClass(),"import3DPDF"), new String[] {"pdf"}, "PDF");			
			// Parsing the chosen PDF runs off the event thread in ImportPdfTask; importPDF_Thread
			// ends by restoring the default cursor.
			if(importSource != null)new Thread(new ImportPdfTask(this)).start();
			else 
			{
				frame.menu.setEnabled(true);
				frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * The source must carry a 3D annotation plus both runtime and document JavaScript; if either
	 * check fails, an error is shown, the menu is re-enabled and the progress bar is reset. A
	 * valid source opens ImportDialog with false as its third argument, where the U3D and
	 * converted-model paths pass true.
	 */
	public void importPDF_Thread() {
		try
		{
			showProgress(Translator.get(getClass(),"parsingPDF"),importSource);
			Pdf3DAnnotationReader reader = new Pdf3DAnnotationReader(importSource.getAbsolutePath());
            if (!reader.hasAnnot3D()) 
            {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"no3DError"),Translator.get(getClass(),"invalidForImportTitle"), JOptionPane.ERROR_MESSAGE);
				frame.menu.setEnabled(true);
				My3DPDF.this_My3DPDF.resetProgressbar();
				return;
			}
            if (reader.getJavaScript()== null || reader.getDocumentJavaScript() ==null) 
            {				
				frame.menu.setEnabled(true);
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"invalidForImport"),Translator.get(getClass(),"invalidForImportTitle"), JOptionPane.ERROR_MESSAGE);
				My3DPDF.this_My3DPDF.resetProgressbar(); 
				return;
			}
			My3DPDF.this_My3DPDF.resetProgressbar();
			ImportDialog importDlg = new ImportDialog(frame,this,false);
			importDlg.setVisible(true);
		}
		catch (Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * A document fails this check when none is open, or when it has a 3D annotation but no
	 * incremental update offset (-1); a document without a 3D annotation passes whatever the
	 * offset. Any exception also counts as not editable. Each false result re-enables the menu.
	 */
	private boolean checkEditable() {
		if(currentPDF == null)
        {
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"notopened"), Translator.get(getClass(),"notopenedTitle"), JOptionPane.ERROR_MESSAGE);
			frame.menu.setEnabled(true);
			return false;
		}
		try 
        {
			getExtractor();
			PdfDictionary annot3D = extractor.getAnnot3D();		
			long offset = PdfIncrementalUpdater.incrementalUpdateOffset(currentPDF.getAbsolutePath());			
			if(annot3D != null && offset == -1)
            {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"noneditableError2"), Translator.get(getClass(),"noneditableErrorTitle"), JOptionPane.ERROR_MESSAGE);
				frame.menu.setEnabled(true);
				return false;
			}
		}
        catch (Exception e)
        {
			e.printStackTrace();
			frame.menu.setEnabled(true);
			return false; 
		}	
		return true;
	}
	
	/**
	 * Disables the menu while the import runs. If either the template folder or the template file
	 * setting is missing, both are reset to the PDFTemplates folder and its default template,
	 * which overwrites the one that was set.
	 */
	public void invokeImport(String format) {		
		frame.menu.setEnabled(false);
		importFormat = format;

		String TEMPLATE_DIR = Settings.getString("TEMPLATE_DIR");
		String CURRENT_TEMPLATE = Settings.getString("TEMPLATE_FILE");
		if(TEMPLATE_DIR == null || CURRENT_TEMPLATE == null) {
			File templateDir = new File(".","PDFTemplates");
			Settings.putString("TEMPLATE_DIR", templateDir.getAbsolutePath());
			Settings.putString("TEMPLATE_FILE", new File(templateDir,"Live3D_Toolbar.pdf").getAbsolutePath());
		}
		invokeImport();
	}
	
	/**
	 * Posts a RunImportTask to the Swing event queue. checkIfHas3D calls this overload to restart
	 * an import with the format that is already stored.
	 */
	public void invokeImport() {			
	
		progress = My3DPDF.this_My3DPDF.getProgressbar();		
		SwingUtilities.invokeLater(new RunImportTask(this));
	}
	
	/**
	 * Any format other than the PDF and U3D constants goes to importVRML_DWF_XMM. That method
	 * picks a file only for VRML, DWF or XMM; for anything else it just re-enables the menu.
	 */
	private void runImport() 
	{
		if(importFormat.equals(Constants.IMPORT_PDF)) importPDF();
		else if(importFormat.equals(Constants.IMPORT_U3D)) importU3D();
		else importVRML_DWF_XMM();
	}
	
	public void importU3D()
	{
		boolean ok = checkEditable();
		if(!ok) return;
		u3dFile = null;
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) {
			frame.menu.setEnabled(true);
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return; 
		}
		try
		{
			if(checkIfHas3D() != 0) {
				frame.menu.setEnabled(true);
				frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}
			u3dFile = getImportFile("Import U3D Model", new String[] {"u3d","pdf"},"U3D");
			if(u3dFile != null)
			{
				// A PDF source is reduced to its embedded U3D stream, which is written to a temp
				// .u3d file that replaces u3dFile, so the dialog below works from a U3D file in
				// both branches.
				if(getFileExtension(u3dFile).equals("pdf"))
				{
					Pdf3DAnnotationReader reader;
					reader = new Pdf3DAnnotationReader(u3dFile.getAbsolutePath());
					if (!reader.hasAnnot3D()) 
					{
						JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"no3DError"), Translator.get(getClass(),"invalidForImportTitle"), JOptionPane.ERROR_MESSAGE);
						frame.menu.setEnabled(true);						
						return;
					}
					byte[] u3d = reader.getU3DStreamBytes();
					u3dFile = File.createTempFile(TEMP_FILE_PREFIX, ".u3d");
					u3dFile.deleteOnExit();
					FileOutputStream output = new FileOutputStream(u3dFile);					
					output.write(u3d);
					output.close();
				}
				// else assume U3D format
				importSource = getTemplatePDF();
				if(importSource != null) {
				}
				ImportDialog importDlg = new ImportDialog(frame,this,true);
				importDlg.setVisible(true);
			} 
			else frame.menu.setEnabled(true);
		}
		catch(Exception e) {
			frame.menu.setEnabled(true);
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Only file selection happens on the calling thread; the conversion runs in run on a new
	 * thread, reading importFile and importFormat.
	 */
	public void importVRML_DWF_XMM()
	{
		boolean ok = checkEditable();
		if(!ok) return;
		
		frame.menu.setEnabled(false);
		importFile = null;
		File xmm = null;
		File imageDirectory = null;
		u3dFile = null;
		if(checkIfSaved()==JOptionPane.CANCEL_OPTION) {
			frame.menu.setEnabled(true);
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		try
		{
			if(checkIfHas3D() != 0)	{
				frame.menu.setEnabled(true);				
				frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}		
			// Settings keys follow the EXT argument, so VRML, DWF and XMM each keep their own last
			// folder and last file.
			if(importFormat.equals(Constants.IMPORT_VRML)) {			
				importFile = getImportFile(Translator.get(getClass(),"importVRML"), new String[] {"wrl"},"VRML");			
			}
			else if(importFormat.equals(Constants.IMPORT_DWF)) {				
				importFile = getImportFile(Translator.get(getClass(),"importDWF"), new String[] {"dwf"},"DWF");				
			}
			else if(importFormat.equals(Constants.IMPORT_XMM)) {				
				importFile = getImportFile(Translator.get(getClass(),"importXMM"), new String[] {"xmm"},"XMM");				
			}
			if(importFile != null)new Thread(this).start();
			else frame.menu.setEnabled(true);			
		}
		catch(Exception e) {
			frame.menu.setEnabled(true);
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Body of the thread started by importVRML_DWF_XMM.
	 */
	public void run() {	
		importVRML_DWF_Thread();
	}
	
	/**
	 * Converts importFile to an XMM archive, loads and optimizes it as a master model, compresses
	 * it to U3D with the template's scripts, and then opens ImportDialog. Cancellation is checked
	 * between stages, and a cancel returns with the menu re-enabled.
	 */
	public void importVRML_DWF_Thread() {
		File xmm = null;
		File imageDirectory = null;
		u3dFile = null;
		try {		
			progress = My3DPDF.this_My3DPDF.getProgressbar();
			if(importFormat.equals(Constants.IMPORT_VRML)) 
			{
				// An invalid VRML file stops the import before any temp file is created.
				if(!Vrml97Converter.isValidVRML97(new FileInputStream(importFile))) 
				{					
					frame.menu.setEnabled(true);
					JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"nonVRML"), Translator.get(getClass(),"invalidForImportTitle"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				else 
				{					
					progress.setText(Translator.get(getClass(),"vrml"));
					xmm = File.createTempFile(TEMP_FILE_PREFIX, ".xmm");
					xmm.deleteOnExit();
					String OPEN_IMPORT_DIR = Settings.getString("OPEN_IMPORT_DIR_VRML");
					if(OPEN_IMPORT_DIR != null) imageDirectory = new File(OPEN_IMPORT_DIR);
					FileOutputStream tempXMM = new FileOutputStream(xmm);
					// The progress range is the file size in bytes, advanced by
					// ProgressInputStream as the converter reads; a 2,000,000-byte file gives a
					// range of 0 to 2,000,000.
					int maxProgress = (int) importFile.length();
					progress.setMinMax(null, 0, maxProgress);
					new Vrml97Converter(new ProgressInputStream(new FileInputStream(importFile), new ProgressBarAdapter(progress)), tempXMM, imageDirectory, true, false).convert(new ProgressBarAdapter(progress));
					tempXMM.close();					
				}
			}
			else if(importFormat.equals(Constants.IMPORT_DWF)) 
			{								
				progress.setText(Translator.get(getClass(),"dwf2xmm")); 
				progress.setMinMax(this, 0, 1000);
				progress.setDecay(3);			
				String filename = importFile.getAbsolutePath();
				// The external converter gets the file path as its only argument. waitFor blocks
				// this worker thread, not the event thread, until the converter exits, and a
				// nonzero exit code is shown in the error message.
				Process proc =  Runtime.getRuntime().exec(new String[] {"DWFtoXMM.exe",filename});				
				String fn = filename;
				if(fn.length()>26) fn = fn.substring(0,5)+"..." + fn.substring(fn.length()-20);
				int result = proc.waitFor();
				if(result != 0) {
					frame.menu.setEnabled(true);
					JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"dwferror",Integer.toString(result)),
										Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The converter's output is read from beside the input, with the last four
				// characters replaced: C:\m\part.dwf becomes C:\m\part-MASTER.XML, which is
				// deleted on exit.
				xmm = new File(filename.substring(0,filename.length()-4) + "-MASTER.XML");
				xmm.deleteOnExit();
			}
			else if(importFormat.equals(Constants.IMPORT_XMM)) 
			{					
				// An XMM input is used as is and is not marked for deletion.
				xmm = importFile;
			}				
			if(progress.isCancelled()) {				
				frame.menu.setEnabled(true);
				My3DPDF.this_My3DPDF.resetProgressbar();
				return;
			}
			progress.setText(Translator.get(getClass(),"loadingXMM")); 
			progress.setMinMax(this, 0, 1000);
			progress.setDecay(2);
			MasterDataSource mds = new MasterDataSource();
			InputStream stream = null;
			// The XMM is read as a ZIP archive whose master.xml entry holds the model. Only
			// converted VRML or DWF input goes through findDefaultViewParams; an XMM opened
			// directly does not.
			mds.putZIP(new FileInputStream(xmm));
			stream = mds.getStream("master.xml");
			MasterModel model = MasterModel.openFromStream(mds, stream, xmm.toString());
			if(!importFormat.equals(Constants.IMPORT_XMM)) model.findDefaultViewParams();
			if(progress.isCancelled()) {				
				frame.menu.setEnabled(true);
				My3DPDF.this_My3DPDF.resetProgressbar();
				return;
			}
			progress.setText(Translator.get(getClass(),"optimizing")); 
			progress.setMinMax(this, 0, 1000);
			progress.setDecay(1);			
			Vector usedScripts = null;
			Vector referencedObjects = new Vector();
			MasterOptimizer optimizer = new MasterOptimizer(model);
			MasterModel optimizedModel = optimizer.optimize(usedScripts,referencedObjects,null,0);
			
			if(progress.isCancelled()) {
				My3DPDF.this_My3DPDF.resetProgressbar();
				frame.menu.setEnabled(true);
				return;
			}
			progress.setText(Translator.get(getClass(),"generatingU3D"));
			// When no template is set, getTemplatePDF shows an error and the method falls through
			// to re-enabling the menu without opening a dialog.
			importSource = getTemplatePDF();
			if(importSource != null) 
			{
				MasterModelCompressorU3D compressor = new MasterModelCompressorU3D(optimizedModel, optimizedModel.getDataSource());				
				Pdf3DAnnotationReader reader = new Pdf3DAnnotationReader(importSource.getAbsolutePath());
				// The runtime script is taken from the template unchanged, while the document
				// script first passes through removeProperties; the hotspot list is set to empty.
				byte[] js = reader.getRuntimeJavaScript();				
				compressor.setRuntimeJavaScript(new ByteArrayInputStream(js));				
				js = reader.getDocumentJavaScript();
				js = reader.removeProperties(js);
				compressor.setUIJavaScript(new ByteArrayInputStream(js));
				compressor.setHotspots(new Vector<>());  				
				byte[] u3d = compressor.compress(new ProgressBarAdapter(progress));
				u3dFile = File.createTempFile(TEMP_FILE_PREFIX, ".u3d");
				u3dFile.deleteOnExit();
				FileOutputStream u3dfile = new FileOutputStream(u3dFile);				
				u3dfile.write(u3d);
				u3dfile.close();
				// The generated scripts are kept in the javaScript and documentJavaScript fields,
				// alongside the U3D written to u3dFile.
				javaScript = compressor.getJavaScript();
				documentJavaScript = compressor.getDocumentLevelJavaScript();
				My3DPDF.this_My3DPDF.resetProgressbar();																						
				if(progress.isCancelled()) {				
					frame.menu.setEnabled(true);
					return;
				}				
				ImportDialog importDlg = new ImportDialog(frame,this,true);
				importDlg.setVisible(true);				
					
			}
		}
		catch(Exception e) {
			e.printStackTrace();			
			My3DPDF.this_My3DPDF.resetProgressbar();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		catch(OutOfMemoryError em) {			
			em.printStackTrace();			
			My3DPDF.this_My3DPDF.resetProgressbar();
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"outofmemory"), Translator.get(getClass(),"outofmemoryTitle"), JOptionPane.ERROR_MESSAGE);
		}
		frame.menu.setEnabled(true);
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));		
	}
	
	/**
	 * Returns null when the dialog is cancelled, when the chosen file can't be read (after an
	 * error message), or on an exception. The keys are suffixed with EXT, so EXT "U3D" uses
	 * OPEN_IMPORT_DIR_U3D and LAST_IMPORTED_FILE_U3D; the constructor's OPEN_IMPORT_DIR_PDF
	 * matches the key importPDF uses.
	 */
	public File getImportFile(String title, String[] extensions, String EXT) 
	{
		File importPDF = null;
		try
		{
			ExtensionFileFilter filter = new ExtensionFileFilter();		
			for(int j=0; j<extensions.length; j++) filter.addExtension(extensions[j]);		
			importChooser.setDialogTitle(title);
			importChooser.setFileFilter(filter);
	
			String OPEN_IMPORT_DIR = Settings.getString("OPEN_IMPORT_DIR_" + EXT);
			if(OPEN_IMPORT_DIR != null) currentDirectory = new File(OPEN_IMPORT_DIR);
			else currentDirectory = samplesDirectory;	
			importChooser.setCurrentDirectory(currentDirectory);			
			String LAST_IMPORTED_FILE = Settings.getString("LAST_IMPORTED_FILE_" + EXT);
			if(LAST_IMPORTED_FILE != null)
			{			
				importChooser.setSelectedFile(new File(LAST_IMPORTED_FILE));
			}
			else 
			{
				// With no remembered file a sample name is preselected: EXT "VRML" maps to the wrl
				// extension and gives Sample.wrl, while "DWF" gives Sample.dwf.
				String ext = EXT;
				if(ext.equals("VRML"))ext = "wrl";
				ext = ext.toLowerCase();
				importChooser.setSelectedFile(new File(currentDirectory, "Sample." + ext));
			}
			int returnVal = importChooser.showOpenDialog(frame);
 			if(returnVal == JFileChooser.APPROVE_OPTION) 
 			{
  				currentDirectory = importChooser.getCurrentDirectory();  				
   				// The folder and the file are remembered before the readability check below.
   				Settings.putString("OPEN_IMPORT_DIR_" + EXT, currentDirectory.getPath());
 				importPDF = importChooser.getSelectedFile();
 				Settings.putString("LAST_IMPORTED_FILE_" + EXT, importPDF.getPath());
 			}
 			if(importPDF != null && !importPDF.canRead())
            {
 				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"notfound",importPDF.getAbsolutePath()),
 									Translator.get(getClass(),"notfoundTitle"), JOptionPane.ERROR_MESSAGE);
 				importPDF = null;
 			}
		}
		catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"ioerrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		return importPDF;
	}
	
	/**
	 * Stores the page and the mode in fields that doImport_Thread reads on the DoImportTask
	 * thread; viewPage is shared with viewPDF, which overwrites it.
	 */
	public void doImport(int pageNo, boolean layoutChanged) {
		this.viewPage = pageNo;
		this.layoutChanged = layoutChanged;
		new Thread(new DoImportTask(this)).start(); 
	}
	
	public void doImport_Thread()
	{
		try
		{			
			// On a layout change the current file becomes importSource. A fresh copy of
			// originalPDF, made with the offset measured on the current file, becomes the base,
			// and the incremental updater writes updatedPDF from that base plus importSource at
			// viewPage. Annotations in the annotation panel are deleted afterwards.
			if(layoutChanged) {
				showProgress(Translator.get(getClass(),"importing3DPDF"), currentPDF);
				Settings.putInteger("IMPORT_MODE", 2);				
				// The push happens before currentPDF is replaced, so undo returns to the file as
				// it was before the layout change.
				UndoHistory.push(Translator.get(getClass(),"layoutChange"), currentPDF);					
				long incrementalUpdateOffset = PdfIncrementalUpdater.incrementalUpdateOffset(currentPDF.getAbsolutePath());
				importSource = currentPDF;				
				currentPDF = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
				currentPDF.deleteOnExit();
				PdfIncrementalUpdater.copyFile(new FileInputStream(originalPDF), new FileOutputStream(currentPDF), incrementalUpdateOffset, true);				
				updatedPDF  = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
				updatedPDF.deleteOnExit();				
				new PdfIncrementalUpdater(currentPDF.getAbsolutePath()).update(viewPage, importSource.getAbsolutePath(), null, updatedPDF.getAbsolutePath());					
				currentPDF = updatedPDF;
				viewPDF(currentPDF, viewPage);				
				modified = true;
				My3DPDF.this_My3DPDF.annotationPanel.deleteAnnotations();				
			}
			else if(importSource != null) {
				showProgress(Translator.get(getClass(),"importing3DPDF"), importSource);
				updatedPDF  = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
				updatedPDF.deleteOnExit();								
				int updateResult = frame.acrobatPanel.update(viewPage, importSource.getAbsolutePath(), u3dFile!=null? u3dFile.getAbsolutePath() : null, updatedPDF.getAbsolutePath());
				if(updateResult != -1) {
					modified = true;
					UndoHistory.push(Translator.get(getClass(),"import"), currentPDF);
					currentPDF = updatedPDF;
					viewPDF(currentPDF,viewPage);
				}
				else {
					My3DPDF.this_My3DPDF.resetProgressbar();
					JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"noroom"), Translator.get(getClass(),"noroomTitle"), JOptionPane.ERROR_MESSAGE);
				}
				// Cleared after either outcome, so a later import passes null unless a new U3D
				// file is chosen.
				u3dFile = null;
			}
		}
		catch(Exception e) {
			My3DPDF.this_My3DPDF.resetProgressbar();
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);
		} 
		// Reached after each outcome, because the try block has no early return.
		frame.menu.setEnabled(true);
	}
	
	
	/**
	 * Returns the stored path as a File without checking that it exists; only an unset setting
	 * yields null, after an error dialog.
	 */
	public File getTemplatePDF() {		
		String CURRENT_TEMPLATE = Settings.getString("TEMPLATE_FILE");
		if(CURRENT_TEMPLATE == null) {			
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"templateNotSet"),
							Translator.get(getClass(),"templateNotSet"), JOptionPane.ERROR_MESSAGE);
			return null;			
		}
		File template = new File(CURRENT_TEMPLATE);
		return template;
	}
	
	/**
	 * The folder is remembered on approval even when the chosen file can't be read. Returns true
	 * only when a readable file has been stored as TEMPLATE_FILE.
	 */
	public boolean chooseTemplate() {
		ExtensionFileFilter filter = new ExtensionFileFilter();		
		filter.addExtension("pdf");
		templateChooser.setDialogTitle(Translator.get(getClass(),"chooseTemplate"));
		templateChooser.setFileFilter(filter);
		String TEMPLATE_DIR = Settings.getString("TEMPLATE_DIR");
		if(TEMPLATE_DIR != null) templateChooser.setCurrentDirectory(new File(TEMPLATE_DIR));
		else templateChooser.setCurrentDirectory(new File(".","PDFTemplates"));
		String CURRENT_TEMPLATE = Settings.getString("TEMPLATE_FILE");
		if(CURRENT_TEMPLATE != null) {
			templateChooser.setSelectedFile(new File(CURRENT_TEMPLATE));
		}
		int returnVal = templateChooser.showOpenDialog(frame);
 		if(returnVal == JFileChooser.APPROVE_OPTION) 
 		{
			File templateDirectory = templateChooser.getCurrentDirectory();  				
			Settings.putString("TEMPLATE_DIR", templateDirectory.getPath());
			File templatePDF = templateChooser.getSelectedFile();
			if (templatePDF.canRead()) {
				Settings.putString("TEMPLATE_FILE", templatePDF.getAbsolutePath());			
				return true;
			} 
			else {
	 			JOptionPane.showMessageDialog(frame,Translator.get(getClass(),"notfound", templatePDF.getAbsolutePath()), 
	 							Translator.get(getClass(),"notfoundTitle"), JOptionPane.ERROR_MESSAGE);
	 		}
		}
		return false;
	}
	
	
	/**
	 * Works only on documents that have an incremental update offset; otherwise it returns without
	 * a message. A copy of the current file made with that offset is shown first, and the method
	 * blocks until the viewer thread reports ready, so the script replacement on the panel runs
	 * only after that copy has been loaded.
	 */
	public void replaceJavaScript(int mode, byte[] js, String undoTitle, boolean needU3DChanges)
	{
		if(js == null) return;
		try
		{
			long incrementalUpdateOffset = PdfIncrementalUpdater.incrementalUpdateOffset(currentPDF.getAbsolutePath());
			if(incrementalUpdateOffset != -1)
			{
				File tempPDF = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
				tempPDF.deleteOnExit();
				PdfIncrementalUpdater.copyFile(new FileInputStream(currentPDF),new FileOutputStream(tempPDF),
						incrementalUpdateOffset, true);				
				viewPDF(tempPDF, 1);				
				waitForViewReady();				
				updatedPDF = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
				updatedPDF.deleteOnExit();			
				// DOCUMENT_JS replaces the document script and passes the stored script names only
				// when needU3DChanges is true; any other mode replaces the runtime script.
				if(mode==DOCUMENT_JS)
				{					
					if(needU3DChanges) frame.acrobatPanel.getIncrementalUpdate().replaceJavaScript(js,needU3DChanges,uiScriptName,runtimeScriptName);
					else frame.acrobatPanel.getIncrementalUpdate().replaceJavaScript(js,needU3DChanges);
				}
				else frame.acrobatPanel.getIncrementalUpdate().replaceRuntimeJavaScript(js);
				// update writes the changed document from currentPDF into updatedPDF, and its int
				// result is passed as the page to show. The file before the change goes onto the
				// undo stack.
				int updateResult = frame.acrobatPanel.update(currentPDF.getAbsolutePath(), updatedPDF.getAbsolutePath());
				modified = true;
				UndoHistory.push(undoTitle, currentPDF);
				currentPDF = updatedPDF;				
				viewPDF(currentPDF,updateResult);
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e, Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns NO_OPTION at once when nothing is modified. YES runs save and becomes CANCEL_OPTION
	 * if modified is still true afterwards, meaning the dialog was cancelled or no copy was made,
	 * so the caller aborts. NO discards the modified state, and callers compare only against
	 * CANCEL_OPTION.
	 */
	public int checkIfSaved() {
		if(!modified) return JOptionPane.NO_OPTION;
		int response = JOptionPane.showConfirmDialog(
			frame, 
			Translator.get(getClass(),"save"),
			Translator.get(getClass(),"saveTitle"),
			JOptionPane.YES_NO_CANCEL_OPTION);
		if (response == JOptionPane.CANCEL_OPTION) return response;
		if(response == JOptionPane.NO_OPTION)modified = false;
		if (response == JOptionPane.YES_OPTION)
        {
			frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));		
			save();
			if(modified) return JOptionPane.CANCEL_OPTION;
		}
		return response; 
	}
	
	/**
	 * Returns 0 when currentPDF has no incremental update offset (-1), which lets the import
	 * continue. Otherwise it asks whether to replace the 3D content and returns CANCEL_OPTION for
	 * every answer, which stops the calling import. On YES it first pushes the current file,
	 * copies originalPDF with that offset into a new temp currentPDF, opens it, and posts a fresh
	 * import with the same format.
	 */
	public int checkIfHas3D() throws Exception {
		long incrementalUpdateOffset = PdfIncrementalUpdater.incrementalUpdateOffset(currentPDF.getAbsolutePath());			
		if(incrementalUpdateOffset == -1) return 0;
		int response = JOptionPane.showConfirmDialog(frame, Translator.get(getClass(),"replace"), Translator.get(getClass(),"replaceTitle"),
					JOptionPane.YES_NO_CANCEL_OPTION);
		if(response == JOptionPane.YES_OPTION)
        {
			UndoHistory.push(Translator.get(getClass(),"delete3d"), currentPDF);
			currentPDF = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");
			currentPDF.deleteOnExit();
			PdfIncrementalUpdater.copyFile(new FileInputStream(originalPDF), new FileOutputStream(currentPDF), incrementalUpdateOffset, true);		
			openFile(currentPDF.getAbsolutePath(),false,true,false);
			invokeImport();
		}
		return JOptionPane.CANCEL_OPTION;
	}
		
	public void save() 
	{		
		ExtensionFileFilter filter = new ExtensionFileFilter();		
		filter.addExtension("pdf");		
		saveChooser.setFileFilter(filter);
		
		String SAVE_DIR = Settings.getString("SAVE_DIR");
		// With no SAVE_DIR setting the chooser starts in the last open folder and, for a titled
		// document, preselects originalPDF; otherwise the chooser keeps its current state.
		if(SAVE_DIR == null) {
			saveChooser.setCurrentDirectory(currentDirectory);
			if(!untitled)saveChooser.setSelectedFile(originalPDF);
		}
		
		int returnVal = saveChooser.showSaveDialog(frame);	 			
		if(returnVal == JFileChooser.APPROVE_OPTION)
        {
			// response starts at 0, which equals JOptionPane.YES_OPTION, so a new file name goes
			// ahead without a prompt; an existing file is overwritten only on YES.
			int response = 0;  			
			saveDirectory = saveChooser.getCurrentDirectory();  			
			Settings.putString("SAVE_DIR", saveDirectory.getPath());
			if(saveChooser.getSelectedFile().exists())
				response = JOptionPane.showConfirmDialog(frame, Translator.get(getClass(),"fileExists"), Translator.get(getClass(),"fileExistsTitle"),JOptionPane.YES_NO_CANCEL_OPTION);
			if(response==JOptionPane.YES_OPTION)
            {
				try
				{
					File toPDF = saveChooser.getSelectedFile();					
					// A name without a pdf extension gets one, so "report" is saved as report.pdf.
					if(!getFileExtension(toPDF).equals("pdf")) toPDF = new File(toPDF.getAbsolutePath() + ".pdf");					
					// Saving onto currentPDF itself copies nothing, so modified stays set and
					// checkIfSaved treats the save as not done.
					if(!(currentPDF.getAbsolutePath().equals(toPDF.getAbsolutePath())))
                    {
						copyFile(currentPDF, toPDF);						
						RecentFiles.put(toPDF.getAbsolutePath());
						Settings.putString("SAVE_FILE", toPDF.getAbsolutePath());
						JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"saved", toPDF.getAbsolutePath()),
									Translator.get(getClass(),"savedTitle"), JOptionPane.INFORMATION_MESSAGE);
						// When originalPDF is null, the saved file becomes the original and
						// supplies the title.
						if(originalPDF == null) loadOriginal(toPDF);						
					}
					
				} catch (IOException e)
				{
					JOptionPane.showMessageDialog(frame, e.getMessage(), Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);				
				}
			}
		}
		frame.menu.setEnabled(true);
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));			
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. modified is cleared only after both
	 * streams close without error, so a failed copy leaves the document marked modified.
	 */
	private void copyFile(File from, File to) throws IOException {
			FileInputStream is = new FileInputStream(from);
			FileOutputStream os = new FileOutputStream(to);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while (bytesRead >= 0)
			{
				bytesRead = is.read(buffer);
				if (bytesRead > 0) os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();
			modified = false;
	}
	
	/**
	 * The time estimate is the file size divided by 10000 in integer arithmetic: a 250,000-byte
	 * file gives 25, and a file under 10,000 bytes gives 0.
	 */
	private void showProgress(String text, File file) {
		progress = My3DPDF.this_My3DPDF.getProgressbar();
		progress.setText(text); 
		progress.setMinMax(this, 0, 1000);						
		long size = file.length();						
		double timeEstimate = size/10000;
		progress.setTime(timeEstimate);
	}
	
	public void viewPDF(File file, int pageNo) {
		viewPDF(file, pageNo, true);
	}
	
	/**
	 * viewReady is cleared before the viewer thread starts, so waitForViewReady can't pass on a
	 * stale true. The file, page and reader flag travel through fields that the static accessors
	 * below expose.
	 */
	public void viewPDF(File file, int pageNo, boolean viewInReader) {
		viewReady = false;
		showProgress(Translator.get(getClass(),"loadingPDF"),file);
		viewFile = file;
		viewPage = pageNo;
		openInReader = viewInReader;
		new Thread(new ViewPdfTask(this)).start();
	}		
	
	/**
	 * Sizes are shown in KiB using integer division by 1024. Without an incremental update only
	 * the total is shown; with one, the total, the part before the offset and the remainder are
	 * shown, so a 300,000-byte file with offset 204,800 shows 292, 200 and 92. On Mac the current
	 * page and the page count are appended.
	 */
	private void showDocumentInfo(File file) {
		if(file == null) frame.messagePanel.setMessage("");
		else {			
						
			int pageCount = frame.acrobatPanel.getNumberOfPages();			
			long size = file.length();
			size /= 1024;
			long offset = My3DPDF.this_My3DPDF.acrobatPanel.getIncrementalUpdate().getIncrementalUpdateOffset();
			String msg;
			if(offset == -1) {
				msg = Translator.get(getClass(),"docSize", Integer.toString((int)size));
				if (My3DPDF.isRunningOnMAC) {
					msg = msg + " " + Translator.get(getClass(),"page", Integer.toString(((PDFPanel)frame.acrobatPanel).pageNumber), Integer.toString(pageCount));
				}
			}
			else {
				offset /= 1024;
				msg = Translator.get(getClass(),"docSize2", Integer.toString((int)size), Integer.toString((int)offset), Integer.toString((int)(size-offset)));
				if (My3DPDF.isRunningOnMAC) {
					msg = msg + " " + Translator.get(getClass(),"page2", Integer.toString(((PDFPanel)frame.acrobatPanel).pageNumber), Integer.toString(pageCount));
				}
			}
			frame.messagePanel.setMessage(msg);
		}
	}
		
	/**
	 * The script opens even when checkEditable fails, but the temp file is then read-only and no
	 * FileWatchThread starts, so no edit is applied. On Windows the file gets a .js suffix and
	 * CRLF line endings.
	 */
	public void editJavaScript(int mode) 
	{				
		boolean ok = checkEditable();		
		byte[] js = getDocumentJS(mode);
		if(js == null) return;
		try 
		{
			File tempFile;
			if(My3DPDF.isRunningOnWindows)tempFile = File.createTempFile(TEMP_FILE_PREFIX,
					".js");
			else tempFile = File.createTempFile(TEMP_FILE_PREFIX, ".txt");
			tempFile.deleteOnExit();
			if(My3DPDF.isRunningOnWindows)js = convertLineEndings(js);
			FileOutputStream output = new FileOutputStream(tempFile);
			output.write(js);
			output.close();
			if(!ok)tempFile.setReadOnly(); // prevent editing from temp file if current PDF is not editable
			Process process = launchEditor(tempFile);
			// Watches the editor process and the temp file for this script mode.
			if(process != null && ok) new FileWatchThread(this, process, mode, tempFile).start();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e.toString(), Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * On Windows the platform text editor is started; elsewhere the file goes to the open command,
	 * which picks the default application. Each started process is recorded so exit can destroy
	 * it, and a failure to start shows an error and returns null.
	 */
	private Process launchEditor(File file)
	{
		try
		{
			Process process;
			if (My3DPDF.isRunningOnWindows)
            {
				process = Runtime.getRuntime().exec("notepad.exe " + file.getAbsolutePath());
			} 				
			else 
			{
				process = Runtime.getRuntime().exec("open " + file.getAbsolutePath());
			}
			processes.add(process);
			return process;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e.toString(), Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
		
	/**
	 * On YES the edited file is read back and applied with needU3DChanges false under the jsChange
	 * undo title, and only then does the method return true. A null read result makes
	 * replaceJavaScript return without change.
	 */
	public boolean reportFileChanged(Process process, int mode, File file)
	{			
		String msg = Translator.get(getClass(),"jsChanged");
		if(mode==RUNTIME_JS) msg = Translator.get(getClass(),"rtjsChanged");
		int response = JOptionPane.showConfirmDialog(frame,  msg, Translator.get(getClass(),"fileChanged"), JOptionPane.YES_NO_OPTION);
		if(response == JOptionPane.YES_OPTION) 
		{
			byte[] js = loadFile(file);
			if(mode == DOCUMENT_JS) replaceJavaScript(DOCUMENT_JS, js, Translator.get(getClass(),"jsChange"), false);
			if(mode == RUNTIME_JS) replaceJavaScript(RUNTIME_JS, js, Translator.get(getClass(),"jsChange"), false);
			
			return true;
		}
		
		return false;
	}
	
	public byte[] getDocumentJS(int mode) {
		return getDocumentJS(mode,currentPDF);
	}
	
	/**
	 * Points the cached reader at sourcePDF. DOCUMENT_JS reads the document-level script and any
	 * other mode reads getJavaScript. A missing script shows noJS and returns null, and an
	 * exception shows errorJS and returns null.
	 */
	public byte[] getDocumentJS(int mode, File sourcePDF) {
		byte[] js = null;
		try {
			getExtractor(sourcePDF);
			if(mode==DOCUMENT_JS) js = extractor.getDocumentJavaScript();
			else js = extractor.getJavaScript();
			if(js == null) {				
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"noJS"), Translator.get(getClass(),"noJSTitle"), JOptionPane.ERROR_MESSAGE);
			}
			return js;
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"errorJS"), Translator.get(getClass(),"error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Allocates the file's length and fills it with readFully, which throws if fewer bytes arrive;
	 * any failure returns null.
	 */
	public static byte[] loadFile(File file) {
		try
		{
			byte[] bytes = new byte[(int)file.length()];
			DataInputStream input = new DataInputStream(new FileInputStream(file));
			input.readFully(bytes);
			input.close();
			return bytes;
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the lower-cased text after the last dot in the absolute path, or "" when there is no
	 * dot: /tmp/Model.U3D gives "u3d". The whole path is searched, so a dot that appears only in a
	 * folder name yields the text after it.
	 */
	private String getFileExtension(File file)
	{
		String filename = file.getAbsolutePath();		
		int index = filename.lastIndexOf(".");
		if(index == -1) return "";
		return filename.substring(index+1).toLowerCase();
	}

	/**
	 * Brings the frame forward and disables the menu before the viewer panel starts editing.
	 */
	public void editUILayout()
	{	
		boolean ok = checkEditable();		
		if(!ok) return;
		frame.menu.setEnabled(false);
		frame.toFront();		
		frame.acrobatPanel.initiateEditing(-1);				
	}
	
	public void viewInReader() {
		viewInReader(false);
	}
	
	/**
	 * Without explicit, the menu's reader option must be on. The current file is copied to a temp
	 * PDF, so the external reader opens a copy. On Windows, start gets an empty quoted title,
	 * because start treats its first quoted argument as the window title; on other systems running
	 * reader instances are killed before the launch.
	 */
	public void viewInReader(boolean explicit) {
		if((!frame.menu.viewInReader()) && !explicit) return;
		try 
		{
			if(currentPDF == null)
            {
				JOptionPane.showMessageDialog(frame, Translator.get(getClass(),"notopened"), Translator.get(getClass(),"notopenedTitle"), JOptionPane.ERROR_MESSAGE);
				return;
			}			
			File forAdobe = File.createTempFile(TEMP_FILE_PREFIX, ".pdf");	
			
			forAdobe.deleteOnExit();
			PdfIncrementalUpdater.copyFile(new FileInputStream(currentPDF),new FileOutputStream(forAdobe), 0x7FFFFFFFL, true);
			if(System.getProperty("os.name").startsWith("Windows")) 
            {
				Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "\"\"", forAdobe.getAbsolutePath()});
			} 
            else 
            {
				killAdobeReader();
				launchAdobeReader(forAdobe.getAbsolutePath());
			}									
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * On newer macOS the reader is chosen by bundle identifier with open -b; older versions pass
	 * the application path from My3DPDF with open -a. The file is always the last argument.
	 */
	public void launchAdobeReader(String filename) {
		try 
		{
			String cmd[] = new String[4];
			cmd[0] = "open";
			if(My3DPDF.isRunningOnMAC_TigerOrLater) 
            {
				cmd[1] = "-b";
				cmd[2] = "com.adobe.Reader";
			}
			else {
				cmd[1] = "-a";
				cmd[2] = My3DPDF.adobeReaderPath;
			}
			cmd[3] = filename;	
			
			Runtime.getRuntime().exec(cmd);			
		}		 
		catch(IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Runs killall for three process names without waiting for any of them to finish.
	 */
	public void killAdobeReader()
	{
		try 
		{
			String cmd[] = new String[2];
			cmd[0] = "killall";
			cmd[1] = "Adobe Reader";
			Runtime.getRuntime().exec(cmd);
			cmd[0] = "killall";
			cmd[1] = "AdobeReader";
			Runtime.getRuntime().exec(cmd);
			cmd[0] = "killall";
			cmd[1] = "Adobe Acrobat";
			Runtime.getRuntime().exec(cmd);
		}
		catch(IOException ioe)
        {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * A Cancel at the save prompt keeps the app running: on Windows the window is set to ignore
	 * the close, and a quit from the Mac application menu throws IllegalStateException to report
	 * the cancelled quit. Otherwise the viewer panel is released, window state and Settings are
	 * saved, launched editors are destroyed and, on Mac, reader processes are killed and the page
	 * cache is cleared when USE_QuickTimeJava is false, before the VM exits.
	 */
	public boolean exit(boolean macAppMenu)
	{
		int response = checkIfSaved();
		if(response == JOptionPane.CANCEL_OPTION) {
			if(My3DPDF.isRunningOnWindows)
				frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			else if(macAppMenu) throw new IllegalStateException("Quit cancelled by the user");
			return false;
		}			
		frame.acrobatPanel.release();
		frame.saveWindowState();
		Settings.save();			
		for(int j=0; j<processes.size(); j++) {
			Process pr = (Process)processes.elementAt(j);
			pr.destroy();
		}
		if(My3DPDF.isRunningOnMAC) {			
			killAdobeReader();
			if(!My3DPDF.USE_QuickTimeJava) PageCache.clear(); 
		}
		System.exit(0);
		return true;
	}

	/**
	 * Polls viewReady every 64 ms on the calling thread and returns only after setViewReady stores
	 * true; there is no timeout, and an interrupt is ignored.
	 */
	private void waitForViewReady() {
		while(!viewReady) { 
			try {Thread.sleep(64);} catch(InterruptedException ie) {}
		}	
	}
	
	/**
	 * Inserts a CR before each LF that doesn't already follow a CR. The buffer is twice the input
	 * length, which is enough when every byte is LF. "a\nb\r\nc" (6 bytes) becomes "a\r\nb\r\nc"
	 * (7 bytes), and because prevChar starts at 0, a leading LF also gets a CR.
	 */
	private byte[] convertLineEndings(byte[] js) {
		byte[] buffer = new byte[js.length * 2];		
		byte prevChar = 0;
		int n = 0;
		byte current = 0;
		for(int i=0; i<js.length; i++) {
			prevChar = current;
			current = js[i];
			if(current=='\n' && prevChar!='\r') buffer[n++] = '\r';
			buffer[n++] = current;
		}		
		byte[] res = new byte[n];
		System.arraycopy(buffer,0,res,0,n);
		return res;
	}
	
	/**
	 * Creates a probe temp file to learn the temp folder, then deletes every file there whose name
	 * starts with either prefix and ends in pdf, the probe included. A failure to create the probe
	 * is ignored.
	 */
	public void deleteOldTempFiles() {
		try 
		{
			File tempFile = File.createTempFile(TEMP_FILE_PREFIX,".pdf");
			String path = tempFile.getAbsolutePath();
			// Cutting the path at the last separator leaves the temp folder.
			path = path.substring(0,path.lastIndexOf(File.separator));
			File tempDir = new File(path);
			File[] temps = tempDir.listFiles(
				new FilenameFilter() {
					public boolean accept(File f, String name) {
						return (name.startsWith(ProjectController.TEMP_FILE_PREFIX) ||
								name.startsWith(ProjectController.VIEW_FILE_PREFIX)) && name.endsWith("pdf");
					}
				}
			);
			for(int j=0; j<temps.length; j++) {
				temps[j].delete();
			}
			
		}
		catch (IOException ioe) {
			// do nothing if this fails
		}
	}

	// accessors used by the separately compiled runnables

	static boolean isUntitled(ProjectController controller) {
		return controller.untitled;
	}

	static void prepareSaveChooser(ProjectController controller, boolean newOriginalPDF) {
		controller.prepareSaveChooser(newOriginalPDF);
	}

	static void runImport(ProjectController controller) {
		controller.runImport();
	}

	static My3DPDF getFrame(ProjectController controller) {
		return controller.frame;
	}

	/**
	 * Returns the controller set by the most recent constructor call, or null before any exists.
	 */
	static ProjectController getInstance() {
		return instance;
	}

	static File getViewFile(ProjectController controller) {
		return controller.viewFile;
	}

	static int getViewPage(ProjectController controller) {
		return controller.viewPage;
	}

	static boolean isOpenInReader(ProjectController controller) {
		return controller.openInReader;
	}

	static void showDocumentInfo(ProjectController controller, File file) {
		controller.showDocumentInfo(file);
	}

	/**
	 * Called from the viewer side to release waitForViewReady; returns the value it was given.
	 */
	static boolean setViewReady(ProjectController controller, boolean viewReady) {
		controller.viewReady = viewReady;
		return viewReady;
	}
}
