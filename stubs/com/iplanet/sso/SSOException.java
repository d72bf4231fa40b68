package com.iplanet.sso;

/**
 * Stand-in: thrown by the sign-in stand-ins when there is no session.
 */
public class SSOException extends Exception {

    public SSOException(String msg) {
        super(msg);
    }
}
