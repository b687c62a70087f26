/*
 * Implemented by model objects whose coordinates are multiplied by a factor.
 */
package com.brivorio.master.model;

public interface Scaleable {

	void scale(float factor);

}
