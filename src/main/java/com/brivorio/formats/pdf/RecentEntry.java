package com.brivorio.formats.pdf;

/**
 * A recently opened file and the time it was last used
 */
class RecentEntry {
    String filePath;
    /**
     * Milliseconds from System.currentTimeMillis().
     */
    long lastUsed;

    RecentEntry(String filePath, long lastUsed) {
        this.filePath = filePath;
        this.lastUsed = lastUsed;
    }
}
