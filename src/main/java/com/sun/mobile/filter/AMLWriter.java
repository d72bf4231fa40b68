package com.sun.mobile.filter;

import java.io.PrintWriter;
import java.io.StringWriter;

/********************************************************************
 * Purpose:
 *
 *   In-memory buffer behind AMLHttpResponse.getWriter() for AML
 *   content. The servlet writes its AML into the PrintWriter and
 *   AMLController reads it back with getBufferedData() for
 *   rendering.
 */
public class AMLWriter {

    private StringWriter buffer = new StringWriter();
    private PrintWriter writer = new PrintWriter(buffer);

    /**
     * The PrintWriter the servlet writes its AML into
     */
    public PrintWriter getPrintWriter() {
        return writer;
    }

    /**
     * Returns the whole text written so far
     */
    public String getBufferedData() {
        return buffer.toString();
    }

    /**
     * Empties the buffer
     */
    public void reset() {
        buffer.getBuffer().setLength(0);
    }
}
