package com.sun.mobile.responsebuffer;

import com.iplanet.am.util.Debug;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/********************************************************************
 * Purpose:
 *
 *   Keeps one ResponseBufferEntry per user session. The same session
 *   asking for the same URL gets its entry back; another URL replaces
 *   the entry and the replaced one becomes stale.
 */
public class ResponseBufferService {

    /**
     * System property that holds the desktop (home) URL
     */
    public static final String DESKTOP_URL_PROPERTY = "com.sun.mobile.responsebuffer.desktopURL";
    private static final String DEFAULT_DESKTOP_URL = "/aml/";
    private static Debug debug = Debug.getInstance("AMLResponseBuffer");
    private static final ResponseBufferService instance = new ResponseBufferService();
    private final Map<String, ResponseBufferEntry> entries = new HashMap<>();

    private ResponseBufferService() {
    }

    public static ResponseBufferService getInstance() {
        return instance;
    }

    /**
     * Returns the entry of the token's session for the URL, creating
     * it when the session has none or has one for another URL.
     */
    public synchronized ResponseBufferEntry createEntry(SSOToken token, String url,
                                                        HttpServletRequest request)
        throws SSOException
    {
        String sessionID = token.getTokenID();
        ResponseBufferEntry entry = entries.get(sessionID);
        if (entry != null && entry.getURL().equals(url)) {
            return entry;
        }
        if (entry != null) {
            entry.setStale();
        }
        if (debug.messageEnabled()) {
            debug.message("ResponseBufferService: new entry for " + url);
        }
        entry = new ResponseBufferEntry(url);
        entries.put(sessionID, entry);
        return entry;
    }

    /**
     * The desktop (home) URL that the error page links to
     */
    public String getDesktopURL() {
        return System.getProperty(DESKTOP_URL_PROPERTY, DEFAULT_DESKTOP_URL);
    }
}
