/*
 * Builds a reduced copy of a MasterModel: the source is serialized, reopened as a separate model,
 * its scripts filtered and unused material swaps pruned, then a ReductionNode tree is driven
 * through concealment pruning, budget-driven LOD reduction, loft collection, hierarchy flattening,
 * mesh welding and write-back. The scripts and preservedObjects fields set up by optimize are read
 * by the package-level queries that ReductionNode calls back into. When scripts is null those
 * queries consider every sequence of the model instead. bestRatio and bestNode are scratch state
 * written by ReductionNode during each round of the budget search, so optimize must run before any
 * query.
 */
package com.brivorio.master.optimize;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Optimizes the object tree by removing redundant polygons and unnecessary coordinate systems.
 */
public class MasterOptimizer
{
	MasterModel sourceModel;
	MasterModel optimizedModel;
	/**
	 * Null means every sequence is considered; otherwise, after filterScripts, it is the optimized
	 * model's own script vector.
	 */
	Vector scripts;
	/**
	 * IDs of objects that keep their place in the hierarchy; collectLofts appends loft targets
	 * here.
	 */
	Vector preservedObjects;
	ReductionNode rootNode;
	float targetRatio;
	VertexWelder welder;
	/**
	 * Scratch result of one findBestReduction sweep, reset to 0 and null by reduceToBudget before
	 * each sweep.
	 */
	float bestRatio;
	ReductionNode bestNode;
	
	public MasterOptimizer(MasterModel model)
	{
		sourceModel = model;
	}

