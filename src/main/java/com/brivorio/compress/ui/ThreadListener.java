package com.brivorio.compress.ui;

/**
 * Informed of when a thread is started and ended.
 */
public interface ThreadListener
{
   /**
    * Told when a ThreadRunner starts and ends.
    */
   public boolean threadStarted(ThreadRunner thread);
   
   public void threadEnded(ThreadRunner thread);
   
}
