/*
 * Wraps a native COM interface pointer in a Java object whose public methods each invoke one entry
 * of that interface through the inherited vtblCall, naming the entry by a slot number and passing
 * IScriptErrorList.IID. Static factories turn a raw int pointer or an existing IUnknown into a
 * wrapper and return null for a zero pointer or a null source. The protected constructors forward
 * to the superclass with either this interface's IID or a caller-supplied Guid. Every call method
 * packs its inputs and out value into a Variant array, makes the call, copies any result out of
 * the array and only then releases each Variant.
 */
package jcw.SHDocVw.jcw;

/**
 * All constructors are protected, so code outside the package and its subclasses gets instances
 * only through the static factories below.
 */
public class IScriptErrorListJCW extends com.obtenex.comjni.jcw.IDispatchJCW implements jcw.SHDocVw.IScriptErrorList, com.obtenex.comjni.IDispatch
{
    /**
     * A zero pointer yields null instead of a wrapper; otherwise takeOwnership goes unchanged to
     * the superclass two-argument constructor, and unlike the single-argument overload no IID is
     * passed here.
     */
    public static jcw.SHDocVw.IScriptErrorList getIScriptErrorListFromComPtr(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.IScriptErrorListJCW(comPtr, takeOwnership);
    }

    /**
     * Same null rule, but the wrapper is built through the one-argument constructor, which binds
     * it to IScriptErrorList.IID.
     */
    public static jcw.SHDocVw.IScriptErrorList getIScriptErrorListFromComPtr(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.IScriptErrorListJCW(comPtr);
    }

    /**
     * Wraps an existing IUnknown with this interface's IID; a null source returns null rather than
     * reaching the constructor.
     */
    public static jcw.SHDocVw.IScriptErrorList getIScriptErrorListFromUnknown(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        if (src == null)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.IScriptErrorListJCW(src);
    }

    /**
     * Goes through the three-argument constructor: the literal true fills its second parameter and
     * the caller's takeOwnership fills the third, which that constructor forwards to the
     * superclass as doQuery alongside the IID.
     */
    public static jcw.SHDocVw.IScriptErrorList convertComPtrToIScriptErrorList(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.IScriptErrorListJCW(comPtr, true, takeOwnership);
    }

    protected IScriptErrorListJCW(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, takeOwnership);
    }

    protected IScriptErrorListJCW(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.IScriptErrorList.IID);
    }

    /**
     * Accepts any Guid, so a subclass or factory can bind the same pointer to an interface id
     * other than IScriptErrorList.IID.
     */
    protected IScriptErrorListJCW(int comPtr, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid);
    }

    protected IScriptErrorListJCW(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        super(src, jcw.SHDocVw.IScriptErrorList.IID);
    }

    protected IScriptErrorListJCW(com.obtenex.comjni.IUnknown src, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(src, guid);
    }

    protected IScriptErrorListJCW(int comPtr, boolean takeOwnership, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.IScriptErrorList.IID, doQuery);
    }

    protected IScriptErrorListJCW(int comPtr, com.obtenex.util.Guid guid, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid, doQuery);
    }

    /**
     * Takes no arguments and returns nothing, so the Variant array is empty and the release loop
     * runs zero times. Slot numbers in this class start at 28 here and rise by 4 per method in
     * declaration order, up to 80.
     */
    public void advanceError () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 28;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void retreatError () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 32;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public int canAdvanceError () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // The third constructor argument true marks this Variant as the out value; it starts at 0
        // with type code 3, and whatever int the native call writes is read with getInt before the
        // loop releases it.
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 36;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public int canRetreatError () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 40;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public int getErrorLine () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 44;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public int getErrorChar () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 48;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public int getErrorCode () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 52;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public java.lang.String getErrorMsg () throws com.obtenex.comjni.ComJniException 
    {
        java.lang.String tmpstr = (java.lang.String)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // For string results the out Variant is seeded from a null String with type code 8;
        // getString copies the returned text into a Java String before release, so the value
        // returned stays usable after the Variant is released.
        vary[0] = new com.obtenex.comjni.Variant(tmpstr, (short) 8, true);
        int vtableSlot = 56;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        java.lang.String ret = vary[0].getString();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public java.lang.String getErrorUrl () throws com.obtenex.comjni.ComJniException 
    {
        java.lang.String tmpstr = (java.lang.String)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(tmpstr, (short) 8, true);
        int vtableSlot = 60;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        java.lang.String ret = vary[0].getString();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    /**
     * Slot 64 has no setter in this class, whereas each of the next two properties pairs a getter
     * with a setter at the following slot.
     */
    public int getAlwaysShowLockState () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 64;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public int getDetailsPaneOpen () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 68;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    /**
     * Writes the value that getDetailsPaneOpen reads: the Variant carries newValue with the flag
     * false, so nothing is read back after the call and the method returns once the Variant is
     * released.
     */
    public void setDetailsPaneOpen (int newValue) throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(newValue, (short) 3, false);
        int vtableSlot = 72;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public int getPerErrorDisplay () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 3, true);
        int vtableSlot = 76;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    /**
     * Same pattern for the value read by getPerErrorDisplay at slot 76; both sides use type code
     * 3, so the int goes out as the same Variant type the getter reads back.
     */
    public void setPerErrorDisplay (int newValue) throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(newValue, (short) 3, false);
        int vtableSlot = 80;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.IScriptErrorList.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

}
