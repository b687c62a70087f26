/*
 * Builds an HTML contents report for a JAR or ZIP archive and opens it in a web browser;
 * constructing the object runs the whole report at once. report walks the entries in order and
 * writes one row per entry with a running size total. Along the way it sorts entries by extension
 * into geometry, JWL, wavelet, lossless, plain image and text buckets. Geometry entries are
 * decoded for vertex and face counts. Image entries are decoded for dimensions, which are stored
 * in imageDimensions under the same generic name that accumulateSize uses as a size key, so the
 * later tables can pair bytes with pixels. When master.txt is present it supplies reference counts
 * for geometry.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.MeshDecoder;
import com.brivorio.compress.image.WaveletImageDecoder2;
import com.brivorio.ui.ImageWaiter;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** Report generator

*/




public class ContentsReport{

    private JFrame frame;
    private String jarPath;
    private String outputPath;
    private String basePath;

    /**
     * Keys are names after accumulateSize has stripped the level prefix; values are Long byte
     * totals summed over all levels of that image.
     */
    private Hashtable waveletImages = new Hashtable();  // all wavelet images
    private Hashtable jwlImages = new Hashtable();    // all jwl images
    private Hashtable losslessImages = new Hashtable();    // all KIF images
    /**
     * Each value packs the width into the upper 16 bits and the height into the lower 16. For
     * example, 640 x 480 is stored as 640 << 16 | 480 = 41943520. getImageWidth and getImageHeight
     * undo this, so each side must fit in 16 bits.
     */
    private Hashtable imageDimensions = new Hashtable();
    private String[] tableHeaders = {"#","Entry Name", "Size (bytes)","Total Size (bytes)"};
    Vector geometryEntries = new Vector();
    /**
     * Parallel to jpgSizes: index i in both refers to the same entry, in archive order.
     */
    Vector jpgNames = new Vector();
    Vector jpgSizes = new Vector();

    // whether the report includes a link to the web-model
    private boolean includeLink;

    // HDModel
    private boolean hdModel = false;

