/*
 * Wraps a native COM interface pointer and exposes each entry of the interface as a Java method
 * that calls the inherited vtblCall with a fixed slot number and ISearchAssistantOC.IID. Static
 * factories build wrappers from a raw int pointer or an IUnknown, returning null for a zero
 * pointer or a null source. The Guid-taking constructors let subclasses such as
 * ISearchAssistantOC2JCW bind the same code to their own IIDs. Every call method lays out its
 * Variant array with the inputs first, in parameter order, and any out value last, then reads the
 * result from that last slot and releases every Variant; slots run from 28 to 132 in steps of 4.
 */
package jcw.SHDocVw.jcw;

/**
 * Constructors are protected, so outside the package and its subclasses, instances come only from
 * the four static factories.
 */
public class ISearchAssistantOCJCW extends com.obtenex.comjni.jcw.IDispatchJCW implements jcw.SHDocVw.ISearchAssistantOC, com.obtenex.comjni.IDispatch
{
    /**
     * A zero pointer returns null; otherwise takeOwnership is passed unchanged to the superclass
     * two-argument constructor with no IID, unlike the single-argument overload below.
     */
    public static jcw.SHDocVw.ISearchAssistantOC getISearchAssistantOCFromComPtr(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOCJCW(comPtr, takeOwnership);
    }

    /**
     * Same null rule; this overload binds the wrapper to ISearchAssistantOC.IID through the
     * single-pointer constructor.
     */
    public static jcw.SHDocVw.ISearchAssistantOC getISearchAssistantOCFromComPtr(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOCJCW(comPtr);
    }

    /**
     * A null IUnknown returns null; otherwise the wrapper is bound to ISearchAssistantOC.IID
     * through the IUnknown constructor.
     */
    public static jcw.SHDocVw.ISearchAssistantOC getISearchAssistantOCFromUnknown(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        if (src == null)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOCJCW(src);
    }

    /**
     * The literal true fills the three-argument constructor's second parameter and the caller's
     * takeOwnership fills the third, which reaches the superclass as doQuery next to the IID.
     */
    public static jcw.SHDocVw.ISearchAssistantOC convertComPtrToISearchAssistantOC(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        if (comPtr == 0)
        {
            return null;
        }
        return new jcw.SHDocVw.jcw.ISearchAssistantOCJCW(comPtr, true, takeOwnership);
    }

