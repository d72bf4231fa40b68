package com.sun.identity.common;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's locale context: the locale of the
 * request.
 */
public class ISLocaleContext {

    private Locale locale = Locale.getDefault();

    public void setLocale(HttpServletRequest request) {
        locale = request.getLocale();
    }

    public Locale getLocale() {
        return locale;
    }
}
