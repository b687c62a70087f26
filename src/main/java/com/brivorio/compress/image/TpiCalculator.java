/*
 * Computes texels per inch for an image as the square root of texture-space area over world-space
 * area in square inches, summed over triangles whose material shows that image. compute stores the
 * image's id, size and scale in static fields. It then walks the scene's objects recursively, and
 * each object adds to the two area totals. computeMinMaxTPI fills in missing TPI values for all
 * images and caches the smallest positive and the largest result until reset.
 */
package com.brivorio.compress.image;

import com.brivorio.hyperspace.Vector3;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

import java.util.Vector;

public class TpiCalculator {
    private static int imageWidth;
    private static int imageHeight;
    
    private static float areaImage = 0;
    private static float areaWorld = 0;
    
    private static Vector3 vecOrigin = new Vector3();
    private static Vector3 vecEdge1 = new Vector3();
    private static Vector3 vecEdge2 = new Vector3();
    private static Vector3 vecCross = new Vector3();
    
    private static MaterialRuntime[] materials;
    
    private static String imageId;
    private static float unitScale = 1.0f;
    private static int matchedTriangles = 0;
    private static float scale;
    
    private static float accumulatedArea = 0;
    private static float minTpi = Float.MAX_VALUE;
    private static float maxTpi = -Float.MAX_VALUE;
    
    public static void reset() {
	minTpi = Float.MAX_VALUE;
	maxTpi = -Float.MAX_VALUE;
	accumulatedArea = 0;
    }    
    public static float getMin() {
	return minTpi;
    }
    public static float getMax() {
	return maxTpi;
    }
    public static void computeMinMaxTPI(MasterModel model) {
	// A stored minimum means the values are already computed and reset clears it; if no image
	// yields a positive TPI, the minimum stays at its sentinel and the next call recomputes.
	if(minTpi != Float.MAX_VALUE) return;
	minTpi = Float.MAX_VALUE;
	maxTpi = -Float.MAX_VALUE;
	ImagesModel imagesModel = model.getImages();
	Vector images = imagesModel.getImages();
	for(int i = 0; i < images.size(); i++) {
	    ImageModel imageModel = (ImageModel)images.elementAt(i);
	    float tpi = imageModel.getTPI();
	    if(tpi == 0) //compute tpi on the fly
	    	tpi = TpiCalculator.compute(model, imageModel.getImage());
	    imageModel.setTPI(tpi);
	    if(tpi > 0 && tpi < minTpi) minTpi = tpi;
	    if(tpi > maxTpi) maxTpi = tpi;
	}
    }
    
    public static float compute(MasterModel masterModel, String imageID) {
    	return compute(masterModel, imageID, 0f);
    }
    
    public static float compute(MasterModel masterModel, String imageID, float s) {
    	unitScale = masterModel.getObjects().getMillimeter();
	imageId = imageID;
	ImageModel imageModel = masterModel.getImages().getImage(imageID);
	if (imageModel == null) return 0;
	WebModel webModel = imageModel.getWebModel();
	imageWidth = webModel.getWidth();
	imageHeight = webModel.getHeight();
	// An s of 0 selects the scale stored with the image.
	if(s == 0) scale = webModel.getScale();
	else scale = s;
	areaImage = 0;
	areaWorld = 0;
	SceneRuntime sceneRuntime = masterModel.getSceneRuntime();
	ObjectRuntime[] objects = sceneRuntime.getObjects();
	materials = sceneRuntime.getMaterials();
	matchedTriangles = 0;
	for (int i = 0; i < objects.length; i++)
		accumulateObject(objects[i]);
	accumulatedArea += areaWorld;
	if (areaImage == 0 || areaWorld == 0)
	    return 0;
	// Area ratios are squared lengths, so the root is a linear density, rounded to one decimal.
	// For example, 10000 square texels over 4 square inches gives sqrt(2500) = 50.0, and 12.345
	// becomes round(123.45) / 10 = 12.3.
	float tpi = (float)(Math.round(10*Math.sqrt(areaImage / areaWorld))/10.0);
	return tpi;
    }
    
