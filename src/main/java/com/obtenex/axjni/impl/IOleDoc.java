package com.obtenex.axjni.impl;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.util.Guid;

public interface IOleDoc extends IWinSurface
{
	/**
	 * IID of IOleDoc
	 */
	public final static Guid IID = new Guid(0x8B43CC0B,(short)0xB4E3,(short)0x40B0,new char[] {});

	/** Gets the handler for Office Command that will be processed. */
	IOleCommandTarget  getOleCommandTarget() throws ComJniException;


	/** Sets the handler for Office Commands that will be processed. */
	void setOleCommandTarget(IOleCommandTarget newVal) throws ComJniException;


	/** Creates a new document based on a template. */
	void createNew(String $templateName) throws ComJniException;


	void deactivate() throws ComJniException;


	/**
	 * Opens the specified file.
	 */
	void open(String $documentName, boolean $readOnly) throws ComJniException;


	/**
	 * Opens the specified file.
	 */
	void open(String $documentName, boolean $readOnly, String $promptForPassword) throws ComJniException;


	/** Closes the document. */
	void close() throws ComJniException;


	/** Sets (or gets) the toolbar visibility. */
	void setToolbars(boolean newVal) throws ComJniException;


	/** Sets (or gets) the toolbar visibility. */
	boolean getToolbars() throws ComJniException;


	/** Activates the document */
	void activate() throws ComJniException;


	/** Returns the automation interface of a document. */
	IDispatch  getDocument() throws ComJniException;


	/**
	 * Save the file with the specified values.
	 */
	void save() throws ComJniException;


	/**
	 * Save the file with the specified values.
	 */
	void save(String $documentName) throws ComJniException;


	/**
	 * Save the file with the specified values.
	 */
	void save(String $documentName, boolean $readOnly) throws ComJniException;


	/** Sets (or retrieves) the menu display mode while the document is in-place active. */
	int getMenuMode() throws ComJniException;


	/** Sets (or retrieves) the menu display mode while the document is in-place active. */
	void setMenuMode(int newVal) throws ComJniException;


	void appActivate(boolean $activate) throws ComJniException;


}
