/*
 * Holds the ordered list of materials for one master model, with ways to add, find, remove, merge
 * and bulk-edit them, and to write them to and read them from XML. Edits report to the master
 * through setDirty. The bulk toggles instead announce each material's runtime state change and
 * then mark the master's objects as needing a materials refresh. When read from XML, the
 * constructor registers the material factory, and each material that is read arrives through
 * newChild.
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
import java.util.Hashtable;
import java.util.Vector;

public final class MaterialsModel implements XMLParent, XMLSerializable
{
	MasterModel master;
	/**
	 * Lookups scan this vector from front to back, so on an ID or image clash the earlier entry
	 * wins.
	 */
	Vector materials = new Vector();

	public MaterialsModel(MasterModel parent)
	{
		master = parent;
	}

	public MaterialsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
	{
		// The parent must be a MasterModel, or the cast throws. Registering the factory lets the
		// stream build MaterialModel children and hand them to newChild.
		master = (MasterModel)parent;
		xstream.register(this, MaterialModel.getFactory());
	}

	public void setDirty()
	{	
		master.setDirty();
	}

        public MasterModel getParent()
        {
                return master;
        };

	public Vector getMaterial()
	{
		return materials;
	}

	public void setMaterial(Vector materials)
	{
		// Keeps the caller's vector object itself, so later changes the caller makes to it show up
		// here too.
		this.materials = materials;
		setDirty();
	}

	public MaterialModel addMaterial(String id, String desc, String image, MaterialModel proto)
	{
		MaterialModel newMat = new MaterialModel(this, id, desc, image, proto);

		// Unlike the other add methods, this one inserts at the front, so getMaterial finds this
		// material before any older entry that shares its ID.
		materials.insertElementAt(newMat, 0);
		setDirty();
		return newMat;
	}

	public MaterialModel addMaterial(String id, String desc, String color)
	{
		// A null id is replaced by the first free generated ID, for example mat3 when mat1 and
		// mat2 are taken.
		if (id == null)
			id = getNewMaterialID("mat");

		MaterialModel newMat = new MaterialModel(this, id, desc, color);

		materials.addElement(newMat);
		setDirty();
		return newMat;
	}

	public MaterialModel addMaterial(MaterialModel newMat)
	{
		materials.addElement(newMat);
		newMat.setParent(this);
		setDirty();
		return newMat;
	}

	public MaterialModel addImageMaterial(String id, String desc, String image)
	{
		if (id == null)
			id = getNewMaterialID("mat");

		// The material is created with a null colour, and the image is set after it joins the
		// list.
		MaterialModel newMat = new MaterialModel(this, id, desc, null);

		materials.addElement(newMat);
		newMat.setImage(image);
		setDirty();
		return newMat;
	}

	public MaterialModel getMaterial(String id)
	{
		Enumeration e = materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel m = (MaterialModel)e.nextElement();
			// Matching is left to each entry, so the result may be an alternate nested under a
			// top-level material. The first non-null result is returned.
			m = m.getAlternateMaterial(id);
			if (m != null)
				return m;
		}
		return null;
	}

	public MaterialModel getMaterialByImage(String image)
	{
		Enumeration e = materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel m = ((MaterialModel)e.nextElement()).forImage(image);
			if (m != null)
				return m;
		}
		return null;
	}

	public void removeMaterial(String id)
	{
		Enumeration e = materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel m = (MaterialModel)e.nextElement();
			// Only top-level IDs are compared, and only the first match is removed. The break
			// stops the enumeration right after the vector is changed.
			if (m.getID().equals(id)) {
				materials.removeElement(m);
				setDirty();
				break;
			}
		}
	}

	public MaterialModel findDuplicate(MaterialModel mat)
	{
		// A material that has alternates is never reported as a duplicate. The identity check
		// keeps mat from matching itself when it is already in the list.
		if (mat.getAlternateMaterials().size() > 0)
			return null;

		Enumeration e = materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel m = (MaterialModel)e.nextElement();
			if (mat != m && m.isDuplicate(mat))
				return m;
		}

		return null;
	}

	public String getNewMaterialID(String prefix)
	{
		int i;
		String id;
		
		if (prefix == null)
			prefix = "mat";

		// The loop has no upper bound and stops at the first number whose ID getMaterial cannot
		// resolve.
		for (i = 1; ; ++i) {
			id = prefix + i;
			if (getMaterial(id) == null)
				break;
		}
		return id;
	}

	public void uniqifyIDs(String prefix)
	{
		Enumeration e = materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel mat = (MaterialModel)e.nextElement();
			mat.uniqifyIDs(prefix);
		}
	}

	public void merge(MaterialsModel toMerge)
	{
		if (toMerge == null)
			return;

		// A material with the same top-level ID is merged into the existing one. Any other
		// material is appended through addMaterial, which also reparents it. A null toMerge is
		// ignored.
		Enumeration e = toMerge.materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel mergeMat = (MaterialModel)e.nextElement();
			boolean found = false;
	
			Enumeration j = materials.elements();
			while (j.hasMoreElements()) {
				MaterialModel mat = (MaterialModel)j.nextElement();
				if (mat.getID().equals(mergeMat.getID())) {
					mat.merge(mergeMat);
					found = true;
					break;
				}
			}
			if (!found)
				addMaterial(mergeMat);
		}
	}

	public boolean testCurrentFilterMaterial(FilterMaterialModel fm)
	{
		if (fm == null)
			return true;
		CurveModel curve = fm.getCurve();
		AlphaModel alpha = fm.getAlpha();

		Enumeration e = fm.getSelect().elements();
		while (e.hasMoreElements()) {
			SelectModel s = (SelectModel)e.nextElement();
			MaterialModel m = getMaterial(s.getID());

			// Select IDs that resolve to no material are skipped. The first material that fails
			// the curve or alpha test makes the whole result false.
			if (m == null)
				continue;
			if (curve != null && !m.testCurrentCurve(curve))
				return false;
			if (alpha != null && !m.testCurrentAlpha(alpha))
				return false;
		}
		return true;
	}

	public boolean testCurrentSwapMaterial(SwapMaterialModel swap)
	{
		if (swap == null)
			return true;
		MaterialModel m = getMaterial(swap.getMaterial());

		// A null swap or an unknown material counts as passing.
		if (m == null)
			return true;

		return m.testCurrentSwapMaterial(swap.getSwap());
	}

	public void backfaceAll(boolean on)
	{
        	Enumeration e = this.materials.elements();

        	while (e.hasMoreElements()) {
        		MaterialModel m = (MaterialModel)e.nextElement();

			m.backfaceAll(on);
			// The state change is announced for each material, while the objects are marked dirty
			// only once, after the loop.
			master.fireCurrentStateChanged(m.getRuntime());
		}
		master.getObjects().setMaterialsDirty();
	}

	public void uvWrapAll(boolean on)
	{
        	Enumeration e = this.materials.elements();

        	while (e.hasMoreElements()) {
        		MaterialModel m = (MaterialModel)e.nextElement();

			m.uvWrapAll(on);
			master.fireCurrentStateChanged(m.getRuntime());
		}
		master.getObjects().setMaterialsDirty();
	}

	public void lightAll(boolean on, float spec)
	{
        	Enumeration e = this.materials.elements();

        	while (e.hasMoreElements()) {
        		MaterialModel m = (MaterialModel)e.nextElement();

			m.lightAll(on, spec);
			master.fireCurrentStateChanged(m.getRuntime());
		}
		master.getObjects().setMaterialsDirty();
	}

	public Enumeration getUniqueColors()
	{
		// Using colours as Hashtable keys removes duplicates across materials. The order of the
		// returned keys is not defined.
		Hashtable colors = new Hashtable();
		Enumeration e = materials.elements();

		while (e.hasMoreElements()) {
			MaterialModel m = (MaterialModel)e.nextElement();
			m.insertColors(colors);
		}
		return colors.keys();
	}

	// serialization
	
	public void serialize(XMLOutputStream xstream) throws IOException
	{
		xstream.openElement("materials", null);
		// All materials are written inside one materials element, in list order.
		xstream.serialize(materials);
		xstream.closeElement();
	}

	public void newChild(Object obj)
	{
		if (obj instanceof MaterialModel) {
			// Read materials are appended in the order the stream delivers them.
			materials.addElement(obj);
			// a newly read material invalidates the objects' material state
			if (master.objects != null)
				master.objects.materialsValid = false;
		} else
			Validation.unexpectedChild("materials", obj);
	}

	public static XMLFactory getFactory()
	{
		// Ties the materials element name to this class for XML reading.
		return new DefaultXMLFactory("materials", MaterialsModel.class);
	}
}
