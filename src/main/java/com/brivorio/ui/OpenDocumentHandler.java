package com.brivorio.ui;

import java.io.File;

/**
 * Interface for handling open document request
 */
public interface OpenDocumentHandler {
    /**
     * Handles open document request
     * @param file file to open
     */
    public void handleOpenDocument(File file);
}
