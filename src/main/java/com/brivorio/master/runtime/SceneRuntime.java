/*
 * Holds a scene's pose, variables, scripts, objects, lights and materials, and turns the object
 * tree into flat, interleaved render buffers. newGeometryBuffer flattens the object hierarchy so
 * that each parent precedes its children, records each object's position as its index, and sizes
 * the vertex stride from the materials' texture counts. updateGeometryBuffer uses those indices to
 * chain world transforms from parent to child. It writes world-space positions, normals and UVs,
 * shadow casters first, and tags each triangle with an object/material entry. The scene matrix is
 * cached and dropped by the pose setters, and state-change notices fan out to registered
 * listeners.
 */
package com.brivorio.master.runtime;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
// Holds a scene's scripts, objects, lights and materials, plus an optional
// position, orientation, pivot and alpha. The resulting scene matrix is
// cached and rebuilt after the position, orientation or pivot change.
*/
public final class SceneRuntime implements CurrentStateChangeListener
{
  public static final float DEG_TO_RAD = 0.017453292f;

  /**
   * Each have-flag is turned on only by a nonzero value and then stays on through later zero
   * values until a NaN clears it; for example, setPosition(0,0,0) on a fresh scene leaves havePos
   * false, while setPosition(1,0,0) followed by setPosition(0,0,0) leaves it true with zeros.
   */
  public boolean havePos; public float posX, posY, posZ;
  public boolean haveOri; public float oriTh, oriPh, oriPs;
  public boolean havePiv; public float pivX, pivY, pivZ;
  public boolean haveAlpha; public float alpha;

  /**
  // An application can use this field to attach its own interpretation of
  // a scene object.
  */
  public Object userData;

  /**
   * variableNames is kept, so a later resetVariables writes "" into the new dictionary under every
   * name set before the swap.
   */
  public void setDictionary(Dictionary dictionary) { this.variables = dictionary; }
  private Dictionary variables = new Hashtable();

  /**
  // Names of every variable set so far; resetVariables clears them.
  */
  private Hashtable variableNames = new Hashtable();

  /**
   * Holds no duplicates, because addCurrentStateChangeListener removes a listener before appending
   * it.
   */
  private Vector stateListeners = new Vector();

  /**
   * Read as three rows of four, with the translation in elements 3, 7 and 11; null means it must
   * be rebuilt.
   */
  private float[] cachedScene4x3;
  private ScriptRuntime initScript;
  private ScriptRuntime[] scripts;
  private ObjectRuntime[] objects;
  private LightRuntime[] lights;
  private MaterialRuntime[] materials;

