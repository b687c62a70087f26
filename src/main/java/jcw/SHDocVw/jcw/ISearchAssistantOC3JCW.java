/*
 * Adds one boolean getter and a boolean value with a getter and setter to the ISearchAssistantOC2
 * wrapper, all calling through the same pointer the inherited methods use. Factories and
 * constructors repeat the chain's pattern with ISearchAssistantOC3.IID. They return null for a
 * zero pointer or a null source and pass the Guid constructors through each parent, so the IID
 * chosen here reaches the base wrapper unchanged.
 */
package jcw.SHDocVw.jcw;

public class ISearchAssistantOC3JCW extends jcw.SHDocVw.jcw.ISearchAssistantOC2JCW implements jcw.SHDocVw.ISearchAssistantOC3
{
    public static jcw.SHDocVw.ISearchAssistantOC3 getISearchAssistantOC3FromComPtr(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOC3JCW(comPtr, takeOwnership);
    }

    public static jcw.SHDocVw.ISearchAssistantOC3 getISearchAssistantOC3FromComPtr(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOC3JCW(comPtr);
    }

    public static jcw.SHDocVw.ISearchAssistantOC3 getISearchAssistantOC3FromUnknown(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        if (src == null)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOC3JCW(src);
    }

    public static jcw.SHDocVw.ISearchAssistantOC3 convertComPtrToISearchAssistantOC3(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        // Like the parent's convert factory: true fills the constructor's second parameter, and
        // the caller's takeOwnership becomes doQuery alongside ISearchAssistantOC3.IID.
        return new jcw.SHDocVw.jcw.ISearchAssistantOC3JCW(comPtr, true, takeOwnership);
    }

    protected ISearchAssistantOC3JCW(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, takeOwnership);
    }

    /**
     * Passes ISearchAssistantOC3.IID up through the parent Guid constructors, each of which
     * forwards the Guid unchanged to the next level.
     */
    protected ISearchAssistantOC3JCW(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.ISearchAssistantOC3.IID);
    }

    protected ISearchAssistantOC3JCW(int comPtr, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid);
    }

    protected ISearchAssistantOC3JCW(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        super(src, jcw.SHDocVw.ISearchAssistantOC3.IID);
    }

    protected ISearchAssistantOC3JCW(com.obtenex.comjni.IUnknown src, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(src, guid);
    }

    protected ISearchAssistantOC3JCW(int comPtr, boolean takeOwnership, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.ISearchAssistantOC3.IID, doQuery);
    }

    protected ISearchAssistantOC3JCW(int comPtr, com.obtenex.util.Guid guid, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid, doQuery);
    }

    public boolean getSearchCompanionAvailable () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Slot 140 follows the 136 used by the parent's only method; the out boolean starts false,
        // and getBoolean copies the result before release.
        vary[0] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 140;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC3.IID);
        boolean ret = vary[0].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public void setUseSearchCompanion (boolean newValue) throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Input boolean with the flag false: newValue is sent at slot 144 and nothing is read
        // back; getUseSearchCompanion, at the next slot 148, is the read side.
        vary[0] = new com.obtenex.comjni.Variant(newValue, false);
        int vtableSlot = 144;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC3.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public boolean getUseSearchCompanion () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Uses the same false-seeded out Variant as the other getters; whatever the native side
        // writes replaces that initial false before getBoolean reads it.
        vary[0] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 148;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC3.IID);
        boolean ret = vary[0].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

}
