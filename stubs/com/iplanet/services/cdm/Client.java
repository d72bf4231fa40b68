package com.iplanet.services.cdm;

import java.util.Properties;

/**
 * Stand-in for a client of the platform's client data: its type and
 * its properties from clients.properties.
 */
public class Client {

    private final String clientType;
    private final Properties properties;

    Client(String clientType, Properties properties) {
        this.clientType = clientType;
        this.properties = properties;
    }

    public String getClientType() {
        return clientType;
    }

    public String getProperty(String name) {
        return properties.getProperty(clientType + "." + name);
    }
}
