/*
 * Wraps a native favorites tree view object: its commands, three boolean queries and a root-path
 * setter, each one vtable call through IDispatchJCW's vtblCall. The static factories return null
 * for a zero pointer or a null IUnknown, and otherwise pick a protected constructor that passes
 * the pointer, IID and reference flags to the base class. Commands without arguments send an empty
 * Variant array. Setters send their argument as an in Variant, and getters read a result from an
 * out Variant before releasing it. IShellNameSpaceJCW extends this class and adds its own calls at
 * offsets after the last one used here.
 */
package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;

import jcw.SHDocVw.IShellFavoritesNameSpace;

public class IShellFavoritesNameSpaceJCW extends IDispatchJCW implements jcw.SHDocVw.IShellFavoritesNameSpace, IDispatch {

	/**
	 * A ptr of 0 returns null; any other value goes to the constructor with the given addRef.
	 */
	public static IShellFavoritesNameSpace getIShellFavoritesNameSpaceFromComPtr(int ptr,boolean addRef) throws ComJniException { 
        if (ptr != 0)
            return new IShellFavoritesNameSpaceJCW(ptr, addRef); 
        else
            return null;
	}
	public static IShellFavoritesNameSpace getIShellFavoritesNameSpaceFromComPtr(int ptr) throws ComJniException { 
        if (ptr != 0)
            return new IShellFavoritesNameSpaceJCW(ptr); 
        else
            return null;
	}
	public static IShellFavoritesNameSpace getIShellFavoritesNameSpaceFromUnknown(IUnknown unknown) throws ComJniException{
	    if (unknown != null)
			return new IShellFavoritesNameSpaceJCW(unknown);
	    else
			return null;
	}

    public static IShellFavoritesNameSpace convertComPtrToIShellFavoritesNameSpace( int ptr, boolean reference ) throws ComJniException
    {
    	if( ptr != 0 )
            return new IShellFavoritesNameSpaceJCW( ptr, true, reference );
        else 
            return null;
    }

	protected IShellFavoritesNameSpaceJCW(int ptr,boolean addRef) throws ComJniException { super(ptr, addRef); }
    protected IShellFavoritesNameSpaceJCW(int ptr) throws ComJniException {
        super(ptr,jcw.SHDocVw.IShellFavoritesNameSpace.IID);
        }
    protected IShellFavoritesNameSpaceJCW(int ptr,com.obtenex.util.Guid iid) throws ComJniException { super(ptr, iid); }
    protected IShellFavoritesNameSpaceJCW(IUnknown unknown) throws ComJniException {
        super(unknown, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
        }
    protected IShellFavoritesNameSpaceJCW(IUnknown unknown, com.obtenex.util.Guid iid) throws ComJniException { super(unknown, iid); }
    protected IShellFavoritesNameSpaceJCW(int ptr, boolean addRef, boolean reference ) throws ComJniException
    {
        super( ptr, jcw.SHDocVw.IShellFavoritesNameSpace.IID, reference );
    	
    }
    protected IShellFavoritesNameSpaceJCW(int ptr, com.obtenex.util.Guid iid, boolean addRef) throws ComJniException { super(ptr, iid, addRef); }
    
        
    /**
     * The command methods without arguments differ only in the offset they pass, which rises by 4
     * per method from 28 to 52 and then 60, so the order here has to follow the native method
     * order.
     */
    public void moveSelectionUp() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	// Each call here passes the IShellFavoritesNameSpace IID, including when it is made
        	// through an IShellNameSpaceJCW.
        	vtblCall(28, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            // With a zero-length array the release loop runs zero times.
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public void moveSelectionDown() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(32, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public void resetSort() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(36, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public void newFolder() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(40, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public void synchronize() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(44, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public void import_() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(48, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    public void export() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(52, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * The command string goes out as an in Variant, with type code 8 and the out flag false, so
     * nothing is read back after the call at offset 56.
     */
    public void invokeContextMenuCommand(String strCommand) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(strCommand,(short)8,false);
        	vtblCall(56, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * Sits at offset 60, after invokeContextMenuCommand at 56, and like the other commands without
     * arguments it sends no Variants.
     */
    public void moveSelectionTo() throws ComJniException {

        	Variant[] Vargs = new Variant[0];
        	vtblCall(60, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
        
    /**
     * The out Variant starts as false and the native call at offset 64 sets it. getBoolean reads
     * the result before the release loop frees the Variant.
     */
    public boolean getSubscriptionsEnabled() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	boolean _pbEnabledTemp = false;
        	Vargs[0] = new Variant(_pbEnabledTemp,true);
        	vtblCall(64, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
        	boolean _pbEnabled = Vargs[0].getBoolean();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pbEnabled;
    }
        
    /**
     * Uses the same boolean out pattern at offset 68; the caller gets the value the native call
     * wrote, with false only as the starting value.
     */
    public boolean createSubscriptionForSelection() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	boolean _pBool1Temp = false;
        	Vargs[0] = new Variant(_pBool1Temp,true);
        	vtblCall(68, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
        	boolean _pBool1 = Vargs[0].getBoolean();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pBool1;
    }
        
    /**
     * Same pattern at offset 72, the last of the three boolean out calls.
     */
    public boolean deleteSubscriptionForSelection() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	boolean _pBool1Temp = false;
        	Vargs[0] = new Variant(_pBool1Temp,true);
        	vtblCall(72, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
        	boolean _pBool1 = Vargs[0].getBoolean();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pBool1;
    }
        
    /**
     * Sends the path as a type 8 in Variant at offset 76, the highest offset in this class. A
     * subclass overload takes a Variant instead of a String and uses a different offset.
     */
    public void setRoot(String bstrFullPath) throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	Vargs[0] = new Variant(bstrFullPath,(short)8,false);
        	vtblCall(76, Vargs, jcw.SHDocVw.IShellFavoritesNameSpace.IID);
    	
            for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    }
}
