/*
 * Callback invoked when the progress panel's Cancel button is pressed.
 */
package com.brivorio.compress.ui;

public interface Cancellable {
	void cancel();
}
