/*
 * Stand-in for the servers that the app and its libraries call (the service's back end, the FIDO server, the
 * app-integrity verify server, ...): one HTTPS server on this machine, 127.0.0.1 port 443 (or -Dstub.port), with the
 * certificate that cert.sh makes (-Dstub.address gives another loopback address), trusted through javax.net.ssl.trustStore. Each stand-in registers its paths here.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** The one server of the JVM, kept where every class loader (Robolectric's sandboxes too) finds it. */
    private static final String KEY = "stubs.server.StubServer";

    private final HttpsServer server;

    private StubServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server once per JVM and returns it. */
    public static StubServer get() {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(KEY);
            if (running != null) return new StubServer((HttpsServer) running);
            try {
                char[] pw = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                int port = Integer.getInteger("stub.port", 443);
                HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), port), 50);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                System.getProperties().put(KEY, s);
                return new StubServer(s);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
        }
    }

    /** Serves every request whose path starts with pathPrefix with this handler, in place of any one before. */
    public StubServer handle(String pathPrefix, HttpHandler handler) {
        synchronized (System.getProperties()) {
            try {
                server.removeContext(pathPrefix);
            } catch (IllegalArgumentException none) {
                // first registration of this prefix
            }
            server.createContext(pathPrefix, handler);
        }
        return this;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
