package jcw.SHDocVw;

/**
 * Adapter class for events of instances of type _SearchAssistantEvents.
 *
 *<p>Implements stub methods of all the event-methods, which can be overwritten
 * to implement eventhandling.
 */
public class _SearchAssistantEventsAdapter implements _SearchAssistantEvents {

    /**
     * Overwrite to implement eventlistening
     */
    public void onNextMenuSelect(int index) {}

    /**
     * Overwrite to implement eventlistening
     */
    public void onNewSearch() {}

}
