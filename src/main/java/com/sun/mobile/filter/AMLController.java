package com.sun.mobile.filter;

import com.aligo.engine.Content;
import com.aligo.portal.wireless.services.rendering.RenderingEngine;
import com.aligo.portal.wireless.services.rendering.RenderingEngineFactory;
import com.aligo.portal.wireless.services.rendering.RenderingException;
import com.aligo.util.Cache;
import com.iplanet.am.util.AMClientDetector;
import com.iplanet.am.util.Debug;
import com.iplanet.services.cdm.Client;
import com.iplanet.services.cdm.ClientException;
import com.iplanet.services.cdm.ClientsManager;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.common.ISLocaleContext;
import com.sun.mobile.responsebuffer.ResponseBufferEntry;
import com.sun.mobile.responsebuffer.ResponseBufferService;
import com.sun.mobile.responsebuffer.StaleResponseBufferDataException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
 * Purpose:
 *
 *   This Filter handles the dispatching of the request to/from
 *   the actual servlet and the transformation (only for an AML
 *   request) of the generated response. The rest of the requests
 *   (non-AML) are just passed through.
 */
public class AMLController implements Filter {

    /**
     * Shared with AMLHttpResponse, which logs through this same instance.
     */
    public static Debug debug = Debug.getInstance("AMLFilterConfig");
    private RenderingEngineFactory engineFactory = null;
    private RenderingEngine engine = null;
    private ServletContext context = null;
    private AMClientDetector cd = null;
    private static final String RESPONSE = "AMLResponseObject";
    private static final String AML_PATH = "/aml/";
    public static final String AML_CONTENT_TYPE = "text/aml";
    
    /**
     * The servlet context is kept for error logging; transform() fetches a rendering engine from
     * this factory on every request.
     */
    public void init(FilterConfig config) throws ServletException {
        context = config.getServletContext();
        cd = new AMClientDetector();
	engineFactory = RenderingEngineFactory.getInstance();
    }

    public void destroy() {
    }
    
    public void doFilter(ServletRequest request, ServletResponse response,
			 FilterChain chain)
        throws IOException, ServletException 
    {
	   HttpServletRequest hReq = (HttpServletRequest)request;
	   String uri = hReq.getRequestURI();
	   if (debug.messageEnabled()) {
	       debug.message("AMLController: Filter URI: "+uri);
	   }

	   // The outermost instance of this filter stores its wrapper under RESPONSE before calling
	   // the chain. A non-null value therefore means a forward or include inside that request, and
	   // the outer instance will do the rendering.
	   AMLHttpResponse resp = (AMLHttpResponse) 
	       hReq.getAttribute(RESPONSE);
	   if (resp != null) {
	      /*
	       * Request is being forwarded
	       */
	       checkForAML(uri, resp);
	       
	       /*
		* The first instance of filter will wrap the response
		* and perform rendering. So we just need to dispatch
		* the request to the servlet and return
		*/
	       try {
		  // Passing the outer wrapper on keeps all servlet output in the one buffer that the outer
		  // instance transforms.
		  chain.doFilter(hReq, resp);
		  return;
	       } catch (ServletException se) {
		  String msg = " Error: (uri=" +
		                uri + "): ";
		  context.log(msg, se);
	          throw se;
	       }
	   }

           if (debug.messageEnabled()) {
               debug.message("--------\n" +
                 "AMLController: New request: "+request);
           }
   
	   /*
	    * This is the point from the request where the call to
	    * the servlet is made. So the response is wrapped, not
	    * being used here but it is sent to the servlet, where
	    * API's are called on in case of WebClient.
	    */
	   AMLHttpResponse mapResponse = new 
                AMLHttpResponse((HttpServletResponse)response);
	   /*
		setAttribute() is called on this object in case
		of WebClient, so we keep the reference to this
		object.
	    */
			  
	   hReq.setAttribute(RESPONSE, mapResponse);

	   // Checking if the content served is aml/xml based
	   checkForAML(uri, mapResponse);
	   
	   // From here the servlet writes into mapResponse. AML output stays buffered until
	   // doTransform() sends it to the real response.
	   try {
                /*
                 * Call to the actual servlet being requested for
                 */
                chain.doFilter(hReq, mapResponse);
           } catch (ServletException se) {
	       /*
		* IS to display precise error info and the stack trace
		* for the ServletException
		*/
               String msg = " Error: (uri=" +
                             uri + "): ";
               context.log(msg, se);			  
	       throw se;
           } catch (RuntimeException re) {
                /*
                 * Render the response on a Runtime exception
                 */
                doTransform(hReq, response, mapResponse);
		
		/*
		 * IS to report the stack trace on an exception
		 */
		String msg = " Error: (uri=" +
		              uri + "): ";
                // The partial output was rendered and sent above before the exception is logged
                // and rethrown, so the client still gets whatever the servlet wrote.
                context.log(msg, re);

		if (debug.messageEnabled()){
		   debug.message("AMLController:"+
			" (handled_rtexcptn) transform(): " +
                         uri + " : ", re);
		   debug.message("-------------------------");
		}
		throw re;
           }
           /*
            * This is where the transformation of the response from
            * the servlet is done. doTransform() is called from two
            * places:- 1) after servlet returns 2) after a
            * RuntimeException thrown by the servlet
            */
           doTransform(hReq, response, mapResponse);
	   
	   if (debug.messageEnabled()){
	       debug.message("AMLController: (normal) transform(): " + uri +
			     "\n-------------------------");
	   }
    }

