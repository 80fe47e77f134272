/*
 * Runs HttpManager against a JDK HttpServer on a loopback port chosen by the system. /login sets a
 * session cookie and echoes the raw query and the Authorization header, /echo echoes the method,
 * the body and the Cookie header, and /missing answers 404. HttpManager.reset runs before and
 * after each test so that the shared instance carries no cookie store or client from one test into
 * the next. The tests check parameter encoding, cookie persistence through PersistantCookieStore,
 * and the result types for HTTP and network errors.
 */
package com.elravo.fzmobile.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elravo.fzmobile.httpandroid.PersistantCookieStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=s42; Path=/");
            reply(exchange, 200, "query=" + exchange.getRequestURI().getRawQuery()
                    + " token=" + exchange.getRequestHeaders().getFirst("Authorization"));
        });
        server.createContext("/echo", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            reply(exchange, 200, exchange.getRequestMethod() + " " + body
                    + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such page"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpManager.reset();
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpManager.reset();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is given in bytes, not characters, so the declared content length matches the
        // body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void getAndPostKeepTheSessionCookieInThePersistentStore() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        HttpManager manager = HttpManager.getInstance();
        manager.setCookieStore(new PersistantCookieStore(context));

        HttpRequestConfig config = new HttpRequestConfig();
        config.addHeader(new HttpRequestHeader("Authorization", "token=t1"));
        HttpResponseData login = manager.executeHttpGet(base + "/login",
                Arrays.asList(new HttpRequestParam("a", "1 2"), new HttpRequestParam("b", null)), config);
        assertEquals(HttpResultType.OK, login.result);
        assertEquals(200, login.returnCode);
        assertEquals("query=a=1+2&b=null token=token=t1", login.response);

        HttpResponseData post = manager.executeHttpPost(base + "/echo", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpResultType.OK, post.result);
        // The cookie set by /login is sent with this POST, so the store is shared across requests.
        assertEquals("POST hello cookie=sid=s42", post.response);

        // The cookie outlives the process: a new store and a new client still send it.
        HttpManager.reset();
        PersistantCookieStore reloaded = new PersistantCookieStore(context);
        Cookie cookie = reloaded.getCookies().get(0);
        assertEquals("sid", cookie.getName());
        assertEquals("s42", cookie.getValue());
        HttpManager.getInstance().setCookieStore(reloaded);
        // A GET has an empty body, hence the two spaces between GET and cookie.
        assertEquals("GET  cookie=sid=s42", HttpManager.getInstance().executeHttpGet(base + "/echo").response);
    }

    @Test
    public void httpAndNetworkErrorsAreReported() throws Exception {
        HttpManager manager = HttpManager.getInstance();
        HttpResponseData missing = manager.executeHttpGet(base + "/missing");
        // A 404 counts as HTTP_ERROR but still carries the code and the body.
        assertEquals(HttpResultType.HTTP_ERROR, missing.result);
        assertEquals(404, missing.returnCode);
        assertEquals("no such page", missing.response);

        // With the server stopped, the connection fails, and onHttpError is called on another
        // thread; the AtomicReference and the latch hand the result back to the test thread within
        // 10 s.
        server.stop(0);
        final AtomicReference<HttpResponseData> error = new AtomicReference<HttpResponseData>();
        final CountDownLatch done = new CountDownLatch(1);
        manager.executeHttpGetInNewThread(base + "/login", new HttpListener() {
            @Override
            public void onHttpSuccess(HttpResponseData data) {
                done.countDown();
            }

            @Override
            public void onHttpError(HttpResponseData data) {
                error.set(data);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(HttpResultType.NETWORK_ERROR, error.get().result);
    }
}
