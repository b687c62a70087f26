/*
 * Holds the application's menu labels and about text, most of them looked up once through
 * Translator when the class is initialized and fixed from then on. RUN_TIME_ENV joins operating
 * system and Java runtime system properties into one space-separated line.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

public class Constants {
	public static final String COPYRIGHT = "\u00a9 " + translate("COPYRIGHT");

	public static final String RUN_TIME_ENV = System.getProperty("os.name") +
			" " + System.getProperty("os.version") + " " +
			System.getProperty("os.arch") + " " +
			System.getProperty("java.vendor") + " " +
			System.getProperty("java.version");

	public static String ABOUT_TEXT = VersionInfo.VERSION + "\n" + COPYRIGHT;

	/**
	 * The string begins with '%', which starts a comment line in PDF syntax, and ends with two
	 * CRLF pairs.
	 */
	public final static String INCREMENTAL_UPDATE_ID = "%Incremental update below has been created with Kaon My3Dpdf application\r\n\r\n";



	public final static String FILE = translate("FILE");

	public final static String NEW = translate("NEW");

	public final static String OPEN = translate("OPEN");

	public final static String OPEN_RECENT = translate("OPEN_RECENT");

	public final static String CLOSE = translate("CLOSE");

	public final static String SAVE = translate("SAVE");


	/**
	 * CAPTURE and VIEW_3D_CONTENT are fixed literals, not translated, so they stay the same in
	 * every locale.
	 */
	public final static String CAPTURE = "Capture";


	public final static String IMPORT = translate("IMPORT");

	public final static String IMPORT_PDF = translate("IMPORT_PDF");

	public final static String IMPORT_U3D = translate("IMPORT_U3D");

	public final static String IMPORT_VRML = translate("IMPORT_VRML");

    public final static String IMPORT_DWF = translate("IMPORT_DWF");

    public final static String IMPORT_XMM = translate("IMPORT_XMM");

	public final static String EXIT = translate("EXIT");



	public final static String VIEW = translate("VIEW");

	public final static String VIEW_3D_CONTENT = "VIEW_3D_CONTENT";

	public final static String VIEW_IN_READER = translate("VIEW_IN_READER");



	public final static String EDIT = translate("EDIT");

	public final static String UNDO = translate("UNDO");

	public final static String REDO = translate("REDO");



	public final static String ADVANCED = translate("ADVANCED");

	public final static String EDIT_DOCUMENT_JS = translate("EDIT_DOCUMENT_JS");

	public final static String EDIT_RUNTIME_JS = translate("EDIT_RUNTIME_JS");

	public final static String EDIT_UI_PROPERTIES = translate("EDIT_UI_PROPERTIES");

	public final static String DELETE = translate("DELETE");

	public final static String EDIT_UI_LAYOUT = translate("EDIT_UI_LAYOUT");



	public final static String HELP = translate("HELP");

	public final static String MANUAL = translate("MANUAL");

	public final static String ABOUT = translate("ABOUT");



	public final static String PREFERENCES = translate("PREFERENCES");

	public final static String CHOOSE_TEMPLATE = translate("CHOOSE_TEMPLATE");

	public final static String AUTO_START = translate("AUTO_START");

	private static String translate(String msg) {
		// Every key is looked up with Constants.class as the lookup class.
		return Translator.get(Constants.class, msg);
	}
}
