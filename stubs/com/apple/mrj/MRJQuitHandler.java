// Stand-in for Apple's MRJ Toolkit (com.apple.mrj, part of Mac OS X's Java; not on Maven Central):
// the handler of the application menu's Quit. Throwing IllegalStateException cancels the quit.
package com.apple.mrj;

public interface MRJQuitHandler {

    void handleQuit() throws IllegalStateException;
}
