package com.brivorio.master.model;

import com.brivorio.diag.Log;
import com.brivorio.ui.progress.IntervalProgressListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Our "virtual filesystem".  A place that contains all the data for a project.
 * As users open projects, data gets read from the relevant files into this
 * table keyed by filename.
 * <p>
 * Loads data through URLs (base, backup, and local file locations).
 * <p>
 * Also, this is where we keep any data that we generate, such as binary
 * arrays for the vertices of a mesh.
 */
public final class MasterDataSource
{
  public final String SCRIPT_MODEL_ALLOW_OVERRIDE = "SCRIPT_MODEL_ALLOW_OVERRIDE";
  /**
   * Filename --> byte[] of file contents.
   */
  Hashtable byteCache  = new Hashtable();
  /**
   * Filename --> Integer(times requested).
   * Only used if trackRequests.
   */
  Hashtable requestCounts = new Hashtable();
  /**
   * Where to look with priority.
   * File URL base eg file:///ttm/abc/def
   */
  URL baseURL = null;
  /**
   * during serailization, only serialize stuff in use.
   * Filename --> Filename
   * this is a cheap way to do a hashset.
   */
  Hashtable inUseFiles = new Hashtable(); // stuff in use, for when serializing
  /**
   * where to look as backup.
   */
  URL backupURL  = null;
  /**
   * whether to also cache data read from file: URLs.
   */
  boolean loadData = false;
  /** save current .lod file only. */
  boolean saveCurrentLODOnly = false;
  /** whether to save bin files.*/
  boolean saveBin = true;
  /**
   * counter for generating unique names
   */
  int uniqueCounter   = 0;
  /**
   * true if contents came from a zip.
   */
  boolean fromZIP     = false;
  /**
   * shut down.
   */
  boolean closed = false;
  /**
   * whether to update requestCounts.
   */
  boolean trackRequests = false;

  /**
   * make one on demand.
   */
  public MasterDataSource ()
  {
    this(false);
  }

  /**
   * make one on demand.
   * @param loadData whether to load when possible
   */
  public MasterDataSource ( boolean loadData )
  {
    this.loadData = loadData;
    // The base defaults to the working directory. Any failure leaves baseURL null, which makes
    // lookups go straight to the local file attempts.
    if ( !System.getProperty("java.version").startsWith("1.1"))
    {
      try {baseURL = fileToURL(new File("."));} catch ( Throwable th) {}
    }
  }


  /**
   * drop the cached bytes and the request counts, so it does not use up memory repeatedly.
   */
  public void flush ()
  {
    // fromZIP and the in-use set are left as they were.
    byteCache = new Hashtable();
    requestCounts = new Hashtable();
  }

  /**
   * clears the set of files that are needed, IMPORTANT BEFORE EACH SERIALIZATION PASS.
   */
  public void clearInUse()
  {
    inUseFiles = new Hashtable();
  }

  /**
   * use during serialization to note a file in use, so we can drop unused
   * stuff during serialization.
   * @param file filename of file in use.
   */
  public void markInUse ( String file )
  {
    if ( file != null )
    {
      // The name is not stripped of its directory, so only a bare filename will match a cache key
      // when serialize checks isInUse.
      Filename f = new Filename(file);
      inUseFiles.put( f, f);
    }
  }
  /**
   * set whether to save bin files.
    * @param b true=save
   */
  public void setSaveBin ( boolean b)
  {
    saveBin = b;
  }
  /**
   * ask whether to save bin files
   *@return true=yes
   */
  public boolean isSaveBin ()
  {
    return saveBin;
  }

  /**
   * set whether to save only current LOD
    * @param b true=yes
   */
  public void setSaveCurrentLODOnly ( boolean b)
  {
    saveCurrentLODOnly = b;
  }

  /**
   * ask whether to save only current LOD
   *@return true=yes
   */
  public boolean isSaveCurrentLODOnly ()
  {
    return saveCurrentLODOnly;
  }

  /**
   * set whether to also cache data read from file: URLs.
   *@param loadData whether to load data
   */
  public void setLoadData ( boolean loadData )
  {
    this.loadData = loadData;
  }

