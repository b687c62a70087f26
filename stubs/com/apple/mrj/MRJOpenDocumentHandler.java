// Stand-in for Apple's MRJ Toolkit (com.apple.mrj, part of Mac OS X's Java; not on Maven Central):
// the handler of documents the desktop asks the application to open.
package com.apple.mrj;

import java.io.File;

public interface MRJOpenDocumentHandler {

    void handleOpenFile(File file);
}
