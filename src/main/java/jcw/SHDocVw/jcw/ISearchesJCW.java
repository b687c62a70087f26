/*
 * Wraps a native collection object of search entries, giving access to its count, its default
 * value, single entries and an enumerator object. Calls go through the base class's vtblCall with
 * this interface's IID, and each method releases its Variants before it returns. Both item
 * overloads make the same call at offset 36 and differ only in the index they send. Each returned
 * interface pointer is detached from its out Variant and passed to a static factory with addRef
 * false, so a zero pointer becomes null. A non-zero pointer becomes a wrapper that takes the
 * reference the call returned.
 */
package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;

import jcw.SHDocVw.ISearch;
import jcw.SHDocVw.ISearches;

public class ISearchesJCW extends IDispatchJCW implements jcw.SHDocVw.ISearches, IDispatch {

	public static ISearches getISearchesFromComPtr(int ptr,boolean addRef) throws ComJniException { 
        if (ptr != 0)
            return new ISearchesJCW(ptr, addRef); 
        else
            return null;
	}
	public static ISearches getISearchesFromComPtr(int ptr) throws ComJniException { 
        if (ptr != 0)
            return new ISearchesJCW(ptr); 
        else
            return null;
	}
	public static ISearches getISearchesFromUnknown(IUnknown unknown) throws ComJniException{
	    if (unknown != null)
			return new ISearchesJCW(unknown);
	    else
			return null;
	}

    /**
     * Returns null when ptr is 0; otherwise the wrapper is built with this interface's IID and the
     * given reference flag.
     */
    public static ISearches convertComPtrToISearches( int ptr, boolean reference ) throws ComJniException
    {
    	if( ptr != 0 )
            return new ISearchesJCW( ptr, true, reference );
        else 
            return null;
    }

	protected ISearchesJCW(int ptr,boolean addRef) throws ComJniException { super(ptr, addRef); }
    protected ISearchesJCW(int ptr) throws ComJniException {
        super(ptr,jcw.SHDocVw.ISearches.IID);
        }
    protected ISearchesJCW(int ptr,com.obtenex.util.Guid iid) throws ComJniException { super(ptr, iid); }
    protected ISearchesJCW(IUnknown unknown) throws ComJniException {
        super(unknown, jcw.SHDocVw.ISearches.IID);
        }
    protected ISearchesJCW(IUnknown unknown, com.obtenex.util.Guid iid) throws ComJniException { super(unknown, iid); }
    protected ISearchesJCW(int ptr, boolean addRef, boolean reference ) throws ComJniException
    {
        super( ptr, jcw.SHDocVw.ISearches.IID, reference );
    	
    }
    protected ISearchesJCW(int ptr, com.obtenex.util.Guid iid, boolean addRef) throws ComJniException { super(ptr, iid, addRef); }
    
        
    /**
     * Reads the count through an out Variant with type code 3 and returns it as a Java int once
     * the Variant has been released.
     */
    public int getCount() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	int _pValTemp = 0;
        	Vargs[0] = new Variant(_pValTemp, (short)3, true);
        	vtblCall(28, Vargs, jcw.SHDocVw.ISearches.IID);
        	int _pVal = Vargs[0].getInt();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pVal;
    }
        
    public String getDefault() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	String _pValTemp = null;
        	Vargs[0] = new Variant(_pValTemp, (short)8, true);
        	vtblCall(32, Vargs, jcw.SHDocVw.ISearches.IID);
        	String _pVal = Vargs[0].getString();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pVal;
    }
        
    /**
     * Sends a no-parameter Variant from Variant.createNoParam in the index slot, so the native
     * side gets an index argument even though the caller gave none.
     */
    public ISearch item() throws ComJniException {

        	Variant[] Vargs = new Variant[2];
        	Variant Variant_1 = Variant.createNoParam();
        	ISearch ISearch_1 = null;
        	// createVTblVArg turns the index Variant into the form vtblCall expects; slot 1 is the
        	// out slot that gets the returned interface pointer.
        	Vargs[0] = createVTblVArg(Variant_1);
        	Vargs[1] = new Variant(ISearch_1, true);
        	vtblCall(36, Vargs, jcw.SHDocVw.ISearches.IID);
        	// Detaching takes the raw pointer out of the Variant before the release loop runs. The
        	// factory then gets addRef false, so the wrapper takes over that single reference, and
        	// a pointer of 0 gives back null instead of a wrapper.
        	int ID_1_ITF_ptr = Vargs[1].detachUnknownPtr();
        	ISearch ID_1_ITF = jcw.SHDocVw.jcw.ISearchJCW.getISearchFromComPtr(ID_1_ITF_ptr,false);
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return ID_1_ITF;
    }
        
    /**
     * Same call and offset as item(), but the caller's index Variant is passed through
     * createVTblVArg in place of the no-parameter marker.
     */
    public ISearch item(Variant index) throws ComJniException {

        	Variant[] Vargs = new Variant[2];
        	ISearch ISearch_1 = null;
        	Vargs[0] = createVTblVArg(index);
        	Vargs[1] = new Variant(ISearch_1, true);
        	vtblCall(36, Vargs, jcw.SHDocVw.ISearches.IID);
        	int ID_1_ITF_ptr = Vargs[1].detachUnknownPtr();
        	ISearch ID_1_ITF = jcw.SHDocVw.jcw.ISearchJCW.getISearchFromComPtr(ID_1_ITF_ptr,false);
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return ID_1_ITF;
    }
        
    /**
     * Gets an enumerator as a plain IUnknown wrapper through IUnknownJCW instead of an ISearch
     * wrapper, using the same detach and addRef-false handling as item.
     */
    public IUnknown _NewEnum() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	IUnknown IUnknown_1 = null;
        	Vargs[0] = new Variant(IUnknown_1, true);
        	vtblCall(40, Vargs, jcw.SHDocVw.ISearches.IID);
        	int ID_1_ITF_ptr = Vargs[0].detachUnknownPtr();
        	IUnknown ID_1_ITF = com.obtenex.comjni.jcw.IUnknownJCW.getIUnknownFromComPtr(ID_1_ITF_ptr,false);
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return ID_1_ITF;
    }
        
}
