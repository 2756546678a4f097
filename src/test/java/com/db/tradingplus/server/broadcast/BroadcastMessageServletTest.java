/*
 * Drives BroadcastMessageServlet through service() with dynamic proxies for the servlet API
 * interfaces. The proxies answer only the method, parameter, servlet-context and output-stream
 * calls. A POST with a broadcastMessage parameter sets the message, and a GET without one clears
 * it. The page text written to the response and the static getBroadcastMessage value are both
 * checked.
 */
package com.db.tradingplus.server.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class BroadcastMessageServletTest {
    /**
     * A request of the given method and parameters; the response body goes to the given buffer.
     */
    private static Object proxy(Class type, final String method, final Map<String, String> parameters, final ByteArrayOutputStream body) {
        // Methods are matched by name alone; every other call returns null, so the servlet may
        // rely on nothing else from these objects.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("getMethod")) {
                    return method;
                } else if (m.getName().equals("getParameter")) {
                    // Absent parameters read as null, which is how the GET request carries no
                    // broadcastMessage.
                    return parameters.get(args[0]);
                } else if (m.getName().equals("getServletContext")) {
                    // The servlet context is itself a proxy with nothing configured.
                    return proxy(ServletContext.class, null, null, null);
                } else if (m.getName().equals("getOutputStream")) {
                    // Each byte the servlet writes is copied into the given buffer, which the
                    // caller turns into the page text.
                    return new ServletOutputStream() {
                        public void write(int b) {
                            body.write(b);
                        }
                    };
                }
                return null;
            }
        });
    }

    private static String request(BroadcastMessageServlet servlet, String method, String message) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("serverName", "web1");
        if (message != null) {
            parameters.put("broadcastMessage", message);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The request proxy carries the method and parameters, and the response proxy carries only
        // the body buffer.
        servlet.service((HttpServletRequest) proxy(HttpServletRequest.class, method, parameters, null),
                        (HttpServletResponse) proxy(HttpServletResponse.class, null, null, body));
        return body.toString();
    }

    @Test
    public void setsThenClearsTheBroadcastMessage() throws Exception {
        BroadcastMessageServlet servlet = new BroadcastMessageServlet();
        // The config proxy returns null for every call, so init runs with no init parameters.
        servlet.init((ServletConfig) proxy(ServletConfig.class, null, null, null));

        String page = request(servlet, "POST", "Markets <close> early");
        // The echoed page HTML-escapes the angle brackets, while the stored message keeps them as
        // typed.
        assertTrue(page, page.contains("Message <B>'Markets &lt;close&gt; early'</B> received"));
        assertEquals("Markets <close> early", BroadcastMessageServlet.getBroadcastMessage());

        // A GET with no message clears it: the page names the serverName parameter, and the static
        // message returns to NO_BROAD_CAST_MESSAGE.
        page = request(servlet, "GET", null);
        assertTrue(page, page.contains("Cleared broadcast message on:<B>web1</B>"));
        assertEquals(BroadcastMessageServlet.NO_BROAD_CAST_MESSAGE, BroadcastMessageServlet.getBroadcastMessage());
    }
}
