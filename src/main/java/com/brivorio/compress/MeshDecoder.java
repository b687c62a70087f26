package com.brivorio.compress;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.PrefixTable;
import com.brivorio.compress.shared.StreamDecoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
* MeshDecoder reads a bit stream and decodes it
*/
public class MeshDecoder {


   boolean hasMaterialTextures = false;     // true when materials have textures


   int         compressionMode;           // compression mode read from the header
   BitReader   bitStream;              // input bit stream
   int         vertexCount;               // number of vertices
   int         uvCount;                   // number of 2D vertices
   int         faceCount;                 // number of faces
   int         materialCount;             // number of materials
   int         maxTexturesPerMaterial;    // maximum number of textures for all materials
   private float       [] vertices;               // coordinates of vertices
   private float       [] uvs;                    // coordinates of 2D vertices
   private int         [] faces;                 // face table in compressed format of fixed size
   private int         [] facesPerMaterial;      // number of faces per material

      int         [] texturesPerMaterial;     // texxtures per material

   int         [] xyzQuantization;        // quantization dfor X,Y,Z coordinates
   int         uvQuantization;            // quantization dfor U,V coordinates
   PrefixTable primaryTable;              // primary lookup table in prefix coding
   PrefixTable secondaryTable;            // secondary lookup table in prefix coding
   StreamDecoder headerReader;            // header reader for static arithmetic coding
   int         []  groupIndices;          // smooth group for each face
   int         [][] testFaces;            // Test face table in compressed format of fixed size
   int         testIndex;                 // current index in testFaces

   Vertex      [] vertexRecords;          // array of vertex records
   TexCoord    [] uvRecords;              // array of 2D vertex records
   Face        [] faceRecords;            // array of face records

   int         offsetA = 0;               // offset for negative I,J,K
   int         offsetB = 0;
   int         offsetC = 0;

   // Bounding Box
   float       minX;
   float       minY;
   float       minZ;
   float       maxX;
   float       maxY;
   float       maxZ;

