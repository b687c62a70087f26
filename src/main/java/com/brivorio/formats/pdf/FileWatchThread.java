package com.brivorio.formats.pdf;

import java.io.File;

public class FileWatchThread extends Thread
{
	
	private ProjectController project;
	private Process process;
	private int mode;
	private File file;
	private long lastModified;

	public FileWatchThread( ProjectController project,
			Process process, int mode, File file )
	{
		this.project = project;
		this.process = process;
		this.mode = mode;
		this.file = file;
	}
	
	public void run()
	{
		// wait for the file to be modified, then report the change
		boolean done = false;
		do 
		{
			// The baseline is retaken before every wait, so each report covers one new change,
			// polled every 300 ms.
			lastModified = file.lastModified();
			do
			{
				try
				{
					// Interrupts are swallowed. The thread ends only when reportFileChanged
					// returns true.
					Thread.sleep( 300 );
				}
				catch ( InterruptedException e ) {}
			}
			while ( file.lastModified() == lastModified );
			
			// the controller answers whether watching is complete
			done = project.reportFileChanged( process, mode, file );
		}
		while ( !done );
	}	

}
