/*
 * Starts an in-process Jetty server with AMLController on every path and dispatch type in front of
 * the Pages servlet, sends raw HTTP/1.0 requests through a LocalConnector, and checks the status,
 * Content-Type line and body of each reply. Pages chooses what to write from the request's path
 * info, so each test picks a behaviour by its path and, with the PHONE header, by the client it
 * claims to be. Some tests also drive ResponseBufferService, MAPrintWriter and AMLHttpResponse
 * directly, through proxy requests and responses built by answering. The server starts once before
 * all tests and stops after them, so the tests share it and the ResponseBufferService singleton.
 */
package com.sun.mobile.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.mobile.responsebuffer.ResponseBufferEntry;
import com.sun.mobile.responsebuffer.ResponseBufferService;
import com.sun.mobile.responsebuffer.StaleResponseBufferDataException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the filter in Jetty, on /* for REQUEST, FORWARD and INCLUDE as
 * web.xml registers it, in front of the servlet Pages.
 */
public class AMLControllerTest {

    /**
     * Pages writes this and tests expect it back unchanged, because the rendering engine used here
     * returns well-formed AML as it got it.
     */
    private static final String PAGE = "<aml><text>Hello</text></aml>";
    /**
     * A header line ending in CRLF, added to a request so that client detection can match a
     * client's userAgent fragment; without it the default client is used.
     */
    private static final String PHONE = "User-Agent: Nokia7110/1.0\r\n";
    private static Server server;
    private static LocalConnector connector;

