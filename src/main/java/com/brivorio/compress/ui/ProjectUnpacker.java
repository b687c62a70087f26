/*
 * Unpacks a zip-format XMM master file into the fixed projects directory. create() prepares that
 * directory by emptying it and adding web and compressed subfolders. It then writes a reference
 * file holding the source path and a size-and-time checksum, and calls unpack() to copy each
 * archive entry to disk while feeding a status-bar progress panel. Any failure shows an error
 * dialog and makes create() return null; success records the project name in ConfigStore.
 */
package com.brivorio.compress.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/** Provides operations to unpack the project XMM archives */
public class ProjectUnpacker {
    vSpaceTexture owner;
    private File sourceFile;
    private String projectName;
    private String projectPath;
    private ProgressPanel progress;
    
    /** Creates new project unpacker */
    public ProjectUnpacker(vSpaceTexture owner, File sourceFile) {
        this.owner = owner; 
        this.sourceFile = sourceFile;
        // Derived once from the source path; for example, "models/my car.xmm" becomes "my_car".
        projectName = baseName(sourceFile.toString());
     }
     
    /** Create a new project from the master file. 
     *  A  progress bar is shown over the compress status panel during the execution of this method.
     *  @return the full path of the newly created project upon success 
     *  or null when the operation has failed or is canceled by the user.
     */
    public String create() {
        progress = owner.statusBar.getProgressbar();
        progress.setText("Unpacking ...");
        
        if (!new File(TextureConstants.PROJECTS_DIR).exists()) 
             new File(TextureConstants.PROJECTS_DIR).mkdir();
        // Every project shares this one directory, so creating a project wipes whatever was
        // unpacked before.
        projectPath = TextureConstants.PROJECTS_DIR;
            
        File projectDir = new File(projectPath);

        if (!projectDir.exists()) 
            projectDir.mkdir();
        else
            clearDirectory(projectDir);
        (new File(projectPath + File.separator + "web")).mkdir();
        (new File(projectPath + File.separator + "compressed")).mkdir();
        
        // save checksum for later comparison
        boolean ok = saveCheckSum(sourceFile);
        // The reference file is written before unpacking; if writing it fails, nothing is
        // unpacked.
        if (!ok) return null;
        
        ok = unpack();
        if (ok) return projectPath;
        else return null;
    }
    
    private boolean unpack() {
    
        // The bar's range is the archive's size in bytes, matching the stream it watches.
        progress.setMinMax(null, 0, (int)sourceFile.length());
        ZipInputStream istream = null;
        int count = 0;

        try {
            // Reads through a buffer of 2097152/2 = 1048576 bytes.
            istream = new ZipInputStream(new ProgressInputStream(new BufferedInputStream(new FileInputStream(sourceFile), 
                2097152 / 2), progress)); 
            
            ZipEntry zipentry;
            
            while ((zipentry = istream.getNextEntry()) != null)
              try {
                File target = new File(projectPath + File.separator + zipentry.getName());
                // keep entries inside the project directory
                if (!target.getCanonicalPath().startsWith(new File(projectPath).getCanonicalPath() + File.separator))
                    throw new IOException("Invalid entry name: " + zipentry.getName());
                FileOutputStream outfile = new FileOutputStream(target); 
                byte[] temp = new byte[1024*100]; 
                while (true) {
                    // ZipInputStream returns -1 at the end of the current entry, not the whole
                    // archive, so this loop copies exactly one entry.
                    int readed = istream.read(temp, 0, temp.length);
                    if (readed == -1) {
                        outfile.close();
                        break;
                    }
                    outfile.write(temp, 0, readed);
                }
                // Cancellation is checked only between entries, so a large entry is written
                // completely before a cancel takes effect.
                if (owner.statusBar.getProgressbar().isCancelled()) {
                    owner.statusBar.getProgressbar().reset(); 
                    return false;
                }
                
              } catch (Exception e) {
                JOptionPane.showMessageDialog(owner, "IO Error in XMM file or Project Directory\n" + e.getMessage(),
                      "IO Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace(System.out);
                progress.reset(); 
                return false;
            }

            istream.close();
            progress.reset();
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(owner, "File not found or of an invalid format:\n" 
                + sourceFile.getAbsolutePath(),
                "IO Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace(System.out);
            progress.reset(); 
            return false;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(owner, "IO Error while reading the Master Model\n" + e.getMessage(),
                "IO Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace(System.out);
            progress.reset(); 
            return false;
        } 
            
        // Kept in ConfigStore's memory; it reaches disk only when ConfigStore.save() is called.
        ConfigStore.putString("PROJECT_NAME", projectName);
        return true;
    }
    
    /**  save XMM file path & name and its checksum
     */
    public static boolean saveCheckSum(File sourceFile) {   
        // The reference file holds the path, then "::", then the checksum as decimal text, for
        // example "a.xmm::4294967301".
        try {
            FileOutputStream outfile = new FileOutputStream(TextureConstants.PROJECTS_DIR + File.separator + "SourceModelLink.ref"); 
            outfile.write(sourceFile.toString().getBytes());
            outfile.write("::".getBytes());
            outfile.write(Long.toString(checkSum(sourceFile)).getBytes());
            outfile.close(); 
        } catch (Exception e) {
            JOptionPane.showMessageDialog(vSpaceTexture.instance, "IO Error in XMM file or Project Directory\n" 
                + e.getMessage(),
                "IO Error", JOptionPane.ERROR_MESSAGE);
                return false;
        }
        return true;
    }
    
    /**
     *  calculate the 'checksum' of a file in order to determine
     *      if the file is the same in several different times of execution.
     */
    public static long checkSum(File file) {
        // Combines modification time and size without reading the contents; a file with time 1 and
        // size 5 gives (1<<32)|5 = 4294967301. Only the low 32 bits of the time survive the shift.
        long modTime = file.lastModified();
        long fileSize = file.length();
    
        return (modTime<<32)|fileSize;
    }
     
    private String baseName(String file) {
        // The name runs from just after the last separator to the last dot, so the path must
        // contain a dot after its last separator for substring to succeed.
        int separator = file.lastIndexOf(File.separator);
        int dot = file.lastIndexOf('.');
        
        String name = file.substring(separator+1, dot);
        
        name = name.replace(' ', '_');
        return name;
    }
    
    /**
     * Recursively deletes everything below the folder but not the folder itself; subfolders are
     * emptied first so that their delete can succeed.
     */
    private void clearDirectory(File folder) {
        if (!folder.isDirectory()) return;
        String[] files = folder.list();
        String fileName;
        for (int i=0; i<files.length; i++) {
            fileName = files[i];
            File f = new File(folder.toString() + File.separator + fileName);
            if (f.isDirectory()) clearDirectory(f);
            f.delete();
        }
    }
    
}