    /**
     * Opened by report and also written by writeImageTable, so that method must only run while
     * report has it open.
     */
    PrintWriter writer;

//---------------------------------------------------------------------------------------
public ContentsReport( JFrame frame, String jarPath, String outputPath, boolean includeLink){
//---------------------------------------------------------------------------------------

this(frame, jarPath, outputPath, includeLink, false);
}
    //---------------------------------------------------------------------------------------
    public ContentsReport( JFrame frame, String jarPath, String outputPath, boolean includeLink, boolean hd){
    //---------------------------------------------------------------------------------------

	   this.frame = frame;
	   this.jarPath = jarPath;
	   this.outputPath = outputPath;
	   this.includeLink = includeLink;
       this.hdModel = hd;
	   // All reading, writing, dialogs and the browser launch happen here, on the caller's thread,
	   // before the constructor returns.
	   report();
 }

//======================================================================================
  public void report(){
//======================================================================================

  ZipInputStream jarStream = null;

  try{
     // Byte length of the archive file itself, used for the header size in K and as the final
     // total.
     long totalLength = (new File(jarPath)).length();

      byte[] master_txt = null;
      String master_txt_string = null;

      writer = new PrintWriter(new FileOutputStream(outputPath));

      writer.println("<html>");
            writer.println("<title>");
            writer.println("Web-model "+ modelName(jarPath)+" Contents Report");
            writer.println("</title>");
            writer.println("<center><h2>Web-Model "+modelName(jarPath)+" Contents Report</h2></center>");

           writer.println("<center><b>Total JAR Size: </b>");

           // Integer division truncates, e.g. 150000 bytes gives 146K.
           writer.println("<b>"+(long)(totalLength/1024)+ "K</b>");
            // The else belongs to the inner if; when includeLink is false, neither line is
            // written.
            if(includeLink)
             if(hdModel)
                writer.println("<b>(Use menu item View->HD Model to view)</b></center><hr>");
             else
	            writer.println("<b><a href=\"Meson.html\">View Web-Model</a></b></center><hr>");

            writer.println("<center><table border=1 cellpadding=10>");

  jarStream = new ZipInputStream(new FileInputStream(jarPath));

  // For an archive with no entries this is null, and the getName call below throws into the IO
  // error dialog at the end.
  ZipEntry je = jarStream.getNextEntry();
  ZipInputStream bufferedStream;

  // Only the first entry is checked. When it is inner.jar, a second ZipInputStream reads that
  // entry's bytes as a nested archive, and the report lists the nested entries instead of the
  // outer ones.
  if(je.getName().equalsIgnoreCase("inner.jar")){
     bufferedStream = new ZipInputStream(jarStream);
     je = bufferedStream.getNextEntry();
  }else{
    bufferedStream = jarStream;
  }

  // Long entry sizes are added into these int counters by compound assignment, which narrows each
  // result to int.
  int binSize = 0;
  int binFiles = 0;
  int masterSize = 0;
  int jpgSize = 0;
  int jpgFiles = 0;
  int jwlSize = 0;
  int jwlFiles = 0;
  int waveletSize = 0;
  int waveletFiles = 0;
  int losslessSize = 0;
  int losslessFiles = 0;

  String entryName;
  int totalSize = 0;

  writer.println("<tr>");
     writer.println("<td align=center>");
        writer.println("<b>"+tableHeaders[0]+"</b>");
      writer.println("</td>");
      writer.println("<td align=center>");
        writer.println("<b>"+tableHeaders[1]+"</b>");
      writer.println("</td>");
      writer.println("<td align=center>");
        writer.println("<b>"+tableHeaders[2]+"</b>");
      writer.println("</td>");
      writer.println("<td align=center>");
        writer.println("<b>"+tableHeaders[3]+"</b>");
      writer.println("</td>");
  writer.println("</tr>");
   int N = 0;

  do{

    entryName =  je.getName();
    // ZipEntry.getSize returns -1 when the entry header carries no size, and that -1 is then added
    // to the totals like any other size.
    long size =  je.getSize();

   // master.txt is read in full here. Because it has a txt extension, it is also counted in
   // masterSize below along with any other txt entries.
   if(entryName.equalsIgnoreCase("master.txt") ){
            // read master.txt content
               master_txt = readEntry(bufferedStream, je);
               // Decoded with the platform default charset.
               master_txt_string = new String(master_txt);
    } // end of master.txt name check

  totalSize += size;

  // The order of tests matters: the compound jwl.jpg and jwl.gif checks come before the plain
  // jpg/gif/png test, so tree.jwl.jpg is counted as JWL rather than as a JPEG.
  if(extensionOf(entryName).equalsIgnoreCase("txt")){
      masterSize += size;
  }else if(extensionOf(entryName).equalsIgnoreCase("bin")){
      byte[] geometry = readEntry(bufferedStream, je);
      MeshDecoder mesh = new MeshDecoder(geometry);
      mesh.decode();
      int vert = mesh.getNVertices();
      int faces = mesh.getNFaces();

      geometryEntries.add(new GeometryEntry(this, entryName, vert, faces, (int)size));

      binSize +=size;
      binFiles++;
  } else if(compoundExtensionOf(entryName).equalsIgnoreCase("jwl.jpg")){
      jwlSize += size;
      jwlFiles++;
      accumulateSize(jwlImages, entryName,size);
      byte [] bytes = readEntry(bufferedStream, je);
      String genericName = (entryName.startsWith("0.") || entryName.startsWith("1.") || entryName.startsWith("2.")) ?
                           entryName.substring(2) : entryName;
      recordGifDimensions(genericName, bytes);

  } else if(compoundExtensionOf(entryName).equalsIgnoreCase("jwl.jwl")){
         // tree.jwl.jwl becomes tree.jwl.JPG, which accumulateSize keeps whole because its
         // compound extension matches jwl.jpg and it has no level prefix; no dimensions are
         // recorded for it here.
         String genericName = entryName.substring(0, entryName.lastIndexOf(".")) + ".JPG";
         jwlSize += size;
         accumulateSize(jwlImages, genericName ,size);
  }else if(compoundExtensionOf(entryName).equalsIgnoreCase("jwl.gif")){
            // Renamed like the jwl.jwl case, so tree.jwl.gif and tree.jwl.jwl add to the same
            // tree.jwl.JPG key. The GIF supplies the dimensions, doubled by recordGifDimensions.
            jwlSize += size;
            String genericName = entryName.substring(0, entryName.lastIndexOf(".")) + ".JPG";
            accumulateSize(jwlImages, genericName, size);
            recordGifDimensions(genericName, readEntry(bufferedStream, je));
  }else if(extensionOf(entryName).equalsIgnoreCase("jpg") ||
           extensionOf(entryName).equalsIgnoreCase("gif") ||
           extensionOf(entryName).equalsIgnoreCase("png")){

      // Plain images are not merged by level: each entry gets its own row in the JPEG/GIF/PNG
      // table under its full name.
      jpgNames.add(entryName);
      jpgSizes.add( new Long(size));
      jpgSize += size;
      jpgFiles++;

      recordJpgDimensions(entryName, readEntry(bufferedStream, je));

    }else if( extensionOf(entryName).equalsIgnoreCase("kwl")){
        waveletSize += size;
        waveletFiles++;
         accumulateSize(waveletImages, entryName ,size);
         recordWaveletDimensions(entryName, readEntry(bufferedStream, je));
    }else if(extensionOf(entryName).equalsIgnoreCase("kif")){  // KIF
        losslessSize += size;
        losslessFiles++;
        accumulateSize(losslessImages, entryName, size);
        recordWaveletDimensions(entryName, readEntry(bufferedStream, je));
    }

    // Every entry gets a row, including ones that matched no category; the last column is the
    // running total including this entry.
    writer.println("<tr>");
      writer.println("<td>");
        writer.println(++N);
      writer.println("</td>");

      writer.println("<td>");
        writer.println(entryName);
      writer.println("</td>");

      writer.println("<td align=right>");
        writer.println(size);
      writer.println("</td>");

      writer.println("<td align=right>");
        writer.println(totalSize);
      writer.println("</td>");
    writer.println("</tr>");

 }while((je = bufferedStream.getNextEntry()) != null);

  writer.println("</table></center>");

  // Written only when at least one .bin entry was found.
  if( !geometryEntries.isEmpty()){
      int totalVert = 0;
     int totalFaces = 0;
     int encodedFaces = 0;
      writer.println("<center><br><h2>Geometry Files</h2></center>");
      writer.println("<center><table border=1 cellpadding=10>");
      writer.println("<tr>");
        writer.println("<td>");
           writer.println("<b>File Name</b>");
        writer.println("</td>");
        writer.println("<td>");
            writer.println("<b># Faces</b>");
        writer.println("</td>");
         writer.println("<td>");
           writer.println("<b># Vertices</b>");
        writer.println("</td>");
          writer.println("<td>");
            writer.println("<b>Bits/Face</b>");
        writer.println("</td>");
        writer.println("<td>");
            writer.println("<b>Size (bytes)</b>");
        writer.println("</td>");
      writer.println("</tr>");

    for(int j=0; j< geometryEntries.size(); j++){
    GeometryEntry o = (GeometryEntry)geometryEntries.elementAt(j);
    writer.println("<tr>");
      writer.println("<td>");
            // With master.txt present, each geometry file counts once per occurrence of its name
            // in that text. A file named there three times triples its share of the face and
            // vertex totals, and one never named adds 0. Without master.txt, each file counts
            // once.
            int noOfRefs = (master_txt_string == null) ? 1 : countOccurrences(master_txt_string, o.binName);

            writer.println(o.binName);
            if(noOfRefs >1)
               writer.println(" ( "+noOfRefs+" refs. ) ");
      writer.println("</td>");
      writer.println("<td>");
            totalFaces  +=(noOfRefs*o.faceCount);
            // Counts each stored file's faces once, so the average below is bits per stored face
            // regardless of references.
            encodedFaces  += o.faceCount;
            writer.println(o.faceCount);
      writer.println("</td>");
      writer.println("<td>");
        totalVert +=(noOfRefs*o.vertexCount);
        writer.println(o.vertexCount);
      writer.println("</td>");
      writer.println("<td>");
        writer.println(o.bitsPerFace);
      writer.println("</td>");
      writer.println("<td>");
        writer.println(o.sizeBytes);
      writer.println("</td>");
    writer.println("</tr>");
  }

      writer.println("<tr>");
        writer.println("<td>");
           writer.println("<b>Total:</b>");
        writer.println("</td>");
        writer.println("<td>");
            writer.println("<b>"+totalFaces+"</b>");
        writer.println("</td>");
         writer.println("<td>");
           writer.println("<b>"+totalVert+"</b>");
        writer.println("</td>");
          writer.println("<td>");
            // For example, binSize 3000 and encodedFaces 1000 give 8 * 3000 / 1000 = 24.0. Float
            // division by zero gives Infinity or NaN rather than throwing.
            float avBPF = 8*(float)binSize/encodedFaces;
            // Truncates to one decimal, e.g. 23.87 becomes 23.8.
            avBPF = ((int)(avBPF*10))/10F;
            writer.println("<b>"+avBPF+"</b>");
        writer.println("</td>");
        writer.println("<td>");
            writer.println("<b>"+binSize+"</b>");
        writer.println("</td>");
      writer.println("</tr>");
  writer.println("</table></center>");
  }

  // Each call writes nothing when its table is empty.
  writeImageTable(waveletImages, "Wavelet");
  writeImageTable(jwlImages, "JWL");
  writeImageTable(losslessImages, "Lossless");

  if(jpgNames.size() > 0){
    long total = 0;
    int pixels = 0;

    writer.println("<center><br><h2>Total Size of JPEG/GIF/PNG Compressed Images</h2></center>");
    writer.println("<center><table border=1 cellpadding=10>");

    writer.println("<tr>");
      writer.println("<td><b>Image</b></td>");
      writer.println("<td><b>Bytes</b></td>");
      writer.println("<td><b>Pixels</b></td>");
    writer.println("</tr>");

  for(int j=0; j< jpgNames.size(); j++){
      String name = (String)jpgNames.elementAt(j);
      Long size = (Long)jpgSizes.elementAt(j);
      writer.println("<tr>");
        writer.println(  "<td>");
          writer.println(name);
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
          writer.println(size);
          total +=size;
        writer.println(  "</td>");
        writer.println(  "<td>");
            int w = getImageWidth(name);
            int h = getImageHeight(name);
             // Relies on recordJpgDimensions having stored an entry under this exact name.
             pixels += w*h;
            writer.println(w+" x "+h);
        writer.println("</td>");
      writer.println("</tr>");
  }
      writer.println("<tr>");
        writer.println("<td>");
           writer.println("<b>Total size<b>");
        writer.println("</td>");
        writer.println("<td align=right><b>");
            writer.println(total);
        writer.println("</b></td>");
        writer.println("<td><b>");
            // Mpels are units of 1024 * 1024 pixels rounded to two decimals, e.g. 3,000,000 pixels
            // gives 2.86.
            writer.println(Math.round((((double)pixels/1024/1024))*100)/100.+" Mpels");
        writer.println("</b></td>");
      writer.println("</tr>");
      writer.println("</table></center>");
  }

  writer.println("<center><br><h2>Totals</h2></center>");
  writer.println("<center><table border=1 cellpadding=10>");
      writer.println("<tr>");
        writer.println(  "<td>");
          writer.println("Master file Size");
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
            writer.println(masterSize);
        writer.println(  "</td>");
      writer.println("<tr>");
         writer.println(  "<td>");
          writer.println("Geometry Size ( "+binFiles+" binary files )");
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
            writer.println(binSize);
        writer.println(  "</td>");
    writer.println("<tr>");
         writer.println(  "<td>");
           writer.println("Wavelet Total Size ( "+waveletFiles+" files )");
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
            writer.println(waveletSize);
        writer.println(  "</td>");
      writer.println("<tr>");
         writer.println(  "<td>");
           writer.println("JWL Total Size ( "+jwlFiles+" files )");
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
            writer.println(jwlSize);
        writer.println("</td>");
    writer.println("<tr>");
         writer.println(  "<td>");
           writer.println("Lossless Total Size ( "+losslessFiles+" files )");
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
            writer.println(losslessSize);
        writer.println("</td>");
      writer.println("<tr>");
        writer.println("<td>");
           writer.println("JPEG/GIF/PNG Total Size ( "+jpgFiles+" files )");
        writer.println("</td>");
        writer.println("<td align=right>");
            writer.println(jpgSize);
        writer.println("</td>");
      writer.println("<tr>");
        writer.println("<td>");
           writer.println("<b>Total Compressed Size</b>");
        writer.println("</td>");
        writer.println("<td align=right>");
            // The entry sizes above come from ZipEntry.getSize, which is the uncompressed size,
            // whereas this figure is the byte length of the archive file.
            writer.println("<b>"+totalLength+"</b>");
        writer.println("</td>");
    writer.println("</table></center>");

    // Appended verbatim inside a pre block.
    if( master_txt_string != null){
         writer.println("<br><hr><br><b><center>MASTER.TXT</center></b><br><pre>");
        writer.println(master_txt_string);
         writer.println("</pre><hr>");
    }

  writer.println("</html>");

  // Closing before the browser starts ensures the file is fully written when it is opened.
  writer.close();

  bufferedStream.close();
  jarStream.close();

  try{
    // A failed launch only shows the output path in a dialog; the report file is already complete
    // by then.
    BrowserLauncher.openURL(new File(outputPath).
                        toURL().toString());
   }catch(Throwable t ){
         System.err.println(t.toString());
         JOptionPane.showMessageDialog(frame,
		           "Web browser failed to start. Please start browser manually and go to the following URL:\n"+outputPath,
                           "Web-browser can not start",
			   JOptionPane.ERROR_MESSAGE);
   } // catch
  } catch(Exception e){
     // Any exception from the walk, the decoding or the writing ends the report here, and the
     // output written so far may be partial.
     e.printStackTrace(System.out);

     JOptionPane.showMessageDialog(frame,
		    "IO Error while reading the JAR file",
                    "IO Error",
		   JOptionPane.ERROR_MESSAGE);
  }


}  // end report

/**
 * Writes nothing when the table is empty. Otherwise it writes one row per key, in the Hashtable's
 * unspecified order, then a total row. Every key must already have dimensions recorded under the
 * same name, since getImageWidth unboxes the stored value.
 */
private void writeImageTable(Hashtable table, String text){
//---------------------------------------------------------------------------------------

    int pixels = 0;

    int w;
    int h;

   Enumeration e = table.keys();

   if(e.hasMoreElements()){

    writer.println("<center><br><h2>Total Size of "+text+" Compressed Images</h2></center>");
    writer.println("<center><table border=1 cellpadding=10>");

    writer.println("<tr>");
      writer.println("<td><b>Image</b></td>");
      writer.println("<td><b>Bytes</b></td>");
      writer.println("<td><b>Pixels</b></td>");
    writer.println("</tr>");
    long total = 0;

  while(e.hasMoreElements()){
      String name = (String)e.nextElement();
      Long size = (Long)table.get(name);
      writer.println("<tr>");
        writer.println(  "<td>");
          writer.println(name);
        writer.println(  "</td>");
        writer.println(  "<td align=right>");
          writer.println(size);
          total += size;
        writer.println(  "</td>");
        writer.println(  "<td>");
            w = getImageWidth(name);
            h = getImageHeight(name);
             pixels += w*h;
            writer.println(w+" x "+h);
        writer.println(  "</td>");
      writer.println("</tr>");
   }
      writer.println("<tr>");
        writer.println("<td>");
           writer.println("<b>Total size</b>");
        writer.println("</td>");
        writer.println("<td align=right><b>");
            writer.println(total);
        writer.println("</b></td>");
        writer.println("<td><b>");
            // Truncates to one decimal of 1024 * 1024 pixels, e.g. 3,000,000 pixels gives 2.8,
            // where the plain image table rounds the same count to 2.86.
            float pixelCount = (int)(((double)pixels/1024/1024)*10)/10F;
            writer.println(pixelCount+" Mpels");
        writer.println("</b></td>");
      writer.println("</tr>");
   writer.println("</table></center>");
  }
 }


