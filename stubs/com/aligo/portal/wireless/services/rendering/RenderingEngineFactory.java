package com.aligo.portal.wireless.services.rendering;

import com.aligo.util.Cache;

/**
 * Stand-in for the factory of the rendering engine. The stand-in engine
 * keeps nothing in the cache.
 */
public class RenderingEngineFactory {

    private static final RenderingEngineFactory instance = new RenderingEngineFactory();

    public static RenderingEngineFactory getInstance() {
        return instance;
    }

    public RenderingEngine getEngine(Cache cache, String logName) {
        return new RenderingEngine(logName);
    }
}