    private void doTransform(HttpServletRequest request, 
			     ServletResponse response, 
			     AMLHttpResponse mapResponse) 
	throws IOException, ServletException {

	/*
	 * Getting a client for the current request
	 */
	String clientType = cd.getClientType(request);
        // An unknown client type falls back to the default client, so rendering always has a
        // client.
        Client client = null;
        try {
           client = ClientsManager.getInstance(clientType);
        } catch (ClientException ce) {
           debug.error("Could not getClientInstance(): ", ce);
           client = ClientsManager.getDefaultInstance();
        }
          
	   /*
	    * If the response is using neither an OutputStream
	    * or a Writer then we can assume that a forwarded
	    * request has cleared the buffer. If this IS the case
	    * then just return now.
	    */
        if ((!mapResponse.usingStream()) && 
	    (!mapResponse.usingWriter())) {
           if (debug.messageEnabled()){
              debug.message("AMLController:"+
                 " nothing to transform(): ");
           }
           // The wrapper only creates its own buffer for AML content. Non-AML output has already
           // gone straight to the real response, or is still cached in a MAPrintWriter and is
           // written out now, so it also ends here untouched.
           mapResponse.flushTextWriter();
           return;
        }

        String buffer = null;		
        // A null string means no text could be taken from the buffer, for example when the charset
        // is unsupported. The raw bytes are then copied through unrendered.
        if ((buffer = getAMLContent(mapResponse)) != null) {
            String transformed = transform(request, mapResponse, 
			             buffer, client);
            // transform() has already set the client markup type on the real response through
            // mapResponse, so the charset is fixed before this getWriter() call.
            PrintWriter out=response.getWriter();
            out.print(transformed);	
            out.flush();
        } else {
	    /*
	     * No buffered content as a string, so just pass the
	     * raw bytes through
	     */
            byte[] arr = mapResponse.getByteArray();

	    debug.message("AMLController: Stream Size = " + arr.length);

	    ServletOutputStream out = response.getOutputStream();
	    out.write(arr,0,arr.length); 
            out.flush();
        }
        // Commits the real response; the wrapper's own flushBuffer() would skip this for AML
        // content.
        response.flushBuffer();
    }	

