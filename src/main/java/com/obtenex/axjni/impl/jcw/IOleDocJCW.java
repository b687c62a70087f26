package com.obtenex.axjni.impl.jcw;

import com.obtenex.axjni.impl.IOleDoc;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.util.Guid;

public class IOleDocJCW extends IWinSurfaceJCW implements com.obtenex.axjni.impl.IOleDoc {

/**
 * @param _int - unknown pointer to marshalled remote COM object
 *
 * @return com.obtenex.axjni.impl.IOleDoc
 * @exception ComJniException
 */
public static com.obtenex.axjni.impl.IOleDoc getIOleDocFromComPtr( int _int, boolean addRef ) throws ComJniException {
	if( 0 == _int ) {
		return null;
	} else {
		return new IOleDocJCW( _int, addRef );
	}
}

/**
 * @param _int - unknown pointer to marshalled remote COM object
 *
 * @return com.obtenex.axjni.impl.IOleDoc
 * @exception ComJniException
 */
public static com.obtenex.axjni.impl.IOleDoc getIOleDocFromComPtr( int _int ) throws ComJniException {
	if( 0 == _int ) {
		return null;
	} else {
		return new IOleDocJCW( _int );
	}
}


/**
 * @param _unk - marshalled remote COM object
 *
 * @return com.obtenex.axjni.impl.IOleDoc
 * @exception ComJniException
 */
public static com.obtenex.axjni.impl.IOleDoc getIOleDocFromUnknown( IUnknown _unk ) throws ComJniException {
	if( null == _unk ) {
		return null;
	} else {
		return new IOleDocJCW( _unk );
	}
}


/**
 * @param _int - unknown pointer to local(TRUE) or remote(FALSE) COM object
 * @param local - true if COM object is local; false - otherwise
 *
 * @return com.obtenex.axjni.impl.IOleDoc
 * @exception ComJniException
 */
public static IOleDoc convertComPtrToIOleDoc( int _int, boolean local ) throws ComJniException {
	if( 0 == _int ) {
		return null;
	} else {
		return new IOleDocJCW( _int, true, local );
	}
}

protected IOleDocJCW( int ptr, boolean addRef ) throws ComJniException {
	super( ptr, addRef );
}

protected IOleDocJCW( int ptr ) throws ComJniException {
	super( ptr, com.obtenex.axjni.impl.IOleDoc.IID );
}

protected IOleDocJCW( int ptr, Guid guid ) throws ComJniException {
	super( ptr, guid );
}

protected IOleDocJCW( IUnknown unk ) throws ComJniException {
	super( unk, com.obtenex.axjni.impl.IOleDoc.IID );
}

protected IOleDocJCW( IUnknown unk, Guid guid ) throws ComJniException {
	super( unk, guid );
}

protected IOleDocJCW( int ptr, boolean addRef, boolean local ) throws ComJniException {
	super( ptr, com.obtenex.axjni.impl.IOleDoc.IID, local );
}

protected IOleDocJCW( int ptr, Guid guid, boolean local ) throws ComJniException {
	super( ptr, guid, local );
}

/** Gets the handler for Office Command that will be processed.
 @return  IOleCommandTarget
*/
public com.obtenex.axjni.impl.IOleCommandTarget  getOleCommandTarget() throws ComJniException {
	com.obtenex.axjni.impl.IOleCommandTarget returner = null;
	Variant[] params = {new Variant( returner, true/*its a retval*/ )};
	vtblCall( 68, params, com.obtenex.axjni.impl.IOleDoc.IID );
	returner = com.obtenex.axjni.impl.jcw.IOleCommandTargetJCW.getIOleCommandTargetFromComPtr( params[ 0 ].detachUnknownPtr(), false );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
	return returner;
}


/** Sets the handler for Office Commands that will be processed. 
@param newVal
*/
public void setOleCommandTarget(com.obtenex.axjni.impl.IOleCommandTarget newVal) throws ComJniException {
	Variant[] params = { new Variant( newVal, false/*not a retval*/ ),};
	vtblCall( 72, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Creates a new document based on a template. 
@param $templateName 
*/
public void createNew(java.lang.String $templateName) throws ComJniException {
	Variant[] params = { new Variant($templateName,Variant.VT_BSTR,false),};
	vtblCall( 76, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


public void deactivate() throws ComJniException {
	Variant[] params = {  };
	vtblCall( 80, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Opens the specified file.
@param $documentName -
@param $readOnly -
@param $promptForPassword - 
*/
public void open(java.lang.String $documentName, boolean $readOnly, java.lang.String $promptForPassword) throws ComJniException {
	Variant[] params = { new Variant($documentName,Variant.VT_BSTR,false),new Variant($readOnly,false),new Variant($promptForPassword,Variant.VT_BSTR,false),};
	vtblCall( 84, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Opens the specified file.
@param $documentName -
@param $readOnly -
*/
public void open(java.lang.String $documentName, boolean $readOnly) throws ComJniException {
	Variant[] params = { new Variant($documentName,Variant.VT_BSTR,false),new Variant($readOnly,false),new Variant("",Variant.VT_BSTR,false),};
	vtblCall( 84, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Closes the document. 
*/
public void close() throws ComJniException {
	Variant[] params = {  };
	vtblCall( 88, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Sets (or gets) the toolbar visibility. 
@param newVal 
*/
public void setToolbars(boolean newVal) throws ComJniException {
	Variant[] params = { new Variant(newVal,false),};
	vtblCall( 92, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Sets (or gets) the toolbar visibility. 
*/
public boolean getToolbars() throws ComJniException {
	boolean returner;
	Variant[] params = {new Variant( false, true/*its a retval*/ )};
	vtblCall( 96, params, com.obtenex.axjni.impl.IOleDoc.IID );
	returner = params[ 0 ].getBoolean();
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
	return returner;
}


/** Activates the document 
*/
public void activate() throws ComJniException {
	Variant[] params = {  };
	vtblCall( 100, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Returns the automation interface of a document. 
*/
public com.obtenex.comjni.IDispatch  getDocument() throws ComJniException {
	com.obtenex.comjni.IDispatch returner = null;
	Variant[] params = {new Variant( returner, true/*its a retval*/ )};
	vtblCall( 104, params, com.obtenex.axjni.impl.IOleDoc.IID );
	returner = com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr( params[ 0 ].detachUnknownPtr(), false );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
	return returner;
}


/** Save the file with the specified values.
@param $documentName -
@param $readOnly - 
*/
public void save(java.lang.String $documentName, boolean $readOnly) throws ComJniException {
	Variant[] params = { new Variant($documentName,Variant.VT_BSTR,false),new Variant($readOnly,false),};
	vtblCall( 108, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Save the file with the specified values.
@param $documentName - 
*/
public void save(java.lang.String $documentName) throws ComJniException {
	Variant[] params = { new Variant($documentName,Variant.VT_BSTR,false),new Variant(false,false),};
	vtblCall( 108, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Save the file with the specified values.
*/
public void save() throws ComJniException {
	Variant[] params = { new Variant("",Variant.VT_BSTR,false),new Variant(false,false),};
	vtblCall( 108, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


/** Sets (or retrieves) the menu display mode while the document is in-place active. 
*/
public int getMenuMode() throws ComJniException {
	int returner;
	Variant[] params = {new Variant( (int)0, Variant.VT_I4, true/*its a retval*/ )};
	vtblCall( 112, params, com.obtenex.axjni.impl.IOleDoc.IID );
	returner = params[ 0 ].toInt();
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
	return returner;
}


/** Sets (or retrieves) the menu display mode while the document is in-place active. 
@param newVal 
*/
public void setMenuMode(int newVal) throws ComJniException {
	Variant[] params = { new Variant(newVal,Variant.VT_I4,false),};
	vtblCall( 116, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}


public void appActivate(boolean $activate) throws ComJniException {
	Variant[] params = { new Variant($activate,false),};
	vtblCall( 120, params, com.obtenex.axjni.impl.IOleDoc.IID );
	for( int i = 0; i < params.length; i++ ) {
		params[ i ].release();
	}
}

}
