package com.sun.mobile.filter;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/********************************************************************
 * Purpose:
 *
 *   In-memory buffer behind AMLHttpResponse.getOutputStream() for
 *   AML content. AMLController reads the bytes back with
 *   getBufferedData() for rendering.
 */
public class AMLOutputStream extends ServletOutputStream {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void write(int b) {
        buffer.write(b);
    }

    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    /**
     * Returns the bytes written so far
     */
    public byte[] getBufferedData() {
        return buffer.toByteArray();
    }

    /**
     * Empties the buffer
     */
    public void reset() {
        buffer.reset();
    }

    /**
     * Writing to memory never blocks
     */
    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener listener) {
        throw new IllegalStateException("AML output is buffered, not written asynchronously");
    }
}