    private void checkForAML(String uri, AMLHttpResponse mResp) {
       /*
	* Ideally this should be set from some syslets running
	* on the filter link in case the Servlet is flexible
	*/
       if (mResp == null) {
	   return;
       }
       
       if (mResp.isContentAML()) {
	   return;
       }
		
       // Substring match anywhere in the URI, e.g. /portal/aml/menu.jsp. The flag is only ever
       // raised here, never cleared.
       if (uri != null && uri.indexOf(AML_PATH)!=-1) {
	   
	   mResp.setContentAML(true);
       }
    }

    private String getAMLContent(AMLHttpResponse mapResp) {
        String buffer = null;
        if (mapResp.usingStream()) {
            /*
             * Write is made on the OutputStream
             */
            buffer = mapResp.getByteArrayAsString();
        } else if (mapResp.usingWriter()) {
           /*
            * Write is made using the Writer
            */
            buffer = mapResp.getBufferAsString();
        }
	return buffer;
    }
	   
    private String transform(HttpServletRequest request, 
			     AMLHttpResponse mapResp, 
			     String input, Client client) {
	
	String output = null;
	
        if (debug.messageEnabled()){
           debug.message("AMLInput: " + input);
        }

        /*
	 * Get the SSOToken of the current user
	 */
	SSOToken sso_token = null;
	try {
	   // A missing or invalid session leaves sso_token null. Then no response buffer entry is
	   // made, and no locale or URL encoding is taken from the token later.
	   sso_token = SSOTokenManager.getInstance().createSSOToken(request);
	} catch (SSOException ssoe) {
	}
	
 	ResponseBufferService service = ResponseBufferService.getInstance();
 	ResponseBufferEntry entry = null;
 	String session_id = null;
 	if (sso_token != null){
	    try {
                entry = service.createEntry(sso_token, request.getRequestURL().toString(),
                                            request);
                } catch (SSOException ssoe) {}
        }

        // Example: /aml/menu.jsp with query a=1 gives "AMLController: /aml/menu.jsp?a=1", which is
        // passed to the engine as its log name.
        StringBuffer logName = new StringBuffer("AMLController: ");
        logName.append(request.getRequestURI());
        if (request.getQueryString() != null) {
           logName.append("?");
	   logName.append(request.getQueryString());
        }
		
        Cache entry_cache = null;
	Content content = null;
	
	// A stale entry leaves the cache null, but entry stays non-null, so renderContent() below is
	// still told that an entry exists.
	try {
	   if (entry != null) {
		entry_cache = entry.getCache();
	   }
	} catch (StaleResponseBufferDataException srbde) {
           entry_cache = null;		
	}
			 
	RenderingEngine engine = engineFactory.getEngine(entry_cache, logName.toString());
	try {
	    /*
	     * Call the rendering engine for transformation rules
	     */
            content = engine.renderContent(input, client,
                                           (entry != null), false);
            if ( content != null ){
                output = content.getContents();
            } else {
                debug.error("AMLController: Rendering engine returned null Content");                
		// Both failure paths replace the output with the localized error page. content stays null,
		// so the content type is then built from the client properties.
		output = fetchErrorPage(input, client, sso_token, request, mapResp, engine, service);
            }
        } catch (RenderingException rex){
            debug.error("AMLController.transform(): ", rex);		
	    output = fetchErrorPage(input, client, sso_token, request, mapResp, engine, service);
        }
		 
	/*
	 * setting content type header for the AML content
	 * if it is unset or still the AML content type
         */
        String cType = mapResp.getContentType();
 	// A type the servlet set to anything else, e.g. text/html, is left as is.
 	if (cType == null || cType.indexOf(AML_CONTENT_TYPE) != -1) {
	   /*
	    * just reset the aml content-type to client specific
	    * i.e., text/vnd.wap.wml
	    */
	   String content_type = null;
   	   if (content != null) {
	      content_type = content.getHeader("Content-type"); 
	   } else {
	      // Example: a client contentType of text/vnd.wap.wml with no response charset gives
	      // "text/vnd.wap.wml ; charset=ISO-8859-1".
	      content_type = 
		     client.getProperty("contentType")
		     + " ; charset=" + mapResp.getCharEnc();
	   }
	   mapResp.setContentType(content_type);   
	}
	if (debug.messageEnabled()){
	   debug.message("Markup : " + output);
	}
		 
	return output;
    }
	   