  //---------------------------------------------------------------------------------------
  private String extensionOf(String name){
  //---------------------------------------------------------------------------------------

    return name.substring(name.lastIndexOf('.')+1);
  }

  //---------------------------------------------------------------------------------------  
  private String compoundExtensionOf(String name){
  //---------------------------------------------------------------------------------------

    int ind = name.lastIndexOf('.');
    // With at least two dots this returns the last two parts, e.g. 1.tree.jwl.jpg gives jwl.jpg;
    // otherwise it returns the plain extension, e.g. photo.jpg gives jpg. The name must contain a
    // dot, or substring throws.
    String a = name.substring( 0, ind);
    int ind1 = a.lastIndexOf('.');
    if(ind1 == -1)
      return name.substring(ind+1);
    return name.substring(ind1+1);
  }

 /**
  * Drops everything up to the first dot, e.g. 0.rock.kwl becomes rock.kwl. Three kinds of name
  * keep the whole name instead: jwl.jpg names without a 0., 1. or 2. prefix, jwl.gif names, and
  * kif names without a 0. or 1. prefix.
  */
 private void accumulateSize(Hashtable table, String name, long size){

    String genericName = name.substring(name.indexOf('.')+1);   // strip level
    if(compoundExtensionOf(name).equalsIgnoreCase("jwl.jpg") &&
       !name.startsWith("0.") && !name.startsWith("1.") && !name.startsWith("2.")){
            genericName = name;

    }else if(compoundExtensionOf(name).equalsIgnoreCase("jwl.gif")){
       genericName = name;

    }else if(extensionOf(name).equals("kif") &&
                                                !name.startsWith("0.") && !name.startsWith("1.")){
             genericName = name;
    }

    // Sums per key, e.g. 0.rock.kwl of 1200 bytes and 1.rock.kwl of 3400 bytes leave rock.kwl at
    // 4600.
    Long s = (Long) table.get(genericName);
    if(s == null ) table.put(genericName, new Long(size));
    else{
      table.remove(genericName);
      table.put( genericName, new Long(s.longValue()+size));
   }
 }

