/*
 * Caches text a servlet writes and passes it on to the response's own writer later, so
 * response.getWriter() is not called while output stays small. Each print, println and write
 * appends to sw while cache is true, then flushIfOverLimit checks the size. Once sw holds more
 * than CACHE_LIMIT characters, or on flush or close, the cached text is written to the response
 * writer, cache turns false, and later writes go straight to that writer. AMLHttpResponse hands
 * this writer out, and AMLController calls flush through flushTextWriter at the end of a request.
 */
package com.sun.mobile.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * PrintWriter that caches output in memory and switches to the
 * response's own writer once the cache grows beyond CACHE_LIMIT
 * or the writer is flushed or closed.
 */
public class MAPrintWriter extends PrintWriter {
    /**
     * Holds the cached text; the StringWriter passed to super is a different object that this
     * class never reads.
     */
    private StringWriter sw = null;
    private HttpServletResponse response = null;
    private PrintWriter writer = null;
    private boolean cache = true;
    /**
     * The switch needs more than 512 characters, so exactly 512 stay cached; writing 500 and then
     * 20 gives 520, and all 520 go to the response writer at once.
     */
    private int CACHE_LIMIT=512;

    public MAPrintWriter(HttpServletResponse response) {
        super(new StringWriter());
        this.sw = new StringWriter();
        this.response = response;
    }

    private void flushIfOverLimit() throws IOException {
        if (sw.getBuffer().length() > CACHE_LIMIT) {
            writer = response.getWriter();
            // Pointing PrintWriter's out field at the response writer keeps any inherited method
            // that uses out aimed at the same target.
            out = writer;
            writer.write(sw.getBuffer().toString());
            sw.close();
            sw = new StringWriter();
            cache = false;
        }
    }
	
    public void print(String s) {
        try {
            if (cache) {
                sw.write(s);
                flushIfOverLimit();
            } else {
                // Once cache is false, writer is non-null, because flushIfOverLimit, flush or
                // close set it first.
                writer.print(s);
            }
        } catch (IOException ie) {
	    // PrintWriter methods do not throw IOException, so the failure is recorded for
	    // checkError() to report instead.
	    this.setError();
        }
    }

    public void println(String s) {
        try {
            if (cache) {
                sw.write(s);
                sw.write("\n");
                flushIfOverLimit();
            } else {
                writer.println(s);
            }
        } catch (IOException ie) {
            this.setError();
        }
    }

    public void write(char[] buf, int off, int len) {
        try {
            if (cache) {
                sw.write(buf, off, len);
                flushIfOverLimit();
            } else {
                writer.write(buf, off, len);
            }
        } catch (IOException ie) {
            this.setError();
        }
    }

    public void write(String s) {
        try {
            if (cache) {
                sw.write(s);
                flushIfOverLimit();
            } else {
                writer.write(s);
            }
        } catch (IOException ie) {
            this.setError();
        }
    }

    public void write(int c) {
        try {
            if (cache) {
                sw.write(c);
                flushIfOverLimit();
            } else {
                writer.write(c);
            }
        } catch (IOException ie) {
            this.setError();
        }
    }

    public void write(String s, int off, int len) {
        try {
            if (cache) {
                sw.write(s, off, len);
                flushIfOverLimit();
            } else {
                writer.write(s, off, len);
            }
        } catch (IOException ie) {
            this.setError();
        }
    }

    public void println() {
        try {
            if (cache) {
                sw.write("\n");
                flushIfOverLimit();
            } else {
                writer.println();
            }
        } catch (IOException ie) {
            this.setError();
        }		
    }
	
    public void print(char c) {
        try {
            if (cache) {
	        sw.write(c);
                flushIfOverLimit();
            } else {
               writer.print(c);
            }
        } catch (IOException ie) {
            this.setError();
        }		
    }

    public void flush() {
	try {
	    // The writer is fetched only when still null, so flush works both before and after the
	    // switch.
	    if (writer == null) {
	        writer = response.getWriter();
	    }
	    writer.write(sw.getBuffer().toString());
            sw.flush();
            sw.getBuffer().setLength(0);
	    writer.flush();
	    // After a flush, later writes skip the cache even if the limit was never reached.
	    cache = false;
        } catch (IOException ie) {
	    this.setError();
        }		
    }

    public void close() {
        try {
	    if (writer == null) {
	        writer = response.getWriter();
	    }
	    writer.write(sw.getBuffer().toString());
	    sw.close();
	    // sw is replaced by an empty one, so a later flush or close writes nothing more. Since cache
	    // is false, later writes go to the closed response writer.
	    sw = new StringWriter();
	    writer.close();
	    cache = false;
        } catch (IOException ie) {
	    this.setError();
        }                                
    }
}
