/*
 * Builds, once in the constructor, two views of the triangles whose material uses the named image:
 * a set of unique UV edges, and an off-screen mask in which each object's triangles are filled in
 * their own color. paint draws the edges scaled to the image size, shifted by a view position when
 * one is given. getObject reads a mask pixel and maps its color back to an object id through the
 * parallel objectIds and colors vectors. The mask graphics is disposed at the end of construction,
 * so nothing is drawn into the mask later.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.KeyIterator;
import com.brivorio.compress.LongHashMap;
import com.brivorio.compress.image.CompositeImage;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Vector;

/** Draws the UV mesh of the objects textured with an image and maps image pixels
    back to the ids of those objects. */
public class MeshOverlay {

	/**
	 * Fixed-point scale for edge keys: UVs become integers out of 10000 so that each fits one of
	 * the 16-bit fields packed by addEdge, which holds for u and 1-v from 0 up to about 6.55.
	 */
	private final int UV_SCALE = 10000;
	private vSpaceTexture frame;
	private String imageName;
	private MasterModel masterModel;
	private ProjectManager project;
	private LongHashMap edgeSet = new LongHashMap(1000);
	private CompositeImage composite = null;
    private int width, height;
    /**
     * Runs parallel to colors: entry i is the object whose triangles are filled with entry i of
     * colors.
     */
    private Vector objectIds = new Vector(); // vector of Strings - used to convert a color to object
    private Vector colors = new Vector();
    private BufferedImage maskImage;
    private Graphics maskGraphics;
    
	public MeshOverlay(String imageName, vSpaceTexture frame, int width, int height) {
		this.imageName = imageName;
		this.frame = frame;
		this.width = width;
		this.height = height;
		project = frame.getProject();
		masterModel = project.getMasterModel();
        // A TYPE_INT_RGB image starts all black, and no object color is black, so pixels that no
        // triangle covers map to no object.
        maskImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        maskGraphics = maskImage.getGraphics();
		drawObjects();
		maskGraphics.dispose();
	}
	
	public void close() {
		if (maskImage != null)
			maskImage.flush();
	}

	/**
	 * Coordinates outside the image, and colors not in the list, give null. Both the stored color
	 * and new Color(rgb) are opaque, so the lookup rests on the RGB value alone.
	 */
	public String getObject(int x, int y) {
	    if (x < 0) return null;
	    if (x >= width) return null;
	    if (y < 0) return null;
	    if (y >= height) return null;
        int rgb = maskImage.getRGB(x, y);
        int index = colors.indexOf(new Color(rgb));
	    if (index==-1) {
	        return null;
	    }
	    return (String) objectIds.elementAt(index);
	}
	
	/**
	 * A plain image uses the first material whose image or alternate image matches it; if none
	 * matches, nothing is drawn. A composite draws every material whose image setSubImageForUV
	 * accepts, and having composite set makes drawTriangles remap each UV into the composite.
	 */
	private void drawObjects() {
        SceneRuntime sceneRuntime = masterModel.getSceneRuntime();
        ObjectRuntime[] objects = sceneRuntime.getObjects();
        MaterialRuntime[] materials = sceneRuntime.getMaterials();
		int mat=-1;
		if (!project.isComposite(imageName)) {
			for (int m=0; m<materials.length; m++) {
				if (matchesImage(materials[m], imageName)) {
					mat = m;
					break;
				}
			}
			if (mat==-1) return;
			drawTriangles(mat, objects);
		} else {
			//for multi-primary composites need to do a pass for each image in the composite
			composite = project.getComposite(imageName);
			for (int m=0; m<materials.length; m++) {
				if (materials[m].image!=null) {
					boolean match = composite.setSubImageForUV(materials[m].image);
					if (match) drawTriangles(m, objects);
				}
			}
		}
	}
	
	private boolean matchesImage(MaterialRuntime m, String imageName) {
		if (m.image!=null && m.image.equalsIgnoreCase(imageName))
			return true;
		MaterialRuntime[] alt = m.alternateMaterials;
		if (alt==null) return false;
		for (int j=0; j<alt.length; j++) {
			if (alt[j].image!=null && alt[j].image.equalsIgnoreCase(imageName))
				return true;
		}
		return false;
	}
	
	private int[] triU = new int[3];
	private int[] triV = new int[3];
	
