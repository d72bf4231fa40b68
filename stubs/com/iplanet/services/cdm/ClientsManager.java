package com.iplanet.services.cdm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the platform's client data: the clients listed in
 * clients.properties beside this class.
 */
public class ClientsManager {

    private static final Properties properties = new Properties();
    private static final Map<String, Client> clients = new LinkedHashMap<>();

    static {
        try (InputStream in = ClientsManager.class.getResourceAsStream("clients.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String type : properties.getProperty("clientTypes").split(",")) {
            clients.put(type, new Client(type, properties));
        }
    }

    public static Client getInstance(String clientType) throws ClientException {
        Client client = clients.get(clientType);
        if (client == null) {
            throw new ClientException("Unknown client type: " + clientType);
        }
        return client;
    }

    public static Client getDefaultInstance() {
        return clients.get(properties.getProperty("defaultClientType"));
    }

    /**
     * The known clients, in the order clients.properties lists them
     */
    public static Collection<Client> getClients() {
        return clients.values();
    }
}
