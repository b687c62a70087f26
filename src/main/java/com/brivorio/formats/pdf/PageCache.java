package com.brivorio.formats.pdf;

import com.brivorio.ui.ImageWaiter;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Managed images of full page renderings
 */
public class PageCache {
    /**
     * Static fields set by the constructor, so a PageCache must be constructed before any static
     * method is used.
     */
    private static String dirName;    // e.g. cache
    private static File cacheDir;

    /**
     * Copy buffer;
     */
    private static byte[] buffer;


    /**
     * Pass the directory where the cache is stored
     */
    public PageCache(String dirName) {
        PageCache.dirName = dirName;
        // Relative to the working directory; mkdir creates only the last directory level.
        cacheDir = new File(".", dirName);
        if (!cacheDir.exists())
            cacheDir.mkdir();    // Create
    }


    /**
     * Save an entry in to the cache, passing the PDF file name and the directory into which it was rendered
     */
    public static void toCache(File pdfFile, String renderDirName) throws Exception {
        // An existing entry is emptied first so pages from an earlier render do not linger.
        File entry = cacheEntry(pdfFile);

        if (entry.exists())
            clearDir(entry);
        else
            entry.mkdir();

        copyFiles(new File(".", renderDirName), entry);
    }

    /**
     * Returns true if the given PDF is already cached
     */
    public static boolean inCache(File pdfFile) throws Exception {
        return cacheEntry(pdfFile).exists();
    }

    /**
     * Clears a directory
     */
    private static void clearDir(File dir) {
        // Deletes only plain files; a subdirectory that is not empty stays in place.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
    }

    /**
     * Clears the cache
     */
    public static void clear() {
        File[] files = cacheDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            clearDir(files[i]);
            files[i].delete();
        }
    }

    /**
     * Copy the contents of one directory into another
     */
    private static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++)
            copyFile(files[i], to);
    }

    /**
     * Copy a file to a directory
     */
    private static void copyFile(File f, File dir) throws Exception {
        String name = f.getName();
        File to = new File(dir, name);

        // Copy from file
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        // Shared buffer that grows to the largest file copied so far and is never shrunk.
        if (buffer == null || buffer.length < f.length())
            buffer = new byte[(int) f.length()];
        in.readFully(buffer, 0, (int) f.length());
        in.close();

        // Write to file
        FileOutputStream out = new FileOutputStream(to);
        out.write(buffer, 0, (int) f.length());
        out.close();
    }

    /**
     * Get a page image from the cache
     *
     * @param pageNo page number
     */
    public static Image getPageImage(File pdfFile, int pageNo) throws Exception {
        File entry = cacheEntry(pdfFile);
        File[] pages = entry.listFiles();
        // Finds the page by the number between the last '-' and the last '.', e.g. "page-12.png"
        // is page 12.
        for (int i = 0; i < pages.length; i++) {
            if (getPageNumber(pages[i]) != pageNo)
                continue;

            DataInputStream in = new DataInputStream(new FileInputStream(pages[i]));
            byte[] buffer = new byte[(int) pages[i].length()];
            in.readFully(buffer);
            in.close();

            Image image = Toolkit.getDefaultToolkit().createImage(buffer);
            ImageWaiter.waitForPixels(image, 30000L); // Wait 30 seconds for image to be ready
            return image;
        }
        // Null when the entry has no file for that page.
        return null;
    }


    private static int getPageNumber(File f) {
        String name = f.getName();
        int index = name.lastIndexOf(".");
        int prev = name.lastIndexOf("-");
        String numberString = name.substring(prev + 1, index);
        return Integer.parseInt(numberString);
    }


    /**
     * The entry is named after the PDF name without its extension, so PDFs with the same name in
     * different folders share one entry. A name with no '.' throws.
     */
    private static File cacheEntry(File pdfFile) {
        String s = pdfFile.getName();
        int index = s.lastIndexOf(".");
        s = s.substring(0, index);
        return new File(cacheDir, s);
    }

};