	/**
	 * Recurses into an object's children before checking the object itself, so a child is drawn
	 * even when its parent is skipped by the lastFileName filter. When lastFileName is set, that
	 * filter keeps only the object whose id equals it.
	 */
	private void drawTriangles(int mat, ObjectRuntime[] objects) {
		if (objects==null) return;
		for (int j=0; j<objects.length; j++) {
			ObjectRuntime object = objects[j];
			if (object==null) continue;
			drawTriangles(mat, object.children);
			if (frame.lastFileName!=null && !frame.lastFileName.equals(object.id))
				continue;
			int[] tris = object.tris;
			if (tris==null || object.texCoords==null) continue;
			float[] tex = object.texCoords[0];
			if (tex==null) continue;
			// tris holds groups of four ints, three vertex indices followed by the material index;
			// tex holds a u,v pair for each vertex.
			for (int f=0; f<tris.length; f+=4) {
				if (tris[f + 3] == mat) {
					int tv0 = tris[f];
					int tv1 = tris[f+1];
					int tv2 = tris[f+2];
					float u0 = tex[2 * tv0];
					float v0 = tex[2 * tv0 + 1];
					float u1 = tex[2 * tv1];
					float v1 = tex[2 * tv1 + 1];
					float u2 = tex[2 * tv2];
					float v2 = tex[2 * tv2 + 1];
					if (composite!=null) {
						float temp = composite.recalculateU(u0, v0);
						v0 = composite.recalculateV(u0, v0);
						u0 = temp;
						temp = composite.recalculateU(u1, v1);
						v1 = composite.recalculateV(u1, v1);
						u1 = temp;
						temp = composite.recalculateU(u2, v2);
						v2 = composite.recalculateV(u2, v2);
						u2 = temp;
					}
					// V is flipped because image rows grow downward. Example: u 0.25 and v 0.75
					// give edge values 2500 and 2500 here, and pixels 200,150 below for an 800x600
					// image.
					triU[0] = Math.round(u0*UV_SCALE);
					triV[0] = Math.round((1f-v0)*UV_SCALE);
					triU[1] = Math.round(u1*UV_SCALE);
					triV[1] = Math.round((1f-v1)*UV_SCALE);
					triU[2] = Math.round(u2*UV_SCALE);
					triV[2] = Math.round((1f-v2)*UV_SCALE);
					//record the edges of the UV triangle
					addEdge(0, 1);
					addEdge(1, 2);
					addEdge(2, 0);
					// add the gui color to mesh mask image mapping
                    // everything is in screen coordinates
                    int index = objectIds.indexOf(object.id);
                    Color color;
                    if (index == -1) {
			            // add the object
			            objectIds.add(object.id);
			            index = objectIds.indexOf(object.id);
			            // translate to a rgb value
			            int rgb = 0xff000000 | (index+1)*32;
			            color = new Color(rgb);
			            // add the color
			            colors.add(color);
		            } else {
			            color = (Color) colors.elementAt(index);
		            }
                    //scale and y-invert for screen
                    triU[0] = Math.round(u0*width);
                    triV[0] = Math.round((1f-v0)*height);
                    triU[1] = Math.round(u1*width);
                    triV[1] = Math.round((1f-v1)*height);
                    triU[2] = Math.round(u2*width);
                    triV[2] = Math.round((1f-v2)*height);
	                maskGraphics.setColor(color);
	                maskGraphics.fillPolygon(triU, triV, 3);
				}
            }
		}
	}
	
	/**
	 * Packs the two endpoints as u0, v0, u1, v1 into 16-bit fields. The same edge stored in the
	 * opposite direction gets a different key and is kept separately.
	 */
	private void addEdge(int i, int j) {
		long u0 = triU[i];
		long u1 = triU[j];
		long v0 = triV[i];
		long v1 = triV[j];
		long hashcode = (u0<<48) | (v0<<32) | (u1<<16) | v1;
		if (edgeSet.contains(hashcode)) // ignore duplicate edges
			return;
		edgeSet.put(hashcode,0L);
	}
	
	/**
	 * Decodes the four fields of each key and rescales them from the 0..10000 range to pixels; for
	 * example, 5000 on an 800-wide image gives 400. The Mesh Color setting is parsed as a decimal
	 * integer, and without it the mesh is drawn in blue.
	 */
	public void paint(Point p, Graphics g) {
	    
		if (p != null)
			g.translate(-p.x, -p.y);
			
		String MESH_COLOR = ConfigStore.getString("Mesh Color");
		if (MESH_COLOR!=null) {
			int color = Integer.parseInt(MESH_COLOR);
        	g.setColor(new Color(color));
		} else
			g.setColor(Color.blue);
    	KeyIterator iterator = new KeyIterator(edgeSet);
		while (iterator.hasNext()) {
			long edge = iterator.next();
			int u0 = (int)(edge>>48)&0xffff;
			int v0 = (int)(edge>>32)&0xffff;
			int u1 = (int)(edge>>16)&0xffff;
			int v1 = (int)(edge)&0xffff;
			u0 = u0*width/UV_SCALE;
			v0 = v0*height/UV_SCALE;
			u1 = u1*width/UV_SCALE;
			v1 = v1*height/UV_SCALE;
			g.drawLine(u0, v0, u1, v1);
		}
	}

}
