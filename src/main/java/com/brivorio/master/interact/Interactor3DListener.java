package com.brivorio.master.interact;

/**
* Listener interface for Interactor.
*/


public interface Interactor3DListener
{
    /**
    * Called when the user has begun to interact with
    * the interactor.
    */
    public void interactionBegin(InteractorEvent evt);


    /**
    * Called when the interaction results in a value change.
    */
    public void interactionChange(InteractorEvent evt);


    /**
    * Called when the user has completed interaction and released
    * the interactor.
    */
    public void interactionEnd(InteractorEvent evt);
}