  /**
   * ask whether data read from file: URLs is cached.
   *@return true if we load.
   */
  public boolean isLoadData ()
  {
    return loadData;
  }

  /**
   * true if files came in from a zip file.
   * @return loaded with stuff from a zip archive.
   */
  public boolean isFromZIP ()
  {
    return fromZIP;
  }

  /**
   * point to the directory to find all the data files, either .mod or .gif.
   * as toolkit absolutes. .e.g. file:///ttm/abc/def/
   * @param base directory
   */
  public void setBaseURL ( URL base)
  {
    baseURL = base;
  }

  /**
   * point to the directory to find all the data files, either .mod or .gif.
   * @param d absoulte dir
   */
  public void setBaseDir ( String d )
  {
    setBaseDir(new File(d));
  }

  /**
   * point to the directory to find all the data files, either .mod or .gif.
   * @param baseDir dir, NOT URL, must exist
   */
  public void setBaseDir ( File baseDir )
  {
    // An invalid directory clears the base rather than keeping the old one.
    baseURL = null;
    if ( baseDir != null && baseDir.exists() && baseDir.isDirectory() )
    {
      baseURL = fileToURL(baseDir);
    }
    else
    {
      // don't try to whisper because I don't know if the log is up yet.
      System.err.println ( "base directory: "+baseDir+" is not valid.");
    }
  }

  /**
   * point to the directory to find all the data files, either .mod or .gif.
   * @param d absoulte dir
   */
  public void setBackupDir ( String d )
  {
    setBackupDir( d==null ? null : new File(d) );
  }

  /**
   * point to the directory to find all the data files, either .mod or .gif.
   * @param backupDir dir(abs), NOT URL or null if none.
   */
  public void setBackupDir ( File backupDir )
  {
    // A missing or non-directory backup silently leaves no backup.
    backupURL  = null;
    if ( backupDir != null )
    {
      if ( backupDir.exists() && backupDir.isDirectory() )
      {
        backupURL = fileToURL(backupDir);
      }
    }
  }

  /**
   * tell whether base is in local files or a URL.
   * @return true if base is a local file
   */
  public boolean isBaseFile()
  {
    // No base counts as local, matching the local-file fallback in getBytes.
    return baseURL==null || "file".equalsIgnoreCase(baseURL.getProtocol());
  }

  /**
   * return the base url if there is one.
   *@return URL for where files come from or null
   */
  public URL getBaseURL()
  {
    return baseURL;
  }

  /**
   * Retrieves data from the cache or else from a file/URL.
   * @param file should have already mapped to file name.
   * @return  byte array with data
   */
  public byte[] getBytes ( String file)
  {
    return getBytes(file, false);
  }

  /**
   * drop bytes from our table
   * @param file
   */
  public void dropBytes( String file)
  {
    file = pathToFile(file);
    Filename filenameUp = new Filename(file);
    byte[] f = (byte[]) byteCache.get(filenameUp);
    if ( f != null )
    {
      byteCache.remove(filenameUp);
    }
  }

  /**
   * drop all bytes and all names and forget you were ever from a zip
   */
  public void dropAllBytes()
  {
    // Request counts and in-use marks are kept.
    byteCache.clear();
    fromZIP = false;
  }

  /**
   * don't permit load from stores now
   */
  public void close()
  {
    closed = true;
  }
  /**
   * are we not permitted to load
   * @return true=no, do not go to stores
   */
  public boolean isClosed ()
  {
    return closed;
  }
  /**
   * update requestCounts when you do a get
   *@param value true=yes
   */
  public void setTrackRequests( boolean value)
  {
    trackRequests = value;
  }

