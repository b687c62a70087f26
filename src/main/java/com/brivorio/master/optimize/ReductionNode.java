/*
 * Mirrors the ObjectModel tree for MasterOptimizer: the root node has no object and holds the
 * top-level objects, while an object's LOD object becomes an extra child flagged isLod.
 * MasterOptimizer.optimize walks the tree in a fixed order of passes, each recursing over
 * children. pendingMeshes carries meshes handed up from absorbed children until weldMeshes merges
 * them into one mesh. writeBack then pushes meshes and the pruned child lists into the
 * ObjectModels. Every script or sequence query goes through owner.
 */
package com.brivorio.master.optimize;

import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.LODModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.MatMath;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a node in the reduction tree.
 */
class ReductionNode
{
	ReductionNode parent;
	ObjectModel object;
	boolean isLod;
	boolean hasLodChild;
	/**
	 * Set by pruneConcealed when an LOD child is both acted on and preserved; such a node is never
	 * chosen for budget reduction.
	 */
	boolean lodAnimated;
	MeshModel mesh;
	boolean removed;
	/**
	 * Index into the LOD mesh list, starting at its last entry; each reduction moves it one step
	 * toward 0.
	 */
	int lodLevel;
	Vector children;
	Vector pendingMeshes;
	private final MasterOptimizer owner;

	ReductionNode(MasterOptimizer owner, Vector roots)
	{
		this.owner = owner;
		children = new Vector();
		pendingMeshes = new Vector();
		addChildren(roots);
	}

	ReductionNode(MasterOptimizer owner, ReductionNode parent, ObjectModel object, boolean isLOD)
	{
		this.owner = owner;
		children = new Vector();
		pendingMeshes = new Vector();
		this.parent = parent;
		this.object = object;
		this.isLod = isLOD;
		// Ordinary children are built first, so an LOD child is always appended after them.
		addChildren(object.getObject());
		mesh = object.getMesh();
		LODModel l = object.getLOD();
		if (l != null)
		{
			ObjectModel o = l.getObject();
			if (o != null)
			{
				children.addElement(new ReductionNode(owner, this, o, true));
				hasLodChild = true;
			}
			if (!hasLodChild)
			{
				Vector meshes = l.getMesh();
				// With no LOD object, the last LOD mesh replaces the object's own mesh; an empty
				// list keeps the object's mesh with lodLevel 0.
				if (!meshes.isEmpty())
				{
					lodLevel = meshes.size() - 1;
					mesh = (MeshModel) meshes.elementAt(lodLevel);
				}
			}
		}
	}
	
	void addChildren(Vector kids)
	{
		Enumeration i = kids.elements();
		while (i.hasMoreElements())
		{
			children.addElement(new ReductionNode(owner, this, (ObjectModel) i.nextElement(), false));
		}
	}
	
	/**
	 * Post-order: children are processed before their own removal test, and removed nodes stay in
	 * the tree with a null mesh.
	 */
	void pruneConcealed()
	{
		Enumeration i = children.elements();
		while (i.hasMoreElements())
		{
			ReductionNode o = (ReductionNode) i.nextElement();
			o.pruneConcealed();
			if ((o.object.getConcealed() && !owner.isObjectExposed(o.object.getID())) ||
				(o.object.isHidden() && !owner.isAlphaActedOn(o.object.getAlphaID())))
			{
				System.err.println("Optimizer: Removing mesh and sequences of concealed/hidden object "+o.getName());
				owner.optimizedModel.getSequences().pruneObjectSequences(o.object.getID());
				o.mesh = null;
				o.removed = true;
			}			
		}		
		
		if (hasLodChild)
		{
			lodAnimated = false;
			i = children.elements();
			while (i.hasMoreElements())
			{
				ReductionNode o = (ReductionNode) i.nextElement();
				if (o.removed) continue;
				if (o.isLod && owner.isObjectActedOn(o.object.getID(), object))
				{
					if (owner.isPreserved(o.object.getID()))
					{
						lodAnimated = true;
						break;
					}
				}				
			}
		}
	}

	void reduceToBudget(int polygonBudget)
	{
		// The root itself has no mesh, so only the children's polygons count.
		int used = 0;
		Enumeration i = children.elements();
		while (i.hasMoreElements()) used += ((ReductionNode)i.nextElement()).countPolygons();
		// Each round applies the single best reduction found in the whole subtree and stops early
		// when nothing can be reduced. Example: 1200 used against a budget of 1000 keeps looping
		// until a round saves enough or no candidate remains.
		while (used > polygonBudget)
		{
			owner.bestRatio = 0;
			owner.bestNode = null;
			findBestReduction();
			if (owner.bestNode == null) return;
			used -= owner.bestNode.applyReduction();
		}
	}	
	
	int countPolygons()
	{
		int used = 0;
		if (mesh != null)
		{
			used += mesh.getPolyCount();
		}
		Enumeration i = children.elements();
		while (i.hasMoreElements())
		{
			used += ((ReductionNode)i.nextElement()).countPolygons();
		}
		return used;
	}
	
