package com.brivorio.formats.u3d.exporterlite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Utility class to embed a U3D file in a PDF file.
 */
public class PdfU3dEmbedder
{

  private byte[] templatePdf;
  private byte[] u3dBinary;
  private byte[] javaScript;
  private byte[] docLevelJavaScript;
  /**
   * Offset in templatePdf of the first byte not yet copied or skipped; it only moves forward.
   */
  private int copyPos = 0;


  public PdfU3dEmbedder(byte[] templatePDF, byte[] u3dBinary, byte[] javaScript, byte[] docLevJavaScript)
  {
    this.templatePdf = templatePDF;
    this.u3dBinary = u3dBinary;
    this.javaScript = javaScript;
    this.docLevelJavaScript = docLevJavaScript;
  }

  /**
   * export appends here and advances copyPos, and both start empty or at zero only at
   * construction.
   */
  private ByteArrayOutputStream output = new ByteArrayOutputStream(3000000);
  private int bytesWritten = 0;

  public byte[] export()
  {
    try
    {
      // ASCII decoding maps each byte to one char, so string indices equal byte offsets into
      // templatePdf.
      String strBuffer = new String(templatePdf, "ASCII");
      // Only the first 80 inflated bytes are inspected, and inflation stops when this buffer is
      // full.
      byte[] decoded = new byte[10000000];
      int nextStartIndex = 0;
      while (true)
      {
        int startIndex = strBuffer.indexOf("obj<<", nextStartIndex);
        if (startIndex == -1)
        {
          copyUntil(templatePdf.length);
          break;
        }
        int endobjIndex = strBuffer.indexOf("endobj", startIndex);
        // Points just past the six characters of "endobj".
        nextStartIndex = endobjIndex + 6;
        boolean flag;
        int lengthIndex = strBuffer.indexOf("Length ", startIndex);
        // An object with no Length before its endobj is copied through unchanged.
        if (lengthIndex == -1 || lengthIndex > endobjIndex)
        {
          copyUntil(nextStartIndex);
          continue;
        }
        lengthIndex += 7;

        // The Length digits end at whichever comes first of the next "/" or ">", so "Length
        // 1234/Filter" gives "1234".
        int slashIndex = strBuffer.indexOf("/", lengthIndex);
        int gtIndex = strBuffer.indexOf(">", lengthIndex);

        if (slashIndex == -1) slashIndex = gtIndex;
        if (gtIndex != -1 && gtIndex < slashIndex) slashIndex = gtIndex;

        int streamLength = Integer.parseInt(new String(strBuffer.substring(lengthIndex, slashIndex)));
        int type3Dindex = strBuffer.indexOf("Type/3D", startIndex);
        int streamIndex = strBuffer.indexOf("stream", slashIndex);

        // The object counts as a 3D stream only when Type/3D appears before the stream keyword.
        flag = (type3Dindex != -1) && (type3Dindex < streamIndex);

        // Adding 8 skips "stream" and two line-end bytes to reach the first data byte.
        if (streamIndex != -1 && streamIndex <= endobjIndex) streamIndex += 8;
        else
        {
          copyUntil(nextStartIndex);
          continue;
        }
        int endstreamIndex = strBuffer.indexOf("endstream", startIndex);
        // Excludes the two line-end bytes before endstream, so the difference must equal the
        // declared Length. Otherwise the thrown exception makes export return null.
        endstreamIndex -= 2;
        int encodedLength = endstreamIndex - streamIndex;
        if (encodedLength != streamLength)
        {
          System.out.println("ERROR!!!!");
          throw new Exception("Parsing Error");
        }

        byte[] bytes = null;
        // if the stream uses flate decode we decode it to get at the copyright

        int flateDecodeIndex = strBuffer.indexOf("FlateDecode", startIndex);

        String res;
        // 3D streams and streams without FlateDecode are inspected raw. Fewer than 80 remaining
        // bytes raise an exception, which makes export return null.
        if (flag || !(flateDecodeIndex != -1 && flateDecodeIndex < streamIndex))
        {
          res = new String(templatePdf, streamIndex, 80);
        } else
        {
          Inflater decompressor = new Inflater();
          decompressor.setInput(templatePdf, streamIndex, encodedLength);
          decompressor.inflate(decoded);
          decompressor.end();
          res = new String(decoded, 0, 80);
        }

        //if the stream is a copyrighted stream or U3D stream then we replace the stream with what we want
        if (flag || res.startsWith(BlockConstants.COPYRIGHT))
        {
          if (flag)
          {
            bytes = u3dBinary;
          } else if (res.indexOf("Application-Level JavaScript") != -1)
          {
            bytes = docLevelJavaScript;
          } else
          {
            bytes = javaScript;
          }

          // compress the replacement stream

          Deflater compressor = new Deflater();
          compressor.setInput(bytes);
          compressor.finish();
          // Room for the input plus 0.1% plus 64 bytes, meant for incompressible data, because
          // deflate is called only once.
          byte[] deflatedBytes = new byte[bytes.length + bytes.length / 1000 + 64];
          int newLength = compressor.deflate(deflatedBytes);
          compressor.end();

          String strLength = String.valueOf(newLength);

          // Copies up to the digits after "Length ", then drops the old digits so the new size
          // takes their place.
          copyUntil(lengthIndex);
          skipTo(slashIndex);

          output.write(strLength.getBytes());
          bytesWritten += strLength.getBytes().length;

          // Keeps the rest of the dictionary and the stream line, then skips the old data. The two
          // line-end bytes and endstream are copied after the new data.
          copyUntil(streamIndex);
          skipTo(endstreamIndex);
          output.write(deflatedBytes, 0, newLength);
          bytesWritten += newLength;
        }
        copyUntil(nextStartIndex);

      }
      output.close();

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
    return output.toByteArray();
  }


  /**
   * Writes template bytes from copyPos up to pos; a pos before copyPos gives a negative length and
   * an exception.
   */
  private void copyUntil(int pos) throws IOException
  {
    output.write(templatePdf, copyPos, pos - copyPos);
    bytesWritten += pos - copyPos;
    copyPos = pos;

  }

  private void skipTo(int pos)
  {
    copyPos = pos;
  }


  static Class resourceClass;

  /**
   * Reads the resource twice, first to count its bytes and then to fill an array of exactly that
   * size. The lookup class is loaded once and cached in resourceClass.
   */
  public static byte[] getResource(String resName) throws IOException
  {
    InputStream stream = (resourceClass == null ? (resourceClass = classForName("com.brivorio.formats.u3d.exporterlite.U3DExporterLite")) : resourceClass).getResourceAsStream(resName);

    byte b;
    int count = 0;
    int value = stream.read();
    while (value != -1)
    {
      count++;
      value = stream.read();
    }
    stream.close();
    byte[] buffer = new byte[count];
    stream = (resourceClass == null ? (resourceClass = classForName("com.brivorio.formats.u3d.exporterlite.U3DExporterLite")) : resourceClass).getResourceAsStream(resName);
    count = 0;
    value = stream.read();
    while (value != -1)
    {
      b = (byte) value;
      buffer[count++] = b;
      value = stream.read();
    }
    stream.close();
    return buffer;

  }

  public static void main(String[] args)
  {
    try
    {
      PdfU3dEmbedder emb = new PdfU3dEmbedder(
          getBin("Template.pdf"),
          getBin("sample.u3d"),
          getBin("runtime.js"),
          getBin("ui.js")
      );
      byte[] exported = emb.export();
      FileOutputStream exp = new FileOutputStream("Exported.pdf");
      exp.write(exported);
      exp.close();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
  }

  public static byte[] getBin(String name) throws Exception
  {
    FileInputStream in = new FileInputStream(name);
    // The file size sets the buffer length, which is filled by a single read call.
    int l = (int) (new File(name)).length();
    byte[] buffer = new byte[l];
    in.read(buffer);
    in.close();
    return buffer;
  }

  /**
   * A missing class becomes a NoClassDefFoundError that rethrow raises unchecked.
   */
  static Class classForName(String name)
  {
    try
    {
      try
      {
        return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError().initCause(e);
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * The generic cast lets any Throwable escape without a throws clause. The method never returns,
   * and its return type lets callers write "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T
  {
    throw (T) t;
  }

}
