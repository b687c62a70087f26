// Stand-in for Apple's MRJ Toolkit (com.apple.mrj, part of Mac OS X's Java; not on Maven Central):
// registering the Quit and Open Document handlers. They are handed to java.awt.Desktop where the
// desktop offers these events (as Mac OS X does); elsewhere there is nothing to register them with.
package com.apple.mrj;

import java.awt.Desktop;
import java.io.File;

public class MRJApplicationUtils {

    public static void registerQuitHandler(final MRJQuitHandler handler) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER))
            return;
        Desktop.getDesktop().setQuitHandler((event, response) -> {
            try {
                handler.handleQuit();
                response.performQuit();
            } catch (IllegalStateException e) {
                response.cancelQuit();
            }
        });
    }

    public static void registerOpenDocumentHandler(final MRJOpenDocumentHandler handler) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE))
            return;
        Desktop.getDesktop().setOpenFileHandler(event -> {
            for (File f : event.getFiles())
                handler.handleOpenFile(f);
        });
    }
}
