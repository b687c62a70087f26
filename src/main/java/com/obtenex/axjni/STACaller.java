package com.obtenex.axjni;

import com.obtenex.comjni.ComJniException;

public class STACaller
{
    /**
     * Run a java runnable in an STA apartment
     * @param r the runnable
     * @param staHolder IAxCreator interface in an STA apartment
     * @param bSynch true to wait for the call to complete
     */
    public static void call(Runnable r, IAxCreator staHolder, boolean bSynch)
    {
        if(r == null)
            throw new IllegalArgumentException("r");

        if(staHolder == null)
            throw new IllegalArgumentException("staholder");

        // extract the ptr from the com object
        int ptr = 0;

        if (staHolder instanceof com.obtenex.axjni.AxCreator)
            ptr = ((com.obtenex.axjni.AxCreator)staHolder).mPtr.getPtr();
        else if (staHolder instanceof com.obtenex.axjni.STAThread)
            ptr = ((com.obtenex.axjni.STAThread)staHolder).mPtr.getPtr();

        if(ptr == 0)
            throw new IllegalArgumentException("Can't access raw interface "+
                "pointer on staholder parameter");

        // run() of the runnable will be called from the STA apartment
        jniCall(r, ptr, bSynch);
    }

    /*
     * jniCall will cause r to be called in an STA apartment from the STA
     * thread.
     * @param r a runnable Java object
     * @param staPtr a reference to a com.obtenex.axjni.impl.IAxCreator
     * @param bSynch true to wait for the call to complete
     */
    static native void jniCall(Runnable r, int staPtr, boolean bSynch);

    public static void synch(Runnable r, IAxCreator staholder)
    	{
    	STACaller.call(r, staholder, true);
    	}
    public static void post(Runnable r, IAxCreator staholder)
    	{
    	STACaller.call(r, staholder, false);
    	}


    /**
     * @param libName The name of the library that creates the AxCreator.
     * @return the ptr to the created AxCreator interface.
     */
    static native int newAxCreatorFromLibrary(String libName)
       throws ComJniException;
}
