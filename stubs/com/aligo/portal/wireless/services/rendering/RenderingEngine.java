package com.aligo.portal.wireless.services.rendering;

import com.aligo.engine.Content;
import com.iplanet.services.cdm.Client;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the rendering engine. It converts no markup: it checks
 * that the AML is well-formed XML and returns it as the content, typed
 * with the client's contentType and charset.
 */
public class RenderingEngine {

    private final String logName;

    RenderingEngine(String logName) {
        this.logName = logName;
    }

    public Content renderContent(String aml, Client client, boolean useResponseBuffer,
                                 boolean unused) throws RenderingException {
        try {
            SAXParserFactory.newInstance().newSAXParser()
                .parse(new InputSource(new StringReader(aml)), new DefaultHandler());
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RenderingException(logName + ": " + e.getMessage(), e);
        }
        return new Content(aml, client.getProperty("contentType") + "; charset="
                           + client.getProperty("charset"));
    }
}
