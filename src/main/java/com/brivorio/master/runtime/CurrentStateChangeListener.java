/*
 * Callback that receives the object which caused the current state to change.
 */
package com.brivorio.master.runtime;

public interface CurrentStateChangeListener {
	public void currentStateChanged(Object causeChange);
}
