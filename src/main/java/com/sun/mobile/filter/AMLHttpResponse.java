package com.sun.mobile.filter;

import com.iplanet.am.util.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/********************************************************************
 * Purpose:
 *
 *   This class wraps the HttpServletResponse object. It is provided
 *   as a bridge between the WebClient and the Servlet. Since the call
 *   to the Servlet is made in the AMLController:doFilter() and the
 *   transformation (if it is a request from WebClient), is made in
 *   doTransform() method of the AMLController. So we need to perform
 *   some operation on the response after the control as come back
 *   from the Servlet.
 *
 * Note:
 *   This class should implement the complete HttpServletResponse
 *   interface.
 */
public class AMLHttpResponse extends HttpServletResponseWrapper {
	
    private static Debug debug = AMLController.debug;
    private static final String CONTENT_TYPE = "content-type";
    private AMLOutputStream outputStream = null;
    private AMLWriter mapWriter = null;
    private MAPrintWriter textWriter = null;
    private HttpServletResponse response = null;
    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";    
    /**
     * Holds only types set through this wrapper. getContentType() returns null until then, which
     * transform() treats like text/aml.
     */
    private String AMLRespContentType = null;
    /*
     * the Boolean AMLResponse is to be set to true if
     * "/aml/" pattern match occurs in the request URI OR
     * if the content type is set to text/aml
     */
    private boolean isAML = false;
    /*
     * Boolean flag set when getOutputStream() is refused because
     * the content type is text/aml; the following getWriter()
     * then returns a buffering MAPrintWriter.
     */
    private boolean textContentType = false;    
	
    /**
     * Constructor
     */
    public AMLHttpResponse(HttpServletResponse res) 
    {
	super(res);
	response = res;
    }
	
    /**
     * Returns true if content being written is AML
     */
    public boolean isContentAML() { return this.isAML; }
	
    /**
     * Sets if the content being written is AML or not
     */
    public void setContentAML(boolean flag) { 
	this.isAML = flag; 
    }
	
    /**
     * Flushes the underlying response, unless the content is AML.
     */
    public void flushBuffer() throws IOException {
	// For AML content nothing may reach the client before rendering, so servlet flushes are
	// dropped; the filter flushes the real response itself.
	if (!isContentAML()) {
	    response.flushBuffer();
        }
    }
	
    /**
     * Sets the content type of the response; a text/aml
     * content type marks the content as AML.
     */
    public void setContentType(String ct) {
        // Substring match, so "text/aml; charset=UTF-8" also marks AML. The type is passed on to
        // the real response either way.
        if (ct.indexOf(AMLController.AML_CONTENT_TYPE)!= -1) {
            setContentAML(true);
        }
        this.AMLRespContentType = ct;		
        response.setContentType(ct);
    }
    
    public void setHeader(String name, String value) {
        // Content-Type set as a header, in any letter case, goes through setContentType(), so AML
        // is detected the same way.
        if (name != null && name.equalsIgnoreCase(CONTENT_TYPE)) {
            setContentType(value);
	} else {
	    response.setHeader(name, value);
	}
    }

    /**
     * GETTING THE CONTENT TYPE
     */
	
    public String getContentType() { return this.AMLRespContentType; }
	
    /**
     * Check if the write operation on the Response is made
     * via OutputStream
     */
    public boolean usingStream() { 
        return (outputStream != null); 
    }
	
    /**
     * Check if the write operation on the Response is made
     * via Writer
     */
    public boolean usingWriter() { 
	return (mapWriter != null); 
    }
	
    /**
     * Returns a PrintWriter for the request. Only one of PrintWriter
     * or outputStream can be used. Creates an AMLWriter(). Underlying
     * AMLWriter is the PrintWriter object.
     */
    public PrintWriter getWriter() 
	throws IOException, UnsupportedEncodingException 
    {
	if (debug.messageEnabled()) {
	    debug.message("AMLHttpResponse: getWriter(): " + isAML);
	}
	
	// Non-AML output goes straight to the real response. After getOutputStream() refused a
	// text/aml stream, the next call returns one MAPrintWriter over the wrapped response and
	// clears the flag.
	if (!isContentAML()) {
	    try {
	    	if (textContentType ) 
		{
		    textContentType = false; 
		    textWriter = new MAPrintWriter(response);
		    return textWriter;
	        } 
		return response.getWriter();
	    } catch (IllegalStateException ise) {
	        String msg = "getOutputStream() has "+
	                         "already been called for this response";
	        throw new IllegalStateException(msg);
	    }
	} else {
	    // Only one of stream and writer may be used, as the servlet API requires. The chosen one
	    // becomes the buffer that doTransform() reads.
	    if (usingStream()) {
	        String msg = "getOutputStream() has "+
	                         "already been called for this response";
		throw new IllegalStateException(msg);
 	    }
	    if (!usingWriter()) {
		createWriter();
	    }
	    return mapWriter.getPrintWriter();
	}
    }

