package com.iplanet.sso;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the sign-in service. It checks no sign-in: the session
 * ID is the value of the SSOSession cookie, or else of the request
 * parameter of that name.
 */
public class SSOTokenManager {

    public static final String SESSION_NAME = "SSOSession";
    private static final SSOTokenManager instance = new SSOTokenManager();

    public static SSOTokenManager getInstance() {
        return instance;
    }

    public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
        String id = request.getParameter(SESSION_NAME);
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (SESSION_NAME.equals(cookie.getName())) {
                    id = cookie.getValue();
                }
            }
        }
        if (id == null || id.isEmpty()) {
            throw new SSOException("No session in the request");
        }
        return new SSOToken(id);
    }
}
