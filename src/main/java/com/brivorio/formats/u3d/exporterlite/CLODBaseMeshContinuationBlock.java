/*
 * Encodes one mesh's base geometry as a continuation block. It picks the face, vertex and UV
 * arrays, taking them from the progressive generator's base mesh when that mode is on, and writes
 * them into a BitWriter in a fixed order: name, counts, vertex floats, normals, texture
 * coordinates, then compressed per-face indices. The encoded bytes are then copied to the block's
 * writer. Each face takes four ints: three vertex indices and a material index. The optional debug
 * decoder reads the fields back in the same order, so any change to the write order must be
 * mirrored there.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

public class CLODBaseMeshContinuationBlock extends BaseBlock
{
	/**
	 * When true, writeData decodes its own output and prints it to standard output.
	 */
	private boolean decodeDebug = false;

	public static int CLOD_BASE_MESH_CONTINUATION_BLOCK_TYPE = 0xFFFFFF3B;

	private String meshName;
	/**
	 * Never changed, so every block written by this class has chain index 0.
	 */
	private int chainIndex = 0;
	private MeshModel mesh;
	private BitWriter bitWriter;
	private U3DExporterLite exporter;
	private SceneRuntime sceneRuntime;
	private CLODMeshBlock meshData;
	private MaterialsModel materials;
	private MaterialModel material;
	private boolean hasTexture = false;
	/**
	 * Maps a face's material index (the fourth int of each face) to the shader id written for that
	 * face.
	 */
	private int[] matMap;

	public CLODBaseMeshContinuationBlock(BinaryWriter w, U3DExporterLite exp, CLODMeshBlock md, SceneRuntime sr,
			String meshName, MeshModel m, MaterialsModel mats, boolean hasTexture, int[] matIdMap)
	{
		super(w, CLOD_BASE_MESH_CONTINUATION_BLOCK_TYPE);
		this.exporter = exp;
		sceneRuntime = sr;
		meshData = md;
		mesh = m;
		this.materials = mats;
		this.meshName = meshName;
		this.hasTexture = hasTexture;
		matMap = matIdMap;
	}

	public void writeData()
	{

		if (TRACE)
			System.out.println("CLODBaseMeshContinuation " + meshName);

		// Normals come from the scene object with this mesh's name, not from meshData.
		ObjectRuntime obj = CLODMeshBlock.getObjectRuntime(sceneRuntime.getObjects(), meshName);

		int[] faces = meshData.faces;
		// Faces are packed as v0, v1, v2, material, so the face count is the array length divided
		// by four.
		int step = 4;
		int nFaces = faces.length / step;
		float[] verts = meshData.vertices;
		float[] uv = meshData.uvs;
		if (U3DExporterLite.USE_PROGRESSIVE && meshData.generator != null)
		{
			faces = meshData.generator.getBaseMeshFaces();
			nFaces = faces.length / step;
			verts = meshData.generator.getBaseMeshVertices();
			uv = meshData.generator.getBaseMeshUVs();
		}
		int nVertices = verts.length / 3;
		int nNormals = 0;
		float[] normals = obj.normals;
		if (ObjectWriter.EXPORT_NORMALS && normals != null)
		{
			nNormals = normals.length / 3;
		}

		int nColor = 0;
		int nSpecular = 0;
		// Stays 1 without a texture, matching the single all-zero texture coordinate written
		// below.
		int nUV = 1;
		if (uv == null)
		{
			// A missing UV array forces untextured output even if the constructor asked for a
			// texture.
			hasTexture = false;
		}
		else if (hasTexture)
		{
			nUV = uv.length / 2;
		}

		bitWriter = new BitWriter();

		writeString(meshName);
		writeU32(chainIndex);
		writeU32(nFaces);
		writeU32(nVertices);
		if (TRACE)
		{
			System.out.println("nFaces = " + nFaces);
			System.out.println("Normals = " + normals);
			System.out.println("Normal Count = " + nNormals);
			System.out.println("Vertices Count = " + nVertices);
			System.out.println("Texture Coord Count = " + nUV);
		}
		writeU32(nNormals);
		writeU32(nColor);
		writeU32(nSpecular);
		writeU32(nUV);

		if (TRACE)
		{
			System.out.println("Vertices " + meshName);
		}

		// reverse the triangle winding order
		// adjust for right hand
		if (!U3DExporterLite.EMBEDDED_RIGHT_HAND_TRANSFORM)
		{
			// Swaps the second and third index of each face, writing into the array chosen above
			// rather than into a copy made here.
			for (int i = 0; i < faces.length; i += step)
			{
				int t = faces[i + 1];
				faces[i + 1] = faces[i + 2];
				faces[i + 2] = t;
			}
		}

		// Nothing has gone to the writer yet in this method, so the difference taken at the end
		// equals the number of encoded bytes copied, header included.
		int startPos = writer.getPos();

		writeFloats(verts);

		if (TRACE)
		{
			System.out.println("End of Vertices " + meshName);
		}

		if (TRACE)
		{
			System.out.println("Normals " + meshName);
		}
		if (nNormals > 0)
		{
			writeFloats(normals);
		}
		if (TRACE)
		{
			System.out.println("End of Normals " + meshName);
		}

		if (TRACE)
		{
			System.out.println("TVertices " + meshName);
		}
		float tvert[] = uv;
		if (hasTexture)
		{
			// Each coordinate is stored as four floats, (u, v, 0, 0).
			for (int i = 0; i < nUV; ++i)
			{
				writeFloat(uv[2 * i + 0]);
				writeFloat(uv[2 * i + 1]);
				writeFloat(0);
				writeFloat(0);
			}
		}
		else
		{

			writeFloat(0);
			writeFloat(0);
			writeFloat(0);
			writeFloat(0);
		}
		if (TRACE)
		{
			System.out.println("End of TVertices " + meshName);
		}

		int textureLayers = 1;
		if (TRACE)
		{
			System.out.println("Faces " + meshName);
		}
		if (TRACE)
		{
			System.out.println("********************** COMPRESSION *********************************");
		}
		// Each context is StaticFull plus the count of the indexed items; for example, 8 vertices
		// give the context StaticFull + 8.
		int facesContext = computeContextId(nVertices);
		int normalsContext = computeContextId(nNormals);
		int tvertContext = computeContextId(nUV);
		int[] tmatID = null;

		for (int i = 0; i < nFaces; i++)
		{
			// The shader id uses the fixed context 1, so the decoder must read it with context 1
			// as well.
			writeCompressedU32(1, matMap[faces[step * i + 3]]);
			int ti = 0;
			for (int j = 0; j < 3; ++j)
			{
				writeCompressedU32(facesContext, faces[step * i + j]);

				if (nNormals > 0)
				{
					// The normal index reuses the vertex index, so the normals are expected to
					// line up one-to-one with the vertices.
					writeCompressedU32(normalsContext, faces[step * i + j]);
				}

				for (int ll = 0; ll < textureLayers; ++ll)
				{
					// With only one coordinate, or none, every corner points at coordinate 0.
					if (hasTexture && nUV > 1)
					{
						writeCompressedU32(tvertContext, faces[step * i + j]);
					}
					else
					{
						writeCompressedU32(tvertContext, 0);
					}
				}
			}
		}

		// trailing zero fields
		bitWriter.WriteU32(0);
		bitWriter.WriteU32(0);
		bitWriter.WriteU8(0);
		bitWriter.WriteU8(0);

		byte[] data = bitWriter.getEncodedData();
		for (int f = 0; f < data.length; f++)
		{
			writer.writeU8(data[f]);
		}
		U3DExporterLite.meshDataBytes += writer.getPos() - startPos;

		// DEBUGGING
		if (decodeDebug)
		{
			System.out.println("************** DECODING ************************");
			BitReader br2 = new BitReader();
			// Reads from the start of the BitWriter's buffer up to its last used index.
			br2.SetDataBlock(bitWriter.data, 0, bitWriter.lastIndex + 1);
			System.out.println("meshName=" + readString(br2));
			System.out.println("chainIndex=" + br2.ReadU32());
			System.out.println("nFaces=" + br2.ReadU32());
			System.out.println("nVertices=" + br2.ReadU32());
			int nreadNormals = br2.ReadU32();
			System.out.println("nNormals=" + nreadNormals);
			System.out.println("Diff Col Count=" + br2.ReadU32());
			System.out.println("Spec Col Count=" + br2.ReadU32());
			System.out.println("Texture Coord Count=" + br2.ReadU32());
			System.out.println("******** VERTICES");
			for (int i = 0; i < nVertices; i++)
			{
				System.out.println(i + ": " + br2.ReadF32() + " " + br2.ReadF32() + " " + br2.ReadF32());
			}
			System.out.println("******** NORMALS");
			for (int i = 0; i < nreadNormals; i++)
			{
				System.out.println(i + ": " + br2.ReadF32() + " " + br2.ReadF32() + " " + br2.ReadF32());
			}
			System.out.println("******** UVs");
			for (int i = 0; i < nUV; i++)
			{
				System.out.println(i + ": " + br2.ReadF32() + " " + br2.ReadF32() + " " + br2.ReadF32() + " " + br2.ReadF32());
			}
			System.out.println("******** FACES");
			for (int i = 0; i < nFaces; i++)
			{
				int shaderID = br2.ReadCompressedU32(1);
				System.out.print(i + ": " + shaderID);
				for (int j = 0; j < 3; j++)
				{
					System.out.print(" " + br2.ReadCompressedU32(facesContext));
					if (nNormals > 0)
						System.out.print(" " + br2.ReadCompressedU32(normalsContext));
					System.out.print(" " + br2.ReadCompressedU32(tvertContext));
				}
				System.out.println();
			}
			System.out.println("************** End of DECODING ************************");
		}

		if (TRACE)
		{
			System.out.println("End of Faces " + meshName);
		}

		if (TRACE)
		{
			System.out.println("End of CLODBaseMeshContinuation " + meshName);
		}
	}

	@Override
	public void writeNextBlocks()
	{
	}

	@Override
	public void writeMetaData()
	{
	}

	private void writeCompressedU32(int contextID, int n)
	{
		bitWriter.WriteCompressedU32(contextID, n);
	}

	private void writeU32(int n)
	{
		bitWriter.WriteU32(n);
	}

	private void writeU8(int n)
	{
		bitWriter.WriteU8(n);
	}

	private void writeFloat(float v)
	{
		// Stores the raw IEEE 754 bits of the float as an unsigned 32-bit value.
		int n = Float.floatToIntBits(v);
		bitWriter.WriteU32(n);
	}

	private void writeFloats(float[] v)
	{
		for (int i = 0; i < v.length; i++)
		{
			writeFloat(v[i]);
		}
	}

	private void writeString(String s)
	{
		// The string is written as a 16-bit byte count followed by its UTF-8 bytes.
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		bitWriter.WriteU16(b.length);
		for (int i = 0; i < b.length; i++)
		{
			bitWriter.WriteU8(b[i]);
		}
	}

	private int computeContextId(int maxValue)
	{
		return BlockConstants.StaticFull + maxValue;

	}

	private String readString(BitReader br)
	{
		int strLen = br.ReadU16();
		byte[] t = new byte[strLen];
		for (int i = 0; i < strLen; i++)
		{
			t[i] = (byte) br.ReadU8();
		}
		String s = new String(t);
		return s;
	}

	private void setMaterialColor(MaterialModel material, float[] color)
	{
		String c = material.getColor();
		int cc = Integer.parseInt(c, 16);
		// Takes the lowest byte first into index 2, so "FF8000" gives red 1.0, green 128/255 ≈
		// 0.502 and blue 0.
		for (int i = 2; i >= 0; --i)
		{
			int ch = cc & 0x0000FF;
			float cf = (ch) / 255.f;
			color[i] = cf;
			cc = cc >>> 8;
		}
		// The diffuse factor scales only the three color channels, not alpha.
		float tint = material.getDiffuse();
		for (int i = 0; i < 3; ++i)
		{
			color[i] *= tint;
		}
		// Alpha defaults to fully opaque unless the material gives one; color must have at least
		// four slots.
		color[3] = 1.0f;
		if (material.getAlpha() != null)
		{
			float alpha = material.getAlpha().getValue();
			color[3] = alpha;
		}
	}

	/**
	 * Searches depth-first through the children and returns the normals of the first object whose
	 * id matches.
	 */
	public static float[] getNormals(ObjectRuntime[] objects, String id)
	{
		if (objects == null)
		{
			return null;
		}
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i].id.equals(id))
			{
				// The first match ends the search even when its normals are null.
				return objects[i].normals;
			}
			else
			{
				float[] n = getNormals(objects[i].children, id);
				if (n != null)
					return n;
			}
		}
		// Also reached when no object in this subtree has the id.
		return null;
	}
}
