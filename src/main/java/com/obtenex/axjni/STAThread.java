package com.obtenex.axjni;

import com.obtenex.axjni.impl.jcw.IAxCreatorJCW;
import com.obtenex.comjni.ComJniException;

/**
 * Native STA thread that Java code can run calls on.
 */
public final class STAThread implements IAxCreator {

    /**
     * Wraps an interface obtained from a native library. No native thread is started here.
     */
    private STAThread(com.obtenex.axjni.impl.IAxCreator comPtr)
        throws ComJniException
    {
        // Takes a pointer to an IAxCreator interface.
        mPtr = IAxCreatorJCW
                .getIAxCreatorFromUnknown(comPtr);
    }
    /**
     * Creates and starts a new native STA thread.
     * It must be terminated when not needed.
     */
    public STAThread() throws ComJniException {
		// The native thread is started right after creation and runs until terminate.
		mPtr = new com.obtenex.axjni.impl.AxCreator();
		mPtr.startNativeThread();
    }


    /**
     * Runs the given runnable on the STA thread and waits for it.
     */
    public void run(Runnable r) throws ComJniException {
        // Must not be called after terminate, which nulls mPtr.
        STACaller.jniCall(r, mPtr.getPtr(), true);
    } 

    /**
    * Runs the given runnable on the STA thread without waiting.
    */
    public void post(Runnable r) throws ComJniException {
        STACaller.jniCall(r, mPtr.getPtr(), false);
    } 

    /**
     * Terminates the STA thread and releases its resources.
     */
    public void terminate() {
        // terminate may be called only once; a second call finds mPtr null.
        mPtr.release();
        mPtr = null;
    } 

    /**
     * @return the current time out
     */
    public int getTimeOut() throws ComJniException {
        return mPtr.getTimeOut();
    } 
    
    /**
     * Sets the time out
     */
    public void setTimeOut(int v)throws ComJniException {
        mPtr.setTimeOut(v);
    }


    /**
     * Creates an STA thread from the given library.
     */
    public static STAThread loadFromSystemLibrary(String libName) 
		throws ComJniException {
		
        // The native pointer returned for the library is wrapped into a new STAThread.
        return new STAThread(
            IAxCreatorJCW.getIAxCreatorFromComPtr(
                STACaller.newAxCreatorFromLibrary(libName), false));

    } 


    /** Implemented COM interface handle realization */
    com.obtenex.axjni.impl.IAxCreator mPtr = null;
}