  /**
   * Scripts, objects and materials are reset before their arrays are dropped. The variable, name
   * and listener collections are replaced rather than cleared, so a dictionary passed to
   * setDictionary keeps its contents. Pose fields and the cached matrix are left as they are.
   */
  public final void uninit() {
    if (scripts != null) {
      for (int i = 0; i < scripts.length; i++) scripts[i].reset();
    }
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) objects[i].clearReferences();
    }
    if (materials != null) {
      for (int i = 0; i < materials.length; i++) materials[i].reset();
    }
    this.initScript = null;
    this.scripts = null;
    this.objects = null;
    this.lights = null;
    this.materials = null;
    this.variables = new Hashtable();
    this.variableNames = new Hashtable();
    this.stateListeners = new Vector();
    this.userData = null;
  }

  public final void initScripts(ScriptRuntime[] scripts, ScriptRuntime initScript) {
    this.scripts = scripts;
    this.initScript = initScript;
  }

  public final void initObjects(ObjectRuntime[] objects, MaterialRuntime[] materials) {
    // Listeners are told only on a re-initialisation, when objects were already present, and the
    // new array is passed as the source.
    boolean doStateChange = this.objects != null;
    this.objects = objects;
    this.materials = materials;
    // Triangles name their material by position in this array (see updateGeometryBuffer), so index
    // has to match that position.
    for (int i = 0; i < materials.length; i++) materials[i].index = i;
    if (doStateChange) currentStateChanged(objects);
  }

  public final void initLights(LightRuntime[] lights) {
    this.lights = lights;
  }

  /**
  // A NaN x clears the position.
  */
  public final void setPosition(float x, float y, float z) {
    if (Float.isNaN(x)) { havePos = false; }
    else {
      havePos |= x != 0 || y != 0 || z != 0;
      posX = x; posY = y; posZ = z;
    }
    // Any pose change drops the cached matrix so that getCurrent4x3 rebuilds it on the next call.
    cachedScene4x3 = null;
  }

  /**
  // A NaN th clears the orientation.
  */
  public final void setOrientation(float th, float ph, float ps) {
    if (Float.isNaN(th)) { haveOri = false; }
    else {
      haveOri |= th != 0 || ph != 0 || ps != 0;
      oriTh = th; oriPh = ph; oriPs = ps;
    }
    cachedScene4x3 = null;
  }

  /**
  // A NaN x clears the pivot.
  */
  public final void setPivot(float x, float y, float z) {
    if (Float.isNaN(x)) { havePiv = false; }
    else {
      havePiv |= x != 0 || y != 0 || z != 0;
      pivX = x; pivY = y; pivZ = z;
    }
    cachedScene4x3 = null;
  }

  /**
  // A NaN alpha clears it.
  */
  public final void setAlpha(float a) {
    if (Float.isNaN(a)) { haveAlpha = false; }
    else {
      // Alpha plays no part in the scene matrix, so the cache is left alone.
      haveAlpha |= a != 1;
      this.alpha = a;
    }
  }

  public final ScriptRuntime getInitScript() { return this.initScript; }

  public final ScriptRuntime[] getScripts() { return this.scripts; }

  public final ObjectRuntime[] getObjects() { return this.objects; }

  public final MaterialRuntime[] getMaterials() { return this.materials; }

  public LightRuntime[] getLights() { return this.lights; }

  /**
  // A null value removes the variable.
  */
  public void setVariable(String var, Object val) {
    // Removing the value leaves its name in variableNames, so resetVariables later puts it back as
    // "".
    if (val == null) variables.remove(var);
    else {
      variables.put(var, val);
      variableNames.put(var, var);
    }
  }

  /**
  // Returns "" for an unset variable.
  */
  public String getVariable(String var) {
    // A value that is not a String makes this cast throw ClassCastException.
    String s = (String)variables.get(var);
    return s == null ? "" : s;
  }

  public void setCurrentToInit() {
    if (initScript != null) {
      initScript.jumpCurrent(initScript.getDuration());
    }
  }

  /**
  // Sets every known variable to "" when the given script is the init script.
  */
  void resetVariables(ScriptRuntime which) {
    // The check is by identity, so only the exact init script instance clears variables; names are
    // kept with "" rather than removed.
    if (which == initScript) {
      for (Enumeration names = variableNames.keys(); names.hasMoreElements();) {
        variables.put((String)names.nextElement(), "");
      }
    }
  }

  /**
  // getInitID refers to the ID of the init script.
  */
  public String getInitID() {
    if (initScript != null) return initScript.id;
    return null;
  }

  public float[] getCurrentMinMax() { return getCurrentMinMax(false); }

  public float[] getCurrentMinMax(boolean omitHidden) {
    final float Inf = Float.POSITIVE_INFINITY;
    // Min starts at +infinity and max at -infinity, so the first point replaces both; with no
    // objects the box comes back inverted.
    float[] minmax = new float[] { Inf, Inf, Inf, -Inf, -Inf, -Inf };

    if (objects == null) return minmax;
    float[] xform = getCurrent4x3();
    for (int i = 0; i < objects.length; i++) {
      objects[i].getCurrentMinMax(xform, minmax, true, omitHidden);
    }
    return minmax;
  }

  public float[] getCurrent4x3() {
    if (cachedScene4x3 == null) {
      cachedScene4x3 = MatMath.to4x3(
              havePos, posX, posY, posZ,
              haveOri, oriTh, oriPh, oriPs,
              havePiv, pivX, pivY, pivZ);
    }
    return cachedScene4x3;
  }

  /**
  // Returns the object/material entry for this object and material, adding
  // one (and growing the arrays) if the material has none for this object.
  */
  private int addOmEntry(int objIdx, MaterialRuntime m, GeometryBuffer g)
  {
    // spareC and spareD remember the last object index and entry for each material, so consecutive
    // triangles of the same object and material reuse one entry. updateGeometryBuffer sets spareC
    // to -1 first, so a stale value never matches object 0.
    if (m.spareC == objIdx) return m.spareD;

    m.spareC = objIdx;
    int omIndex = m.spareD = omCount++;
    if (omIndex >= g.omObj.length) {
      int oldLen = g.omObj.length;
      // Growth example: a length of 0 becomes 1280, and a length of 1280 becomes (1280 + 1024) * 5
      // / 4 = 2880.
      int newLen = (oldLen + 1024) * 5 / 4;

      ObjectRuntime[] newObjs = new ObjectRuntime[newLen];
      System.arraycopy(g.omObj, 0, newObjs, 0, oldLen);
      g.omObj = newObjs;

      MaterialRuntime[] newMats = new MaterialRuntime[newLen];
      System.arraycopy(g.omMat, 0, newMats, 0, oldLen);
      g.omMat = newMats;
    }
    g.omObj[omIndex] = g.obj[objIdx];
    g.omMat[omIndex] = m;

    return omIndex;
  }

  private int omCount;

  /**
  // Returns the index of an existing entry whose object and material render
  // the same way, or -1 upon a miss.
  */
  private int findMatchingOmEntry(int objIdx, MaterialRuntime m0,
          GeometryBuffer g)
  {
    // A material with a filter never shares an entry.
    if (m0.filter != null) return -1;
    ObjectRuntime obj0 = g.obj[objIdx];
    float obj0alpha = obj0.getEffectiveAlpha();
    for (int j = 0; j < omCount; j++) {
      ObjectRuntime obj1 = g.omObj[j];
      if (obj1.getEffectiveAlpha() != obj0alpha) continue;
      if (obj1.drawLast != obj0.drawLast) continue;
      MaterialRuntime m1 = g.omMat[j];
      // Together with the next test, this accepts a pair only when both images are null or the two
      // are equal.
      if (!(m0.image == null || (m1.image != null && m0.image.equals(m1.image))))
        continue;
      if (!(m1.image == null || (m0.image != null && m0.image.equals(m1.image))))
        continue;
      if (!(m0.color == m1.color)) continue;
      if (!(m0.alpha == m1.alpha)) continue;
      if (!(m0.ambient == m1.ambient)) continue;
      if (!(m0.diffuse == m1.diffuse)) continue;
      if (!(m0.specular == m1.specular)) continue;
      if (!(m0.glossiness == m1.glossiness)) continue;
      if (!(m0.backface == m1.backface)) continue;
      // A material with any alternate materials never shares an entry.
      if (!(m0.alternateMaterials == null
            || m0.alternateMaterials.length == 0))
        continue;

      return j;
    }
    return -1;
  }

  public void updateGeometryBuffer(GeometryBuffer g) {
    // vertOut and triOut count array slots, while baseVert counts whole vertices, so object-local
    // triangle indices can be offset.
    int vertOut, triOut, baseVert = vertOut = triOut = 0;
    int vertStride = g.vertStride;
    float[] outVerts = g.vert;
    int[] outTris = g.tri;

    float sphericalNormalScale = g.sphericalNormalScale;
    float snX = g.snX, snY = g.snY, snZ = g.snZ;
    boolean requireUnitNormals = g.requireUnitNormals;

    float[] scene4x3 = getCurrent4x3();

    omCount = 0;
    for (int i = 0; i < materials.length; i++) materials[i].spareC = -1;

    if (g.obj != null) {
      // Compute each object's world transform from its parent's, or from the
      // scene's.
      for (int objIdx = 0; objIdx < g.obj.length; objIdx++) {
        ObjectRuntime obj = g.obj[objIdx];
        // The parent's matrix must already be filled. This holds because newGeometryBuffer indexes
        // every parent before its children.
        float[] world4x3 = g.world4x3[objIdx];
        ObjectRuntime parentObj = obj.parent;
        if (parentObj == null) obj.computeWorld4x3(scene4x3, world4x3);
        else obj.computeWorld4x3(g.world4x3[parentObj.index], world4x3);
      }

      // Shadow casters go into the buffer first, so the first numShadowVert vertices are exactly
      // theirs.
      for (int shadowPass = 0; shadowPass < 2; shadowPass++) {
        if (shadowPass == 1) {
          // Remember how many vertices belong to shadow casters.
          g.numShadowVert = vertOut / vertStride;
        }
        for (int objIdx = 0; objIdx < g.obj.length; objIdx++) {
          ObjectRuntime obj = g.obj[objIdx];

          // Shadow casters go in the first pass, the rest in the second.
          if (obj.castShadow != (shadowPass == 0)) continue;

          float[] world4x3 = g.world4x3[objIdx];

          // Filtered objects still got a world transform above, so their children stay placed
          // correctly.
          if (g.filterObjects != null && g.filterObjects[objIdx]) continue;
          if (g.includeTransparency == false &&
              obj.getEffectiveAlpha() == 0) continue;

          // update runs before coords, normals, texCoords and tris are read, since it may refill
          // them.
          obj.update(g);
          float[] coords = obj.coords;
          if (coords == null) continue;

          float[] normals = obj.normals;
          float[][] texCoords = obj.texCoords;
          int[] tris = obj.tris;
          float x, y, z; // locals, used within per-coord loops below.

          for (int i = 0, sourceUv = 0, n = coords.length; i < n; i += 3, sourceUv += 2) {
            x = coords[i + 0]; y = coords[i + 1]; z = coords[i + 2];
            // Vertex layout: position in slots 0 to 2, normal in 3 to 5, then one UV pair per
            // texture set from slot 6, matching the stride built in newGeometryBuffer.
            outVerts[vertOut + 0] = x * world4x3[0] + y * world4x3[1] + z * world4x3[2] + world4x3[3];
            outVerts[vertOut + 1] = x * world4x3[4] + y * world4x3[5] + z * world4x3[6] + world4x3[7];
            outVerts[vertOut + 2] = x * world4x3[8] + y * world4x3[9] + z * world4x3[10] + world4x3[11];

            if (normals != null) {
              x = normals[i + 0]; y = normals[i + 1]; z = normals[i + 2];
              if (x == 0 && y == 0 && z == 0) {
                outVerts[vertOut + 3] = outVerts[vertOut + 4] = outVerts[vertOut + 5] = 0;
              } else {
                // Normals use only the rotation and scale part of the matrix, with no translation.
                float nnx = x * world4x3[0] + y * world4x3[1] + z * world4x3[2];
                float nny = x * world4x3[4] + y * world4x3[5] + z * world4x3[6];
                float nnz = x * world4x3[8] + y * world4x3[9] + z * world4x3[10];

                if (sphericalNormalScale != 0) {
                  float dx = outVerts[vertOut + 0] - snX;
                  float dy = outVerts[vertOut + 1] - snY;
                  float dz = outVerts[vertOut + 2] - snZ;
                  float mag2 = dx * dx + dy * dy + dz * dz;
                  // 0.618 == 1/phi.
                  float guess = 0.618034f * ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) + (dz < 0 ? -dz : dz));
                  // Approximates sphericalNormalScale / |d| without a square root.
                  float sc = sphericalNormalScale * (guess + guess) / (guess * guess + mag2);
                  nnx += dx * sc; nny += dy * sc; nnz += dz * sc;

                  if (requireUnitNormals) {
                    mag2 = nnx * nnx + nny * nny + nnz * nnz;
                    // Starting from a seed, one Newton step estimates the length, and the same
                    // reciprocal trick inverts it. With a scale of 1 and mag2 = 4, the seed 1.5
                    // becomes 2.083 and then about 0.4996, close to 1/2.
                    guess = (1 + sphericalNormalScale) * 0.75f;

                    // Normalize normal:
                    // one Newton-Raphson step toward sqrt(mag2), then an
                    // approximate reciprocal of it.
                    guess = (guess * guess + mag2) / (guess + guess);
                    guess = (guess + guess) / (guess * guess + mag2);
                    nnx *= guess; nny *= guess; nnz *= guess;
                  }
                }
                outVerts[vertOut + 3] = nnx;
                outVerts[vertOut + 4] = nny;
                outVerts[vertOut + 5] = nnz;
              }
            }

            if (texCoords != null) {
              // UV pairs start at slot 6. A null set leaves its slots holding whatever the buffer
              // already had.
              for (int k = 0, tex = 6, n2 = texCoords.length; k < n2; k++, tex += 2) {
                float[] uvs = texCoords[k];
                if (uvs == null) continue;
                outVerts[vertOut + tex + 0] = uvs[sourceUv + 0];
                outVerts[vertOut + tex + 1] = uvs[sourceUv + 1];
              }
            }

            vertOut += vertStride;
          }

          for (int i = 0, n = tris.length; i < n; i += 4) {
            // Output indices are float offsets into vert, that is, vertex number times stride, not
            // vertex numbers.
            outTris[triOut + 0] = vertStride * (baseVert + tris[i + 0]);
            outTris[triOut + 1] = vertStride * (baseVert + tris[i + 1]);
            outTris[triOut + 2] = vertStride * (baseVert + tris[i + 2]);
            MaterialRuntime m = materials[tris[i + 3]];
            // The low 11 bits of the existing word are kept, bits 11 to 13 are cleared and the
            // entry goes from bit 14 up; entry 5 with old low bits 3 gives 81923.
            outTris[triOut + 3] =
                    (outTris[triOut + 3] & 2047) |
                    (addOmEntry(objIdx, m, g) << 14);
            triOut += 4;
          }

          // Advances past this object's vertices so the next object's local indices land after
          // them.
          baseVert += coords.length / 3;
        }
      }
    }

    g.numVert = vertOut / vertStride;
    final int nt = triOut >> 2;
    // newTri is only ever set here, never cleared, so the consumer must reset it.
    if (g.numTri != nt) { g.numTri = nt; g.newTri = true; }

    /**
    // Transform light direction into scene frame.
    */
    if (g.light != null) {
      // Each light owns six slots in lightDir, of which only the first three are written; lights
      // that are not directional keep their old values.
      for (int i = 0, j = 0; i < g.light.length; i++, j += 6) {
        LightRuntime light = g.light[i];
        if (!light.isDirectional) continue;
        float x = light.x, y = light.y, z = light.z;
        g.lightDir[j + 0] = x * scene4x3[0] + y * scene4x3[1] + z * scene4x3[2];
        g.lightDir[j + 1] = x * scene4x3[4] + y * scene4x3[5] + z * scene4x3[6];
        g.lightDir[j + 2] = x * scene4x3[8] + y * scene4x3[9] + z * scene4x3[10];
      }
    }
  }

  public GeometryBuffer newGeometryBuffer(int reserveStride,
          boolean guaranteeUV, int reserveVerts, int reserveTris)
          throws CloneNotSupportedException
  {
    // Collect all objects, children included, and index them.
    Vector objVec = new Vector();
    if (objects != null) {
      int numExpandedObjs = 0;
      // This is a breadth-wise expansion: whenever a scanned object has children they are
      // appended, and scanning resumes, so every child index is greater than its parent's.
      for (ObjectRuntime[] newObjs = objects, more = null; newObjs != null; newObjs = more) {
        for (int i = 0; i < newObjs.length; i++) objVec.addElement(newObjs[i]);
        more = null;
        while (numExpandedObjs < objVec.size()) {
          ObjectRuntime curObj = (ObjectRuntime)objVec.elementAt(numExpandedObjs++);
          curObj.index = numExpandedObjs - 1;
          if ((more = curObj.children) != null) break;
        }
      }
    }
    ObjectRuntime[] objs = new ObjectRuntime[objVec.size()];
    objVec.copyInto(objs);

    int numVerts = 0, numTris = 0;
    for (int i = 0; i < objs.length; i++) {
      ObjectRuntime obj = objs[i];
      if (obj == null || obj.coords == null) continue;

      numVerts += obj.coords.length / 3;
      // Triangles are stored four ints apiece: three vertex indices and a material index.
      numTris += obj.tris.length / 4;
    }

    // At least one UV set is reserved when guaranteeUV is true, otherwise the largest numTextures
    // over all materials. For example, two textures with reserveStride 1 give a stride of 6 + 4 +
    // 1 = 11.
    int uvCount = guaranteeUV ? 1 : 0;
    for (int i = 0; i < materials.length; i++) {
      MaterialRuntime mat = materials[i];
      if (mat.numTextures > uvCount) uvCount = mat.numTextures;
    }

    final int vertStride = 6 + 2 * uvCount + reserveStride;
    return new GeometryBuffer(this, numVerts, reserveVerts, numTris, reserveTris,
            vertStride, materials, objs, lights);
  }

  public void addCurrentStateChangeListener(CurrentStateChangeListener listener) {
    // Re-adding a listener moves it to the end instead of duplicating it.
    stateListeners.removeElement(listener);
    stateListeners.addElement(listener);
  }

  public void removeCurrentStateChangeListener(CurrentStateChangeListener listener) {
    stateListeners.removeElement(listener);
  }

  /**
   * As a listener itself, the scene can be chained to another source and pass its notices on in
   * registration order.
   */
  public void currentStateChanged(Object source) {
    for (Enumeration listeners = stateListeners.elements(); listeners.hasMoreElements();) {
      CurrentStateChangeListener listener = (CurrentStateChangeListener)listeners.nextElement();
      listener.currentStateChanged(source);
    }
  }
}
