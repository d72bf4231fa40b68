package com.iplanet.sso;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a signed-in user's session: just its ID. It holds no
 * session properties.
 */
public class SSOToken {

    private final String tokenID;

    SSOToken(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getTokenID() {
        return tokenID;
    }

    public String getProperty(String name) throws SSOException {
        return null;
    }

    /**
     * Adds the session to the URL as the parameter that
     * SSOTokenManager reads back.
     */
    public String encodeURL(String url) throws SSOException {
        return url + (url.indexOf('?') == -1 ? "?" : "&") + SSOTokenManager.SESSION_NAME + "="
            + URLEncoder.encode(tokenID, StandardCharsets.UTF_8);
    }
}
