package com.aligo.util;

/**
 * Stand-in for the rendering engine's cache. The stand-in engine keeps
 * nothing in it; a ResponseBufferEntry hands it on.
 */
public class Cache {
}
