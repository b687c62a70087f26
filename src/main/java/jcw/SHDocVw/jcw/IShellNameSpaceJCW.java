/*
 * Extends the favorites tree wrapper with property getters and setters and a few commands for a
 * shell namespace view. Each method makes one vtblCall with the IShellNameSpace IID at offsets
 * from 80 up to 160, going on from the 76 that is the parent's last offset. The inherited methods
 * still send the parent's IID. Getters read one out Variant and setters send one in Variant, with
 * each pair using the same type code. Each method releases its Variants before returning.
 * Interface results are detached and wrapped with addRef false, and a zero pointer comes back as
 * null.
 */
package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;

import jcw.SHDocVw.IShellNameSpace;

/**
 * Gets its factories, constructors and favorites-tree methods from IShellFavoritesNameSpaceJCW,
 * and the constructors here pass this interface's IID up through that class.
 */
public class IShellNameSpaceJCW extends jcw.SHDocVw.jcw.IShellFavoritesNameSpaceJCW implements jcw.SHDocVw.IShellNameSpace {

	/**
	 * A ptr of 0 gives null; any other pointer gets a new wrapper with the given addRef.
	 */
	public static IShellNameSpace getIShellNameSpaceFromComPtr(int ptr,boolean addRef) throws ComJniException { 
        if (ptr != 0)
            return new IShellNameSpaceJCW(ptr, addRef); 
        else
            return null;
	}
	public static IShellNameSpace getIShellNameSpaceFromComPtr(int ptr) throws ComJniException { 
        if (ptr != 0)
            return new IShellNameSpaceJCW(ptr); 
        else
            return null;
	}
	public static IShellNameSpace getIShellNameSpaceFromUnknown(IUnknown unknown) throws ComJniException{
	    if (unknown != null)
			return new IShellNameSpaceJCW(unknown);
	    else
			return null;
	}

    public static IShellNameSpace convertComPtrToIShellNameSpace( int ptr, boolean reference ) throws ComJniException
    {
    	if( ptr != 0 )
            return new IShellNameSpaceJCW( ptr, true, reference );
        else 
            return null;
    }

	protected IShellNameSpaceJCW(int ptr,boolean addRef) throws ComJniException { super(ptr, addRef); }
    protected IShellNameSpaceJCW(int ptr) throws ComJniException {
        super(ptr,jcw.SHDocVw.IShellNameSpace.IID);
        }
    protected IShellNameSpaceJCW(int ptr,com.obtenex.util.Guid iid) throws ComJniException { super(ptr, iid); }
    protected IShellNameSpaceJCW(IUnknown unknown) throws ComJniException {
        super(unknown, jcw.SHDocVw.IShellNameSpace.IID);
        }
    protected IShellNameSpaceJCW(IUnknown unknown, com.obtenex.util.Guid iid) throws ComJniException { super(unknown, iid); }
    protected IShellNameSpaceJCW(int ptr, boolean addRef, boolean reference ) throws ComJniException
    {
        super( ptr, jcw.SHDocVw.IShellNameSpace.IID, reference );
    	
    }
    protected IShellNameSpaceJCW(int ptr, com.obtenex.util.Guid iid, boolean addRef) throws ComJniException { super(ptr, iid, addRef); }
    
        
    /**
     * Offset 80 is the first after the parent's last offset of 76. Each later method here adds 4,
     * so a getter and its setter sit next to each other, as with 80 and 84.
     */
    public int getEnumOptions() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _valTemp = 0;
        	Vargs[0] = new Variant(_valTemp, (short)3, true);
        	vtblCall(80, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int _val = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _val;
    }
        
