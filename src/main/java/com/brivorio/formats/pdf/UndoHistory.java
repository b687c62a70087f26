package com.brivorio.formats.pdf;

import java.io.File;
import java.util.Vector;

/**
 * The history stack for document operations. When performing an undoable
 * operation, the <code>push</code> method is used to save the current
 * state of the document so it can be undone later. <code>pop</code>
 * undoes an operation, returning the previous document state and
 * making the action redoable. <code>redo</code> reverses the effects
 * of <code>pop</code>. Calling <code>clear</code> removes all undo and
 * redo history and disables the undo/redo menu options.
 * <code>isEmpty</code> returns true if there is nothing to undo.
 */
public class UndoHistory
{
	
	/**
	 * Static, so one history serves the whole application. undoActions and undoFiles are parallel
	 * stacks, and entry i of one labels entry i of the other; the same holds for the redo pair.
	 */
	private static Vector undoActions = new Vector();
	private static Vector undoFiles = new Vector();
	private static Vector redoActions = new Vector();
	private static Vector redoFiles = new Vector();
	
    /**
     * Pushes a new undo history to save the current document.
     *
     * @param label  A description of the operation
     * @param file   The PDF backup file to undo to
     */
	public static void push( String label, File file )
	{
		// push, pop and redo need My3DPDF.this_My3DPDF and its menu to be non-null. Only clear
		// checks for null.
		undoActions.add( label );
		undoFiles.add( file );
		// update undo and redo menu items
		My3DPDF.this_My3DPDF.menu.setUndoLabel( Constants.UNDO + " " + label );
		My3DPDF.this_My3DPDF.menu.setUndoEnabled( true );
		My3DPDF.this_My3DPDF.menu.setRedoLabel( Constants.REDO );
		My3DPDF.this_My3DPDF.menu.setRedoEnabled( false );
		// any use of the undo buffer means old redo information is discarded
		redoActions.removeAllElements();
		redoFiles.removeAllElements();
	}
	
	/**
     * Returns the undo data and pushes a new redo history.
	 *
	 * @param undoPdf  New redo data
     * @return The backup file before the undo operation
	 */
	public static File pop( File undoPdf )
	{
		// pop the previous action
		File file = (File)undoFiles.lastElement();
		undoFiles.remove( file );
		String label = (String)undoActions.lastElement();
		undoActions.remove( undoActions.size() - 1 );
		if ( undoFiles.size() > 0 )
		{
			// update undo menu item
			My3DPDF.this_My3DPDF.menu.setUndoLabel( Constants.UNDO + " " +
							(String)undoActions.lastElement() );
			My3DPDF.this_My3DPDF.menu.setUndoEnabled( true );
		}
		else
		{
			My3DPDF.this_My3DPDF.menu.setUndoLabel( Constants.UNDO );
			My3DPDF.this_My3DPDF.menu.setUndoEnabled( false );
		}

		// push correct data onto the redo buffer
		redoActions.add( label );
		redoFiles.add( undoPdf );
		My3DPDF.this_My3DPDF.menu.setRedoLabel( Constants.REDO + " " +
						(String)redoActions.lastElement() );
		My3DPDF.this_My3DPDF.menu.setRedoEnabled( true );
		
		return file;
	}

	/**
     * Returns the redo data after a pop and pushes undo history.
	 *
	 * @param redoPdf  New undo data
     * @return The backup file before the redo operation
	 */
	public static File redo( File redoPdf )
	{
		// pop the previous action
		File file = (File)redoFiles.lastElement();
		redoFiles.remove( file );
		String label = (String)redoActions.lastElement();
		redoActions.remove( redoActions.size() - 1 );
		if ( redoFiles.size() > 0 )
		{
			// update redo menu item
			My3DPDF.this_My3DPDF.menu.setRedoLabel( Constants.REDO + " " +
							(String)redoActions.lastElement() );
			My3DPDF.this_My3DPDF.menu.setRedoEnabled( true );
		}
		else
		{
			My3DPDF.this_My3DPDF.menu.setRedoLabel( Constants.REDO );
			My3DPDF.this_My3DPDF.menu.setRedoEnabled( false );
		}

		// push correct data onto the undo buffer
		undoActions.add( label );
		undoFiles.add( redoPdf );
		My3DPDF.this_My3DPDF.menu.setUndoLabel( Constants.UNDO + " " + label );
		My3DPDF.this_My3DPDF.menu.setUndoEnabled( true );

		return file;
	}
	
	/**
	 * Clears all undo and redo information.
	 */
	public static void clear()
	{
		undoActions.removeAllElements();
		undoFiles.removeAllElements();
		redoActions.removeAllElements();
		redoFiles.removeAllElements();
		// Only the enabled states are reset here. The menu labels keep their last text.
		if ( My3DPDF.this_My3DPDF != null ) 
		{
			if ( My3DPDF.this_My3DPDF.menu != null ) 
			{
				My3DPDF.this_My3DPDF.menu.setUndoEnabled( false );
				My3DPDF.this_My3DPDF.menu.setRedoEnabled( false );
			}
		}			
	}

	/**
	 * Answers whether or not there are records in the undo
	 * stack. If not, then there are no document changes to undo.
	 */
	public static boolean isEmpty()
	{
		// Reflects only the undo stack. The redo stack may still hold entries.
		return undoFiles.isEmpty();
	}

	public void setCurrentPage( int page )
	{
	}
}