  /**
   * how many locations are we caching to = number of files..
   *@return number of files.
   */
  public int getNumFiles()
  {
    return byteCache.size();
  }
  /**
   * return the files requested...
   * if setTrackRequests(true)
   * cannot be safely be cast to String.
   *@return Enumeration of files hit
   */
  public Enumeration getRequestedFiles()
  {
    return requestCounts.keys();
  }
  /**
   * check if file may have a collision in the model serialization.
   *
   * This happens when we have files with the same name but located in a different directory, eg. "" and "C:\"
   * @param file path
   * @return true if yes
   */
  public boolean checkCollision ( String file)
  {
    // Comparison is on the bare filename ignoring case, so "a/X.gif" collides with "b/x.GIF".
    return byteCache.containsKey(new Filename (pathToFile(file)));
  }

  /** same as getBytes(name,forceReload,false).
   * @param file name
   * @param forceReload - override the cache and really reload
   * @return Array of bytes. data store from cache or just read.
   */
  public byte[] getBytes ( String file, boolean forceReload)
  {
    return getBytes(file, forceReload, false);
  }

  /**
   * get byte array from the cache, or read it from the base, backup or local locations.
   * Can suppress messages if file not found.
   * @param pathname name, may have a dir in there somewhere.
   * @param forceReload re-read from source.
   * @param silentMode be quiet asking for file.
   * @return byte array, or null if not found
   */
  public  byte[] getBytes ( String pathname, boolean forceReload, boolean silentMode)
  {
    String file = pathToFile(pathname);
    Filename filenameUp = new Filename(file);

    if (trackRequests)
    {//increment count of requesst for this file
      Integer i = (Integer) requestCounts.get(filenameUp);
      if ( i != null ) i = new Integer(i.intValue()+1);
      else             i = new Integer(1);
      requestCounts.put(filenameUp, i);
    }

    byte[] f = null;
    if ( !forceReload ) f = (byte[]) byteCache.get(filenameUp);

    // Once closed, a cache miss returns null without touching any store. A forced reload on a
    // closed source returns null even if the bytes are cached.
    if ( f != null || closed ) return f;



      // Slots are tried in index order: base (upper case, as given), backup (upper case, as
      // given), then local files (full pathname, upper case, as given). Unused slots stay null and
      // are skipped.
      URL[] tryURLs = { null, null, null, null, null, null, null };
      if ( baseURL != null )
      {
        // Resolving against the base keeps the last path segment only when the base ends in '/',
        // which fileToURL guarantees. The upper-case name is tried before the name as given, so on
        // a case-sensitive store an upper-case copy wins.
        try {tryURLs[0] = new URL ( baseURL, filenameUp.upCase );
        if ( !file.equals(filenameUp.upCase))
          tryURLs[1] = new URL ( baseURL, file );} catch ( MalformedURLException mfurle) {}
      }
      if ( backupURL != null )
      {
        try {tryURLs[2] = new URL ( backupURL, filenameUp.upCase );
        if ( !file.equals(filenameUp.upCase))
          tryURLs[3] = new URL ( backupURL, file );} catch ( MalformedURLException mfurle) {}
      }
      // Local files are tried only when there is no base or the base is a file: URL. A remote base
      // never falls through to the local disk.
      if ( baseURL == null || baseURL.toString().startsWith("file:"))
      {
        // This is the only attempt that keeps the caller's directory part. Every other slot uses
        // the bare filename, so same-named files in different directories share one cache entry.
        tryURLs[4] = fileToURL(new File (pathname));
        tryURLs[5] = fileToURL(new File (filenameUp.upCase));
        if ( !file.equals(filenameUp.upCase))
          tryURLs[6] = fileToURL(new File (file));
      }
      // tryURLs now has up to 7 potential sources for the file.
      // we will do them one at a time.
      for ( int i = 0; i < tryURLs.length; i++)
      {
        URL url = tryURLs[i];
        if ( url != null)
        {
          if ( !silentMode ) Log.whisper ( "MasterDataSource Trying "+url);
          // HTTP connections are disconnected when done so they are not leaked.
          InputStream istr = null;
          URLConnection conn = null;

          try
          {
            conn = url.openConnection();
            istr = new BufferedInputStream ( conn.getInputStream());
            // available() is only a starting capacity; the loop reads to end of stream regardless.
            ByteArrayOutputStream out = new ByteArrayOutputStream ( istr.available());
            byte[] buf = new byte [2048];
            int    read;
            while ( (read = istr.read ( buf, 0, buf.length)) >= 0)
              out.write(buf, 0, read);
            f = out.toByteArray();

            // don't worry to put it in hashtable if read from a local file
            if ( loadData || !"file".equals(url.getProtocol()) )
            {
              byteCache.put(new Filename (file), f);
            }
            return f;
          }
          catch ( Exception ex )
          {
            // not here, try the next location
          }
          finally
          {
            if ( istr != null )
            {
              try { istr.close(); } catch ( Exception e ) {}
            }
            // Only HTTP connections have a disconnect. Other URL types rely on closing the stream
            // above.
            if ( conn != null && conn instanceof HttpURLConnection )
            {
              try { ((HttpURLConnection) conn).disconnect(); }
              catch ( Exception e ) {}
            }
          }
        }
      } // end for

      if ( !silentMode )
      {
        Log.whisper ( "Cannot find "+pathname+".  Looked in:");

        for ( int i = 0; i < tryURLs.length; i++ )
        {
          if ( tryURLs[i] != null ) Log.whisper("  "+tryURLs[i]);
        }

        Log.whisper ("BaseURL: "+baseURL+", BackupURL: "+backupURL);
      }

    return null;
  }

