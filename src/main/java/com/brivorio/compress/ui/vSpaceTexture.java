/*
 * Main window of a texture-compression tool. It lays out the thumbnail browser, an image pane
 * above a tab strip, a status bar and menus, and it reopens the previous project and loads
 * selected images on worker threads started through ThreadRunner. As the runners' listener, it
 * refuses a new background job while one is active and shows a wait cursor until the job ends. A
 * loading flag makes getCurrentTexture wait until a switch finishes, and image panes are cached by
 * name. main sets the look and feel, builds the window and copies applet resources into a
 * directory.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.CompositeImage;
import com.brivorio.diag.Log;
import com.brivorio.master.model.MasterModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class vSpaceTexture extends JFrame implements ThreadListener
{
	/**
	 * When false, main selects the dumb log instance instead of the named application log.
	 */
	private static boolean logEnabled = false;

	MainMenuBar menus;
	ProjectManager project;

	JSplitPane      mainSplit;
	JSplitPane      imageSplit;
	JTabbedPane      tabs = new JTabbedPane();
	ThumbnailBrowser thumbnails;
	StatusBar statusBar;

	private boolean backgroundActive = false;
	/**
	 * Image panes cached by texture name. An entry is dropped when heap use is high at a switch,
	 * or through removeCurrentTexture.
	 */
	Hashtable textures = new Hashtable();
	ImageCompressionPane currentTexture = null;
	RenderingParametersDialog renderingDialog;
	MaterialParametersDialog materialDialog;

	MasterModel model = null;

	/**
	 * Set in main only after the constructor returns; installResource uses it as the parent of its
	 * error dialog.
	 */
	static vSpaceTexture instance;

	/**
	 * True from setCurrentTexture until the worker finishes or fails to build a pane;
	 * getCurrentTexture polls it.
	 */
	private boolean textureLoading = false;
	FindImageDialog pendingTexture = null;
	String lastFileName = null;
	/**
	 * Name and image handed from setCurrentTexture to the worker thread, which reads them later.
	 */
	private String currentTextureName;
	private BufferedImage currentImage;

	/**
	 * Class-path prefix that installResource tries first.
	 */
	private static String appletPath = "com/brivorio/compress/ui/Applet/";


	public vSpaceTexture(String filename)
	{
		setIconImage(Toolkit.getDefaultToolkit().getImage( vSpaceTexture.class.getResource("A_icon16.gif") ) );

		Container contentPane = getContentPane();
		setSize(1100, 900);
		setVisible(true);

		contentPane.setLayout(new BorderLayout());
		contentPane.getInsets();
		setTitle(TextureConstants.VERSION + (char)169 + "Copyright 2004,2005, Example Software Inc.  www.vendor.example");

		menus = new MainMenuBar(this);

		mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		// tabbed image viewer panel
		imageSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainSplit.setRightComponent(imageSplit);
		mainSplit.setOneTouchExpandable(true);


		thumbnails = new ThumbnailBrowser(this);

		contentPane.add(mainSplit, BorderLayout.CENTER);

		statusBar = new StatusBar();
		contentPane.add(statusBar, BorderLayout.SOUTH);

		addWindowListener( new WindowAdapter()
			{
				public void windowClosing( WindowEvent event )
				{
					menus.getMenuHandler().exit();
				}
			});

		// The frame is already visible, so the components added above need a layout pass.
		validate();
		
		// Without a file argument, the previous project loads on a background thread, and
		// openStartupImage blocks this thread until that job ends so the stored image can be
		// clicked.
		if (filename == null)
		{
			new ThreadRunner(this, "openPreviousProject", 0, this);

			openStartupImage();
		}
		else
			menus.getMenuHandler().openRecentProject( filename );
	}
	
	private void openStartupImage()
	{
		// Polls every 100 ms, because the background job signals its end only through the listener
		// flag.
		while (isBackgroundThreadActive())
			try { Thread.sleep(100); } catch (InterruptedException ex) {}
			;

		if (getProject() != null)
		{
			String OPEN_IMAGE = ConfigStore.getString("OPEN_IMAGE");
			if (OPEN_IMAGE != null  &&  !OPEN_IMAGE.equals(""))
			{
				thumbnails.click( OPEN_IMAGE, null ); // just click on startup image
			}
		}
	}
		
	/**
	 * Closes any old project and detaches the image area; setCurrentTextureThread attaches it
	 * again. A null project also empties the thumbnails.
	 */
	public void setProject( ProjectManager project )
	{
		if (this.project != null)
			this.project.close();

		mainSplit.setRightComponent( null );

		this.project = project;
		statusBar.setProject(project);
		if (project == null)
			thumbnails.setThumbnails( null );
		if (pendingTexture != null) {
			pendingTexture = null;
		}
		menus.enableItems();
		updateTitle();
	}

	public ProjectManager getProject()
	{
		return project;
	}

	public void showStatus()
	{
		statusBar.showStatus();
	}

	/**
	 * Run through ThreadRunner, which looks the method up by name with getMethod, so it must stay
	 * public and take no arguments.
	 */
	public void openPreviousProject()
	{
		String OPEN_PROJECT = ConfigStore.getString("OPEN_PROJECT");
		if (OPEN_PROJECT == null  ||  OPEN_PROJECT.equals(""))
			return;
		File fileToLoad = new File( OPEN_PROJECT );
		if ( !fileToLoad.exists() )
			return;
		
		// The File menu stays disabled while loading; each exit path below turns it back on.
		menus.file.setEnabled( false );
		
		ProjectManager previousProject = new ProjectManager( this, fileToLoad );
		
		if (previousProject.has_XMM_been_changed())
		{
			// Cancel forgets the stored project and image so the next start does not retry. Yes
			// reloads from the XMM file. No, or closing the dialog, falls through and keeps the
			// loaded project.
			int response = JOptionPane.showConfirmDialog(this,
										"XMM file of the model to be opened has been changed.\n" +
										"You may want to reload the model from the XMM file.\n" +
										"Do you want to reload?",
										"XMM has been changed",
										JOptionPane.YES_NO_CANCEL_OPTION);
			if(response == JOptionPane.CANCEL_OPTION) {
				ConfigStore.putString("OPEN_PROJECT", "");
				ConfigStore.putString("OPEN_IMAGE", "");
				menus.file.setEnabled( true );
				return;
			} else if (response == JOptionPane.YES_OPTION) {
				// The field is cleared without calling setProject, so no project is closed here.
				project = null;
				// reopen
				menus.getMenuHandler().openRecentProject( previousProject.getXMMFileName(), false );
				menus.file.setEnabled( true );
				return;
			}
		}
		
		setProject( previousProject );
		thumbnails.setThumbnails( getProject().getThumbnails() );
		menus.file.setEnabled( true );
	}
	
	public void setCurrentTexture(String name, BufferedImage image)
	{
		this.currentTextureName = name;
		this.currentImage = image;

		// override region of interest viewer
		if (menus.editROIs.isSelected())
			menus.editROIs.doClick();
			
		if (currentTexture != null)
		{
			// A cancelled check aborts the switch before any worker starts.
			int response = currentTexture.checkIfApplied( "switching to another image");
			if (response == JOptionPane.CANCEL_OPTION)
			{
				return;
			}

			// drop the cached pane when memory use exceeds 128 MB
			if ( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 128*1024*1024 )
			{
				textures.remove( currentTexture.getName() );
				currentTexture.close();
			}
			
			thumbnails.resetThumbnailColor( currentTexture.getName() );
		}

		this.textureLoading = true;
		// Runs one priority step below normal. If another background job is active, the listener
		// refuses it and no thread starts.
		new ThreadRunner( this, "setCurrentTextureThread", -1, this );
	}


	/**
	 * Public and argument-free because ThreadRunner invokes it by name. It detaches the image area
	 * first and attaches it again at the end.
	 */
	public void setCurrentTextureThread()
	{
		mainSplit.setRightComponent( null );
		
		if (currentTexture != null)
		{
			// Hides the old pane's three compression dialogs and stops it from listening to tab
			// changes before another pane takes over.
			currentTexture.viewCompressionDialog( false, 2 );
			currentTexture.viewCompressionDialog( false, 1 );
			currentTexture.viewCompressionDialog( false, 0 );
			tabs.removeChangeListener( currentTexture );
		}
				
		if (this.currentTextureName != null)
        {
	        currentTexture = (ImageCompressionPane)textures.get( this.currentTextureName );
	        if (currentTexture == null)
			{
				// Composite images get their CompositeImage passed to the pane; plain images get
				// null.
				if ( project.isComposite( currentTextureName ) )
				{
					CompositeImage composite = project.getComposite(currentTextureName);
					currentTexture = new ImageCompressionPane( this, 
															   currentTextureName,
															   currentImage, 
															   composite ).init();
				}
				else
					currentTexture = new ImageCompressionPane( this, 
														       currentTextureName,
														       currentImage, 
														       null ).init();
				
				// If init fails, the stored startup image is cleared so the next start does not
				// retry it.
				if (currentTexture == null)
				{
					this.textureLoading = false;
					ConfigStore.putString("OPEN_IMAGE", "");
	                return;
				}
				textures.put( this.currentTextureName, currentTexture );
	        }

	        currentTexture.setCurrent( true );
	        // split, add to vSpaceTexture, show first LOD
			imageSplit.setTopComponent( currentTexture );
			imageSplit.setBottomComponent( tabs );
			// move divider
			imageSplit.setDividerLocation( 0.71 );
			imageSplit.setOneTouchExpandable( true );
			imageSplit.validate();
			project.setCurrentImage( this.currentTextureName );
        }

		// no texture name and no image: clear the viewer
        if (this.currentTextureName == null  &&  this.currentImage == null)
        {
	        imageSplit.remove( imageSplit.getTopComponent() );
	        imageSplit.remove( imageSplit.getBottomComponent() );
	        currentTexture = null;
        }
        validate();
        
		updateTitle();
		showStatus();

		this.textureLoading = false;
		
		// clear last image on disk if we closed project
		if ( this.currentTextureName == null )
		{
			ConfigStore.putString("OPEN_IMAGE", "" );			
		}

		mainSplit.setRightComponent( imageSplit );
		menus.enableItems();
	}


	public void removeCurrentTexture()
	{
		textures.remove( currentTexture.getName() );
	}

	public ImageCompressionPane getCurrentTexture()
	{
		// Blocks the caller in 50 ms steps until a pending switch completes, so it returns the
		// pane for the latest selection.
		while( this.textureLoading )
		{
			try { Thread.sleep(50); } catch (InterruptedException ex) {} ;
		}
		return currentTexture;
	}

	public MagnifierWindow getMagnifier()
	{
		if (currentTexture == null)
			return null;
		else
			return currentTexture.getMagnifier();
	}

	public void setMagnifier( MagnifierWindow magnifier )
	{
		if (currentTexture == null)
			return;
		else
			currentTexture.setMagnifier( magnifier );
	}

	void updateTitle()
	{
		String eval = "";
		if (!TextureConstants.IS_LICENSED)
			eval = " (Evaluation) ";
		setTitle(TextureConstants.VERSION +
					eval +
					(char)169 + "Copyright 2004,2005, Example Software Inc.  www.vendor.example" +
					" " + getProjectTitlePart() + getImageTitlePart());
	}

    private String getImageTitlePart()
    {
        // Empty unless a named project and a current pane both exist.
        if ( this.project == null  ||  this.project.getProjectName() == null )
            return "";
        if ( this.currentTexture == null )
            return "";
        return "  " + this.currentTexture.getImageTitle();
    }
    
    private String getProjectTitlePart()
    {
        if ( this.project == null  ||  this.project.getProjectName() == null )
            return "";
        String name = this.project.getXMMFileName();
        if ( name == null )
            return "";
        // Keeps only the file name. With a '/' separator, "data/models/car.xmm" becomes "
        // car.xmm".
        int index = name.lastIndexOf( File.separator );
        if(index != -1) {
            name = name.substring(index+1);
        }
        return " " + name;
    }

	public void updateInfo()
	{
		if (thumbnails != null)
			thumbnails.updateInfo();
	}

	public void viewCurrentCompressDialog()
	{
		if ( currentTexture != null )
			currentTexture.viewCurrentCompressionDialog();
	}

	/**
	 * Returning false makes ThreadRunner skip creating the thread, so at most one listened-for job
	 * is started at a time.
	 */
	public boolean threadStarted( ThreadRunner runner )
	{
		if (backgroundActive)
			return false;
		backgroundActive = true;
		setCursor( new Cursor( Cursor.WAIT_CURSOR ));
		return true;
	}

	/**
	 * ThreadRunner calls this after the method returns or after one of its caught errors is
	 * printed, which clears the flag for the next job.
	 */
	public void threadEnded( ThreadRunner runner )
	{
		setCursor( new Cursor( Cursor.DEFAULT_CURSOR ));
		backgroundActive = false;
	}

	public boolean isBackgroundThreadActive()
	{
		return backgroundActive;
	}

	
	//
	// install the Meson applet resources into the given directory
	//
	public static void installApplet( String dir )
		throws IOException
	{
		// mkdir creates only the last path element, so the parent directory must already exist.
		if (new File(dir).exists() == false)
			new File(dir).mkdir();

		// Each resource is copied on its own; a failure is reported for that file and the rest are
		// still tried.
		installResource( dir, "annArbor.jar" );
		installResource( dir, "Meson.tmpl" );
		installResource( dir, "MesonPlatform.tmpl" );
		installResource( dir, "mesonApplet.jar" );
		installResource( dir, "rasterGluon.jar" );
		installResource( dir, "sceneGluon.jar" );
	}

	private static void installResource( String dir, String resource )
	{
		try {
			// Looks on the class path first, then in an Applet folder relative to the working
			// directory.
			InputStream stream = ClassLoader.getSystemResourceAsStream( appletPath + resource );
			if (stream == null)
				stream = new FileInputStream( "Applet" + File.separator + resource );
			if (stream == null)
				throw new IOException( "Can't find resource " +appletPath+resource );
			// Reads the whole resource into memory and overwrites any existing file of the same
			// name.
			byte[] buffer = stream.readAllBytes();
			
			stream.close();
			FileOutputStream out = new FileOutputStream( dir + File.separator + resource );
			out.write( buffer );
			out.close();
		}
		catch(IOException e)
		{
			System.out.println( "Can't install Meson applet JARs" );
			e.printStackTrace(System.out);
			JOptionPane.showMessageDialog(vSpaceTexture.instance, "Can't install file " + resource, "Error", JOptionPane.INFORMATION_MESSAGE);
		}
	}




	public static void main(String[] arg)
	{
		if (logEnabled)
		{
			Log log = Log.getInstance();
			log.setAppName( "vstexture" );
		}
		else
			Log.getDumbInstance();

		try {
			// A missing setting or PLATFORM selects the system look, JAVA selects the
			// cross-platform look, and any other value keeps the default. A failure ends the
			// process with status 1.
			String LOOK_AND_FEEL = ConfigStore.getString("LOOK_AND_FEEL");
			if (LOOK_AND_FEEL == null  ||  LOOK_AND_FEEL.equals("PLATFORM"))
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else if (LOOK_AND_FEEL.equals("JAVA"))
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
			System.exit(1);
		}

		// vstexture is always licensed
		TextureConstants.IS_LICENSED = true;

		// The first argument, if present, names a project file to open instead of the previous
		// one.
		String filename = null;
		if ( arg.length > 0 )
			filename = arg[0];

		instance = new vSpaceTexture(filename);
		
		try
		{
			// Runs after the window is built, and openStartupImage has already waited for the
			// previous project to load.
			vSpaceTexture.installApplet( TextureConstants.APPLET_DIR );
		}
		catch (IOException ex)
		{
			System.out.println( "Can't install Meson applet JARs" );
			ex.printStackTrace(System.out);
		}
	}
}
