package com.brivorio.formats.vrml97;

// ------------ Sequence -------------

/** Holds all waypoints of a specified object at different times:
 * KeyData for its positions and orientations plus the common keyframe times.
 */
class Sequence {
	/**
	 * Construction registers the sequence with the owner, so every instance ends up in the
	 * exporter's list. The id comes from the owner's counter, which serialize resets before
	 * writing its own ids.
	 */
	Sequence(VrmlAnimationExporter owner, String objectName, KeyData positions, KeyData orientations) {
		this.owner = owner;
		this.keyTotal = 0;
		this.keyFrames = null;

		this.objectName = objectName;
		this.positions = positions;
		this.orientations = orientations;

		id = "seq_" + (VrmlAnimationExporter.nextSequenceId(owner));

		VrmlAnimationExporter.getSequences(owner).add(this);
	}


	void setId(String val) {
		id = val;
	}

	void setObjectName(String name) {
		objectName = name;
	}

	void setPositions(KeyData positionData) {
		positions = positionData;
	}

	void setOrientations(KeyData orientationData) {
		orientations = orientationData;
	}

	/**
	 * Only the first nKeys entries of keyFrames are meaningful; the array may be longer.
	 */
	void setKeyFrames(int nKeys, float[] keyFrames) {
		this.keyTotal = nKeys;
		this.keyFrames = keyFrames;
	}

	KeyData positions;
	KeyData orientations;
	String id;
	String objectName;
	int keyTotal;
	float[] keyFrames;
	private final VrmlAnimationExporter owner;
}