  /**
   * get InputStream from filename.
   * @param file filename
   * @return usually null if not there
   */
  public  InputStream getStream ( String file)
  {
    return getStream(file, false);
  }

  /**
   * get InputStream from filename.
   * @param file filename
   * @param forceReload - override the cache and really reload
   * @return usually null if not there
   */
  public InputStream getStream ( String file, boolean forceReload)
  {
    byte[] f = getBytes(file, forceReload);
    if ( f == null) return null;
    return new ByteArrayInputStream(f);
  }

  /**
   * get float values from a binary file full of floats. Assume format large-endian
   * @param file path
   * @return data array, most likely.
   */
  public  float[] getFloats ( String file)
  {
    byte[] bytes = getBytes(file);
    if ( bytes == null ) return new float[0];
    // Trailing bytes that do not make a whole float are ignored, eg 10 bytes give 2 floats. A read
    // failure leaves the remaining slots at 0, and a missing file gives an empty array, never
    // null.
    float[] result = new float[bytes.length/4];// sizeof(float)
    try {
      DataInputStream dis = new DataInputStream ( new ByteArrayInputStream(bytes));
      for ( int i = 0; i < result.length; i++ )
      {
        result[i]= dis.readFloat();
      }
    }
    catch ( Exception ex )
    {
    }

    return result;
  }

  /**
   * get int values from a binary file full of ints assume format large-endian
   * @param file path
   * @return data array, most likely.
   */
  public int[] getInts ( String file)
  {
    byte[] bytes = getBytes(file);
    if ( bytes == null ) return new int[0];
    // Same rule as getFloats: length/4 ints, big-endian, with extra bytes ignored.
    int[] result = new int[bytes.length/4];// sizeof(int)
    try {
      DataInputStream dis = new DataInputStream ( new ByteArrayInputStream(bytes));
      for ( int i = 0; i < result.length; i++ )
      {
        result[i]= dis.readInt();
      }
    }
    catch ( Exception ex )
    {
    }

    return result;
  }

  /**
   * Input data into the named cache explicitly.
   * @param name    name for cache
   * @param imgBuf  bytes for it.
   * @return name put in.
   */
  public String putBytes ( String name, byte[] imgBuf)
  {
    return putBytes(name, imgBuf, true);
  }
  /**
   * Input data into the named cache explicitly.
   * @param name to store in under (may be adjusted if taken)
   * @param imgBuf raw byte data
   * @param overwrite whether to overwrite if already taken(defaults true)
   * @return name under which recorded eg 1.gif --> 2.gif (if "1.gif" already taken)
   */
  public String putBytes ( String name, byte[] imgBuf, boolean overwrite)
  {
    name = pathToFile(name);
    // A null buffer stores nothing but still returns the stripped name.
    if ( imgBuf == null) return name;
    Filename filenameUp = new Filename(name);
    if ( !overwrite )
    {
      // The loop ends only when the adjusted name is free, eg "1.gif" --> "2.gif" --> "3.gif". The
      // comparison ignores case.
      while ( byteCache.containsKey(filenameUp) )
      {
        //don't trample existing caches
        //look for 10.img vs 11.img, not 10.img vs 10a.img
        name = uniquifyFilename(name);
        filenameUp = new Filename(name);
      }
    }

    byteCache.put(filenameUp, imgBuf);
    return name;
  }

