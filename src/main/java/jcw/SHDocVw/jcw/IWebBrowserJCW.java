/*
 * Wraps a COM interface pointer so that Java code can call the SHDocVw IWebBrowser members through
 * the IDispatchJCW base class. The static factories map a zero pointer or null IUnknown to null
 * and otherwise pick one of the protected constructors. Every member method follows one path:
 * build a Variant array in parameter order, pass it to vtblCall with a slot number and the
 * IWebBrowser IID, copy any out values back to the caller, then release each Variant. Methods
 * share no state beyond what the superclass keeps for the wrapped pointer.
 */
package jcw.SHDocVw.jcw;

import com.obtenex.comjni.jcw.IDispatchJCW;

/**
 * Most constructors tie the wrapper to IWebBrowser.IID, and every member method also passes that
 * IID to vtblCall. The slot numbers run from 28 to 124 in steps of four, in the order the methods
 * appear here.
 */
public class IWebBrowserJCW extends IDispatchJCW implements jcw.SHDocVw.IWebBrowser, com.obtenex.comjni.IDispatch
{
    /**
     * The flag reaches the two-argument constructor as its hostAutorelease parameter, which hands
     * it to the superclass without an IID.
     */
    public static jcw.SHDocVw.IWebBrowser getIWebBrowserFromComPtr(int pObj, boolean hostHandleManaged) throws com.obtenex.comjni.ComJniException
	{
		return pObj == 0 ? null : new IWebBrowserJCW(pObj,hostHandleManaged);
	}

	/**
	 * A zero pointer gives null without building a wrapper, so callers must check the result
	 * before using it.
	 */
	public static jcw.SHDocVw.IWebBrowser getIWebBrowserFromComPtr(int pObj) throws com.obtenex.comjni.ComJniException
	{
		return pObj == 0 ? null : new IWebBrowserJCW(pObj);
	}
	
    /**
     * A null IUnknown gives null; otherwise the wrapper is built from it against IWebBrowser.IID.
     */
    public static jcw.SHDocVw.IWebBrowser getIWebBrowserFromUnknown(com.obtenex.comjni.IUnknown theCom) throws com.obtenex.comjni.ComJniException
    {
		return theCom == null ? null : new IWebBrowserJCW(theCom);
    }

    /**
     * Passes true as hostHandleMgr, but the three-argument constructor does not forward that
     * value, so only autorelease and IWebBrowser.IID shape the wrapper.
     */
    public static jcw.SHDocVw.IWebBrowser convertComPtrToIWebBrowser(int pObj, boolean autorelease) throws com.obtenex.comjni.ComJniException
    {
        return pObj == 0 ? null : new IWebBrowserJCW(pObj,true,autorelease);
    }


		// ----------------- CONSTRUCTOR

	protected IWebBrowserJCW(int pObj, boolean hostAutorelease) throws com.obtenex.comjni.ComJniException
	{
		// No IID is passed here, unlike the single-pointer constructor that fixes IWebBrowser.IID.
		super(pObj,hostAutorelease);
	}

	protected IWebBrowserJCW(int pObj) throws com.obtenex.comjni.ComJniException
	{
		super(pObj,jcw.SHDocVw.IWebBrowser.IID);
	}

	protected IWebBrowserJCW(int pObj, com.obtenex.util.Guid riid) throws com.obtenex.comjni.ComJniException
	{
		// Lets a subclass bind the same pointer under a different interface ID.
		super(pObj,riid);
	}

	protected IWebBrowserJCW(com.obtenex.comjni.IUnknown theCom) throws com.obtenex.comjni.ComJniException
	{
		super(theCom,jcw.SHDocVw.IWebBrowser.IID);
	}

	protected IWebBrowserJCW(com.obtenex.comjni.IUnknown theCom, com.obtenex.util.Guid riid) throws com.obtenex.comjni.ComJniException
	{
		super(theCom,riid);
	}

	protected IWebBrowserJCW(int pObj, boolean hostHandleMgr, boolean hostAutorelease) throws com.obtenex.comjni.ComJniException
	{
		// hostHandleMgr is accepted but not used; only the pointer, IWebBrowser.IID and
		// hostAutorelease go to the superclass.
		super(pObj,jcw.SHDocVw.IWebBrowser.IID,hostAutorelease);
	}

