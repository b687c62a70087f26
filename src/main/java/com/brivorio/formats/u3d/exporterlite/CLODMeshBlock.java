/*
 * Writes one mesh declaration block for the object named objectName. writeData finds that object
 * in the scene tree and copies its triangles and coordinates. It then optionally deduplicates
 * vertices, drops degenerate triangles, compacts unreferenced vertices, mirrors EHL lofts and,
 * when enabled, runs a ProgressiveMeshGenerator. Finally it writes counts, shading descriptions,
 * resolution counts and quality factors. faces holds four ints per triangle (three vertex indices,
 * then a shading index), vertices three floats per vertex and uvs two. Each cleanup step replaces
 * these arrays, so later steps and callers reading faces or triangleCount see only the cleaned
 * mesh.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MeshModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

public class CLODMeshBlock extends BaseBlock {

	/**
	 * In writeData these set how many faces the base mesh loses, by percent or by absolute count.
	 * Meshes with no more faces than MIN_FACE_COUNT_TO_COMPRESS are written without progressive
	 * compression.
	 */
	public static int
		COMPRESSED_MESH_PERCENT = 100,
		COMPRESSED_MESH_COUNT = 100,
		MIN_FACE_COUNT_TO_COMPRESS = 2;

	public static boolean PRINT_MESH = false;
	public static int CLOD_MESH_DECLARATION_BLOCK_TYPE = 0xFFFFFF31;
	String objectName;
	/**
	 * Written as is, except that writeData sets it to 0 when normals are exported.
	 */
	private int meshFlags = 1;
	private int shadingType = 0;
	private int shadingFlags = 1;
	/**
	 * Written at the end of the block in the order min, mid, max.
	 */
	private float lodQualityMin = 0.9f;
	private float lodQualityMid = 0.5f;
	private float lodQualityMax = 0.985f;
	private int shadingCount;

	private MeshModel meshModel;
	private boolean hasTexture = false;
	private SceneRuntime sceneRuntime;
	private ObjectRuntime objectRuntime;
	private boolean ehl;
	private CLODMeshBlock parentMesh;

	public ProgressiveMeshGenerator generator;

	/**
	 * Filled by writeData; after it runs, faces and triangleCount describe the cleaned mesh, not
	 * the object's original triangles.
	 */
	public int[] faces;
	float[] vertices;
	float[] uvs;
	public int triangleCount = 0;

	/**
	 * Created only when the mesh has UVs and WELD_UVS is on, and is sized to the vertex count left
	 * after compaction.
	 */
	public UVWelder uvWelder;


	public CLODMeshBlock(BinaryWriter writer, SceneRuntime sceneRuntime, String objectName, MeshModel meshModel, boolean hasTexture, int shadingCount, boolean ehl) {
		super(writer, CLOD_MESH_DECLARATION_BLOCK_TYPE);

		this.sceneRuntime = sceneRuntime;
		this.objectName = objectName;
		this.meshModel = meshModel;
		this.shadingCount = shadingCount;
		this.hasTexture = hasTexture;
		this.ehl = ehl;
	}


	public void writeData() {

		if (TRACE)
			System.out.println("CLODMeshDeclaration " + objectName);

		objectRuntime = getObjectRuntime(sceneRuntime.getObjects(), objectName);
		// The clones keep the in-place index remapping, winding swap and z mirroring below from
		// changing the object runtime's own arrays.
		faces = objectRuntime.tris.clone();
		vertices = objectRuntime.coords.clone();
		uvs = null;
		// Only the first texture coordinate set is used.
		if (objectRuntime.texCoords != null)
			uvs = objectRuntime.texCoords[0];

		if( U3DExporterLite.DEDUPLICATE_VERTICES && !ehl )
		{
			VertexDeduplicator dedup = new VertexDeduplicator(faces, vertices, uvs, objectRuntime.normals);
			faces = dedup.getFaces();
			vertices = dedup.getXYZ();
			uvs = dedup.getUV();
		}

		// Must run before compactVertices, so that vertices used only by dropped triangles are
		// also removed.
		removeDegenerateFaces();
		compactVertices();

		int nVertices = vertices.length / 3;
		int ord = 4;
		int nFaces = faces.length / ord;

		triangleCount = nFaces;

		int normalCount = 0;
		float[] normals = objectRuntime.normals;

		int textureCoordCount = 1;

		if (uvs != null) {
			if( U3DExporterLite.WELD_UVS )
				uvWelder = new UVWelder( nVertices );

			// A UV array that is all zeros counts as no texture: for example, uvs {0,0,0,0} sets
			// hasTexture to false and textureCoordCount stays 1.
			boolean foundNonZero = false;

			for (int j = 0; j < uvs.length; j++) {
				if (uvs[j] != 0.0f) {
					foundNonZero = true;
					break;
				}
			}

			if (!foundNonZero) {
				hasTexture = false;
			}

			if (hasTexture) {
				// After compaction uvs has two floats per vertex, so this equals nVertices.
				textureCoordCount = uvs.length / 2;
			}
		} else
			hasTexture = false;

		// EHL lofts: mirror z and reverse the face winding
		if (objectRuntime instanceof EHLoftRuntime) {
			for (int j = 0; j < nVertices; j++){
				vertices[3 * j + 2] = -vertices[3 * j + 2];
			}

			// Negating z flips handedness, so swapping the second and third index of each triangle
			// restores its original front side.
			for (int j = 0; j < nFaces; j++) {
				int t = faces[ord * j + 2];
				faces[ord * j + 2] = faces[ord * j + 1];
				faces[ord * j + 1] = t;
			}
		}
		// For example, with MIN_FACE_COUNT_TO_COMPRESS 2, a mesh of 2 faces is not compressed and
		// one of 3 is.
		boolean compress = U3DExporterLite.USE_PROGRESSIVE && nFaces > MIN_FACE_COUNT_TO_COMPRESS;
		if (compress) {
			long startTime 	= System.currentTimeMillis();
			if (!hasTexture)
				uvs = null;
			generator = new ProgressiveMeshGenerator(this, objectName, faces, vertices, uvs, null);
			int baseMeshFaceCount;
			if (U3DExporterLite.COMPRESS_BY_PERCENT) {
				// For example, with 50 faces: at 100 percent, 50 - 50 = 0 is raised to 2; at 40
				// percent it is 50 - 20 = 30. In count mode, 150 faces minus 100 gives 50, while
				// 80 faces gives -20, which is raised to 1.
				baseMeshFaceCount = Math.max(2, nFaces - (int)(nFaces * COMPRESSED_MESH_PERCENT / 100.0));
			}
			else {
				baseMeshFaceCount = Math.max(1, nFaces - COMPRESSED_MESH_COUNT);
			}
			generator.perform(baseMeshFaceCount);
		}

		if (ObjectWriter.EXPORT_NORMALS && normals != null) {
			// Counted from the object's own normals array, which the deduplication and compaction
			// above do not change.
			normalCount = normals.length / 3;
			meshFlags = 0;
		}

		writer.writeString(objectName);
		// Header order: name, a zero, flags, then the face, vertex, normal, two zero, texture
		// coordinate and shading counts.
		writer.writeU32(0);
		writer.writeU32(meshFlags);

		writer.writeU32(nFaces);
		writer.writeU32(nVertices);
		writer.writeU32(normalCount);
		writer.writeU32(0);
		writer.writeU32(0);
		writer.writeU32(textureCoordCount);
		writer.writeU32(shadingCount);


		int textureLayerCount = 1;

		// Each shading entry has its type, a layer count of 1, the value 2 for each layer, then
		// its own index.
		for (int sh = 0; sh < shadingCount; sh++) {
			writer.writeU32(shadingType);
			writer.writeU32(textureLayerCount);

			for (int j = 0; j < textureLayerCount; j++)
				writer.writeU32(2);

			writer.writeU32(sh);
		}

		if (compress) {
			// With compression, the base mesh vertex count and the full vertex count come from the
			// generator; without it, both are nVertices.
			writer.writeU32(generator.getBaseMeshVertices().length / 3);
			writer.writeU32(generator.getVertices().length / 3);
		} else {
			writer.writeU32(nVertices);
			writer.writeU32(nVertices);
		}
		writer.writeU32(1000);
		writer.writeU32(1000);
		writer.writeU32(1000);
		// The position and UV factors are read from VertexSplitUpdate, so the two classes share
		// one definition.
		writer.writeF32((float)VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR);
		writer.writeF32(1.0f);
		writer.writeF32((float)VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR_UV);
		writer.writeF32(1.0f);
		writer.writeF32(1.0f);
		writer.writeF32(lodQualityMin);
		writer.writeF32(lodQualityMid);
		writer.writeF32(lodQualityMax);
		writer.writeU32(0);

		if (TRACE)
			System.out.println("End of CLODMeshDeclaration " + objectName);
	}

	public void writeMetaData() {
	}

	public void writeNextBlocks() {
	}

	/**
	 * Searches the object tree depth-first for the object with the given id.
	 */
	public static ObjectRuntime getObjectRuntime(ObjectRuntime[] objects, String id) {
		// A null children array ends the recursion. Each object is checked before its subtree, and
		// a whole subtree before the next sibling, so an earlier match wins.
		if (objects == null)
			return null;

		for (int j = 0; j < objects.length; j++) {
			if (objects[j].id.equals(id))
				return objects[j];

			ObjectRuntime found = getObjectRuntime(objects[j].children, id);
			if (found != null)
				return found;
		}

		return null;
	}


	/**
	 * Uses two passes. The first counts triangles that repeat a vertex index and returns early
	 * when there are none, leaving faces untouched. The second copies the remaining triangles with
	 * their shading index, so a face such as (5, 5, 7, 0) is dropped.
	 */
	private void removeDegenerateFaces() {
		int faceCount = faces.length / 4;

		int degradedCount = 0;
		for (int j = 0; j < faceCount; j++) {
			int v0 = faces[4 * j + 0];
			int v1 = faces[4 * j + 1];
			int v2 = faces[4 * j + 2];

			if (v0 == v1 || v1 == v2 || v2 == v0)
				degradedCount++;
		}

		if (degradedCount == 0)
			return;

		int newFaceCount = faceCount - degradedCount;
		int[] newFace = new int[newFaceCount * 4];

		int m = 0;
		for (int j = 0; j < faceCount; j++) {
			int v0 = faces[4 * j + 0];
			int v1 = faces[4 * j + 1];
			int v2 = faces[4 * j + 2];
			int sh = faces[4 * j + 3];

			if (v0 == v1 || v1 == v2 || v2 == v0)
				continue;

			newFace[4 * m + 0] = v0;
			newFace[4 * m + 1] = v1;
			newFace[4 * m + 2] = v2;
			newFace[4 * m + 3] = sh;

			m++;
		}

		faces = newFace;
	}


	/**
	 * Marks each vertex that some triangle uses and returns if all are used. Otherwise vertMap[j]
	 * becomes the number of used vertices before j, and faces, vertices and uvs are rebuilt to
	 * match. For example, used flags {T, F, T} give vertMap {0, 1, 1}, so index 2 becomes 1.
	 */
	private void compactVertices() {
		int faceCount = faces.length / 4;
		int vertexCount = vertices.length / 3;

		boolean[] ref = new boolean[vertexCount];
		int refd = 0;
		for (int j = 0; j < faceCount; j++) {
			for (int v = 0; v < 3; v++) {
				int nv = faces[4 * j + v];
				if (!ref[nv])
					refd++;
				ref[nv] = true;
			}
		}

		if (refd == vertexCount)
			return;

		float[] newVert = new float[3 * refd];
		float[] newUV = null;

		if (uvs != null)
			newUV = new float[2 * refd];

		int[] vertMap = new int[vertexCount];
		int m = 0;
		for (int j = 0; j < vertexCount; j++) {
			// Also set for unused vertices, but no face refers to those entries.
			vertMap[j] = m;
			if (!ref[j])
				continue;

			newVert[3 * m + 0] = vertices[3 * j + 0];
			newVert[3 * m + 1] = vertices[3 * j + 1];
			newVert[3 * m + 2] = vertices[3 * j + 2];

			if (uvs != null) {
				newUV[2 * m + 0] = uvs[2 * j + 0];
				newUV[2 * m + 1] = uvs[2 * j + 1];
			}

			m++;
		}

		for (int j = 0; j < faceCount; j++) {
			faces[4 * j + 0] = vertMap[faces[4 * j + 0]];
			faces[4 * j + 1] = vertMap[faces[4 * j + 1]];
			faces[4 * j + 2] = vertMap[faces[4 * j + 2]];
		}

		vertices = newVert;
		uvs = newUV;
	}
}