  /**
   * load file into store.
   * @param path  for file
   * @param overwrite whether to overwrite if name exists already.
   * @return name to use.
   * @throws IOException when file not there.
   */
  public String putFile ( String path, boolean overwrite) throws IOException
  {
    InputStream istr = new BufferedInputStream ( new FileInputStream(path));
    ByteArrayOutputStream out = new ByteArrayOutputStream ( 10*1024);
    byte[] buf = new byte [10*1024];
    int    read;
    try
    {
      while ( (read = istr.read ( buf, 0, buf.length)) >= 0)
        out.write(buf, 0, read);
    }
    finally
    {
      istr.close();
    }
    buf = out.toByteArray();
    return putBytes(path, buf, overwrite);
  }

  /**
   * Remove any memory of a file from our in-core store.
   * @param file file
   */
  public void removeEntry ( String file)
  {
    file = pathToFile(file);
    byteCache.remove(new Filename(file));
  }

  /**
   * set bytes from an int vector.
   * @param name  name to give this vector
   * @param ints  to turn into array
   */
  public void putInts ( String name, int[] ints)
  {
    try
    {
      // Each int takes four big-endian bytes, the layout getInts reads back. The name is stripped
      // of its directory, and any existing entry is replaced.
      ByteArrayOutputStream bstr = new ByteArrayOutputStream(ints.length*4);
      DataOutputStream dstr = new DataOutputStream(bstr);
      for ( int i = 0; i < ints.length; i++ )
      {
        dstr.writeInt(ints[i]);
      }
      dstr.close();
      byteCache.put(new Filename(pathToFile(name)), bstr.toByteArray());

    }
    catch (IOException ex)
    {
    }
  }

  /**
   * set bytes from a float vector.
   * @param name  name to give this vector
   * @param floats float values
   */
  public void putFloats ( String name, float[] floats)
  {
    try
    {
      ByteArrayOutputStream bstr = new ByteArrayOutputStream(floats.length*4);
      DataOutputStream dstr = new DataOutputStream(bstr);
      for ( int i = 0; i < floats.length; i++ )
      {
        dstr.writeFloat(floats[i]);
      }
      dstr.close();
      byteCache.put(new Filename(pathToFile(name)), bstr.toByteArray());

    }
    catch (IOException ex)
    {
    }
  }

  /**
   * cache a bin array of ints, give unique .BIN name and return it.
   * @param ints ints we are naming
   * @return string key.
   */
  public String nameAndPut( int[] ints )
  {
    String fn = generateUniqueName("bin");
    putInts(fn, ints);
    return fn;
  }

  /**
   * cache a bin array of floats, give unique .BIN name and return it.
   * @param floats floats we are naming
   * @return string key.
   */
  public String nameAndPut( float[] floats )
  {
    String fn = generateUniqueName("bin");
    putFloats(fn, floats);
    return fn;
  }


  /**
   * note that a zip file is involved.
   * This is sticky once you set it.
   */
  public void setFromZIP ()
  {
    fromZIP = true;
  }