    public static class Pages extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
            switch (req.getPathInfo()) {
            case "/aml/page":
                resp.getWriter().print(PAGE);
                break;
            case "/forward":
                // The filter also runs on FORWARD, so this page passes it twice; the test expects
                // it rendered only once.
                req.getRequestDispatcher("/aml/page").forward(req, resp);
                break;
            case "/aml/bad":
                // The root element is never closed, so the page is not well-formed XML and
                // rendering fails.
                resp.getWriter().print("<aml>");
                break;
            case "/aml/throw":
                resp.getWriter().print(PAGE);
                // Throws after a full page has been written, so the test can check that the
                // earlier output is still rendered and sent.
                throw new RuntimeException("after writing");
            case "/stream":
            case "/unknown-charset":
                // The charset comes from the query parameter: UTF-8 for /stream, or a name Java
                // does not know for /unknown-charset.
                resp.setHeader("Content-Type", "text/aml; charset="
                               + req.getParameter("charset"));
                // Bytes go through getOutputStream rather than the writer, so these cases cover
                // the byte path.
                resp.getOutputStream().write(PAGE.getBytes(UTF_8));
                break;
            case "/text-aml":
                resp.setContentType("TEXT/AML");
                try {
                    resp.getOutputStream();
                } catch (IllegalStateException ise) {
                    // The test expects the body "short", so getOutputStream must throw here and
                    // the catch writes through getWriter instead.
                    resp.getWriter().print("short");
                }
                break;
            default:
                resp.setContentType("text/plain");
                resp.getWriter().print("plain");
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // Registering REQUEST, FORWARD and INCLUDE lets forwarded requests reach the filter again,
        // which /forward covers.
        context.addFilter(AMLController.class, "/*", EnumSet.of(DispatcherType.REQUEST,
                          DispatcherType.FORWARD, DispatcherType.INCLUDE));
        context.addServlet(Pages.class, "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(String path, String headers) throws Exception {
        // Each header must end in CRLF; the extra CRLF is the blank line that closes the head.
        return connector.getResponse("GET " + path + " HTTP/1.0\r\n" + headers + "\r\n");
    }

    private static void assertResponse(String type, String body, String resp) {
        // The limit of 2 keeps any later blank line inside the body.
        String[] parts = resp.split("\r\n\r\n", 2);
        String[] head = parts[0].split("\r\n");
        assertEquals("HTTP/1.1 200 OK", head[0]);
        // The header is matched as one exact line, so spacing and case must agree; the whole reply
        // is the failure message.
        assertTrue(resp, Arrays.asList(head).contains("Content-Type: " + type));
        assertEquals(body, parts[1]);
    }

    /** An object of the type whose method of that name returns value, and null otherwise */
    private static <T> T answering(Class<T> type, String method, Object value) {
        // Every other method answers null, so a method returning a primitive would throw
        // NullPointerException; only object-returning methods may be called on these objects.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, m, args) -> m.getName().equals(method) ? value : null));
    }

    @Test
    public void amlPageIsRenderedForTheClient() throws Exception {
        assertResponse("text/vnd.wap.wml; charset=UTF-8", PAGE, get("/aml/page", PHONE));
    }

    @Test
    public void streamTypedAmlOutsideAmlPathIsRendered() throws Exception {
        // No User-Agent is sent and the path is outside /aml/, yet the type set on the stream
        // should make the page be rendered.
        assertResponse("text/html;charset=utf-8", PAGE, get("/stream?charset=UTF-8", ""));
    }

    @Test
    public void otherResponsesPassThroughUntouched() throws Exception {
        // Plain text keeps its body even for a phone.
        assertResponse("text/plain;charset=iso-8859-1", "plain", get("/plain", PHONE));
    }

    @Test
    public void pageForwardedToUnderAmlPathIsRenderedOnce() throws Exception {
        assertResponse("text/vnd.wap.wml; charset=UTF-8", PAGE, get("/forward", PHONE));
    }

    @Test
    public void malformedAmlGivesErrorPageLinkingToDesktop() throws Exception {
        String errorPage = ResourceBundle.getBundle("RenderingError").getString("defaultError");
        String type = "text/vnd.wap.wml ; charset=iso-8859-1";
        // The error page is the bundle's defaultError text with [PORTALHM] replaced by the desktop
        // URL, which is /aml/ when the system property is unset.
        assertResponse(type, errorPage.replace("[PORTALHM]", "/aml/"), get("/aml/bad", PHONE));
        // With an SSOSession cookie, the link carries the session as a query parameter, as
        // SSOToken.encodeURL appends it.
        assertResponse(type, errorPage.replace("[PORTALHM]", "/aml/?SSOSession=abc"),
                       get("/aml/bad", PHONE + "Cookie: SSOSession=abc\r\n"));
    }

    @Test
    public void outputBeforeRuntimeExceptionIsRenderedAndSent() throws Exception {
        assertResponse("text/vnd.wap.wml; charset=UTF-8", PAGE, get("/aml/throw", PHONE));
    }

    @Test
    public void sessionKeepsItsEntryForTheSameURLOnly() throws Exception {
        // getParameter answers "buffer" for any name and getCookies answers null, so the token
        // manager takes "buffer" as the session ID.
        HttpServletRequest request = answering(HttpServletRequest.class, "getParameter", "buffer");
        SSOToken token = SSOTokenManager.getInstance().createSSOToken(request);
        ResponseBufferService service = ResponseBufferService.getInstance();
        ResponseBufferEntry entry = service.createEntry(token, "http://host/aml/a", request);
        assertSame(entry, service.createEntry(token, "http://host/aml/a", request));
        assertNotNull(entry.getCache());
        // Another URL for the same session replaces the entry, so the first entry's getCache now
        // throws.
        service.createEntry(token, "http://host/aml/b", request);
        assertThrows(StaleResponseBufferDataException.class, entry::getCache);
    }

    @Test
    public void printWriterCachesUpTo512Chars() throws Exception {
        StringWriter sent = new StringWriter();
        HttpServletResponse response = answering(HttpServletResponse.class, "getWriter",
                                                 new PrintWriter(sent));
        MAPrintWriter writer = new MAPrintWriter(response);
        // 512 characters are still held back, so nothing has reached sent yet.
        writer.write("x".repeat(512));
        assertEquals("", sent.toString());
        // The 513th character sends all the held-back text at once.
        writer.print('y');
        assertEquals("x".repeat(512) + "y", sent.toString());

        MAPrintWriter flushed = new MAPrintWriter(response);
        flushed.print("z");
        // flush sends the short held-back text, which lands after the earlier output in the same
        // StringWriter.
        flushed.flush();
        assertEquals("x".repeat(512) + "yz", sent.toString());

        // Through the server, text written to a TEXT/AML response below 512 characters must still
        // arrive when the request ends.
        assertResponse("TEXT/AML;charset=iso-8859-1", "short", get("/text-aml", ""));
    }

    @Test
    public void responseRules() throws Exception {
        // Only getCharacterEncoding answers, with UTF-8; every other call on the wrapped response
        // gets null.
        HttpServletResponse real = answering(HttpServletResponse.class, "getCharacterEncoding",
                                             "UTF-8");
        AMLHttpResponse streaming = new AMLHttpResponse(real);
        streaming.setContentAML(true);
        streaming.getOutputStream().print("a");
        // Once the output stream is in use, the writer is refused, and after resetBuffer no bytes
        // are left.
        assertThrows(IllegalStateException.class, streaming::getWriter);
        streaming.resetBuffer();
        assertArrayEquals(new byte[0], streaming.getByteArray());

        AMLHttpResponse writing = new AMLHttpResponse(real);
        writing.setContentAML(true);
        writing.getWriter().print("a");
        // The writer case mirrors the stream case: after the writer is used the stream is refused,
        // and resetBuffer empties the text.
        assertThrows(IllegalStateException.class, writing::getOutputStream);
        writing.resetBuffer();
        assertEquals("", writing.getBufferAsString());

        AMLHttpResponse typed = new AMLHttpResponse(real);
        // setContentType with text/aml alone, without setContentAML, is expected to refuse the
        // stream and buffer the writer's text.
        typed.setContentType("text/aml");
        assertThrows(IllegalStateException.class, typed::getOutputStream);
        typed.getWriter().print(PAGE);
        assertEquals(PAGE, typed.getBufferAsString());
    }

    @Test
    public void streamInUnknownCharsetIsSentAsRawBytes() throws Exception {
        // x-unknown is no charset Java knows, so the test expects the bytes sent as written, with
        // the header kept as set.
        assertResponse("text/aml; charset=x-unknown", PAGE,
                       get("/unknown-charset?charset=x-unknown", ""));
    }
}
