package com.iplanet.am.util;

import com.iplanet.services.cdm.Client;
import com.iplanet.services.cdm.ClientsManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's client detection: the type of the first
 * client whose userAgent fragment (clients.properties) is in the
 * User-Agent header, else the default client type.
 */
public class AMClientDetector {

    public String getClientType(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        for (Client client : ClientsManager.getClients()) {
            String fragment = client.getProperty("userAgent");
            if (agent != null && fragment != null && agent.contains(fragment)) {
                return client.getClientType();
            }
        }
        return ClientsManager.getDefaultInstance().getClientType();
    }
}
