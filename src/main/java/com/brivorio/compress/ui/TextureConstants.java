/*
 * Holds application-wide settings and labels: release and about text, an update query, directory
 * and file names, the runtime environment string, numeric view defaults, and the strings that
 * serve both as menu labels and as menu ids. Some fields are public and mutable, while others are
 * final.
 */
package com.brivorio.compress.ui;

import java.io.File;

public class TextureConstants {
	/**
	 * VERSION and UPDATE_URL are built from RELEASE once, when the class initializes. Assigning
	 * RELEASE later does not change them.
	 */
	public static String RELEASE = "4.5.5";
	/**
	 * The trailing space stays part of VERSION, so ABOUT_TEXT's first line ends with it.
	 */
	public static String VERSION = "vSpace Texture v." + RELEASE + " ";
	public static final String COPYRIGHT = "©Copyright 2004,2005, Example Software Corp.  www.texture-vendor.example";
	public static String MANUAL_URL = "http://www.texture-vendor.example/docs/TextureManual.pdf";
	public static String UPDATE_URL = "http://www.texture-vendor.example/docs/update.php?package=texture&version=" + RELEASE;
    public static String ABOUT_TEXT = VERSION + "\n" +
                                      COPYRIGHT;
	/**
	 * These are mutable defaults: unlicensed, and an empty application directory.
	 */
	public static boolean IS_LICENSED = false;
	public static String APPLICATION_DIR = "";
	public static String PROJECTS_DIR = "Project";
	public static String APPLET_DIR = "Applet";
    /**
     * The platform separator is used, giving "Applet/TestWebModel.jar" on Unix-like systems and a
     * backslash on Windows.
     */
    public static String TEST_WEB_MODEL = APPLET_DIR + File.separator + "TestWebModel.jar";
	public static String TEST_HTML = "Meson.html";
	public static String TEST_MESON = "Meson.meson";
    
    public static final String WEB_DIR = "web";
    public static final String CMPR_DIR = "compressed";
    public static final String MESON_TEMPLATE = "Meson.tmpl";
    public static final String MESON_PLATFORM_TEMPLATE = "MesonPlatform.tmpl";
    public static final String MESON_UI_JAR = "annArbor.jar";    
    
    /**
     * Five standard system properties are joined by spaces when the class loads: OS name, OS
     * version, architecture, Java vendor and Java version.
     */
    public static final String RUN_TIME_ENV = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " +
                                              System.getProperty("os.arch") + " " + System.getProperty("java.vendor") + " " +
                                              System.getProperty("java.version");
    
    
	/**
	 * These are mutable floats, and MIN_FOV stays below MAX_FOV.
	 */
	public static float MIN_FOV = 6.677f;
	public static float MAX_FOV = 28f;
	public static float DEFAULT_TPI = 100f;
	
	//Menu ids
	public static final String FILE = "File";
	public static final String OPEN_PROJECT = "Open";
	public static final String OPEN_RECENT = "Open Recent";
	public static final String CLOSE_PROJECT = "Close";
	public static final String SAVE_PROJECT = "Save";
	public static final String OPEN = "Open Image";
	public static final String CLOSE = "Close Image";
	public static final String SAVE_IMAGE = "Save Image";
	public static final String IMPORT_VRML = "Import VRML97 Model";
	public static final String IMPORT_SETTINGS = "Import Compression Schema";
	public static final String EXIT = "Exit";

	public static final String ROI = "ROI";
	public static final String VIEW_ROI = "View";
	public static final String EDIT_ROI = "Edit";
	public static final String ADD = "Add";
	public static final String DELETE = "Delete";
	public static final String DELETE_ALL = "Delete All";
	public static final String RECTANGLE = "Rectangle";
	public static final String CIRCLE = "Circle";
	public static final String POLYGON = "Polygon";
	
	public static final String HELP = "Help";
	public static final String UPDATE = "Check for Update";
	public static final String MANUAL = "User Manual";
	public static final String ABOUT = "About";
	
	public static final String OPTIONS = "Options";
	public static final String VIEW = "View";
	public static final String VIEW_WEB_MODEL_CONTENTS = "Web Model Contents";
	public static final String VIEW_HD_MODEL_CONTENTS = "HD Model Contents";
	public static final String VIEW_HD_MODEL = "HD Model";
	public static final String VIEW_COEFS = "Show Compression Coefficients";
	public static final String VIEW_MASTER_XML = "Master.xml";
	public static final String VIEW_IMPORT_LOG = "ImportLog.txt";
	public static final String VIEW_MESH = "Mesh";
	
	public static final String EDIT = "Edit";
	public static final String RENDER_PARAMS = "Rendering Parameters";
	public static final String MATERIAL_PARAMS = "Material Parameters";
	public static final String CROP_IMAGES = "Crop Images";
	public static final String RESET_AUTO = "Reset Auto-Compression";
	public static final String COMPOSITE_IMAGE = "Composite";
	public static final String EDIT_COMPOSITE_IMAGE = "Edit Mode";
	public static final String NEW_COMPOSITE_IMAGE = "New Composite Image";
	public static final String CHANGE_TPI = "Change TPI";
	public static final String DELETE_COMPOSITE_IMAGE = "Delete Composite Image";
    public static final String MAGNIFIER = "Magnifier";
    
	/**
	 * The magnifier labels run from 2X to 10X in steps of two.
	 */
	public static final String VIEW_2X_MAGNIFIER = "2X";
	public static final String VIEW_4X_MAGNIFIER = "4X";
	public static final String VIEW_6X_MAGNIFIER = "6X";
	public static final String VIEW_8X_MAGNIFIER = "8X";
	public static final String VIEW_10X_MAGNIFIER = "10X";
	
	public static final String THUMBNAILS = "Thumbnails";
	/**
	 * The sort entries appear to be grouped under the thumbnails menu.
	 */
	public static final String GENERIC_SORT = "Sort";
	public static final String SORT_BY_NAME = "Sort by Name";
	public static final String SORT_BY_TYPE = "Sort by Type and Name";
	public static final String SORT_BY_FILESIZE = "Sort by File Size";
	public static final String SORT_BY_IMAGESIZE = "Sort by Runtime Memory";
	public static final String PREFERENCES = "Preferences";
	public static final String JAVA_LOOK = "Java Look-and-Feel";
	public static final String NATIVE_LOOK = "Native Look-and-Feel";
	public static final String MESH_COLOR = "Mesh Color";
	public static final String TPI_BASED = "TPI-based Composites";
	public static final String SCALE_BASED = "Scale-based Composites";
	public static final String IGNORE_ALPHA = "Ignore Alpha Channel";
	public static final String CLOSE_ON_EXIT = "Close Project on Exit";
	
	
	/**
	 * The build entries name the two model kinds that can be produced.
	 */
	public static final String BUILD = "Build";
	public static final String WEB_MODEL = "Web Model";
	public static final String LARGE_FORMAT_MODEL = "High-Definition Model";
	
}