   /** true,when decoding has been completed*/
   private boolean decoded = false;

/**
* Constructor for stream decoder
* @param data             stream of input bits
*/
public MeshDecoder (byte [] data)
{
   bitStream = new BitReader (data);
}

/**
* Constructor for stream decoder
* @param data             stream of input bits
*/
public MeshDecoder (BitReader data)
{
   bitStream = data;
}

/**
* Set up Test Mode
*/
public void setTestMode (int [][] faces)
{
   testFaces = faces;
   testIndex = 0;
}

/** get vertices and convert them from int to float
* @return buffer of decoded vertices
*/
public float [] getVertices ()
{
   // Null until decode() has completed.
   if (!decoded)
   {
      return null;
   }

   // Built once after decode; later calls return the same array, so a change made by one caller is
   // seen by every caller.
   if (vertices == null)
   {
      vertices = new float [3 * vertexCount];
      for (int i = 0; i < vertexCount; i++)
      {
         vertices [3 * i]      = vertexRecords [i].x;
         vertices [3 * i + 1]  = vertexRecords [i].y;
         vertices [3 * i + 2]  = vertexRecords [i].z;
      }
   }
   return vertices;
}

/** get uvs and convert them from int to float
* @return buffer of texture vertices
*/
public float [] getUV ()
{
   if (!decoded)
   {
      return null;
   }

   if (uvs == null)
   {
      uvs = new float [2 * uvCount];
      for (int i = 0; i < uvCount; i++)
      {
         uvs [2 * i]      = uvRecords [i].u;
         uvs [2 * i + 1]  = uvRecords [i].v;
      }
   }
   return uvs;
}

/** get faces  and reconstruct them from SMGR
* @return buffer of face data
*/
public int [] getFaces ()
{
   if (!decoded)
   {
      return null;
   }

   if (faces == null)
   {
      // Record layout is three vertex indices, three UV indices per texture slot, then the
      // smoothing group. With maxTexturesPerMaterial 2 a record is 3 + 6 + 1 = 10 ints.
      int recLen = 3 + 3 * maxTexturesPerMaterial + 1;
      faces      = new int [faceCount * recLen];
      for (int i = 0; i < faceCount; i++)
      {
         Face face = faceRecords [i];
         faces [recLen * i]               = face.v0;
         faces [recLen * i + 1]           = face.v1;
         faces [recLen * i + 2]           = face.v2;
         // Stores the group value looked up through the face's smgrIndex, not the index itself.
         faces [recLen * i + recLen - 1]  = groupIndices [face.smgrIndex];
         for (int j = 0; j < maxTexturesPerMaterial; j++) {
            faces [recLen * i + 3 + 3 * j]     = face.tex0 [j];
            faces [recLen * i + 3 + 3 * j + 1] = face.tex1 [j];
            faces [recLen * i + 3 + 3 * j + 2] = face.tex2 [j];
         }
      }
   }

   return faces;
}

/** get number of faces
* @return number of faces
*/
public int getNFaces ()
{
   return faceCount;
}

/** get record length
* @return length of a record in compressed format
*/
public int getRecLength ()
{
   // Same length as the records built by getFaces, so f.length / getRecLength() gives the face
   // count.
   return 3 + maxTexturesPerMaterial * 3 + 1;
}

/** get number of vertices
* @return number of vertices
*/
public int getNVertices ()
{
   return vertexCount;
}

/** get number of 2D vertices
* @return number of 2D vertices
*/
public int getNTVertices ()
{
   return uvCount;
}


/** get number of faces per used material
* @ return table of integers with number of faces per material
*/
public int [] getNFacesPerMaterial ()
{
   return facesPerMaterial;
}

/** get number of textures per material
* @ return table of integers with number of textures per material
*/
public int [] getNTexturesPerMaterial ()
{
   return texturesPerMaterial;
}

/**  get maximum number of textures per materials
* @return maximum number of textures
*/
public int getMaxTexturesPerMaterial ()
{
   return maxTexturesPerMaterial;
}


/** get quantization table
* @return table of 32 bit integers with quantization values for X, Y and Z
*/
public int [] getXYZquantization ()
{
   return xyzQuantization;
}

/** get quantization value for U, V
* @return  quantization value for U, V
*/
public int getUVquantization ()
{
   return uvQuantization;
}


/**  decode whole mesh container
*/
public void decode ()
   throws Exception
{
   // The stream is sequential: header, primary then secondary code table, arithmetic-coder header,
   // then faces material by material. Reordering these calls misreads everything after them.
   readHeader();
   primaryTable   = readCodeTable ();
   secondaryTable = readCodeTable();
   headerReader   = new StreamDecoder (bitStream);
   headerReader.readHeader ();

   FaceDecoder faceDecoder = new FaceDecoder (this);
   for (int i = 0; i < materialCount; i++)
   {
		faceDecoder.decode (i, facesPerMaterial [i]);
   }

   decoded = true;
}

/**
 * Reads the header fields in stream order. Every read advances the bit stream, so the sequence
 * must match the writer exactly.
 */
private void readHeader ()
   throws Exception
{
   // The first byte must be 0xAD and the 4-bit version at most 1. Anything else is rejected before
   // other fields are read.
   int magic    = bitStream.readBits (8);
   if (magic != 0xAD)
   {
      throw new Exception ("Invalid bit stream");
   }

   int VERSION = bitStream.readBits (4);
   if (VERSION > 1)
   {
      throw new Exception ("Unsupported version of compression");
   }

   compressionMode = bitStream.readBits (4);

   // 24-bit counts cap faces, vertices and U,V pairs at 16,777,215.
   faceCount     = bitStream.readBits (24);
   vertexCount   = bitStream.readBits (24);
   uvCount       = bitStream.readBits (24);
   materialCount = bitStream.readBits (16);
   if (materialCount > 0) {
      int minMatNo  = bitStream.readBits (16);
      int maxMatNo  = bitStream.readBits (16);
      facesPerMaterial   = new int [materialCount];

      // Only material numbers minMatNo..maxMatNo get a face count read; other entries stay zero.
      for (int i = minMatNo; i <= maxMatNo; i++)   {
         facesPerMaterial [i] = bitStream.readBits (24);
      }
   }

   maxTexturesPerMaterial = bitStream.readBits (8);
   if (maxTexturesPerMaterial > 0) {
      hasMaterialTextures = true;
      texturesPerMaterial = new int [materialCount];
      for (int i = 0; i < materialCount; i++) {
         texturesPerMaterial [i] = bitStream.readBits (8);
      }
   }
   else {
      // Without textures a single zero entry stands for all materials, so this array is not
      // materialCount long.
      texturesPerMaterial = new int [1];
      texturesPerMaterial [0] = 0;
   }

   xyzQuantization = new int [3];
   for (int i = 0; i < 3; i++) {
      xyzQuantization [i] = bitStream.readBits (32);
   }

   // BBOX
   minX = bitStream.readFloat ();
   minY = bitStream.readFloat ();
   minZ = bitStream.readFloat ();
   maxX = bitStream.readFloat ();
   maxY = bitStream.readFloat ();
   maxZ = bitStream.readFloat ();

   // The U,V quantization is present in the stream only when textures exist; otherwise it stays 0.
   if (maxTexturesPerMaterial > 0) {
      uvQuantization  = bitStream.readBits (32);
   }


   // SMGR
   int nSMGR = bitStream.readBits (16);
   groupIndices = new int [nSMGR];
   for (int i = 0; i < nSMGR; i++)
   {
      groupIndices [i] = bitStream.readBits (32);
   }

   vertexRecords     = new Vertex [vertexCount];
   faceRecords       = new Face [faceCount];
   // With no U,V pairs uvRecords stays null; getUV then returns an empty array because its loop
   // never runs.
   if (uvCount > 0) {
      uvRecords      = new TexCoord [uvCount];
   }

}

private PrefixTable readCodeTable ()
   throws Exception
{
   // The 8-bit entry count allows at most 255 codes. Each entry takes 32 bits: a 16-bit code, an
   // 8-bit length and an 8-bit symbol.
   int n       = bitStream.readBits (8);
   int [] code   = new int [n];
   int [] length = new int [n];
   int [] symbol = new int [n];

   for (int i = 0; i < n; i++) {
      code [i]   = bitStream.readBits (16);
      length [i] = bitStream.readBits (8);
      symbol [i] = bitStream.readBits (8);
   }

   return new PrefixTable (code, length, null, symbol);
}


/**
 * Reinterprets the first six ints as IEEE 754 bit patterns, e.g. 0x3F800000 becomes 1.0f. The
 * buffer needs at least six entries.
 */
private float [] convertBitsToFloats (int [] buffer)
   throws IOException
{
   float [] res = new float [6];
   for (int i = 0; i < 6; i++)   {
      res [i] = Float.intBitsToFloat (buffer [i]);
   }
   return res;
}


public static void main (String [] arg)
{
long startTime = System.currentTimeMillis ();
   try {
      int k = 0;
      // Reads name-0.bin, name-1.bin and so on until opening the next file throws
      // FileNotFoundException, which ends the loop.
      while (true)
      {
         DataInputStream dis = new DataInputStream  (new FileInputStream (arg [0] + "-" + k + ".bin"));
         // Prints only the last four characters of the base name, followed by the file suffix.
         System.out.println (arg [0].substring (arg [0].length () - 4) + "-" + k + ".bin");
         byte [] buf = new byte [dis.available ()];
         dis.read (buf);
         long  startTime1 = System.currentTimeMillis ();
         MeshDecoder md = new MeshDecoder (buf);
         md.decode ();
System.out.println ("Decoding time = " + (System.currentTimeMillis () - startTime1) + " msec");
         float [] v = md.getVertices ();
         float [] uv = md.getUV ();
         int [] f = md.getFaces ();
         int [] fpm = md.getNFacesPerMaterial ();
         System.out.println ("Decoded: " + v.length / 3   + " vertices");
         System.out.println ("Decoded: " + f.length / md.getRecLength ()  + " faces");
         k++;
      }
   }
   catch (FileNotFoundException fnfe)  {
      System.out.println ("File not found " + arg [0]);
   }
   catch (IOException ioe)   {
      System.out.println ("IO Exception");
   }
   catch (Exception e)    {
      e.printStackTrace (System.out);
   }
System.out.println ("Overall decoding time = " + (System.currentTimeMillis () - startTime));
}

}