	public MasterModel optimize(Vector scripts, Vector preservedObjects, String streamPrefix, int polygonBudget)
	{
		// create an optimized version of the data model
		MasterDataSource data = sourceModel.getDataSource();
		// The source is written out and read back, so the edits below (vertex transforms, sequence
		// pruning, hierarchy changes) land on a freshly read model instead of sourceModel's
		// objects.
		String filename = "opt_base_master.xml";
		try
		{
			sourceModel.serialize(data, filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			// If writing fails, the model is read from the data source's "master.xml" stream
			// instead.
			filename = "master.xml";
		}
		optimizedModel = MasterModel.openFromStream(data, data.getStream(filename), (streamPrefix == null) ? "" : streamPrefix);
		optimizedModel.getObjects().setCurrentLODStrategy(1);
		// The welder uses the optimized model's weld threshold.
		welder = new VertexWelder(optimizedModel.getObjects().getWeldThresh());

		// get list of scripts to include
		if (scripts == null)
		{
			this.scripts = null;
		}
		else
		{
			this.scripts = new Vector();
			Enumeration i = scripts.elements();
			while (i.hasMoreElements())
			{
				Object o = i.nextElement();
				// Entries may be ScriptModel instances or names looked up in the optimized model;
				// names that match nothing are warned about and dropped.
				ScriptModel sm = o instanceof ScriptModel ? (ScriptModel) o : optimizedModel.getScripts().getScript(o.toString());
				if (sm == null)
				{
					System.err.println("Warning: Cannot find script \"" + o + "\" to include for optimization!");
				}
				else
				{
					this.scripts.addElement(sm);
				}
			}
		}
		// Must run before the scripts are queried, because it replaces the collected scripts with
		// copies that live in the optimized model.
		filterScripts();

		// move init script to start and make it current
		optimizedModel.getScripts().moveInitFirst();
		optimizedModel.getScripts().setCurrentToInit();
		
		// make list of preserved objects
		if (preservedObjects == null)
		{
			this.preservedObjects = new Vector();
		}
		else
		{
			// Cloned so that collectLofts can append loft targets without changing the caller's
			// vector.
			this.preservedObjects = (Vector) preservedObjects.clone();
		}
		
		// prune unused material swaps
		pruneAllMaterials();

		// create hierarchy of removal nodes
		rootNode = new ReductionNode(this, optimizedModel.getObjects().getObject());

		// remove concealed and hidden nodes (unless exposed, or their alpha is acted upon)
		rootNode.pruneConcealed();

		// reduce high-resolution objects to fit budget
		rootNode.reduceToBudget(polygonBudget);

		// collect lofts into preservedObjects
		rootNode.collectLofts();
		
		// absorb unanimated nodes into their parents
		rootNode.absorbIntoParent();

		// weld each node's collected meshes
		rootNode.weldMeshes();

		// write results back to the user-space objects
		rootNode.writeBack();
		if (rootNode.object != null)
		{
			// writeBack gives the root node a new ObjectModel, which becomes the model's top-level
			// object.
			optimizedModel.getObjects().setObject(rootNode.object);
		}		
		optimizedModel.getObjects().setChildrenDirty();
		
		return optimizedModel;
	}
	
	// just for debugging
	private void dumpSceneHierarchy(MasterModel master)
	{
		SceneRuntime srt = master.getSceneRuntime();
		dumpObjects(srt.getObjects(), "");
	}
	private void dumpObjects(ObjectRuntime [] obj, String prefix)
	{
		if (obj == null) return;
		for (int i = 0; i < obj.length; i++)
		{
			System.err.println(prefix+obj[i].id+" "+obj[i]+" "+(obj[i].tris == null ? "nil" : ""+obj[i].tris.length));
			dumpObjects(obj[i].children, prefix+"  ");
		}		
	}
	
	private void filterScripts()
	{
		// With no script selection, the model keeps all its scripts and queries fall back to
		// sequences.
		if (scripts == null) return;
		
		Enumeration i;
		
		// clear master script list
	    optimizedModel.getScripts().getScript().removeAllElements();		

		// export requested scripts and re-import them through copy/paste functionality
	    Vector svec = new Vector();
    	// One buffer is reused for every script; reset clears the previous script's bytes.
    	ByteArrayOutputStream bostr = new ByteArrayOutputStream(2048);
    	i = scripts.elements();
    	while (i.hasMoreElements())
    	{
    		try
    		{
	    		ScriptModel script = (ScriptModel) i.nextElement();
		    	bostr.reset();
		        XMLOutputStream xostr = new XMLOutputStream(bostr);
				xostr.serialize(script);
				xostr.flush();
				// Each script is round-tripped through XML and read into the optimized model's
				// script container; a script that fails is printed and skipped.
				XMLInputStream xin = new XMLInputStream(new ByteArrayInputStream(bostr.toByteArray()), XMLInputStream.createDefaultReader(), optimizedModel.getScripts());
				xin.register(optimizedModel.getScripts(), ScriptModel.getFactory());
				xin.read();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	    optimizedModel.getScripts().setDirty();
	    // From here on, queries see the re-imported copies, not the objects passed to optimize.
	    scripts = optimizedModel.getScripts().getScript();		
	}

	// TODO: make sure init sequence does not disturb unused materials!!!
	private void pruneAllMaterials()
	{
		Enumeration e = optimizedModel.getMaterials().getMaterial().elements();
		while (e.hasMoreElements())
		{
			pruneMaterial((MaterialModel)e.nextElement());
		}
	}
	private void pruneMaterial(MaterialModel mat)
	{
		Vector toDelete = new Vector();
		Enumeration e = mat.getAlternateMaterials().elements();
		while (e.hasMoreElements())
		{
			MaterialModel alt = (MaterialModel) e.nextElement();
			// An alternate is deleted, and its swaps pruned from the sequences, when no considered
			// script or sequence swaps mat to it; unlike the other queries, init scripts count
			// here.
			if (!isMaterialSwapUsed(mat.getID(), alt.getID()))
			{
				toDelete.addElement(alt);
				optimizedModel.getSequences().pruneMaterialSwaps(mat.getID(), alt.getID());
			}
		}
		// Removal happens after the enumeration ends, so the vector is not modified while being
		// enumerated.
		mat.getAlternateMaterials().removeAll(toDelete);
		mat.setDirty();
		mat.getRuntime();
	}
	
	
	boolean isPreserved(String id)
	{
		return (preservedObjects != null) && preservedObjects.contains(id);
	}
	/**
	 * Like the other queries below, this checks every sequence when scripts is null, otherwise
	 * only scripts outside the init script.
	 */
	boolean isObjectExposed(String id)
	{
		Enumeration e;
		if (scripts == null)
		{
			e = optimizedModel.getSequences().getSequence().elements();
			while (e.hasMoreElements())
			{
				if (((SequenceModel)e.nextElement()).exposesObject(id)) return true;
			}
			return false;			
		}
		e = scripts.elements();
		while (e.hasMoreElements())
		{
			ScriptModel s = (ScriptModel) e.nextElement();
			if (!s.isInInitScript())
			{
				if (s.exposesObject(id)) return true;
			}
		}
		return false;
	}
	boolean isAlphaActedOn(String id)
	{
		Enumeration e;
		if (scripts == null)
		{
			e = optimizedModel.getSequences().getSequence().elements();
			while (e.hasMoreElements())
			{
				if (((SequenceModel)e.nextElement()).actsOnObjectAlpha(id)) return true;
			}
			return false;						
		}
		e = scripts.elements();
		while (e.hasMoreElements())
		{
			ScriptModel s = (ScriptModel) e.nextElement();
			if (!s.isInInitScript())
			{
				if (s.actsOnObjectAlpha(id, null)) return true;
			}
		}
		return false;		
	}
	boolean isObjectActedOn(String id, ObjectModel parent)
	{
		Enumeration e;
		if (scripts == null)
		{
			e = optimizedModel.getSequences().getSequence().elements();
			while (e.hasMoreElements())
			{
				SequenceModel s = ((SequenceModel)e.nextElement());
				// Sequences for which the parent is an alpha peer are ignored; with a null parent
				// any sequence acting on the object counts.
				if (s.actsOnObject(id) && ((parent == null) || !s.isAlphaPeer(parent.getID()))) return true;
			}
			return false;						
		}
		e = scripts.elements();
		while (e.hasMoreElements())
		{
			ScriptModel s = ((ScriptModel)e.nextElement());
			if (!s.isInInitScript())
			{
				if (s.actsOnObject(id, (parent == null) ? null : parent.getID())) return true;
			}
		}
		return false;		
	}
	private boolean isMaterialSwapUsed(String mat, String alt)
	{
		Enumeration e;
		if (scripts == null)
		{
			e = optimizedModel.getSequences().getSequence().elements();
			while (e.hasMoreElements())
			{
				SequenceModel s = ((SequenceModel)e.nextElement());
				if (s.hasSwapMaterial(mat, alt)) return true;
			}
			return false;						
		}
		e = scripts.elements();
		while (e.hasMoreElements())
		{
			ScriptModel s = ((ScriptModel)e.nextElement());
			if (s.hasSwapMaterial(mat, alt)) return true;
		}
		return false;
		
	}
	/**
	 * True when some considered sequence or script acts on id's alpha in a way that childID does
	 * not share as an alpha peer.
	 */
	boolean isAlphaNeededBy(String id, String childID)
	{
		Enumeration e;
		if (scripts == null)
		{
			e = optimizedModel.getSequences().getSequence().elements();
			while (e.hasMoreElements())
			{
				SequenceModel s = (SequenceModel) e.nextElement();
				if (s.actsOnObjectAlpha(id) && !s.isAlphaPeer(childID)) return true;
			}
			return false;
		}
		e = scripts.elements();
		while (e.hasMoreElements())
		{
			ScriptModel s = (ScriptModel) e.nextElement();
			if (!s.isInInitScript() && s.actsOnObjectAlpha(id, childID)) return true;
		}
		return false;	
	}
}
