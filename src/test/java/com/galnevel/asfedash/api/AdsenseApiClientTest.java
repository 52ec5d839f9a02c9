/*
 * Each test starts a local HTTP server that answers every request with one fixed multipart batch
 * and points the client at it through the adsense.root_url property. It then checks which
 * exception fetchData ends in for a given mix of error parts.
 */
package com.galnevel.asfedash.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Error handling of fetchData against batch answers written out here, part by part. */
@RunWith(RobolectricTestRunner.class)
public class AdsenseApiClientTest {

    private HttpServer server;

    @After
    public void stop() {
        // Each fetch leaves its server in this field; this stops the last one started.
        server.stop(0);
    }

    private static String part(int status, String reason) {
        // Each part wraps an HTTP error in Google's JSON error shape with a single reason, under
        // boundary b, the boundary the server's Content-Type declares.
        return "--b\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 " + status + " Error\r\n"
                + "Content-Type: application/json\r\n\r\n{\"error\":{\"code\":" + status + ",\"errors\":[{\"reason\":\""
                + reason + "\"}]}}\r\n";
    }

    /** Fetches with a client whose batch is answered by these parts. */
    private Exception fetch(String... parts) throws IOException {
        // The closing --b-- ends the batch; with no parts, as in the last test, the body is that
        // line alone.
        final byte[] body = (String.join("", parts) + "--b--\r\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below to build the root URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=b");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("adsense.root_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            new AdsenseApiClient(RuntimeEnvironment.getApplication()).fetchData("token");
            // fail throws an AssertionError, which the catch below does not take, so the test
            // fails; the return is never reached.
            fail("fetched");
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void aNoAccountReasonWinsOverAnAuthError() throws Exception {
        // The authError part comes first, yet the pending-review reason decides the exception.
        Exception e = fetch(part(401, "authError"), part(401, "accountPendingReview"));

        assertEquals(NoAdsenseAccountException.Reason.ACCOUNT_PENDING_APPROVAL, ((NoAdsenseAccountException) e).getReason());
    }

    @Test
    public void anAuthErrorAloneRejectsTheToken() throws Exception {
        assertEquals("token", ((InvalidTokenException) fetch(part(401, "authError"))).getToken());
    }

    @Test
    public void otherErrorsAndAnIncompleteBatchEndAsIOException() throws Exception {
        // A 500 part and a 401 part whose reason is neither authError nor a no-account reason both
        // end as exactly IOException, since getClass rules out subclasses.
        assertEquals(IOException.class, fetch(part(500, "backendError"), part(401, "required")).getClass());
        // The second fetch starts a new server, so the first is stopped here; @After stops the
        // second.
        stop();
        assertEquals(IOException.class, fetch().getClass());
    }
}