    private static void accumulateObject(ObjectRuntime object) {
	// 25.41 over the model's millimeter value gives the per-axis divisor, so world areas are
	// divided by its square to give square inches.
	float unitsPerInch = 25.41f / unitScale;
	if (object == null) return;
	ObjectRuntime[] children = object.children;
	if (children != null) {
	    for (int i = 0; i < children.length; i++) {
		// Children are summed before this object's own triangles, and an object missing
		// coordinates, texture coordinates or triangles still has its children counted.
		accumulateObject(children[i]);
	    }
	}
	float[] xyz = object.coords;
	if (xyz == null) return;
	float[][] uvw = object.texCoords;
	if (uvw == null) return;
	float[] tex = uvw[0];
	if (tex == null) return;
	int[] tris = object.tris;
	if (tris == null) return;
	// Each triangle takes four ints, three vertex indices then a material index. Positions use
	// three floats per vertex and texture coordinates two, from the first texture set.
	for (int i = 0; i < tris.length; i += 4) {
	    int mat = tris[i + 3];
	    if (mat >= materials.length) {
		System.err.println("Triangle " + i / 4 +
		" of object " + object.id + " (" +
		object + ")" +
		" references out-of-range material");
		continue;}
	    String id = materials[mat].image;
	    // A triangle counts when its material's image matches case-insensitively or any
	    // alternate's image does; a material with no image is skipped even if an alternate
	    // matches.
	    if (id == null || (!id.equalsIgnoreCase(imageId) && !usesImage(materials[mat]))) {
			continue;
	    }
	    matchedTriangles++;
	    // vertex indices of the triangle
	    int v0 = tris[i];
	    int v1 = tris[i + 1];
	    int v2 = tris[i + 2];
	    // matchedTriangles is raised before this check, so rejected triangles are still counted as
	    // matched.
	    if(!normalizableTVertices(tex, v0, v1, v2)) continue;
	    float u,v;
	    u = normalizeUV(tex[2 * v0]);
	    v = normalizeUV(tex[2 * v0 + 1]); 
	    vecOrigin.set(u * imageWidth * scale, v * imageHeight * scale, 0);
	    u = normalizeUV(tex[2 * v1]);
	    v = normalizeUV(tex[2 * v1 + 1]);
	    vecEdge1.set(u * imageWidth * scale, v * imageHeight * scale, 0);
	    u = normalizeUV(tex[2 * v2]);
	    v = normalizeUV(tex[2 * v2 + 1]);
	    vecEdge2.set(u * imageWidth * scale, v * imageHeight * scale, 0);
	    vecEdge1.subtract(vecOrigin);
	    vecEdge2.subtract(vecOrigin);
	    vecCross.cross(vecEdge2, vecEdge1);
	    // Half the length of the edge cross product is the triangle's area; with z at 0 this is
	    // the flat texture area.
	    float square = (float)Math.sqrt(vecCross.dot(vecCross)) / 2;
	    areaImage += square;
	    vecOrigin.set(xyz[3 * v0],xyz[3 * v0 + 1],xyz[3 * v0 + 2]);
	    vecEdge1.set(xyz[3 * v1],xyz[3 * v1 + 1],xyz[3 * v1 + 2]);
	    vecEdge2.set(xyz[3 * v2],xyz[3 * v2 + 1],xyz[3 * v2 + 2]);
	    vecEdge1.subtract(vecOrigin);
	    vecEdge2.subtract(vecOrigin);
	    vecCross.cross(vecEdge2, vecEdge1);
	    areaWorld += Math.sqrt(vecCross.dot(vecCross)) / 2 / (unitsPerInch * unitsPerInch);	    
	}
    }
    
    private static boolean usesImage(MaterialRuntime mat) {
		MaterialRuntime alternates[] = mat.alternateMaterials;
		if(alternates == null) return false;
		for(int i = 0; i < alternates.length; i++) {
			String id = alternates[i].image;
			if(id != null && id.equalsIgnoreCase(imageId)) {
		    	return true;
			}
		}
		return false;
    }
        
    /**
     * Wraps a texture coordinate into [0, 1): 1 becomes 0.99999, 2.3 keeps its fraction 0.3, and
     * -0.25 becomes -0.25 - (0 - 1) = 0.75.
     */
    public static float normalizeUV(float uv) {
    	if (uv == 1) {
    	    uv = 0.99999f;
    	} else if(uv > 1) {
    		uv = uv - (int)uv;
    	}  else if(uv < 0) {
    		uv = uv - ((int)uv - 1);
    	}
    	return uv;
    }
    
    /**
     * Rejects triangles whose texture coordinates differ by more than 1 between any two vertices
     * on either axis; such triangles add to neither area.
     */
    public static boolean normalizableTVertices(float[] tex, int n0, int n1, int n2) {
    	float v0 = tex[2 * n0];
    	float u0 = tex[2 * n0 + 1];
    	float v1 = tex[2 * n1];
    	float u1 = tex[2 * n1 + 1];
    	float v2 = tex[2 * n2];
    	float u2 = tex[2 * n2 + 1];
    	return Math.abs(v0 - v1)     <= 1 && 
    	       Math.abs(v1 - v2)     <= 1 &&
    	       Math.abs(v2 - v0)     <= 1 &&
    	       Math.abs(u0 - u1)     <= 1 &&
    	       Math.abs(u1 - u2)     <= 1 &&
    	       Math.abs(u2 - u0)     <= 1;    
    }
    
}
