package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.runtime.MatMath;

/**
 * A U3D transform (4x4 matrix, 16 floats in column-major order) built from a
 * position, Euler orientation (theta, phi, psi in degrees) and pivot, with the
 * same convention as the runtime (MatMath.to4x3).
 */
public class CameraTransform {
	private float[] m4x3;

	/** Identity transform */
	public CameraTransform() {
		this(0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	public CameraTransform(float x, float y, float z, float theta, float phi, float psi) {
		this(x, y, z, theta, phi, psi, 0, 0, 0);
	}

	public CameraTransform(float x, float y, float z, float theta, float phi, float psi,
			float pivX, float pivY, float pivZ) {
		m4x3 = MatMath.to4x3(true, x, y, z, true, theta, phi, psi, true, pivX, pivY, pivZ);
	}

	/** Returns the transform as 16 floats, column-major. */
	public float[] getTransform() {
		return toU3D(m4x3, false);
	}

	/**
	 * Returns the transform of a node placed directly under the root: when the
	 * right hand transform is not embedded in the model it also mirrors z.
	 */
	public float[] getRootTransform() {
		return toU3D(m4x3, !U3DExporterLite.EMBEDDED_RIGHT_HAND_TRANSFORM);
	}

	private static float[] toU3D(float[] m, boolean mirrorZ) {
		float[] t = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 3; row++) {
				float v = m[4 * row + col];
				if (mirrorZ && row == 2) v = -v;
				t[4 * col + row] = v;
			}
			t[4 * col + 3] = (col == 3) ? 1f : 0f;
		}
		return t;
	}
}
