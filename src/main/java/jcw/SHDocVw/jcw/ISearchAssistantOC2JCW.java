/*
 * Extends the ISearchAssistantOC wrapper with one boolean getter, so an instance serves every
 * inherited call plus getShowFindPrinter on the same pointer. Its factories and constructors
 * repeat the parent pattern with ISearchAssistantOC2.IID: zero pointers and null sources give
 * null, and the Guid constructors pass straight through so a further subclass can bind its own
 * IID.
 */
package jcw.SHDocVw.jcw;

public class ISearchAssistantOC2JCW extends jcw.SHDocVw.jcw.ISearchAssistantOCJCW implements jcw.SHDocVw.ISearchAssistantOC2
{
    public static jcw.SHDocVw.ISearchAssistantOC2 getISearchAssistantOC2FromComPtr(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOC2JCW(comPtr, takeOwnership);
    }

    public static jcw.SHDocVw.ISearchAssistantOC2 getISearchAssistantOC2FromComPtr(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOC2JCW(comPtr);
    }

    public static jcw.SHDocVw.ISearchAssistantOC2 getISearchAssistantOC2FromUnknown(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        if (src == null)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOC2JCW(src);
    }

    public static jcw.SHDocVw.ISearchAssistantOC2 convertComPtrToISearchAssistantOC2(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        // The literal true lands in the three-argument constructor's second parameter and the
        // caller's flag in its third, which is forwarded to the parent as doQuery together with
        // ISearchAssistantOC2.IID.
        return new jcw.SHDocVw.jcw.ISearchAssistantOC2JCW(comPtr, true, takeOwnership);
    }

    protected ISearchAssistantOC2JCW(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, takeOwnership);
    }

    /**
     * Binds through the parent's Guid constructor, so the wrapper gets ISearchAssistantOC2.IID in
     * place of the parent's default ISearchAssistantOC.IID.
     */
    protected ISearchAssistantOC2JCW(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.ISearchAssistantOC2.IID);
    }

    protected ISearchAssistantOC2JCW(int comPtr, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid);
    }

    protected ISearchAssistantOC2JCW(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        super(src, jcw.SHDocVw.ISearchAssistantOC2.IID);
    }

    protected ISearchAssistantOC2JCW(com.obtenex.comjni.IUnknown src, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(src, guid);
    }

    protected ISearchAssistantOC2JCW(int comPtr, boolean takeOwnership, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.ISearchAssistantOC2.IID, doQuery);
    }

    protected ISearchAssistantOC2JCW(int comPtr, com.obtenex.util.Guid guid, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid, doQuery);
    }

    public boolean getShowFindPrinter () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Slot 136 continues after 132, the last slot used in the parent class; the boolean out
        // Variant starts false with the flag true, and getBoolean reads it back before release.
        vary[0] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 136;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC2.IID);
        boolean ret = vary[0].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

}
