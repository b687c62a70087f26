/*
 * Holds one interpolator's key count, its key times and its flat key values; pruning may later
 * replace all three fields in place.
 */
package com.brivorio.formats.vrml97;

// ----------- KeyData ------------
/** keyframe data for a specified property */
class KeyData {
	KeyData(VrmlAnimationExporter owner, int keyCount,
			float[] keyTimes, float[] keyValues) {
		this.exporter = owner;
		this.keyCount = keyCount;
		this.keyTimes = keyTimes;
		this.keyValues = keyValues;
	}
	int keyCount;
	float[] keyTimes, keyValues;
	private final VrmlAnimationExporter exporter;
}