    /**
     * Builds the fallback page from the RenderingError bundle and renders it for the client.
     * Returns an empty string when the bundle, the key or the rendering fails.
     */
    private String fetchErrorPage(String input, Client client, SSOToken ssoToken, HttpServletRequest request, AMLHttpResponse mapResp, RenderingEngine engine, ResponseBufferService service) 
    {
       String errPg = null;
       String errStr = null;
       String desktopURL = null;
			 
       ResourceBundle bundle = null;
       Locale locale = null;

       /*
	* fetching the default error page from the properties file
	*/
	
       /*
        * first get the user's locale
        */
	
       try {
	  if (ssoToken != null) {
	     locale = com.iplanet.am.util.Locale.getLocale(
			ssoToken.getProperty("Locale"));
          }
       } catch (SSOException se) {
          //continue with locale to fetch message
       }
	
       // Without a locale from the session, the locale is taken from the request.
       if (locale == null){
          ISLocaleContext lcontext = new ISLocaleContext();
          lcontext.setLocale(request);
          locale = lcontext.getLocale();
       }
	 
       try {
          bundle = ResourceBundle.getBundle("RenderingError", locale);
          errStr = bundle.getString("defaultError");
       }
       catch (MissingResourceException mre){
          if (debug.messageEnabled()){
             debug.message("AMLController.fetchErrorPage(): ", mre);
          }
          return "";
       }
	 
       if (debug.messageEnabled()){
          debug.message("AMLController.fetchErrorPage(): " +
	   "Error page from properties file = " + errStr);
       }
			 
       desktopURL = service.getDesktopURL();
	 
       String encodedDesktopURL = null;
       if (ssoToken != null) {
	  try {
	     // If there is no token or encoding fails, the plain desktop URL is used.
	     encodedDesktopURL = ssoToken.encodeURL(desktopURL);
          }
          catch (SSOException ss) {
             //encodedDesktopURL will be null in this case
          }
       }
	 
       if (encodedDesktopURL == null){
	   encodedDesktopURL = desktopURL;
       }
	 
       if (debug.messageEnabled()){
	  debug.message("AMLController.fetchErrorPage(): " +
	                "desktop url = " + encodedDesktopURL);
       }
		 
       /*
	* substitute the "[PORTALHM]" with "desktopurl"
	* if [PORTALHM] is found in the error string
	*/
       if (errStr != null) {
	  int start = errStr.indexOf("[PORTALHM]");
	  if (start != -1) {
	     // 10 is the length of [PORTALHM]; only the first occurrence is replaced.
	     int end = start + 10;
	     StringBuffer errBuf = new StringBuffer(errStr);
	     errPg = errBuf.replace(start, end, 
	                             encodedDesktopURL).toString();
	  } else {
	     errPg = errStr;
	  }
			
          if (debug.messageEnabled()){
             debug.message("AMLController.fetchErrorPage(): " +
	                   "Error Page to render = " + errPg);
          }
       }
		 
		
       //need to make sure it passes through transform and returns
       //empty string if any rendering exceptions occur

       try {
          // The error page is rendered without a response buffer entry, whatever was used for the
          // original content.
          Content content = engine.renderContent(errPg, client, false,false);

          if ( content != null ){
             if (debug.messageEnabled()) {
		debug.message("AMLController.fetchErrorPage(): xformed content: " + content.getContents());
	     }
	    return content.getContents();
          } else {
             if (debug.messageEnabled()){
                debug.message("AMLController.fetchErrorPage(): xformed content is null");
            }
	     return "";
          }
       } catch (RenderingException re) {
	  if (debug.messageEnabled()) {
	     debug.message("AMLController.fetchErrorPage(): Unrecoverable Rendering Exception",re);
          }
	  return "";
       }
    } // end of fetchErrorPage
} // end class
