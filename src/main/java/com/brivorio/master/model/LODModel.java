/*
 * Groups the level-of-detail variants of one item: a list of meshes plus an optional ObjectModel.
 * It decides which of them is current. An explicit selection set through setCurrent wins;
 * otherwise getCurrent picks by a strategy number read from a parent ObjectModel. Most operations,
 * such as dirty marking, material collection, ID prefixing, material replacement and scaling, walk
 * both the meshes and the object. Reading from XML requires the meshes to come before the object.
 * Writing puts either only the current variant or all of them into a "lod" element, as the
 * stream's data source decides.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class LODModel implements XMLParent, XMLSerializable, Scaleable {
	XMLSerializable parent;

	/**
	 * a list of all the meshes
	 */
	Vector meshes = new Vector();

	/**
	 * This field is optional; strategies 0 and 1 in getCurrent prefer it over any mesh.
	 */
	ObjectModel object;
	/**
	 * Set by setCurrent and cleared by removeAutoLOD when its mesh is dropped; while it is
	 * non-null, getCurrent returns it without looking at the strategy.
	 */
	Object selected;

	public LODModel(XMLSerializable parent) {
		this.parent=parent;
	}

	public LODModel(XMLInputStream xstream,
					XMLAttributes attrs, Object parent)
	{
		this.parent=(XMLSerializable)parent;
		// Registers the mesh and object factories so that child elements read under "lod" reach
		// newChild.
		xstream.register(this,MeshModel.getFactory());
		xstream.register(this,ObjectModel.getFactory());
	}

	public void setDirty() {
		parent.setDirty();
	}

	/**
	 * This pushes dirty marks down to the object and every mesh, while setDirty pushes them up to
	 * parent.
	 */
	public void setChildrenDirty() {
		if(object!=null)
			object.setChildrenDirty();
		Enumeration i=meshes.elements();
		while(i.hasMoreElements()) {
			((MeshModel)i.nextElement()).setChildrenDirty();
		}
	}

	/**
	 * Returns the live Vector, so the caller's insertions skip the poly-count ordering that
	 * addMesh keeps.
	 */
	public Vector getMesh() {
		return meshes;
	}

	public ObjectModel getObject() {
		return object;
	}

	public void setObject(ObjectModel o) {
		object=o;
		setDirty();
	}

	public void setMesh(Vector m) {
		meshes=m;
		setDirty();
	}


	void collectUsedMaterials(Vector usedMaterials) {
		if(object!=null)
			object.collectUsedMaterials(usedMaterials);
		Enumeration i=meshes.elements();
		MeshModel m;
		while(i.hasMoreElements()) {
			m=(MeshModel)i.nextElement();
			m.collectUsedMaterials(usedMaterials);
		}
	}

	public void inPlaceMeshTransform(float xform[]) {
		Enumeration i=meshes.elements();
		MeshModel m;
		while(i.hasMoreElements()) {
			m=(MeshModel)i.nextElement();
			m.inPlaceTransform(xform);
		}
	}

	public void scale(float factor){
		MasterModel.scale(meshes,factor);
		MasterModel.scale(object,factor);
	}

	/**
	 * A new selection changes what getCurrent and serialize return, so both the parent chain and
	 * the children are marked.
	 */
	void setCurrent(Object currentSelected) {
		selected=currentSelected;
		setDirty();
		setChildrenDirty();
	}

	/**
	 * Without a selection, the strategy is 0 unless the parent is an ObjectModel. Strategy 0
	 * returns the object, else the last mesh; strategy 1 returns the object, else the first mesh;
	 * strategy 2 returns the first mesh, else the object. Strategy 3 returns the first mesh that
	 * is not auto-reduced and falls through to null if there is none, as does any other number.
	 * firstElement and lastElement throw NoSuchElementException when there is no object and no
	 * mesh.
	 */
	public Object getCurrent() {
		if(selected!=null)
			return selected;
		int strategy=0;
		if(parent instanceof ObjectModel)
			strategy=((ObjectModel)parent).getCurrentLODStrategy();
		switch(strategy) {
			case 0:
				if(object!=null)
					return object;
				return meshes.lastElement();
			case 1:
				if(object!=null)
					return object;
				return meshes.firstElement();
			case 2:
				if(meshes.isEmpty())
					return object;
				return meshes.firstElement();
			case 3:
				// this could return 'null', and there's nothing we can do about it
				for(int j=0; j< meshes.size(); j++) {
					MeshModel meshModel = (MeshModel) meshes.elementAt(j);
					if(!meshModel.isAutoReduced())
						return meshModel;
				}
			default:
		}
		return null;
	}

	/**
	 * Keeps the list sorted by rising poly count by inserting before the first mesh with a higher
	 * count; for example, counts 100, 500 and a new 300 give 100, 300, 500. A mesh with an equal
	 * count that equals() the new one stops the add, while a mesh with an equal count that is not
	 * equal is placed after the existing ones. setParent runs even when the mesh is then skipped.
	 */
	public void addMesh(MeshModel add) {
		add.setParent(this);
		int metric=add.getPolyCount();
		int index=0;
		Enumeration i=meshes.elements();
		MeshModel m;
		int mm;
		while(i.hasMoreElements()) {
			m=(MeshModel)i.nextElement();
			mm=m.getPolyCount();
			if(mm==metric) {
				if(m.equals(add)) {
					return;
				}
			} else if(mm>metric) {
				meshes.insertElementAt(add, index);
				return;
			}
			index++;
		}
		meshes.addElement(add);
	}

	/**
	 * Rebuilds the list from only the meshes that are not auto-reduced. If the selection pointed
	 * at a dropped mesh, it is cleared so that getCurrent cannot return it. Passing children as
	 * true also forwards the call to the object.
	 */
	public void removeAutoLOD(boolean children) {
		if(children) {
			if(object!=null)
				object.removeAutoLOD(children);
		}
		Vector toKeep=new Vector();
		Enumeration i=meshes.elements(); MeshModel mm;
		while(i.hasMoreElements()) {
			mm=(MeshModel)i.nextElement();
			if(!mm.isAutoReduced()) {
				toKeep.addElement(mm);
			} else {
				if(selected==mm)
					selected=null;
			}
		}
		meshes=toKeep;
	}

	/**
	 * For each auto-reduced mesh, adds one at its reduction factor cast to int and clamped to
	 * 1..hist.length-1. In a 5-slot array, factor 9 lands in hist[4] and factor 0 in hist[1], so
	 * hist[0] is never counted. The object adds its counts first.
	 */
	public void getAutoLODReductionFactorHistogram(int hist[]) {
		if(object!=null)
			object.getAutoLODReductionFactorHistogram(hist);
		Enumeration i=meshes.elements(); MeshModel mm;
		while(i.hasMoreElements()) {
			mm=(MeshModel)i.nextElement();
			if(mm.isAutoReduced()) {
				int k = (int) mm.getReductionFactor();
				if (k < 1) k = 1;
				if (k > hist.length-1) k = hist.length-1;
				hist[k]++;
			}
		}
	}

	/**
	 * A present object answers alone and the meshes are not examined. Otherwise the result is the
	 * first auto-reduced mesh's factor, raised to at least 1, and 0 means none was found.
	 */
	public int getAutoLODReductionFactorSelf() {
		if(object!=null)
			return object.getAutoLODReductionFactorSelf();
		Enumeration i=meshes.elements(); MeshModel mm;
		while(i.hasMoreElements()) {
			mm=(MeshModel)i.nextElement();
			if(mm.isAutoReduced()) {
				int k = (int) mm.getReductionFactor();
				if (k < 1) k = 1;
				return k;
			}
		}
		return 0;
	}

	/**
	 * Unlike the two methods above, this ignores the object and returns the first auto-reduced
	 * mesh's poly count, or 0.
	 */
	public int getAutoLODTriCount() {
		Enumeration i=meshes.elements(); MeshModel mm;
		while(i.hasMoreElements()) {
			mm=(MeshModel)i.nextElement();
			if(mm.isAutoReduced()) {
				return mm.getPolyCount();
			}
		}
		return 0;
	}

	public void uniqifyIDs(String prefix) {
		Enumeration i= meshes.elements();
		while(i.hasMoreElements()) {
			((MeshModel)i.nextElement()).uniqifyIDs(prefix);
		}
		if(object!=null)
			object.uniqifyIDs(prefix);
	}

	public void replaceMaterial(String older,String newer) {
		Enumeration i= meshes.elements();
		while(i.hasMoreElements()) {
			((MeshModel)i.nextElement()).replaceMaterial(older,newer);
		}
		if(object!=null)
			object.replaceMaterial(older,newer);
	}

	/**
	 * The meshes are written before the object because newChild rejects a mesh that arrives after
	 * the object.
	 */
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("lod",null);
		MasterDataSource xds =
									(MasterDataSource)xstream.getContext();
		if(xds!=null && xds.isSaveCurrentLODOnly()) {
			// save the currently selected lod
			xstream.serialize((XMLSerializable)getCurrent());
		} else {
			xstream.serialize(meshes);
			xstream.serialize(object);
		}
		xstream.closeElement();
	}

	/**
	 * Joins the counts in list order; for example, 100 and 500 give "100 / 500", and no meshes
	 * give a zero-length result.
	 */
	public String getPolyCountString() {
		StringBuffer s=new StringBuffer();
		boolean first=true;
		Enumeration i=meshes.elements();
		MeshModel m;
		int mm;
		while(i.hasMoreElements()) {
			m=(MeshModel)i.nextElement();
			mm=m.getPolyCount();
			if(!first)
				s.append(" / ");
			s.append(mm);
			first=false;
		}
		return s.toString();
	}

	/**
	 * Meshes may only come before the object, which matches the order that serialize writes.
	 */
	public void newChild(Object obj) {
		if(obj instanceof MeshModel) {
			if(object!=null)
				Validation.unexpectedChild("lod (after object)",obj);
			else
				meshes.addElement(obj);
		} else if(obj instanceof ObjectModel)
			object=(ObjectModel)Validation.assignOnce("lod object",object,obj);
		else
			Validation.unexpectedChild("lod",obj);
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("lod",LODModel.class);
	}
}