  /**
   * set the files contents from a zip file.
   * marks our filesystem as being from a ZIP file, it is sticky, use dropAllBytes() to get rid of.
   * @param stream NOT ZipStream, eg jar
   */
  public void putZIP( InputStream stream )
  {
    fromZIP = true;
    // Contents now live in memory, so file: reads are not cached from here on. fromZIP stays set
    // until dropAllBytes.
    loadData = false;
    try {

      ZipInputStream zin = new ZipInputStream ( stream );
      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null )
      {
        if ( !entry.isDirectory() )
        {
          // getSize() is -1 when the header has no size. Any size of zero or less falls back to
          // 1024-byte chunks. The inner loop fills one chunk, and the outer loop repeats until
          // read returns -1.
          int size = (int) entry.getSize(); // -1L if missing
          if ( size <= 0 ) size = 1024; // default buffer size
          ByteArrayOutputStream buf = new ByteArrayOutputStream ( size );
          byte[] b = new byte[size];
          boolean done = false;
          while ( !done )
          {
            int bytesToGo = size;
            int off = 0;
            while ( bytesToGo > 0 )
            {
              int bytesRead = zin.read ( b, off, bytesToGo );
              if ( bytesRead == -1 )
              {
                done = true;
                break;
              }
              bytesToGo -= bytesRead;
              off += bytesRead;
            }
          if ( off > 0 ) buf.write(b, 0, off);
          } // end while
          // Empty entries are not stored at all.
          if ( buf.size() > 0 )
          {
            // Only the last path component is kept, so "a/x.gif" and "b/x.gif" both land on X.GIF
            // and the later entry overwrites the earlier.
            String name = entry.getName();
            int slash = name.lastIndexOf('/');
            if ( slash != -1 ) name = name.substring(slash+1);
            // store the unzipped contents in memory
            putBytes(name, buf.toByteArray() );
          }
        } // endif not directory
        zin.closeEntry();
      } // end while entries
      zin.close();
    }
    catch ( IOException ex)
    {
      // Entries read before the failure remain in the cache.
      Log.whisper ( ex);
    }
  }
  /**
   * get list of files we have in our system
   * @return Enumeration of all filenames we know about
   */
  public Enumeration listFiles ()
  {
    // The keys are Filename objects, not Strings.
    return byteCache.keys();
  }

  /**
   * convert an arbitrary filepath to a filename
   * by dropping everything before last separator.
   * Accepts both / and \.
   * @param file  path to file "c:\x\directory/sub/filename.ext" or "filename.ext"
   * @return "filename.ext"
   */
  public static String pathToFile ( String file)
  {
    // remove any paths, we have that on base.
    // look after /, then look after \

    String filename = file.substring (1 + file.lastIndexOf('/'));
    // lastIndexOf gives -1 when a separator is absent, so substring(0) keeps the whole string. For
    // example, "c:\x\dir/sub/f.ext" gives "f.ext", and "" stays "". A null argument throws
    // NullPointerException.
    return filename.substring ( 1 + filename.lastIndexOf('\\'));
  }

  /**
   * build a URL from a full path(no filename) Java File.
   * @param file dir
   * @return URL like "file:///a/b/c/"
   */
  public static URL fileToURL ( File file)
  {
    try
    {
      String path = file.getAbsolutePath();
      if ( File.separatorChar != '/' )
      {
        // A path such as "C:\a\b" becomes "/C:/a/b/". The trailing slash is what lets new
        // URL(base, name) resolve inside the directory.
        path = path.replace(File.separatorChar, '/');
      }
      if (!path.startsWith("/") )
      {
        path = "/" + path;
      }
      if (!path.endsWith("/") )
      {
        path = path + "/";
      }

      return new URL ( "file", "", path);
    }
    catch ( MalformedURLException mfurle )
    {
      mfurle.printStackTrace();
    }
    catch (Throwable t)
    {
    }

    // Null means no URL, and callers leave that slot or field empty.
    return null;
  }

  /** generate and return a string that is guarenteed not to be the name of a current entry.
  */
  public String generateUniqueName(String ext)
  {
    ext = "." + ext.toUpperCase();
    String base = Validation.unique.toUpperCase();

    while (true)
    {
      // The counter counts down, so names come out as base-1.BIN, base-2.BIN and so on. Taken
      // names are skipped until a free one is found.
      uniqueCounter--;

      String testName = base+uniqueCounter+ext;

      if (!byteCache.containsKey(new Filename (testName)) ) return testName;
    }

  }

  /** make a new filename by incrementing the trailing number of the name,
   * keeping the extension, eg 1.img --> 2.img.
   * A name without trailing digits gets 3 appended.
   */
  public String uniquifyFilename ( String fn)
  {
    // preserve any extensions like .gif

    int ext = fn.lastIndexOf('.');

    // filePart is the name more or less.
    // extPart is like .gif or .dmat - may be empty.

    String extPart = ext < 0 ? "" : fn.substring(ext);
    String filePart = ext < 0 ? fn : fn.substring(0,ext);
    // grab all trailing digits from name
    int lastDigit;
    // lastDigit ends at the first of the trailing digits, or at filePart.length() if there are
    // none.
    for ( lastDigit = filePart.length(); lastDigit > 0; )
    {
      if ( Character.isDigit ( filePart.charAt(lastDigit-1))) lastDigit--;
      else break;
    }
    // The default of 2 plus one gives the 3 appended to names without digits, eg "x.gif" -->
    // "x3.gif". "img10.gif" --> "img11.gif"; leading zeros are lost, eg "a007.gif" --> "a8.gif".
    int number = 2;
    if ( lastDigit < filePart.length() )
    {
      // More trailing digits than an int can hold make parseInt throw NumberFormatException.
      number = Integer.parseInt(filePart.substring(lastDigit));
    }

    // make the new filename, "2.gif" given suggestion "1.gif"
    return filePart.substring(0,lastDigit)+(number+1)+extPart;
  }

  /**
  * check if file is in use so we can serialize it.
  * @param file to check
  * @return true if yes
  */
  public boolean isInUse ( Filename file )
  {
    return inUseFiles.get( file) != null;
  }

  /** put a file from our cache onto the user disk.
   * @param filename name of a file in our cache, eg x.bmp, ModSingular.mod, 1.library
   * @param directory to put it, eg c:\projects\\modelsDirectory
   * @throws IOException missing file
   */
  public void copyFile( String filename, File directory) throws IOException
  {
    if ( filename == null ) return;
    // This may read from the stores when the file is not cached. The output file takes the name
    // exactly as passed.
    byte[] b = getBytes( filename );
    if ( b == null ) throw new IOException( "Cannot find " + filename );
    FileOutputStream fout = new FileOutputStream(new File(directory, filename));
    fout.write(b);
    fout.close();
  }

  /**
   * goal is to let us add filesystems together.
   * @param from system whose data we want to keep.
   */
  public void merge( MasterDataSource from )
  {
    for ( Enumeration i = from.listFiles(); i.hasMoreElements(); )
    {
      Filename fn = (Filename) i.nextElement();

      // Lookup is by name in the other source's cache, ignoring case. Entries here with the same
      // name are replaced.
      byte[] data = from.getBytes( fn.toString() );
      if( data != null )
      {
        // skip missing files
        byteCache.put(fn, data );
      }
    }
  }

  /** 
  * serialize the contents to the files in a directory.
  * .BIN files that were not marked in use are dropped.
  * @param directory - directory we want to output stuff into.
  * @throws IOException if something has missing data.
  */
  public void serialize ( File directory ) throws IOException
  {
    for ( Enumeration i = listFiles(); i.hasMoreElements(); )
    {
      Filename fn = (Filename) i.nextElement();
      String file = fn.upCase;
      // Only .BIN names are filtered. Every other cached file is written, and clearInUse/markInUse
      // must run first or every .BIN file is dropped.
      if ( file.endsWith(".BIN") && isInUse(fn)==false)
      {
        System.err.println ( "Dropping unused file "+fn);
        continue;
      }
      byte[] b = getBytes(file);
      // The file on disk keeps the case under which the entry was first stored.
      FileOutputStream fout = new FileOutputStream(new File(directory, fn.origCase));
      fout.write(b);
      fout.close();
    }

  }// end serialize

  /**
   * serialize the contents as a zip onto a stream.
   * @param str stream we are spewing data onto.
   * @throws IOException if something has missing data.
   */
  public void serialize( OutputStream str)  throws IOException
  {
    serialize ( str, null, null);
  }
  /**
   * serialize the contents as a zip onto a stream.
   * @param str stream we are spewing data onto.
   * @param progressListener to tell interval information to, null=>dont.
   * @param progressTitle if needed.
   * @throws IOException if something has missing data.
   */
  public void serialize( OutputStream str, IntervalProgressListener progressListener, String progressTitle)  throws IOException
  {
    ZipOutputStream zout = new ZipOutputStream(str);
    zout.setLevel(Deflater.DEFAULT_COMPRESSION);
    zout.setMethod(ZipOutputStream.DEFLATED);

    if ( progressListener != null )
      progressListener.start(progressTitle, 0.0, byteCache.size());

    // we don't compress jpg, png, gif
    int n = 0;
    for ( Enumeration i = listFiles(); i.hasMoreElements(); )
    {
      String file = i.nextElement().toString();
      byte[] b = getBytes(file);
      writeZipEntry ( zout, file, b);

      if ( progressListener != null)
        progressListener.completed(++n);
    }

    zout.close();
  }
  private void writeZipEntry ( ZipOutputStream zout, String name, byte[] data) throws IOException
  {
    // Names with no cached or loadable data are skipped, so the archive can hold fewer entries
    // than the progress total.
    if ( data == null) return;
    int method = ZipOutputStream.DEFLATED;
    String nup = name.toUpperCase();
    if ( nup.endsWith(".PNG") ||  nup.endsWith(".GIF") || nup.endsWith(".JPG"))
    {// already compressed, do not try to shrink
      method = ZipOutputStream.STORED;
    }

    ZipEntry entry = new ZipEntry(name);
    entry.setMethod(method);
    entry.setSize(data.length);
    //may be missing 1.4 method, so use invoke.
    try {
      // A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
      // ZipOutputStream rejects it. For DEFLATED, -1 leaves the compressed size unknown. A failure
      // of the reflective call is ignored.
      Method setCompressedSize = entry.getClass().getMethod("setCompressedSize", long.class);

      setCompressedSize.invoke( entry, new Long(method == ZipOutputStream.STORED ? data.length : -1L));
    } catch ( Throwable e ) {}

    // The CRC is computed here over the whole uncompressed array so STORED entries can be written
    // without a data descriptor.
    CRC32 crc = new CRC32();
    crc.update(data);
    entry.setCrc(crc.getValue());

    zout.putNextEntry(entry);
    zout.write(data, 0, data.length);
    zout.closeEntry();
  }

  /**
   * get rid of Java case-sensitivity anoyances by using this class that alwasy uses upper case.
   * @param s string before we fudge up and downcase
   * @return can be null
   */
  public Filename makeFilename ( String s )
  {
    if ( s == null ) return null;
    return new Filename(s);
  }


  /**
   * Java is case sensitive, and users are not, so
   * force everything to up-case for comparison.
   * Make keys that can be looked up with any case.
   */
  public class Filename
  {
    public String upCase;  // used by equals and hashCode
    public String origCase; // dont make private
    /**
     * must create from outer MasterDataSource
     */
    public Filename(String s)
    {
      origCase = s;
      upCase = s.toUpperCase();
    }
    /**
     *@return true if the names are equal ignoring case.
     */
    public boolean equals(Object f)
    {
      if ( f == null ) return false;

      // Keys are only ever compared with other Filename objects; any other type throws
      // ClassCastException.
      return ((Filename)f).upCase.equals( upCase );
    }
    /**
     *@return hash
     */
    public int hashCode()
    {
      return upCase.hashCode();
    }
    public String toString()
    {
      return origCase;
    }
    /**
     * check extension, eg testExt(".GIF").
     *@param dotEXT - with dot, eg .TGA, must be UPPER
     *@return true if ends with
     */
    public boolean testExt( String dotEXT )
    {
      // The argument must be upper case, since only the upper-cased name is tested.
      return this.upCase.endsWith(dotEXT);
    }
  }// end class Filename

}// end MasterDataSource
