package com.iplanet.services.cdm;

/**
 * Stand-in: thrown by ClientsManager for a client type it does not know.
 */
public class ClientException extends Exception {

    public ClientException(String msg) {
        super(msg);
    }
}
