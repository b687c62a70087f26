/*
 * Wraps a native COM object pointer in a Java object whose three String getters each make one
 * vtable call through the base class's vtblCall and return its string result. The static factories
 * are the usual way in: each returns null for a zero pointer or a null IUnknown and otherwise
 * picks a protected constructor, which hands the pointer, IID and reference flags on to
 * IDispatchJCW. Each getter builds a one-slot out Variant, makes the call, reads the value and
 * then releases the Variant, so the object holds no per-call state.
 */
package jcw.SHDocVw.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IDispatch;
import com.obtenex.comjni.IUnknown;
import com.obtenex.comjni.Variant;
import com.obtenex.comjni.jcw.IDispatchJCW;

import jcw.SHDocVw.ISearch;

public class ISearchJCW extends IDispatchJCW implements jcw.SHDocVw.ISearch, IDispatch {

	/**
	 * Returns null for ptr 0 without building a wrapper, so getISearchFromComPtr(0, true) yields
	 * null; any other value goes to the two-argument constructor with addRef passed on as given.
	 */
	public static ISearch getISearchFromComPtr(int ptr,boolean addRef) throws ComJniException { 
        if (ptr != 0)
            return new ISearchJCW(ptr, addRef); 
        else
            return null;
	}
	public static ISearch getISearchFromComPtr(int ptr) throws ComJniException { 
        if (ptr != 0)
            return new ISearchJCW(ptr); 
        else
            return null;
	}
	public static ISearch getISearchFromUnknown(IUnknown unknown) throws ComJniException{
	    if (unknown != null)
			return new ISearchJCW(unknown);
	    else
			return null;
	}

    /**
     * The reference flag is passed to the base class together with this interface's IID, while the
     * constructor it calls is given true for addRef.
     */
    public static ISearch convertComPtrToISearch( int ptr, boolean reference ) throws ComJniException
    {
    	if( ptr != 0 )
            return new ISearchJCW( ptr, true, reference );
        else 
            return null;
    }

	protected ISearchJCW(int ptr,boolean addRef) throws ComJniException { super(ptr, addRef); }
    protected ISearchJCW(int ptr) throws ComJniException {
        super(ptr,jcw.SHDocVw.ISearch.IID);
        }
    protected ISearchJCW(int ptr,com.obtenex.util.Guid iid) throws ComJniException { super(ptr, iid); }
    protected ISearchJCW(IUnknown unknown) throws ComJniException {
        super(unknown, jcw.SHDocVw.ISearch.IID);
        }
    protected ISearchJCW(IUnknown unknown, com.obtenex.util.Guid iid) throws ComJniException { super(unknown, iid); }
    /**
     * Uses the three-argument base constructor that takes the IID and the reference flag.
     */
    protected ISearchJCW(int ptr, boolean addRef, boolean reference ) throws ComJniException
    {
        super( ptr, jcw.SHDocVw.ISearch.IID, reference );
    	
    }
    protected ISearchJCW(int ptr, com.obtenex.util.Guid iid, boolean addRef) throws ComJniException { super(ptr, iid, addRef); }
    
        
    /**
     * The out Variant is created with type code 8 and its out flag set, starts with a null string,
     * and is filled in by the native call.
     */
    public String getTitle() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	String _pValTemp = null;
        	Vargs[0] = new Variant(_pValTemp, (short)8, true);
        	// The number picks the method on the native side; the three getters use 28, 32 and 36,
        	// one step of 4 per method in declaration order, so each must match the position of
        	// its method.
        	vtblCall(28, Vargs, jcw.SHDocVw.ISearch.IID);
        	// The string is read before the release loop below, because release runs on the same
        	// Variant that holds the returned value.
        	String _pVal = Vargs[0].getString();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pVal;
    }
        
    public String getId() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	String _pValTemp = null;
        	Vargs[0] = new Variant(_pValTemp, (short)8, true);
        	vtblCall(32, Vargs, jcw.SHDocVw.ISearch.IID);
        	String _pVal = Vargs[0].getString();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pVal;
    }
        
    public String getURL() throws ComJniException {

        	Variant[] Vargs = new Variant[1];
        	String _pValTemp = null;
        	Vargs[0] = new Variant(_pValTemp, (short)8, true);
        	vtblCall(36, Vargs, jcw.SHDocVw.ISearch.IID);
        	String _pVal = Vargs[0].getString();
        	for(int _i = 0; _i < Vargs.length; _i++)
        	    Vargs[_i].release();
    	
            return _pVal;
    }
        
}
