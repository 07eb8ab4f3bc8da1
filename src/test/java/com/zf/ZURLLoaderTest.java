/*
 * Runs ZURLLoader against a local HTTP server whose handler echoes the request method, body and
 * Authorization header back as the response, so each assertion can see exactly what was sent.
 * Blocking calls return the body and write the status into a one-element array. Async calls hand
 * their result to nativeAsyncLoadFinished, which a Robolectric shadow records together with the
 * calling thread's name. A second server, using HTTPS and a freshly generated key pair, covers
 * basic auth and redirects.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zf3.threads.AndroidThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZURLLoaderTest.Engine.class)
public class ZURLLoaderTest {
    /**
     * Replaces the native callback, so each async result is recorded as "id status body thread"
     * instead of going to native code.
     */
    @Implements(ZURLLoader.class)
    public static class Engine {
        /**
         * The queue is static because the shadow instance is created by Robolectric; it is shared
         * by every test in the class and never cleared.
         */
        static final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        @Implementation protected void nativeAsyncLoadFinished(byte[] data, int id, int status) {
            got.add(id + " " + status + " " + (data == null ? null : new String(data)) + " " + Thread.currentThread().getName());
        }
    }

    /**
     * Filled on the server's thread. Polling it with a timeout waits for a request from a call
     * that returns nothing.
     */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    HttpServer server;
    String base;
    ZURLLoader loader = new ZURLLoader();

    /** Answers "METHOD body [Authorization]"; /missing answers 404, /moved?URL redirects to URL. */
    HttpServer serve(HttpServer s) {
        // The whole query string is the redirect target, so /moved?URL sends a 302 to URL with no
        // body, since the length is -1.
        s.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        s.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // With an empty body the echo is the method followed by a trailing space, as in "GET
            // ", and the expected strings keep that space.
            String said = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes()) + (auth == null ? "" : " " + auth);
            heard.add(said + " " + ex.getRequestHeaders().getFirst("Content-Type"));
            // Only the path /missing gets a 404; every other path under this context answers 200
            // with the echo as its body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, said.length());
            ex.getResponseBody().write(said.getBytes());
            ex.close();
        });
        s.start();
        return s;
    }

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back to build base.
        server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void blockingGetAndPostGiveBodyAndStatus() {
        int[] status = new int[1];
        assertEquals("GET ", new String(loader.loadURLWithStatusCode(base + "/a", status)));
        assertEquals(200, status[0]);
        // A 404 answer gives a null body, but the status is still written into the array.
        assertNull(loader.loadURLWithStatusCode(base + "/missing", status));
        assertEquals(404, status[0]);
        assertEquals("POST raw", new String(loader.postUrlWithDataAndStatusCode(base + "/p", "raw".getBytes(), status)));
        // Params are form-encoded in the body, with the space sent as %20.
        assertEquals("POST q=a%20b", new String(loader.postUrlWithParamsAndStatusCode(base + "/p", Map.of("q", "a b"), status)));
        assertNull(loader.postUrlWithDataAndStatusCode(base + "/missing", "x".getBytes(), status));
        assertEquals(404, status[0]);
    }

    @Test
    public void asyncResultsReachTheEngineOnTheGameThread() throws Exception {
        ZActivity game = Game.launch(); // its view is the game (GL) thread
        new AndroidThreadManager(1); // as the engine creates it
        loader.loadURLAsync(base + "/a", 5);
        loader.postUrlWithDataAsync(base + "/missing", "d".getBytes(), 6);
        loader.postUrlWithParamsAsync(base + "/p", Map.of("k", "v"), 7);
        // Polls up to 200 rounds of 25 ms, about 5 seconds. Each round idles the main looper and
        // then sleeps, and the loop stops once all three results have been recorded.
        for (int i = 0; i < 200 && Engine.got.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Game.close(game);
        // Results must arrive in the order 5, 6, 7, each on a thread named GLThread plus a number.
        // The 404 post delivers a null body along with its status.
        assertTrue(Engine.got.toString(), String.join("|", Engine.got).matches(
                "5 200 GET  GLThread \\d+\\|6 404 null GLThread \\d+\\|7 200 POST k=v GLThread \\d+"));
    }

    @Test
    public void sendPostRequestReachesTheServer() throws Exception {
        // sendPostRequest is static and returns nothing, so the request is only seen through
        // heard. The given content type arrives as the Content-Type header.
        ZURLLoader.sendPostRequest(base + "/track", "application/json", "{}".getBytes());
        assertEquals("POST {} application/json", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void basicAuthAndRedirectsGoOverHttps() throws Exception {
        File store = new File(File.createTempFile("tls", "").getPath() + ".p12");
        store.deleteOnExit();
        char[] pw = "secret".toCharArray();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "s",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").start().waitFor());
        KeyStore keys = KeyStore.getInstance(store, pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The same store supplies both key and trust material, so the client trusts the server's
        // self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The previous default socket factory is restored in finally, so other tests keep the
        // platform's trust settings.
        SSLSocketFactory was = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); // the device trusts the server
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        String url = "https://127.0.0.1:" + serve(https).getAddress().getPort();
        try {
            int[] status = new int[1];
            // The server echoes the Authorization header it received, so the body shows that
            // loadAuthURLWithStatusCode sent Basic credentials.
            assertEquals("GET  Basic dXNlcjpwdw==", new String(loader.loadAuthURLWithStatusCode(url + "/a", "user", "pw", status)));
            assertEquals(200, status[0]);
            assertNull(loader.loadAuthURLWithStatusCode(url + "/missing", "user", "pw", status));
            assertEquals(404, status[0]);
            // The echoed body comes from the https server, which means the loader itself followed
            // the redirect from http to https.
            assertEquals("GET ", new String(loader.loadURLWithStatusCode(base + "/moved?" + url + "/a", status))); // not followed by the connection
            assertEquals(200, status[0]);
            // With two redirects in a row, the loader follows only the first: the second 302
            // becomes the status and the body is null.
            assertNull(loader.loadURLWithStatusCode(base + "/moved?" + url + "/moved?" + base + "/a", status)); // only one redirect
            assertEquals(302, status[0]);
        } finally {
            https.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(was);
        }
    }
}
