package com.brivorio.master.model;

/**
 * The only contract is the signature; how epsilon measures closeness is up to each implementation.
 */
public interface SmoothingGroupGenerator {
  /**
   * Generate smoothing groups. Indices of equivalent vertices should be returned
   * that can be used to join each triangle (the faces array) to groups for smoothing,
   * with vertices closer than epsilon treated as equal.
   */
  public int[] getSmoothingGroups(int N_tri, int[] faces, float[] nrm, float epsilon);
}
