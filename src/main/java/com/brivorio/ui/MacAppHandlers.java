package com.brivorio.ui;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJQuitHandler;

import java.io.File;

/**
 * Hooks in the Quit and Open File handlers in MacOS so that they can be
 * overridden by various applications
 */
public class MacAppHandlers implements MRJQuitHandler, MRJOpenDocumentHandler {
	/**
	 * Null when built with the quit-only constructor; handleOpenFile then ignores files.
	 */
	QuitHandler quitCallback;
	OpenDocumentHandler openCallback;
	
	/** Constructs a new object with a quit handler */
	public MacAppHandlers(QuitHandler quitCallback) {
		this.quitCallback = quitCallback;
	}

	/** Constructs a new object with both operation handlers */
	public MacAppHandlers(QuitHandler quitCallback, OpenDocumentHandler openCallback) {
		this.quitCallback = quitCallback;
		this.openCallback = openCallback;
	}

	public static void registerQuitHandler(QuitHandler quitCallback) {
		 MRJApplicationUtils.registerQuitHandler(new MacAppHandlers(quitCallback));
	}

	public static void registerHandlers(QuitHandler quitCallback, OpenDocumentHandler openCallback) {
		// One object serves as both quit and open-document handler.
		MacAppHandlers ld = new MacAppHandlers(quitCallback,openCallback);
		MRJApplicationUtils.registerQuitHandler(ld);
		MRJApplicationUtils.registerOpenDocumentHandler(ld);
	}

	public void handleQuit() {
		// With no callback this returns normally, so the quit goes ahead.
		if (quitCallback==null) return;
		// The callback runs on its own thread, so this method returns before it finishes.
		new Thread(new Runnable() {
			public void run() {
				quitCallback.handleQuit();
			}
		}).start();
		// This exception tells MRJ not to quit now. The callback decides whether the application
		// ends.
		throw new IllegalStateException("Handling Quit in Thread");
	}

	public void handleOpenFile(final File file) {
		if (openCallback==null) return;
		new Thread(new Runnable() {
			// Each opened file is handled on a separate new thread.
			public void run() {
				openCallback.handleOpenDocument(file);
			}
		}).start();
	}
}
