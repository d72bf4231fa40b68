package com.aligo.engine;

/**
 * Stand-in for the rendering engine's output: the markup and its
 * Content-type header.
 */
public class Content {

    private final String contents;
    private final String contentType;

    public Content(String contents, String contentType) {
        this.contents = contents;
        this.contentType = contentType;
    }

    public String getContents() {
        return contents;
    }

    public String getHeader(String name) {
        return "Content-type".equalsIgnoreCase(name) ? contentType : null;
    }
}