	void findBestReduction()
	{
		Enumeration i = children.elements();
		while (i.hasMoreElements()) ((ReductionNode)i.nextElement()).findBestReduction();
		// Children are searched first, so on equal ratios the deeper node found earlier keeps the
		// slot.
		if (lodAnimated || (object == null)) return;
		int curPolys = 0, newPolys = 0;
		if (hasLodChild && !removed)
		{
			// For a node with LOD children, replacing them with the last LOD mesh is rated.
			// Example: LOD children totalling 500 polygons against a 200-polygon last mesh gives
			// 0.4.
			newPolys = ((MeshModel) object.getLOD().getMesh().lastElement()).getPolyCount();
			i = children.elements();
			while (i.hasMoreElements())
			{
				ReductionNode o = (ReductionNode) i.nextElement();
				if (o.isLod)
				{
					curPolys += o.countPolygons();
				}
			}			
		}
		else if (!removed)
		{
			LODModel l = object.getLOD();
			if (l != null)
			{
				// At level 0 there is no lower index to step to. Example: levels 2 and 1 with 800
				// and 600 polygons give 600/800 = 0.75.
				if (lodLevel == 0) return;
				curPolys = ((MeshModel) l.getMesh().elementAt(lodLevel)).getPolyCount();
				newPolys = ((MeshModel) l.getMesh().elementAt(lodLevel-1)).getPolyCount();
			}
			else
			{
				return;
			}
		}
		else
		{
			return;
		}
		// Zero current polygons is skipped to avoid dividing by zero; since bestRatio starts at 0,
		// a reduction to 0 polygons is never chosen.
		if (curPolys > 0)
		{
			float rat = ((float) newPolys) / curPolys;
			if (rat > owner.bestRatio)
			{
				owner.bestRatio = rat;
				owner.bestNode = this;
			}
		}
	}
	
	/**
	 * Returns the polygons saved, which reduceToBudget subtracts from its running total.
	 */
	int applyReduction()
	{
		if (removed) return 0;
		int saved = 0;
		if (hasLodChild)
		{
			Vector toDelete = new Vector();
			Enumeration i = children.elements();
			while (i.hasMoreElements())
			{
				ReductionNode o = (ReductionNode) i.nextElement();
				if (o.isLod)
				{
					saved += o.countPolygons();
					toDelete.addElement(o);
				}
			}
			// The LOD children are dropped in favour of the last LOD mesh, so saved is their
			// polygons minus that mesh's count.
			children.removeAll(toDelete);
			hasLodChild = false;
			Vector m = object.getLOD().getMesh();
			lodLevel = m.size() - 1;
			mesh = (MeshModel) m.elementAt(lodLevel);
			saved -= mesh.getPolyCount();
		}
		else
		{
			saved += mesh.getPolyCount();
			// Steps one level down the LOD list. Example: lodLevel 2 with 800 polygons moving to a
			// 600-polygon mesh saves 200.
			mesh = (MeshModel) object.getLOD().getMesh().elementAt(--lodLevel);
			saved -= mesh.getPolyCount();
		}
		return saved;		
	}
	
	/**
	 * Refuses if this node's alpha matters to the child, or if either mesh is a loft. Otherwise
	 * the incoming mesh must match the face-table stride of this node's mesh or, failing that, its
	 * first pending mesh; an empty node accepts anything.
	 */
	boolean canAcceptMesh(MeshModel m, String pubmID)
	{
		if ((object != null) && owner.isAlphaNeededBy(object.getPublicObject().getID(), pubmID)) return false;
		if (((mesh != null) && (mesh instanceof EllipticalHermiteLoftModel)) || (m instanceof EllipticalHermiteLoftModel)) return false;
		MeshModel myMesh = mesh;
		if ((myMesh == null) && !pendingMeshes.isEmpty())
		{
			myMesh = (MeshModel) pendingMeshes.firstElement();
		}
		if (myMesh == null) return true;
		return myMesh.getFaces().getFaceTableStride() == m.getFaces().getFaceTableStride();
	}
	
	void collectLofts()
	{
		if ((mesh != null) && (mesh instanceof EllipticalHermiteLoftModel))
		{
			// Loft targets are preserved so that absorbIntoParent leaves them in place.
			owner.preservedObjects.addElement(((EllipticalHermiteLoftModel)mesh).getTarget());
		}
		Enumeration i = children.elements();
		while (i.hasMoreElements()) ((ReductionNode)i.nextElement()).collectLofts();
	}

