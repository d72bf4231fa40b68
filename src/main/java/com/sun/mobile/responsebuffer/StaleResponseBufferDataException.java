package com.sun.mobile.responsebuffer;

/**
 * Thrown by ResponseBufferEntry.getCache() once the entry has been
 * replaced by a newer entry of the same session.
 */
public class StaleResponseBufferDataException extends Exception {

    public StaleResponseBufferDataException(String msg) {
        super(msg);
    }
}