  //---------------------------------------------------------------------------------------
  private byte[] readEntry(ZipInputStream jar, ZipEntry je) throws IOException{
  //---------------------------------------------------------------------------------------

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    byte[] buffer = new byte[8192];

    int l;
    
    // On a ZipInputStream, read returns -1 at the end of the current entry. This loop therefore
    // consumes only this entry, and the caller's next getNextEntry continues with the following
    // one.
    while((l = jar.read( buffer, 0, buffer.length)) != -1){
       out.write(buffer, 0, l);
    }

    return out.toByteArray();
  }

/**
 * Keeps the text after the last File.separator, e.g. with a slash separator, /models/car.jar gives
 * car.jar; null returns null.
 */
public String modelName(String url) {

    if (url == null) return null;

    int j = url.lastIndexOf(File.separator);

    if (j != -1) url = url.substring(j + 1);

    return url;

}

//---------------------------------------------------------------------------------------
private int countOccurrences(String master, String bin){

  int count = 0;
  int index = master.indexOf(bin);

  while(index != -1){
    count++;
    // Searching resumes after each match, so matches do not overlap. Any substring counts, e.g.
    // a.bin is found inside data.bin.
    index = master.indexOf(bin, index+bin.length());
  }
   return count;
}

//---------------------------------------------------------------------------------------
    private void recordJpgDimensions(String name, byte[] data){
//---------------------------------------------------------------------------------------

    if(extensionOf(name).equals("kwl"))
            name = name.substring(2);  // get rid of level

   if(extensionOf(name).equals("kif") && name.charAt(1) == '.')    // hint to a kwl's kif
        name = name.substring(2);

    // The first dimensions recorded for a name are kept.
    if(imageDimensions.get(name) != null) return;

    Image image = Toolkit.getDefaultToolkit().
                                              createImage(data);

    ImageWaiter.waitForPixels( image , 300000L);

        // AWT's getWidth and getHeight return -1 while the size is still unknown.
        int w = image.getWidth( null);
        int h = image.getHeight( null);
        imageDimensions.put(name, new Integer(w << 16 | h) );
}
//---------------------------------------------------------------------------------------
      private void recordWaveletDimensions(String name, byte[] data){
//---------------------------------------------------------------------------------------

    if(extensionOf(name).equals("kwl"))
            name = name.substring(2);  // get rid of level

    // A kif entry with a one-character level prefix, e.g. 0.rock.kif, is stored as rock.kif.
    if(extensionOf(name).equals("kif") && name.charAt(1) == '.'){   // part of a kwl, strip level
          name = name.substring(2);
    }

    // keep dimensions already recorded for a wavelet
    if( extensionOf(name).equals("kwl") && imageDimensions.get(name) != null) return;

    try{
        WaveletImageDecoder2 decoder = new WaveletImageDecoder2();
        // A decoding failure is printed and leaves the name without dimensions.
        decoder.decode(data);

        int w = decoder.getImageWidth();
        int h = decoder.getImageHeight();
        imageDimensions.put( name, new Integer(w << 16 | h));
    }catch(Exception e){
       e.printStackTrace(System.out);
    }

}

//---------------------------------------------------------------------------------------
    private void recordGifDimensions(String name, byte[] data){
//---------------------------------------------------------------------------------------

   if(imageDimensions.get(name) != null) return;
   try{
    Image image = Toolkit.getDefaultToolkit().                 
                                       createImage(data);

    ImageWaiter.waitForPixels( image , 300000L);

        int w = image.getWidth( null);
        int h = image.getHeight( null);
        // jwl images are reported at twice the decoded size
        w *= 2;
        h *= 2;

       // For example, a decoded 320 x 240 image is recorded as 640 x 480.
       imageDimensions.put( name, new Integer(w << 16 | h));
   }catch(Exception e){
       e.printStackTrace(System.out);
    }

}

//---------------------------------------------------------------------------------------
	private int getImageWidth(String name) {
//---------------------------------------------------------------------------------------

        int s = ((Integer)imageDimensions.get(name)).intValue();

		// The arithmetic shift recovers the width, e.g. 41943520 >> 16 = 640. A name with no
		// recorded dimensions makes the unboxing throw.
		return s >> 16;

	}

//---------------------------------------------------------------------------------------
	private int getImageHeight(String name) {
//---------------------------------------------------------------------------------------

		int s = ((Integer)imageDimensions.get(name)).intValue();

		// The low 16 bits give the height, e.g. 41943520 & 0xffff = 480.
		return s & 0xffff;
	}
}