    /**
     * Sends the value with type code 3, the same code getEnumOptions reads with, so the pair stays
     * consistent.
     */
    public void setEnumOptions(int val) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(val, (short)3,false);
        	vtblCall(84 , Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * The item pointer is detached from the out Variant and wrapped through IDispatchJCW with
     * addRef false. A zero pointer from the native side comes back as null.
     */
    public IDispatch getSelectedItem() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	IDispatch ppItem = null;
        	Vargs[0] = new Variant(ppItem,true);
        	vtblCall(88, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int ppItem_ptr = Vargs[0].detachUnknownPtr();
        	ppItem = com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr(ppItem_ptr,false);
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return ppItem;
    }
        
    /**
     * Passes the caller's IDispatch as an in Variant, out flag false, so no reference is read
     * back.
     */
    public void setSelectedItem(IDispatch pItem) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(pItem,false);
        	vtblCall(92 , Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * A fresh empty Variant is wrapped as the out argument, and getVariant returns what the native
     * call stored in it at offset 96.
     */
    public Variant getRoot() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Variant _pvarRootTemp = new Variant();
        	Vargs[0] = new Variant(_pvarRootTemp,true);
        	vtblCall(96, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	Variant _pvarRoot = Vargs[0].getVariant();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pvarRoot;
    }
        
    /**
     * Overloads the inherited setRoot(String) at 76 but goes to offset 100 with the
     * IShellNameSpace IID, and passes the Variant through createVTblVArg instead of as a string.
     */
    public void setRoot(Variant pvfRoot) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = createVTblVArg(pvfRoot);
        	vtblCall(100, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Depth is moved with type code 22 both here and in setDepth, and is returned as a Java int.
     */
    public int getDepth() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _piDepthTemp = 0;
        	Vargs[0] = new Variant(_piDepthTemp, (short)22, true);
        	vtblCall(104, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int _piDepth = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _piDepth;
    }
        
    public void setDepth(int piDepth) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(piDepth, (short)22,false);
        	vtblCall(108, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Mode uses type code 23 both here and in setMode, at offsets 112 and 116.
     */
    public int getMode() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _puModeTemp = 0;
        	Vargs[0] = new Variant(_puModeTemp, (short)23, true);
        	vtblCall(112, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int _puMode = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _puMode;
    }
        
    public void setMode(int puMode) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(puMode, (short)23,false);
        	vtblCall(116, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Flags use type code 19 both ways. The same code and pattern also serve the TV flags at 128
     * and 132.
     */
    public int getFlags() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _pdwFlagsTemp = 0;
        	Vargs[0] = new Variant(_pdwFlagsTemp, (short)19, true);
        	vtblCall(120, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int _pdwFlags = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pdwFlags;
    }
        
    public void setFlags(int pdwFlags) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(pdwFlags, (short)19,false);
        	vtblCall(124, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Unlike the other pairs, the setter comes first here at 128, and getTVFlags follows at 132.
     */
    public void setTVFlags(int pdwFlags) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(pdwFlags, (short)19,false);
        	vtblCall(128, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public int getTVFlags() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _pdwFlagsTemp = 0;
        	Vargs[0] = new Variant(_pdwFlagsTemp, (short)19, true);
        	vtblCall(132, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int _pdwFlags = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pdwFlags;
    }
        
    /**
     * Reads the columns string through a type 8 out Variant; setColumns sends a type 8 in Variant
     * at the next offset, 140.
     */
    public String getColumns() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	String _bstrColumnsTemp = null;
        	Vargs[0] = new Variant(_bstrColumnsTemp, (short)8, true);
        	vtblCall(136, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	String _bstrColumns = Vargs[0].getString();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _bstrColumns;
    }
        
    public void setColumns(String bstrColumns) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(bstrColumns, (short)8,false);
        	vtblCall(140, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * There is no matching getter for the view type: this call at 144 reads a count, and
     * setViewType at 148 only writes.
     */
    public int getCountViewTypes() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _piViewTypesTemp = 0;
        	Vargs[0] = new Variant(_piViewTypesTemp, (short)22, true);
        	vtblCall(144, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int _piViewTypes = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _piViewTypes;
    }
        
    public void setViewType(int iType) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(iType, (short)22,false);
        	vtblCall(148, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Uses the same detach and addRef-false wrapping as getSelectedItem, at offset 152.
     */
    public IDispatch selectedItems() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	IDispatch ppFolder = null;
        	Vargs[0] = new Variant(ppFolder,true);
        	vtblCall(152, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
        	int ppFolder_ptr = Vargs[0].detachUnknownPtr();
        	ppFolder = com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr(ppFolder_ptr,false);
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return ppFolder;
    }
        
    /**
     * Two in arguments in order: the Variant passed through createVTblVArg, then the depth as type
     * code 22 at offset 156.
     */
    public void expand(Variant var,int iDepth) throws ComJniException {

        	Variant[] Vargs = new Variant[2];
        	Vargs[0] = createVTblVArg(var);
        	Vargs[1] = new Variant(iDepth, (short)22,false);
        	vtblCall(156 , Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Sends no arguments at offset 160, the highest offset in this class.
     */
    public void unselectAll() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(160, Vargs, jcw.SHDocVw.IShellNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }

}
