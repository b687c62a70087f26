/*
 * WaypointModel holds one keyframe of a sequence: an optional id, description and position p, a
 * set of optional property models (position, pivot, orientation, alpha, filter material,
 * directional and ambient light) and a list of material swaps. Instances are built in several
 * ways: by the XML reader, whose constructor registers child factories so that nested elements
 * reach newChild; from runtime snapshots; or by blending two waypoints at a given p. Setters link
 * stored models back to this waypoint and call setDirty, which forwards the change to the parent.
 * serialize writes a waypoint element whose children always appear in the same order.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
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

/**
 * A waypoint's parent is set only by the XML constructor or by setParent, so waypoints built from
 * runtime or interpolation have no parent, and setDirty does nothing for them until one is
 * assigned.
 */
public final class WaypointModel
  implements XMLParent, XMLSerializable, Cloneable, Scaleable
{

  String id;
  /**
   * A null p means the waypoint has no position on the timeline; the float-taking constructor and
   * setP(float) turn NaN into null.
   */
  Float p;
  String desc;
  PositionModel position;
  PivotModel pivot;
  OrientationModel orientation;
  AlphaModel alpha;
  FilterMaterialModel filterMaterial;
  DirectionalLightModel directionalLight;
  AmbientLightModel ambientLight;
  /**
   * Holds only SwapMaterialModel elements, added by newChild, addSwapMaterial or the material-swap
   * constructor.
   */
  Vector swapMaterials = new Vector();

  // Cleared only by the material-swap constructor
  private transient boolean builtIn=true;

  // Parent Link

  XMLSerializable parent;

  // Constructor

  public WaypointModel() {
  }

  /**
   * Starts with one swap from target's ID to desired's ID and leaves p null; both materials must
   * be non-null because getID is called on each.
   */
  public WaypointModel(String id, String desc,
		       MaterialModel target, MaterialModel desired) {
    this.id = id;
    this.desc = desc;
    swapMaterials.addElement(new SwapMaterialModel(this, target.getID(), desired.getID()));
    builtIn = false;
  }

  public WaypointModel(String id, String desc,
		       float p,
		       AlphaModel a) {
    this.id = id;
    this.desc = desc;
    // Passing Float.NaN gives a waypoint whose getP() returns null.
    this.p =  Float.isNaN(p) ? null : new Float(p);
    this.alpha = a;
    if(alpha!=null)
	alpha.setParent(this);
  }

  /**
   * Attributes are read before the factories are registered, because nested elements are handed to
   * newChild only after registration. Under a SequenceModel parent, a non-empty id must come with
   * a desc, and at least one of p or id must be present.
   */
  public WaypointModel(XMLInputStream xstream, XMLAttributes xatt, Object parent) {
    this.parent = (XMLSerializable) parent;
    id=xatt.get("id", id);
    p = xatt.get("p", p);
    desc = xatt.get("desc", desc);
    xstream.register(this, PositionModel.getFactory());
    xstream.register(this, PivotModel.getFactory());
    xstream.register(this, OrientationModel.getFactory());
    xstream.register(this, AlphaModel.getFactory());
    xstream.register(this, SwapMaterialModel.getFactory());
    xstream.register(this, FilterMaterialModel.getFactory());
    xstream.register(this, AmbientLightModel.getFactory());
    xstream.register(this, DirectionalLightModel.getFactory());
    if(parent instanceof SequenceModel) {
	if(id!=null && !id.equals(""))
	  Validation.pairRequired("waypoint [id desc]",
				  id, desc);
	Validation.eitherRequired("waypoint p|id", p, id);
    }
  }

  /**
   * The fraction is interp = (p - a.p) / (b.p - a.p); for example, a.p=2, b.p=6 and p=3 give 0.25.
   * If either p is null or b.p is not greater than a.p, interp stays 0. p is not clamped, so p=8
   * gives 1.5. A property is built only when a has it, and b's matching model is passed even if it
   * is null.
   */
  public WaypointModel(WaypointModel a, WaypointModel b, float p) {
    id = null;
    this.p = new Float(p);
    desc = "";
    float interp = 0;
    if(a.p!=null && b.p!=null && b.p>a.p)
      interp = (p - a.p) / (b.p - a.p);
    if(a.position!=null) {
      position = new PositionModel(a.position, b.position, interp);
      position.setParent(this);
    }
    if(a.pivot!=null) {
      pivot = new PivotModel(a.pivot, b.pivot, interp);
      pivot.setParent(this);
    }
    if(a.orientation!=null) {
      orientation = new OrientationModel(a.orientation, b.orientation, interp);
      orientation.setParent(this);
    }
    if(a.alpha!=null) {
      alpha = new AlphaModel(a.alpha, b.alpha, interp);
      alpha.setParent(this);
    }
    if(a.filterMaterial!=null) {
      filterMaterial = new FilterMaterialModel(a.filterMaterial, b.filterMaterial, interp);
      filterMaterial.setParent(this);
    }
    // Swaps come from a alone, and no blend is made. The new Vector lets later adds and removes
    // leave a's list alone, but both lists still hold the same SwapMaterialModel objects.
    swapMaterials = new Vector(a.swapMaterials);
    if(a.directionalLight!=null) {
      directionalLight = new DirectionalLightModel(a.directionalLight, b.directionalLight, interp);
      directionalLight.setParent(this);
    }
    if(a.ambientLight!=null) {
      ambientLight = new AmbientLightModel(a.ambientLight, b.ambientLight, interp);
      ambientLight.setParent(this);
    }
  }

  /**
   * This builds a light-only waypoint: id and desc stay null and the light's parent link is not
   * set here.
   */
  public WaypointModel(DirectionalLightModel dl, float p) {
    this.p = new Float(p);
    directionalLight = dl;
  }

  public WaypointModel(AmbientLightModel al, float p) {
    this.p = new Float(p);
    ambientLight = al;
  }

  /**
   * Copies the sequence runtime's current id and p. NEGATIVE_INFINITY marks "no current p" and
   * becomes null.
   */
  public WaypointModel(SequenceRuntime rt) {
    id = rt.currentID;
    if(rt.currentP==Float.NEGATIVE_INFINITY)
      p = null;
    else
      p = new Float(rt.currentP);
    desc = "";
  }

  /**
   * The position, orientation and pivot components fall back to 0, and alpha falls back to 1, for
   * anything the runtime lacks. All four models are therefore non-null, while id, p and desc stay
   * null.
   */
  public WaypointModel(SceneRuntime rt) {
      position = new PositionModel(rt.havePos ? rt.posX : 0,
				   rt.havePos ? rt.posY : 0,
				   rt.havePos ? rt.posZ : 0);
      position.setParent(this);
      orientation = new OrientationModel(rt.haveOri ? rt.oriTh : 0,
					 rt.haveOri ? rt.oriPh : 0,
					 rt.haveOri ? rt.oriPs : 0);
      orientation.setParent(this);
      pivot = new PivotModel(rt.havePiv ? rt.pivX : 0,
			     rt.havePiv ? rt.pivY : 0,
			     rt.havePiv ? rt.pivZ : 0);
      pivot.setParent(this);
      alpha = new AlphaModel(rt.haveAlpha ? rt.alpha : 1);
      alpha.setParent(this);
  }

  // Copies w by interpolating it with itself at its own p
  public WaypointModel(WaypointModel w) {
    // With the same waypoint on both sides, b.p>a.p is false, so interp is 0 and each property is
    // copied from w. A null p becomes 0 in the copy, and id becomes null with desc set to "".
    this(w, w, w.p==null ? 0 : w.p.floatValue());
  }

  // Dirty

  public void setDirty() {
    // Mutators rely on this to mark the owning model as changed. It has no effect before setParent
    // or XML construction gives a parent.
    if(parent!=null)
      parent.setDirty();
  }

  // Parent

  public void setParent(XMLSerializable p) {
      this.parent = p;
  }

  public SequenceModel getSequenceParent() {
    // Returns null when the parent is any other kind of object or is unset.
    return parent instanceof SequenceModel ? (SequenceModel) parent : null;
  }

  // Public Methods

  public String              getID()                { return id;              }
  public Float               getP()                 { return p;               }
  /**
   * Returns the id when desc is null, so a waypoint without a description still shows its id.
   */
  public String              getDesc()              { return desc != null ? desc :
                                                                   id;                }
  public PositionModel       getPosition()          { return position;        }
  public PivotModel          getPivot()             { return pivot;           }
  public OrientationModel    getOrientation()       { return orientation;     }
  public AlphaModel          getAlpha()             { return alpha;           }
  public FilterMaterialModel getFilterMaterial()    { return filterMaterial;  }
  /**
   * Returns the live list. Edits made through it skip setDirty, and removeSwapMaterial replaces
   * the list, so a reference held from before that call goes stale.
   */
  public Vector              getSwapMaterial()      { return swapMaterials;   }
  public DirectionalLightModel getDirectionalLight(){ return directionalLight;    }
  public AmbientLightModel   getAmbientLight()      { return ambientLight;    }

  public boolean isBuiltIn() { return builtIn; }

  /**
   * Scans in insertion order and stops at the first swap whose matches() accepts the pair.
   */
  public boolean hasSwapMaterial(String mat, String swap) {
    Enumeration i = swapMaterials.elements();
    while(i.hasMoreElements()) {
      SwapMaterialModel s = (SwapMaterialModel) i.nextElement();
      if(s.matches(mat, swap))
        return true;
    }
    return false;
  }

  public void setFilterMaterial(FilterMaterialModel fm) {
    filterMaterial = fm;
    if(fm!=null)
      fm.setParent(this);
    setDirty();
  }

  public void addSwapMaterial(String material, String swap) {
    // An existing pair is skipped without marking the model dirty, which keeps the list free of
    // duplicates.
    if(!hasSwapMaterial(material, swap)) {
      swapMaterials.addElement(new SwapMaterialModel(this, material, swap));
      setDirty();
    }
  }

  public void removeSwapMaterial(String mat, String swap) {
    // Builds a new list of the survivors instead of deleting during enumeration. The model is
    // marked dirty even when nothing matched.
    Vector toKeep = new Vector();
    Enumeration i = swapMaterials.elements();
    while(i.hasMoreElements()) {
      SwapMaterialModel s = (SwapMaterialModel) i.nextElement();
      if(!s.matches(mat,swap))
        toKeep.addElement(s);
    }
    swapMaterials = toKeep;
    setDirty();
  }

  /**
   * Moves the object-level alpha into a new filter material built over materialList. Nothing
   * happens if there is no alpha or if a filter material already exists, so the existing one is
   * never overwritten.
   */
  public void convertObjectFadeToMaterialFade(Vector materialList) {
    if(alpha==null) return;
    if(filterMaterial!=null) return;
    filterMaterial = new FilterMaterialModel(this, materialList, alpha);
    alpha=null;
    setDirty();
  }

  /**
   * True only when alpha is set and every other property is absent, counting swaps. A waypoint
   * with nothing set returns false.
   */
  public boolean onlyTouchesAlpha() {
    if(alpha==null)
      return false;
    return
      position==null &&
      pivot==null &&
      orientation==null &&
      filterMaterial==null &&
      directionalLight==null &&
      ambientLight==null &&
      swapMaterials.size()==0;
  }

  // Setters

  public void setP(float newp) {
    setP(Float.isNaN(newp) ? null : new Float(newp));
  }

  public void setP(Float newp) {
    // Marks dirty only on a real change, compared with Float.equals: setting 1.5 when p is already
    // 1.5 does nothing, while setting null over a value clears it.
    if (p==null && newp!=null || p!=null && !p.equals(newp)) {
      p=newp;
      setDirty();
    }
  }

  public void setDesc(String desc) {
    // A null-safe comparison, so assigning the same text or null twice does not mark the model
    // dirty.
    if (this.desc==null && desc!=null || this.desc!=null && desc==null || this.desc!=null && !this.desc.equals(desc)) {
      this.desc=desc;
      setDirty();
    }
  }

  public void setID(String newID) {
      // Unlike setP and setDesc, this marks dirty even when the id does not change.
      id = newID;
      setDirty();
  }

  public void setPosition(PositionModel o) {
    position = o;
    // The argument must be non-null because setParent is called on it; the same holds for the
    // three setters below.
    o.setParent(this);
    setDirty();
  }

  public void setPivot(PivotModel o) {
    pivot = o;
    o.setParent(this);
    setDirty();
  }

  public void setOrientation(OrientationModel o) {
    orientation = o;
    o.setParent(this);
    setDirty();
  }

  public void setAlpha(AlphaModel o) {
    alpha = o;
    o.setParent(this);
    setDirty();
  }

  // Implements Scaleable

  public void scale(float factor) {
    // Only the positional models take the factor; orientation, alpha and lights keep their values.
    MasterModel.scale(position, factor);
    MasterModel.scale(pivot, factor);
  }

  // Public Methods

  public float getMetric() {
    // The result is the sum of the squared position and orientation components plus the raw alpha
    // values. For example, position (1,2,2) with alpha 0.5 gives 1+4+4+0.5 = 9.5.
    float sum=0;
    if(position!=null)
      sum += position.getX()*position.getX() +
             position.getY()*position.getY() +
             position.getZ()*position.getZ();
    if(orientation!=null)
      sum += orientation.getTheta()*orientation.getTheta() +
             orientation.getPhi()*orientation.getPhi() +
	     orientation.getPsi()*orientation.getPsi();
    if(alpha!=null)
      sum += alpha.getValue();
    if(filterMaterial!=null && filterMaterial.getAlpha()!=null)
      sum += filterMaterial.getAlpha().getValue();
    return sum;
  }

  public boolean sameState(WaypointModel w) {
     // A property absent on both sides counts as unchanged; present on one side only counts as
     // changed. Otherwise equals decides.
     boolean posChanged =
       (position==null) != (w.position==null) ||
       (position!=null && !position.equals(w.position));

     boolean pivotChanged =
       (pivot == null) != (w.pivot == null) ||
       (pivot != null && !pivot.equals(w.pivot));

     boolean oriChanged =
       (orientation == null) != (w.orientation == null) ||
       (orientation != null && !orientation.equals(w.orientation));

     boolean alphaChanged =
       (alpha==null) != (w.alpha==null) ||
       (alpha!=null && !alpha.equals(w.alpha));

     // Filter materials, lights and swaps count as changed whenever either side has one
     boolean filterMaterialChanged =
         (filterMaterial != null || w.filterMaterial != null);

     boolean dirLightChanged =
       (directionalLight != null || w.directionalLight != null);

     boolean ambientLightChanged =
       (ambientLight != null || w.ambientLight != null);

     boolean swapMaterialsChanged = ((swapMaterials.size() > 0) ||
                                      (w.swapMaterials.size() > 0));

     // The two states match only when no category is flagged, so any filter material, light or
     // swap on either side makes them differ.
     if(posChanged ||
        pivotChanged ||
        oriChanged ||
        alphaChanged ||
        filterMaterialChanged ||
        dirLightChanged ||
        ambientLightChanged ||
        swapMaterialsChanged)
       return false;
     else
       return true;
  }

  // Reports whether both waypoints set any of the same properties or
  // swap the same material
  public boolean testOverlap(WaypointModel w) {
    if(
      (position!=null && w.position!=null) ||
      (pivot!=null && w.pivot!=null) ||
      (orientation!=null && w.orientation!=null) ||
      (alpha!=null && w.alpha!=null))
      return true;

   // Filter materials on both sides count only if their own testOverlap says they overlap.
   if(this.filterMaterial!=null && w.filterMaterial!=null)
     if(this.filterMaterial.testOverlap(w.filterMaterial))
       return true;

   Enumeration i = swapMaterials.elements();
    while(i.hasMoreElements()) {
      SwapMaterialModel si = (SwapMaterialModel) i.nextElement();
      Enumeration j = w.swapMaterials.elements();
      while(j.hasMoreElements()) {
        SwapMaterialModel sj = (SwapMaterialModel) j.nextElement();
        // Swaps are compared by source material alone, so two swaps of the same material to
        // different targets still overlap.
        if(si.getMaterial().equals(sj.getMaterial()))
          return true;
      }
    }
    return false;
  }

  // Reports whether the filter material or any swap material acts on mat
  public boolean actsOnMaterial(String mat) {
    if(filterMaterial!=null)
      if(filterMaterial.actsOnMaterial(mat))
        return true;
    Enumeration i = swapMaterials.elements();
    while(i.hasMoreElements()) {
      SwapMaterialModel s = (SwapMaterialModel) i.nextElement();
      if(s.actsOnMaterial(mat))
        return true;
    }
    return false;
  }

  // Public -- Serialization-Related

    public void serializeContents(XMLOutputStream xstream)
      throws IOException
     {
    // Children are written in this fixed order. The light models come last, in the reverse of the
    // order in which the constructor registers their factories.
    xstream.serialize(position);
    xstream.serialize(pivot);
    xstream.serialize(orientation);
    xstream.serialize(alpha);
    xstream.serialize(filterMaterial);
    xstream.serialize(swapMaterials);
    xstream.serialize(ambientLight);
    xstream.serialize(directionalLight);
  }

  // Implements XMLSerializable

  public void serialize(XMLOutputStream xstream)
    throws IOException
  {
    // Attributes are given as name-value pairs, in the order id, p, desc.
    xstream.openElement("waypoint",
			new Object[] {
			  "id", id,
			  "p", p,
			  "desc", desc
			});
    serializeContents(xstream);
    xstream.closeElement();
  }

  // Implements XMLParent

  public void newChild(Object obj) {
      // Each single-valued child goes through Validation.assignOnce together with the field's
      // current value, and its result is stored. Swap materials simply accumulate, and any other
      // type is passed to Validation.unexpectedChild.
      if(obj instanceof PositionModel)
	position = (PositionModel) Validation.assignOnce("waypoint position", position, obj);
      else if(obj instanceof PivotModel)
	pivot = (PivotModel) Validation.assignOnce("waypoint pivot", pivot, obj);
      else if(obj instanceof OrientationModel)
	orientation = (OrientationModel) Validation.assignOnce("waypoint orientation", orientation, obj);
      else if(obj instanceof AlphaModel)
	alpha = (AlphaModel) Validation.assignOnce("waypoint alpha", alpha, obj);
      else if(obj instanceof FilterMaterialModel)
	filterMaterial = (FilterMaterialModel) Validation.assignOnce("waypoint filter-material", filterMaterial, obj);
      else if(obj instanceof SwapMaterialModel)
	swapMaterials.addElement(obj);
      else if(obj instanceof AmbientLightModel)
	ambientLight = (AmbientLightModel) Validation.assignOnce("waypoint ambient-light", ambientLight, obj);
      else if(obj instanceof DirectionalLightModel)
	directionalLight = (DirectionalLightModel) Validation.assignOnce("waypoint directional-light", directionalLight, obj);
      else
	Validation.unexpectedChild("waypoint", obj);
  }

  // Public Static Methods

  public static XMLFactory getFactory() {
    // The Class object is looked up on the first call and kept in the static field, so later calls
    // reuse it.
    return new DefaultXMLFactory("waypoint", waypointModelClass==null ? waypointModelClass=lookupClass("com.brivorio.master.model.WaypointModel") : waypointModelClass);
  }

  // Class Lookup

  static Class waypointModelClass;

  static Class lookupClass(String name) {
    try {
        return Class.forName(name);
    }
    catch(ClassNotFoundException cnfe) {
        // Rethrows the checked lookup failure as an Error, with the original exception kept as its
        // cause.
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }
}