	protected IWebBrowserJCW(int pObj, com.obtenex.util.Guid riid, boolean hostAutorelease) throws com.obtenex.comjni.ComJniException
	{  
		super(pObj,riid,hostAutorelease); 
	}




	/**
	 * Members with no parameters build an empty array, so the release loop below runs zero times
	 * and is kept only for uniformity with the other methods.
	 */
	public void goBack() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
		 };

		// The slot number must match this member's position in the interface, or a different
		// member is invoked.
		this.vtblCall(28, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public void goForward() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
		 };

		this.vtblCall(32, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public void goHome() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
		 };

		this.vtblCall(36, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public void goSearch() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
		 };

		this.vtblCall(40, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * This overload fills every optional slot with a createNoParam marker, so only the URL is
	 * supplied and the callee sees the other four as omitted.
	 */
	public void navigate(String URL) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(URL,(short)8,false), // [1] in [String] URL 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [2] inOpt [Object] rawFlags 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [3] inOpt [Object] targetFrameName 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [4] inOpt [Object] PostData 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [5] inOpt [Object] Headers 
				};

		// All five navigate overloads call slot 44 with a five-element array, so the argument
		// count and order must stay the same in each.
		this.vtblCall(44, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * rawFlags must be a non-null array with at least one element. Element 0 is sent and then
	 * overwritten with whatever the Variant holds after the call.
	 */
	public void navigate(String URL, com.obtenex.comjni.Variant[/*1*/] rawFlags) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(URL,(short)8,false), // [1] in [String] URL 
			new com.obtenex.comjni.Variant(rawFlags[0],true), // [2] inOpt [Object] rawFlags 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [3] inOpt [Object] targetFrameName 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [4] inOpt [Object] PostData 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [5] inOpt [Object] Headers 
				};

		this.vtblCall(44, __arg, jcw.SHDocVw.IWebBrowser.IID);
		// Java indices are one less than the bracketed parameter numbers, so __arg[1] holds
		// parameter [2], rawFlags.
		rawFlags[0] = __arg[1].getVariant();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * Each caller array is read at index 0 before the call and written back at index 0 afterwards.
	 * An empty array throws ArrayIndexOutOfBoundsException before any COM call is made.
	 */
	public void navigate(String URL, com.obtenex.comjni.Variant[/*1*/] rawFlags, com.obtenex.comjni.Variant[/*1*/] targetFrameName) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(URL,(short)8,false), // [1] in [String] URL 
			new com.obtenex.comjni.Variant(rawFlags[0],true), // [2] inOpt [Object] rawFlags 
			new com.obtenex.comjni.Variant(targetFrameName[0],true), // [3] inOpt [Object] targetFrameName 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [4] inOpt [Object] PostData 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [5] inOpt [Object] Headers 
				};

		this.vtblCall(44, __arg, jcw.SHDocVw.IWebBrowser.IID);
		rawFlags[0] = __arg[1].getVariant();
		targetFrameName[0] = __arg[2].getVariant();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public void navigate(String URL, com.obtenex.comjni.Variant[/*1*/] rawFlags, com.obtenex.comjni.Variant[/*1*/] targetFrameName, com.obtenex.comjni.Variant[/*1*/] PostData) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(URL,(short)8,false), // [1] in [String] URL 
			new com.obtenex.comjni.Variant(rawFlags[0],true), // [2] inOpt [Object] rawFlags 
			new com.obtenex.comjni.Variant(targetFrameName[0],true), // [3] inOpt [Object] targetFrameName 
			new com.obtenex.comjni.Variant(PostData[0],true), // [4] inOpt [Object] PostData 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [5] inOpt [Object] Headers 
				};

		this.vtblCall(44, __arg, jcw.SHDocVw.IWebBrowser.IID);
		rawFlags[0] = __arg[1].getVariant();
		targetFrameName[0] = __arg[2].getVariant();
		// Write-backs happen before the release loop so that the caller receives the values while
		// the Variants are still live.
		PostData[0] = __arg[3].getVariant();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * The full overload supplies all four optional arguments, so it uses no createNoParam markers.
	 */
	public void navigate(String URL, com.obtenex.comjni.Variant[/*1*/] rawFlags, com.obtenex.comjni.Variant[/*1*/] targetFrameName, com.obtenex.comjni.Variant[/*1*/] PostData, com.obtenex.comjni.Variant[/*1*/] Headers) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(URL,(short)8,false), // [1] in [String] URL 
			new com.obtenex.comjni.Variant(rawFlags[0],true), // [2] inOpt [Object] rawFlags 
			new com.obtenex.comjni.Variant(targetFrameName[0],true), // [3] inOpt [Object] targetFrameName 
			new com.obtenex.comjni.Variant(PostData[0],true), // [4] inOpt [Object] PostData 
			new com.obtenex.comjni.Variant(Headers[0],true), // [5] inOpt [Object] Headers 
				};

		this.vtblCall(44, __arg, jcw.SHDocVw.IWebBrowser.IID);
		rawFlags[0] = __arg[1].getVariant();
		targetFrameName[0] = __arg[2].getVariant();
		PostData[0] = __arg[3].getVariant();
		Headers[0] = __arg[4].getVariant();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * Takes no arguments and uses slot 48, unlike refresh2, which always passes one Level argument
	 * to slot 52.
	 */
	public void refresh() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
		 };

		this.vtblCall(48, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * Sends Level as an omitted optional marker rather than leaving it out, because slot 52 always
	 * expects one argument.
	 */
	public void refresh2() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(com.obtenex.comjni.Variant.createNoParam(),true), // [1] in [Object] Level 
			};

		this.vtblCall(52, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public void refresh2(com.obtenex.comjni.Variant[/*1*/] Level) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(Level[0],true), // [1] in [Object] Level 
			};

		this.vtblCall(52, __arg, jcw.SHDocVw.IWebBrowser.IID);
		// Level has only one element, so it sits at __arg[0]; the updated value is copied back
		// before the Variant is released.
		Level[0] = __arg[0].getVariant();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public void stop() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
		 };

		this.vtblCall(56, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * The null __dispArg only types the out Variant; the object pointer the callee returns is what
	 * gets read back.
	 */
	public com.obtenex.comjni.IDispatch  getApplication() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.IDispatch  __dispArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__dispArg,true), // [1] out [Object] Value 
			};

		this.vtblCall(60, __arg, jcw.SHDocVw.IWebBrowser.IID);
		// The pointer is detached from the out Variant and wrapped before the release loop runs.
		// The false flag is passed to getIDispatchFromComPtr along with it.
		com.obtenex.comjni.IDispatch  __resultDispatch =  com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr(__arg[0].detachUnknownPtr(),false);
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultDispatch;
	}
	public com.obtenex.comjni.IDispatch  getParent() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.IDispatch  __dispArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__dispArg,true), // [1] out [Object] Value 
			};

		this.vtblCall(64, __arg, jcw.SHDocVw.IWebBrowser.IID);
		com.obtenex.comjni.IDispatch  __resultDispatch =  com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr(__arg[0].detachUnknownPtr(),false);
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultDispatch;
	}
	public com.obtenex.comjni.IDispatch  getContainer() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.IDispatch  __dispArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__dispArg,true), // [1] out [Object] Value 
			};

		this.vtblCall(68, __arg, jcw.SHDocVw.IWebBrowser.IID);
		com.obtenex.comjni.IDispatch  __resultDispatch =  com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr(__arg[0].detachUnknownPtr(),false);
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultDispatch;
	}
	public com.obtenex.comjni.IDispatch  getDocument() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.IDispatch  __dispArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__dispArg,true), // [1] out [Object] Value 
			};

		this.vtblCall(72, __arg, jcw.SHDocVw.IWebBrowser.IID);
		com.obtenex.comjni.IDispatch  __resultDispatch =  com.obtenex.comjni.jcw.IDispatchJCW.getIDispatchFromComPtr(__arg[0].detachUnknownPtr(),false);
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultDispatch;
	}
	/**
	 * The out Variant starts as false, and getBoolean reads the value written by the call.
	 */
	public boolean getTopLevelContainer() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(false,true), // [1] out [boolean] Value 
			};

		this.vtblCall(76, __arg, jcw.SHDocVw.IWebBrowser.IID);
		boolean __result =  __arg[0].getBoolean();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __result;
	}
	/**
	 * The null string only seeds the out Variant as a String-typed slot; getString reads the
	 * result before release.
	 */
	public String getType() throws com.obtenex.comjni.ComJniException
	{
		String __stringArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__stringArg,(short)8,true), // [1] out [String] Value 
			};

		this.vtblCall(80, __arg, jcw.SHDocVw.IWebBrowser.IID);
		String __resultString =  __arg[0].getString();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultString;
	}
	/**
	 * The int getters seed their out Variant with 0 and read it back with getInt. Each setter
	 * passes its value as a plain in argument to the slot four above its getter, so Left is 84/88,
	 * Top 92/96, Width 100/104 and Height 108/112.
	 */
	public int getLeft() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(0,(short)3,true), // [1] out [int] Value 
			};

		this.vtblCall(84, __arg, jcw.SHDocVw.IWebBrowser.IID);
		int __result =  __arg[0].getInt();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __result;
	}
	/**
	 * The value goes to the callee unchanged, with no range check on the Java side.
	 */
	public void setLeft(int left) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(left,(short)3,false), // [1] in [int] left 
			};

		this.vtblCall(88, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public int getTop() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(0,(short)3,true), // [1] out [int] Value 
			};

		this.vtblCall(92, __arg, jcw.SHDocVw.IWebBrowser.IID);
		int __result =  __arg[0].getInt();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __result;
	}
	public void setTop(int top) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(top,(short)3,false), // [1] in [int] top 
			};

		this.vtblCall(96, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public int getWidth() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(0,(short)3,true), // [1] out [int] Value 
			};

		this.vtblCall(100, __arg, jcw.SHDocVw.IWebBrowser.IID);
		int __result =  __arg[0].getInt();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __result;
	}
	public void setWidth(int width) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(width,(short)3,false), // [1] in [int] width 
			};

		this.vtblCall(104, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	public int getHeight() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(0,(short)3,true), // [1] out [int] Value 
			};

		this.vtblCall(108, __arg, jcw.SHDocVw.IWebBrowser.IID);
		int __result =  __arg[0].getInt();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __result;
	}
	public void setHeight(int height) throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(height,(short)3,false), // [1] in [int] height 
			};

		this.vtblCall(112, __arg, jcw.SHDocVw.IWebBrowser.IID);
		
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
	}
	/**
	 * Same pattern as getType, but at slot 116; getLocationURL uses slot 120.
	 */
	public String getLocationName() throws com.obtenex.comjni.ComJniException
	{
		String __stringArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__stringArg,(short)8,true), // [1] out [String] Value 
			};

		this.vtblCall(116, __arg, jcw.SHDocVw.IWebBrowser.IID);
		String __resultString =  __arg[0].getString();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultString;
	}
	public String getLocationURL() throws com.obtenex.comjni.ComJniException
	{
		String __stringArg = null;
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(__stringArg,(short)8,true), // [1] out [String] Value 
			};

		this.vtblCall(120, __arg, jcw.SHDocVw.IWebBrowser.IID);
		String __resultString =  __arg[0].getString();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __resultString;
	}
	/**
	 * Reads the boolean out value at slot 124 before the Variant is released, the same way
	 * getTopLevelContainer does at slot 76.
	 */
	public boolean getBusy() throws com.obtenex.comjni.ComJniException
	{
		com.obtenex.comjni.Variant __arg[] = { 
			new com.obtenex.comjni.Variant(false,true), // [1] out [boolean] Value 
			};

		this.vtblCall(124, __arg, jcw.SHDocVw.IWebBrowser.IID);
		boolean __result =  __arg[0].getBoolean();
		for (int i = 0; i < __arg.length; i++) {
			__arg[i].release();
		}
		return __result;
	}
	
}