	/**
	 * Returns true when this node was removed; the caller then splices this node's children into
	 * its own list. Children are handled first, so absorption cascades upward.
	 */
	boolean absorbIntoParent()
	{
		Vector toDelete = new Vector();
		Vector toAdd = new Vector();
		boolean childrenAreAnimated = false;		
		
		// first do children
		Enumeration i = children.elements();
		while (i.hasMoreElements())
		{
			ReductionNode o = (ReductionNode) i.nextElement();
			if (o.absorbIntoParent())
			{
				toAdd.addAll(o.children);
				toDelete.addElement(o);
			}
			else if (owner.isObjectActedOn(o.object.getID(), object) || owner.isPreserved(o.object.getID()))
			{
				childrenAreAnimated = true;
			}
		}		
		children.removeAll(toDelete);
		children.addAll(toAdd);
		
		// see if object can be pruned
		if ((object != null) && !owner.isObjectActedOn(object.getID(), parent.object) && !owner.isPreserved(object.getID()) && (object.getBillboard() == ObjectModel.BILLBOARD_NONE) && object.getCastShadow())
		{
			boolean parentWillAcceptMeshes = true;
			if (mesh != null) parentWillAcceptMeshes = parent.canAcceptMesh(mesh, object.getPublicObject().getID());
			if (parentWillAcceptMeshes) // test effective alpha
			{
				// Meshes are only handed up when the object's effective alpha is exactly 1.
				parentWillAcceptMeshes = owner.optimizedModel.getObjects().getRuntime(object).getEffectiveAlpha() == 1;
			}
			Enumeration m = pendingMeshes.elements();
			while (parentWillAcceptMeshes && m.hasMoreElements())
			{
				MeshModel mm = (MeshModel) m.nextElement();
				parentWillAcceptMeshes = parent.canAcceptMesh(mm, object.getPublicObject().getID());
			}
			if (parentWillAcceptMeshes) // accept self and pending meshes, and prune sequences
			{
				owner.optimizedModel.getSequences().pruneObjectSequences(object.getID());
				float [] xform = owner.optimizedModel.getObjects().getRuntime(object).getCurrentLocal4x3();
				if (mesh != null)
				{
					float [] v = mesh.getVerts().getVertexTable();
					for (int i1 = 0; i1 < v.length; i1 += 3)
					{
						// Each xyz triple is rewritten in place by the local 4x3 transform, moving
						// the vertices into the parent's coordinate system.
						MatMath.matMul(v[i1], v[i1+1], v[i1+2], xform, v, i1);
					}
					parent.pendingMeshes.addElement(mesh);
					mesh = null;
				}
				if (pendingMeshes.size() > 0)
				{
					Enumeration m1 = pendingMeshes.elements();
					while (m1.hasMoreElements())
					{
						MeshModel subMesh = (MeshModel) m1.nextElement();
						float [] v = subMesh.getVerts().getVertexTable();
						for (int i1 = 0; i1 < v.length; i1 += 3)
						{
							MatMath.matMul(v[i1], v[i1+1], v[i1+2], xform, v, i1);
						}
						parent.pendingMeshes.addElement(subMesh);						
					}
					pendingMeshes.removeAllElements();
				}
			}
			// A node whose meshes could not be handed up keeps its mesh and so falls through to
			// return false.
			if ((mesh == null) && (pendingMeshes.size() <= 0))
			{
				if (!childrenAreAnimated)
				{
					System.err.println("Optimizer: Removing object "+object.getID()+" from heirarchy");
					owner.optimizedModel.getSequences().pruneObjectSequences(object.getID());
					float [] xform = owner.optimizedModel.getObjects().getRuntime(object).getCurrentLocal4x3();
					i = children.elements();
					while (i.hasMoreElements())
					{
						((ReductionNode) i.nextElement()).object.inPlaceTransform(xform, false);
					}					
					return true;
				}				
				return false;
			}
		}
		return false;
	
	}
	
	String getName()
	{
		return (object == null) ? "Scene Root" : object.getID();
	}
	
	void weldMeshes()
	{
		Enumeration i = children.elements();
		while (i.hasMoreElements()) ((ReductionNode) i.nextElement()).weldMeshes();
		// Post-order: the node's own non-loft mesh joins the meshes handed up from children, and
		// all are welded into a single mesh.
		if (mesh != null && !(mesh instanceof EllipticalHermiteLoftModel))
		{
			pendingMeshes.addElement(mesh);
			mesh = null;
		}
		if (pendingMeshes.isEmpty()) return;
		mesh = owner.welder.weld(pendingMeshes, false, getName());
	}
	
	void writeBack()
	{
		if (object == null)
		{
			// The root has no object, so one is created to hold the top-level children.
			object = new ObjectModel(owner.optimizedModel.getObjects());
		}
		if (object != null)
		{
			if (mesh != null)
			{
				mesh.setParent(object);
			}
			// LOD data is cleared because reduction has already picked a single mesh.
			object.setLOD(null);
			object.setMesh(mesh);
			Vector v = new Vector();
			Enumeration i = children.elements();
			while (i.hasMoreElements())
			{
				v.addElement(((ReductionNode) i.nextElement()).object);
			}
			object.setObject(v);
		}
		Enumeration i = children.elements();
		while (i.hasMoreElements()) ((ReductionNode) i.nextElement()).writeBack();
	}
	
	public String toString()
	{
		return (object == null) ? "---null---" : object.getID();
	}
}