    /**
     * Returns rather an OutputStream. Not to be used in case
     * of WebClient scenario.
     */
    public ServletOutputStream getOutputStream() throws IOException {
	if (debug.messageEnabled()) {
	    debug.message("AMLHttpResponse: getOutputStream(): " + isAML);
	}
	// Unlike setContentType(), this needs the whole type to equal text/aml, ignoring case; a type
	// with a charset suffix does not match.
	if (AMLController.AML_CONTENT_TYPE.equalsIgnoreCase(getContentType())) {
	    /*
	     * Just in case the servlet calls setContentType,
	     * then call getWriter()
	     */
	    textContentType = true;
	    // The servlet is expected to catch this and call getWriter() instead.
	    throw new IllegalStateException();
	}  
	    if (!isContentAML()) {
		try {
		    return response.getOutputStream();
		} catch (IllegalStateException ise) {
	            String msg = "getWriter() has "+
	                         "already been called for this response";
	            throw new IllegalStateException(msg);
		}
	    } else {
	        if (usingWriter()) {
	            String msg = "getWriter() has "+
	                         "already been called for this response";
	            throw new IllegalStateException(msg);
	        }
	        if (!usingStream()) {
	            createStream();
	        }
	        return outputStream;
            }
    }
	
    /**
     * Always false, so servlets may still forward, reset or set headers after writing; the real
     * output is only sent after rendering.
     */
    public boolean isCommitted() {
        return false;
    }
	
    /**
     * Clears headers and status on the real response, then the local buffer. The recorded content
     * type and the AML flag are kept.
     */
    public void reset() throws IllegalStateException {
        this.response.reset();
        resetBuffer();
    }
	
    public void resetBuffer() throws IllegalStateException {
        if (usingStream()) {
      	   outputStream.reset();
        } else if (usingWriter()) {
           mapWriter.reset();
        }
    }
	
    /**
     * Writes out what the MAPrintWriter handed to the servlet still caches.
     */
    void flushTextWriter() {
        if (textWriter != null) {
            textWriter.flush();
        }
    }

    private void createWriter() throws UnsupportedEncodingException {
        if (mapWriter == null) {
	    	mapWriter = new AMLWriter();
	}
    }

    private void createStream() {
        if (outputStream == null) {
	    outputStream = new AMLOutputStream();
	}
    }

    /**
     * Raw bytes for the pass-through path. Writer text is encoded with the response charset, and
     * null is returned for an unsupported charset.
     */
    byte[] getByteArray() {
        byte[] arr = null;
        if (usingStream()) {
	    /*
	     * Write is made on the OutputStream
	     */ 
            arr = outputStream.getBufferedData();
	} else if (usingWriter()) {
	    String s = mapWriter.getBufferedData();
	    String charset = getCharEnc();
	    /*
	     * Encode the buffered text with the response charset
	     */
	    try {
	        arr = s.getBytes(charset);
	    } catch (UnsupportedEncodingException uee) {
		debug.error("AMLHttpResponse: Error", uee);
		arr = null;
	    }
	}
	return arr;
    }

    /**
     * Since only one of stream and writer is ever set, this and getBufferAsString() give the same
     * result; they differ only in which one is checked first.
     */
    String getByteArrayAsString() {
	String ret = null;
	if (usingStream()) {
	    byte[] arr = outputStream.getBufferedData();
	    String charset = getCharEnc();
	    if (arr != null) {
	        try {
		    ret = new String(arr, charset);
		} catch (UnsupportedEncodingException uee) {
		    debug.error("AMLController: Error", uee);
		    ret = null;
	        }
	    }
	} else if (usingWriter()) {
	    ret = mapWriter.getBufferedData();
	}
	return ret;
    }

    String getBufferAsString() {
	String ret = null;
	if (usingWriter()) {
	    ret = mapWriter.getBufferedData();
        } else if (usingStream()) {
            byte[] arr = outputStream.getBufferedData();
            String charset = getCharEnc();
	    if (arr != null) {
                try {
		    ret = new String(arr, charset);
	        } catch (UnsupportedEncodingException uee) {
		    debug.error("AMLController: Error", uee);
		    ret = null;
	        }
	    }
	}
	return ret;
    }
	
    /**
     * Falls back to ISO-8859-1 when the real response reports no encoding.
     */
    String getCharEnc() {
	String enc = response.getCharacterEncoding();
	if (enc == null) {
	    enc = DEFAULT_CONTENT_CHARSET;
	    if (debug.messageEnabled()) {
	        debug.message("AMLHttpResponse:charset = Default");
	    }
	}
    	return enc;
    }
}
