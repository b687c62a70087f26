package com.brivorio.master.interact;

/**
* Events that are passed to Interactor3DListener instances.
*/


public class InteractorEvent
{
    private Interactor source;
    private Object value;

    /**
     * newValue is stored as given; getValue returns null when no value was supplied.
     */
    public InteractorEvent(Interactor source, Object newValue)
    {
        this.source = source;
        this.value = newValue;
    }


    /**
    * Returns the interactor that generated this interactor event.
    *
    */
    public Interactor getSource()
    {
        return source;
    }


    /**
    * Returns the new value of the interactor, if any.
    */
    public Object getValue()
    {
        return value;
    }
}
