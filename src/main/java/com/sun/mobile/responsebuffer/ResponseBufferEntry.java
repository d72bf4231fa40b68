package com.sun.mobile.responsebuffer;

import com.aligo.util.Cache;

/********************************************************************
 * Purpose:
 *
 *   The response buffer of one user session for one URL. Its cache
 *   is handed to the rendering engine and lives across the requests
 *   of that session for that URL.
 */
public class ResponseBufferEntry {

    private final String url;
    private final Cache cache = new Cache();
    private volatile boolean stale = false;

    ResponseBufferEntry(String url) {
        this.url = url;
    }

    String getURL() {
        return url;
    }

    /**
     * Called by ResponseBufferService when the session asks for
     * another URL.
     */
    void setStale() {
        stale = true;
    }

    /**
     * Returns the cache of this entry, unless the entry has been
     * replaced.
     */
    public Cache getCache() throws StaleResponseBufferDataException {
        if (stale) {
            throw new StaleResponseBufferDataException(
                "ResponseBufferEntry: replaced entry for " + url);
        }
        return cache;
    }
}
