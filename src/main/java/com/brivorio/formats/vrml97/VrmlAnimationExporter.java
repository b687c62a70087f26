/*
 * Collects position and orientation interpolators, and keyframe-time strings, into one Sequence
 * per object name, matched without regard to case. serialize then writes a "sequences" XML element
 * holding three kinds of sequence in turn: each object's merged position and orientation
 * waypoints, one sequence per material that has swaps, and a show/hide alpha sequence per faded
 * object. The sequences list and sequenceCounter are shared with Sequence, whose constructor
 * numbers and registers itself through the static accessors. The collect and fade calls must come
 * before serialize, which resets the counter so the written ids start at seq_0.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.ui.MaterialEntry;
import com.brivorio.formats.Vec3;
import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.OrientationInterpolator;
import iicm.vrml.pw.PositionInterpolator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class VrmlAnimationExporter {

	private Vrml97Converter scene;
	private Vector sequences=new Vector();
	private final float epsilon = 0.1f;
	/**
	 * Numbers Sequence ids during collection and is reused for the XML sequence ids in serialize.
	 */
	private int sequenceCounter = 0;
	private Vector fadeObjects = new Vector();

	public VrmlAnimationExporter (Vrml97Converter scene) {
		this.scene = scene;
	}

	public void collect(TransformNode transformNode, PositionInterpolator c) {
		String objname = scene.getTranslationRouteNode(c.objname);
		// A null route name means the interpolator drives no known object, so it is ignored.
		if(objname == null) return;

		int N = c.key.getValueCount();
		float[] key = c.key.getValueData();
		float[] keyValue = c.keyValue.getValueData();

		// transform all positions into local coordinate system
		if(transformNode != null && transformNode.parent != null) {
			// keyValue holds flat x,y,z triples, so key j sits at 3*j.
			for(int j=0; j<keyValue.length/3; j++) {
				Vec3 input = new Vec3(keyValue[3*j], keyValue[3*j+1], keyValue[3*j+2]);
				Vec3 output;

				// The flag chooses whether positions pass through the parent's full combined
				// matrix or only its scale matrix.
				if(TransformNode.NEW_TRANSFORM)
					output = transformNode.parent.combinedMatrix.preMultiply(input);
				else
					output = transformNode.parent.scaleMatrix.preMultiply(input);

		 		keyValue[3*j] = output.x;
				keyValue[3*j+1] = output.y;
				keyValue[3*j+2] = output.z;
			}
		}

		Sequence o = findSequence(objname);
		// A later position interpolator for the same object replaces the earlier positions rather
		// than appending to them.
		if(o != null) {		// sequence found, add positions to it
			o.setPositions(new KeyData(this, N, key, keyValue));
		}
		else {
			// create a new sequence; it registers itself
			new Sequence(this, objname, new KeyData(this, N, key, keyValue), null);
		}
	}

 	/**
 	 * Scratch array of axis x, y, z and angle, refilled for each orientation key in serialize.
 	 */
 	private float[] eulerBuffer = new float[4];
	/**
	 * Orientations are stored as given, without the local-coordinate transform applied to
	 * positions.
	 */
	public void collect(TransformNode transformNode, OrientationInterpolator c) {
		String objname = scene.getRotationRouteNode(c.objname);
		if(objname == null) return;

		int N = c.key.getValueCount();
		float[] key = c.key.getValueData();
		float[] keyValue = c.keyValue.getValueData();

  	 	Sequence o = findSequence(objname);
		if(o != null) {		// sequence found, add orientations to it
			o.setOrientations(new KeyData(this, N, key, keyValue));
		}
		else {
			// create a new sequence; it registers itself
			new Sequence(this, objname, null, new KeyData(this, N, key, keyValue));
		}
	}

	public void collect(TransformNode transformNode, String keyFrames) {
		// Expects "<object>_KEYFRAMES_<v>_<v>...", for example "Door_KEYFRAMES_0_50_100", which
		// gives object "Door" and times 0, 0.5 and 1.0. Without the marker, indexOf returns -1 and
		// substring throws.
		String objname = keyFrames.substring(0, keyFrames.indexOf("_KEYFRAMES_"));

		Sequence o = findSequence(objname);
		if(o == null) {
			o = new Sequence(this, objname, null, null);
		}

   		// transfer keyFrames to Sequence
		keyFrames = keyFrames.substring(keyFrames.indexOf("_KEYFRAMES_") + 11);
		StringTokenizer tokens = new StringTokenizer(keyFrames, "_", false);
		int n=0;

		// Fixed capacity: more than 1000 tokens throw ArrayIndexOutOfBoundsException, and a
		// non-numeric token throws NumberFormatException.
		float[] kf = new float[1000];
		String tok;
		while(tokens.hasMoreTokens()) {
			tok = tokens.nextToken();
			kf[n++] = Float.parseFloat(tok) / 100.0f;
		}
		o.setKeyFrames(n, kf);
	}

	private Sequence findSequence(String objname) {
		for(int j=0; j<sequences.size(); j++) {
			Sequence o = (Sequence)sequences.elementAt(j);
			// Returns the first registered sequence whose name matches ignoring case, so "door"
			// and "Door" share one sequence.
			if(o.objectName.equalsIgnoreCase(objname)) {
				return o;
			}
		}
		return null;
	}

	public void fade(String objectName) {
		if(objectName==null || objectName.equals("")) return;

		// Repeated names are kept once, so each object gets one fade sequence.
		if(!fadeObjects.contains(objectName))
			fadeObjects.add(objectName);
	}

	public void serialize(XMLOutputStream xmlStream) throws IOException {
		sequenceCounter = 0;
		xmlStream.openElement("sequences", null);

		if(!sequences.isEmpty()) {
			Enumeration enumeration = sequences.elements();
			while(enumeration.hasMoreElements()) {
				Sequence o = (Sequence)enumeration.nextElement();

				if(o.objectName == null) continue;
				if(o.positions == null && o.orientations == null) continue;

				pruneRedundantKeys(o);

				int nPos=0, nOri=0;
				if(o.positions != null) nPos = o.positions.keyCount;
				if(o.orientations != null) nOri = o.orientations.keyCount;
				// A track with one key or none cannot animate, so the object is dropped when both
				// tracks are that short.
				if(nPos<=1 && nOri<=1) {
					continue;
				}

				xmlStream.openElement("sequence", new String[] {
					"id", "seq_" + (sequenceCounter++),
					"desc", withSpaces(o.objectName),
					"object", o.objectName});

				int jPos=0, jOri=0;
				// Two-pointer merge of both tracks by time: each pass takes the earlier pending
				// time, and any track whose next key matches it exactly advances. After pruning
				// both tracks share one times array, so their keys pair up one to one.
				while(jPos < nPos || jOri < nOri) {
					float t = Float.MAX_VALUE;
					if(jPos < nPos) t = o.positions.keyTimes[jPos];
					if(jOri < nOri) t = Math.min(t, o.orientations.keyTimes[jOri]);
					// Waypoint id is the time in thousandths, truncated; t = 0.25 gives 250.
					int id = (int)(t * 1000.0f);	// calculate id of waypoint

					xmlStream.openElement("waypoint",
						new Object[] {"p", new Float(t),
									  "desc", new Integer(id),
									  "id", new Integer(id)});

					if(jPos < nPos && t == o.positions.keyTimes[jPos]) {
						xmlStream.writeElement("position",
							new Object[] {"x", new Float(o.positions.keyValues[3*jPos]),
										  "y", new Float(o.positions.keyValues[3*jPos+1]),
										  "z", new Float(-o.positions.keyValues[3*jPos+2])});

						jPos++;
					}
					if(jOri < nOri && t == o.orientations.keyTimes[jOri]) {
						eulerBuffer[0] = o.orientations.keyValues[4*jOri];
						eulerBuffer[1] = o.orientations.keyValues[4*jOri+1];
						eulerBuffer[2] = -o.orientations.keyValues[4*jOri+2];
						eulerBuffer[3] = o.orientations.keyValues[4*jOri+3]; // angle
						// The axis-angle rotation is converted to Euler angles in radians, then
						// each is written in degrees.
						Vec3 angles = TransformNode.eulerAngles(eulerBuffer);
						xmlStream.writeElement("orientation",
							new Object[] {"theta", new Float(TransformNode.radToDeg(angles.x)),
										  "phi", new Float(TransformNode.radToDeg(angles.y)),
										  "psi", new Float(TransformNode.radToDeg(angles.z))});

						jOri++;
					}
					xmlStream.closeElement();
				}
				xmlStream.closeElement();
			}
		}

		writeMaterialSwaps(xmlStream, scene.getMaterials());

		writeFades(xmlStream);

		xmlStream.closeElement();
	}

	private void writeFades(XMLOutputStream xmlStream) throws IOException {
		for(int j=0; j<fadeObjects.size(); j++) {
			String objname = (String)fadeObjects.elementAt(j);

			xmlStream.openElement("sequence", new String[] {
				"id", "seq_" + (sequenceCounter++),
				"desc", "Fade " + withSpaces(objname),
				"object", objname});

			xmlStream.openElement("waypoint", new Object[] {
				"id", "show",
				"p", "0.0",
				"desc", "Show"
			});

			// opaque
			xmlStream.writeElement("alpha", new Object[] {
				"value", "1.0"
			});

			xmlStream.closeElement();	// show waypoint

			xmlStream.openElement("waypoint", new Object[] {
				"id", "hide",
				"p", "1.0",
				"desc", "Hide"
			});

			// transparent
			xmlStream.writeElement("alpha", new Object[] {
				"value", "0.0"
			});

			xmlStream.closeElement();	// hide waypoint

			xmlStream.closeElement();	// sequence
		}
	}



	/**
	 * Each material with swaps gets one sequence with one waypoint per swap target; these
	 * waypoints have no "p" attribute and the sequence has no "object".
	 */
	private void writeMaterialSwaps(XMLOutputStream xmlStream, Vector materials) throws IOException {
		// write material swaps
		for(int j=0; j<materials.size(); j++) {
			MaterialEntry o = (MaterialEntry)materials.elementAt(j);

			if(o.swaps.size() > 0) {
				xmlStream.openElement("sequence", new String[] {
					"id", "seq_" + (sequenceCounter++),
					"desc", "Swaps of " + o.name
				});

				for(int k=0; k<o.swaps.size(); k++) {
					MaterialEntry swap = (MaterialEntry)o.swaps.elementAt(k);
					xmlStream.openElement("waypoint", new Object[] {
						"id", "swap to " + swap.name,
						"desc", swap.getURL_NoExt()
					});
					xmlStream.writeElement("swap-material", new Object[] {
						"material", o.name,
						"swap", swap.name
					});
					xmlStream.closeElement();
				}

				xmlStream.closeElement();
			}
		}
	}

	/**
	 * Resamples each present track at the object's keyframe times, drops keys where every track
	 * matches the previous key, and spreads the surviving keys evenly over 0..1. Example: times 0,
	 * 0.5, 1 with positions A, A, B drops the middle key, leaving times 0 and 1. Without keyframe
	 * times (keyTotal 0) the tracks are left untouched.
	 */
	private boolean pruneRedundantKeys(Sequence o) {
		int N = o.keyTotal;
		if(N == 0) return false;

		float[] keyFrames = o.keyFrames;

		if(o.positions == null && o.orientations == null)
			return false;

		float[] pos = null;
		float[] orient = null;

		float[] newPos = new float[3*N];
		boolean[] samePosition = new boolean[N];
		boolean[] sameOrientation = new boolean[N];


		if(o.positions != null) {
			pos = o.positions.keyValues;
			// fill position keyframes to keyframe times array
			for(int j=0; j<N; j++) {
				// Takes the value of the stored key whose time lies nearest this keyframe time.
				int l = nearestKeyIndex(keyFrames[j], o.positions.keyTimes);

				newPos[3*j] = pos[3*l];
				newPos[3*j+1] = pos[3*l+1];
				newPos[3*j+2] = pos[3*l+2];

				if(j>0 && approximatelyEqual(newPos[3*j], newPos[3*(j-1)])
						&& approximatelyEqual(newPos[3*j+1], newPos[3*(j-1)+1])
						&& approximatelyEqual(newPos[3*j+2], newPos[3*(j-1)+2])) {
					samePosition[j] = true;
				}
			}
		}
		else {
			// A missing track never blocks removal, so only the present track decides. Key 0 of a
			// present track is never marked the same, so at least one key survives.
			Arrays.fill(samePosition, true);
		}
		float[] newOri = new float[4*N];
		if(o.orientations != null) {
			orient = o.orientations.keyValues;
			// fill orientation keyframes to keyframe times array
			for(int j=0; j<N; j++) {
				int l = nearestKeyIndex(keyFrames[j], o.orientations.keyTimes);

				newOri[4*j] = orient[4*l];
				newOri[4*j+1] = orient[4*l+1];
				newOri[4*j+2] = orient[4*l+2];
				newOri[4*j+3] = orient[4*l+3];

				if(j>0 && approximatelyEqual(newOri[4*j], newOri[4*(j-1)])
						&& approximatelyEqual(newOri[4*j+1], newOri[4*(j-1)+1])
						&& approximatelyEqual(newOri[4*j+2], newOri[4*(j-1)+2])
						&& approximatelyEqual(newOri[4*j+3], newOri[4*(j-1)+3])) {
					sameOrientation[j] = true;
				}
			}
		}
		else {
			Arrays.fill(sameOrientation, true);
		}

		// remove redundant keyframes to get the resulting keys
		int M=0;
		// Compacts surviving keys to the front of keyFrames, newPos and newOri in place; entries
		// past M are left stale.
		for(int j=0; j<N; j++) {

			if(samePosition[j] && sameOrientation[j]) {
				continue;
			}

			keyFrames[M] = keyFrames[j];
			newPos[3*M] = newPos[3*j];
			newPos[3*M+1] = newPos[3*j+1];
			newPos[3*M+2] = newPos[3*j+2];
			newOri[4*M] = newOri[4*j];
			newOri[4*M+1] = newOri[4*j+1];
			newOri[4*M+2] = newOri[4*j+2];
			newOri[4*M+3] = newOri[4*j+3];
			M++;
		}

		N = M;

  		distributeKeys(N, keyFrames);

		// Both tracks now point at the same keyFrames array, which is what the exact time match in
		// serialize depends on.
		if(pos != null) {
			o.positions.keyCount = N;
			o.positions.keyTimes = keyFrames;
			o.positions.keyValues = newPos;
		}
		if(orient != null) {
			o.orientations.keyCount = N;
			o.orientations.keyTimes = keyFrames;
			o.orientations.keyValues = newOri;
		}

		return true;
	}

	/**
	 * Linear scan that stops at the first distance increase, so keys must be sorted ascending;
	 * ties keep the earlier index. For keys {0, 0.5, 1} and 0.6 the distances 0.6, 0.1 then 0.4
	 * return index 1. An empty array throws.
	 */
	private int nearestKeyIndex(float key, float[] keys) {
		float min = Math.abs(keys[0] - key);
		int nearest= 0;

		for(int j=1; j<keys.length; j++) {
			float dist = Math.abs(keys[j] - key);
			if(dist < min) {
				min = dist;
				nearest = j;
			}
			else break;
		}

		return nearest;
	}

	private void distributeKeys(int n, float[] key) {
		// A single key is placed at time 0.
		if(n == 1) {
			key[0] = 0;
			return;
		}

		// n keys span n-1 equal steps; rounding to two decimals hides accumulated float drift, so
		// n = 5 gives 0, 0.25, 0.5, 0.75, 1.0.
		float step = 1.0f / ((float)(n-1));
		float v = 0.0f;
		for(int j=0; j<n; j++) {
			key[j] = Math.round(v*100) / 100.0f;
			v += step;
		}
	}

	private boolean approximatelyEqual(float first, float second) {
		// Absolute tolerance of 0.01 per component: 1.004 and 1.0 count as equal.
		return Math.abs(first - second)<0.01;
	}



	/**
	 * Replaces each underscore with a space, so "Front_Door" becomes "Front Door".
	 */
	private String withSpaces(String s) {
		StringBuffer sb = new StringBuffer(s);
		for(int j=0; j<sb.length(); j++) {
			if(sb.charAt(j) == '_') {
				sb.setCharAt(j, ' ');
			}
		}
		return sb.toString();
	}

	/**
	 * True for any registered sequence, ignoring case, even one serialize would skip for lacking
	 * data or keys.
	 */
	public boolean isObjectAnimated(String objectName) {
		if(objectName == null) return false;

		for(int j=0; j<sequences.size(); j++) {
			Sequence o = (Sequence)sequences.elementAt(j);

			if(o.objectName != null && o.objectName.equalsIgnoreCase(objectName)) {
				return true;
			}
		}
		return false;
	}

	static int nextSequenceId(VrmlAnimationExporter owner) {
		return owner.sequenceCounter++;
	}

	static Vector getSequences(VrmlAnimationExporter owner) {
		return owner.sequences;
	}

}