    protected ISearchAssistantOCJCW(int comPtr, boolean takeOwnership) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, takeOwnership);
    }

    protected ISearchAssistantOCJCW(int comPtr) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.ISearchAssistantOC.IID);
    }

    /**
     * The IID-free constructors of ISearchAssistantOC2JCW call this one with their own IID, so the
     * Guid given here, not ISearchAssistantOC.IID, is what the superclass receives.
     */
    protected ISearchAssistantOCJCW(int comPtr, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid);
    }

    protected ISearchAssistantOCJCW(com.obtenex.comjni.IUnknown src) throws com.obtenex.comjni.ComJniException
    {
        super(src, jcw.SHDocVw.ISearchAssistantOC.IID);
    }

    protected ISearchAssistantOCJCW(com.obtenex.comjni.IUnknown src, com.obtenex.util.Guid guid) throws com.obtenex.comjni.ComJniException
    {
        super(src, guid);
    }

    protected ISearchAssistantOCJCW(int comPtr, boolean takeOwnership, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, jcw.SHDocVw.ISearchAssistantOC.IID, doQuery);
    }

    protected ISearchAssistantOCJCW(int comPtr, com.obtenex.util.Guid guid, boolean doQuery) throws com.obtenex.comjni.ComJniException
    {
        super(comPtr, guid, doQuery);
    }

    public void addNextMenuItem (java.lang.String bstrText,
                                 int idItem) throws com.obtenex.comjni.ComJniException
    {
        // Two inputs and no out value: the text goes first as a type-8 Variant and idItem second
        // as type 3, both with the flag false and in parameter order.
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[2];
        vary[0] = new com.obtenex.comjni.Variant(bstrText, (short) 8, false);
        vary[1] = new com.obtenex.comjni.Variant(idItem, (short) 3, false);
        int vtableSlot = 28;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void setDefaultSearchUrl (java.lang.String bstrUrl) throws com.obtenex.comjni.ComJniException
    {
        // A single string input at index 0 with the flag false; nothing is copied back after the
        // call.
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(bstrUrl, (short) 8, false);
        int vtableSlot = 32;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void navigateToDefaultSearch () throws com.obtenex.comjni.ComJniException 
    {
        // No arguments and no result, so the Variant array is empty and the release loop does
        // nothing; the other parameterless calls, at slots 72 to 92, 100 and 120, work the same
        // way.
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 36;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public boolean isRestricted (java.lang.String bstrRestrictionName) throws com.obtenex.comjni.ComJniException
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[2];
        vary[0] = new com.obtenex.comjni.Variant(bstrRestrictionName, (short) 8, false);
        // The out boolean sits after the input, at index 1, so the result is read from vary[1],
        // not from vary[0], which holds the name.
        vary[1] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 40;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        boolean ret = vary[1].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public boolean getShellFeaturesEnabled () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Boolean getters in this class seed the out Variant with false and the flag true;
        // getBoolean copies the value the call left there before release.
        vary[0] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 44;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        boolean ret = vary[0].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public boolean getSearchAssistantDefault () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 48;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        boolean ret = vary[0].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public jcw.SHDocVw.ISearches getSearches () throws com.obtenex.comjni.ComJniException 
    {
        jcw.SHDocVw.ISearches tmp = (jcw.SHDocVw.ISearches)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // The out Variant starts from a null ISearches reference. After the call, the int from
        // detachUnknownPtr is handed to the ISearches factory with takeOwnership false, and that
        // happens before the release loop runs.
        vary[0] = new com.obtenex.comjni.Variant(tmp, true);
        int vtableSlot = 52;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        jcw.SHDocVw.ISearches ret = jcw.SHDocVw.jcw.ISearchesJCW.getISearchesFromComPtr(vary[0].detachUnknownPtr(), false);
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public boolean getInWebFolder () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(false, true);
        int vtableSlot = 56;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        boolean ret = vary[0].getBoolean();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public void putProperty (boolean fMachineSetting,
                             java.lang.String bstrPropertyName,
                             java.lang.String bstrPropertyValue) throws com.obtenex.comjni.ComJniException
    {
        // Three inputs and no result: fMachineSetting as a boolean Variant, then the name and the
        // value as type-8 strings, all with the flag false.
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[3];
        vary[0] = new com.obtenex.comjni.Variant(fMachineSetting, false);
        vary[1] = new com.obtenex.comjni.Variant(bstrPropertyName, (short) 8, false);
        vary[2] = new com.obtenex.comjni.Variant(bstrPropertyValue, (short) 8, false);
        int vtableSlot = 60;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public java.lang.String getProperty (boolean fMachineSetting,
                                         java.lang.String bstrPropertyName) throws com.obtenex.comjni.ComJniException
    {
        java.lang.String tmpstr = (java.lang.String)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[3];
        vary[0] = new com.obtenex.comjni.Variant(fMachineSetting, false);
        vary[1] = new com.obtenex.comjni.Variant(bstrPropertyName, (short) 8, false);
        // With two inputs ahead of it, the out string is the third Variant, so the result comes
        // from vary[2].
        vary[2] = new com.obtenex.comjni.Variant(tmpstr, (short) 8, true);
        int vtableSlot = 64;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        java.lang.String ret = vary[2].getString();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public void setEventHandled (boolean fHandled) throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // One boolean input with the flag false; nothing is read back.
        vary[0] = new com.obtenex.comjni.Variant(fHandled, false);
        int vtableSlot = 68;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void resetNextMenu () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 72;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void findOnWeb () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 76;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void findFilesOrFolders () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 80;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void findComputer () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 84;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void findPrinter () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 88;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void findPeople () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 92;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public java.lang.String getSearchAssistantURL (boolean fSubstituted,
                                                   boolean fCustomized) throws com.obtenex.comjni.ComJniException
    {
        java.lang.String tmpstr = (java.lang.String)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[3];
        vary[0] = new com.obtenex.comjni.Variant(fSubstituted, false);
        vary[1] = new com.obtenex.comjni.Variant(fCustomized, false);
        // Both booleans are inputs, so the returned string sits at index 2 and is read with
        // getString before release.
        vary[2] = new com.obtenex.comjni.Variant(tmpstr, (short) 8, true);
        int vtableSlot = 96;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        java.lang.String ret = vary[2].getString();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public void notifySearchSettingsChanged () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 100;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void setASProvider (java.lang.String pszProviderName) throws com.obtenex.comjni.ComJniException
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Writes the string that getASProvider reads back at the next slot, 108.
        vary[0] = new com.obtenex.comjni.Variant(pszProviderName, (short) 8, false);
        int vtableSlot = 104;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public java.lang.String getASProvider () throws com.obtenex.comjni.ComJniException 
    {
        java.lang.String tmpstr = (java.lang.String)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Reads at slot 108 using the same null-seeded type-8 out Variant as the other string
        // getters.
        vary[0] = new com.obtenex.comjni.Variant(tmpstr, (short) 8, true);
        int vtableSlot = 108;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        java.lang.String ret = vary[0].getString();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public void setASSetting (int pszSettingName) throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // This int goes out with type code 22, not the 3 used for idItem in addNextMenuItem;
        // getASSetting reads its result with the same code 22.
        vary[0] = new com.obtenex.comjni.Variant(pszSettingName, (short) 22, false);
        int vtableSlot = 112;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public int getASSetting () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // The out int starts at 0 with type code 22 and is read with getInt; the value the native
        // call writes replaces that 0.
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 22, true);
        int vtableSlot = 116;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public void nETDetectNextNavigate () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[0];
        int vtableSlot = 120;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public void putFindText (java.lang.String pszSearchText) throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        vary[0] = new com.obtenex.comjni.Variant(pszSearchText, (short) 8, false);
        int vtableSlot = 124;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        for (int i=0; i<vary.length; i++) vary[i].release();
    }

    public int getVersion () throws com.obtenex.comjni.ComJniException 
    {
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[1];
        // Also seeded with type code 22 and read with getInt, like getASSetting.
        vary[0] = new com.obtenex.comjni.Variant(0, (short) 22, true);
        int vtableSlot = 128;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        int ret = vary[0].getInt();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

    public java.lang.String encodeString (java.lang.String pszOwner,
                                          java.lang.String pszWord,
                                          boolean bSetting) throws com.obtenex.comjni.ComJniException
    {
        java.lang.String tmpstr = (java.lang.String)null;
        com.obtenex.comjni.Variant[] vary = new com.obtenex.comjni.Variant[4];
        vary[0] = new com.obtenex.comjni.Variant(pszOwner, (short) 8, false);
        vary[1] = new com.obtenex.comjni.Variant(pszWord, (short) 8, false);
        vary[2] = new com.obtenex.comjni.Variant(bSetting, false);
        // The three inputs fill indexes 0 to 2 in parameter order, so the out string is the fourth
        // Variant and the result comes from vary[3]. bSetting sits between the strings and uses
        // the two-argument boolean constructor, while both strings carry type code 8.
        vary[3] = new com.obtenex.comjni.Variant(tmpstr, (short) 8, true);
        int vtableSlot = 132;
        this.vtblCall(vtableSlot, vary, jcw.SHDocVw.ISearchAssistantOC.IID);
        java.lang.String ret = vary[3].getString();
        for (int i=0; i<vary.length; i++) vary[i].release();
        return ret;
    }

}
