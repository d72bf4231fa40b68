package com.aligo.portal.wireless.services.rendering;

/**
 * Stand-in: thrown by the stand-in RenderingEngine for AML that is
 * not well-formed.
 */
public class RenderingException extends Exception {

    public RenderingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
