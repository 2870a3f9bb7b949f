/*
 * Tests ClientSocket, HttpSocketClient and HttpUrlClient against peers on this machine. serveOnce
 * opens a server socket on a free port, hands its single accepted connection to a Peer lambda on a
 * daemon thread, and returns the port, so each test sets up its peer before the client connects.
 * The framing test swaps 4-byte length-prefixed messages. The HTTP tests read the request with
 * readRequest and answer in one of three ways: with a Content-Length body, with a head and a late
 * page, or with a head that carries half the page. The HTTPS test posts to a handler registered on
 * StubServer and expects null for a non-200 reply.
 */
package com.normerio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.server.StubServer;

/** The library's HTTP and socket clients against servers on this machine. */
public class NetworkClientsTest {

    /**
     * Can be overridden with the stub.address system property; the default is loopback.
     */
    private static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");

    /**
     * One server-side exchange that reads the client's stream and writes the reply; serveOnce
     * prints any exception it throws.
     */
    interface Peer {
        void talk(DataInputStream in, OutputStream out) throws Exception;
    }

    /** Serves one connection on the stub address and returns the port. */
    private static int serveOnce(Peer peer) throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 1 fits one client; the
        // socket is bound before the thread starts, so the returned port is already listening.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(ADDRESS));
        Thread t = new Thread(() -> {
            // Both sockets close after the single exchange, and that close is what ends a response
            // without Content-Length.
            try (ServerSocket s = ss; Socket c = s.accept()) {
                peer.talk(new DataInputStream(c.getInputStream()), c.getOutputStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread does not hold the JVM open if a client never connects.
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Reads a request head and its Content-Length body, returns the body. */
    private static String readRequest(DataInputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.read());
        String h = head.toString().toLowerCase();
        // Lower-casing the head matches any header capitalization, and the header name is 15
        // characters, so i points just past its colon; without the header indexOf gives -1 and i
        // is 14, so every request here carries one.
        int i = h.indexOf("content-length:") + 15;
        byte[] b = new byte[Integer.parseInt(h.substring(i, h.indexOf("\r\n", i)).trim())];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    @Test
    public void clientSocketExchangesLengthPrefixedFrames() throws Exception {
        int port = serveOnce((in, out) -> {
            // The frame starts with a big-endian 4-byte length, the form readInt reads.
            byte[] msg = new byte[in.readInt()];
            in.readFully(msg);
            DataOutputStream d = new DataOutputStream(out);
            // The reply length adds the 4 bytes of the ACK: prefix, so for hello it is 5 + 4 = 9.
            d.writeInt(msg.length + 4);
            d.write(("ACK:" + new String(msg, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
            d.flush();
        });
        ClientSocket cs = new ClientSocket();
        cs.connect(ADDRESS, port);
        assertEquals("ACK:hello", new String(cs.exchange("hello".getBytes()), StandardCharsets.US_ASCII));
        cs.close();
    }

    @Test
    public void httpSocketClientReadsBodyByLengthAndUntilPageEnd() throws Exception {
        int port = serveOnce((in, out) -> {
            String body = "echo:" + readRequest(in);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.US_ASCII));
        });
        HttpSocketClient c = new HttpSocketClient();
        c.connect(ADDRESS, port);
        // The head's Content-Length of 5 matches the five bytes of a=b&c.
        byte[] r = c.sendHttpRequest("POST /e2e HTTP/1.0\r\nContent-Length: 5\r\n\r\n", "a=b&c".getBytes());
        assertEquals("echo:a=b&c", new String(r, StandardCharsets.US_ASCII));
        assertEquals(200, c.statusCode);
        assertTrue(c.header.contains("Content-Type: text/plain"));
        c.close();

        // no Content-Length: the head comes first, the page later; the body is the page, nothing more
        port = serveOnce((in, out) -> {
            String body = "<html>" + readRequest(in) + "</html>";
            // The head arrives alone with no Content-Length, and the page follows 300 ms later, so
            // the client has to keep waiting for it after the head.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(300);
            out.write(body.getBytes(StandardCharsets.US_ASCII));
        });
        c = new HttpSocketClient();
        c.connect(ADDRESS, port);
        r = c.sendHttpRequest("POST /e2e HTTP/1.0\r\nContent-Length: 2\r\n\r\n", "OK".getBytes());
        // The result holds the page bytes only, none of the head.
        assertArrayEquals("<html>OK</html>".getBytes(StandardCharsets.US_ASCII), r);
        c.close();

        // no Content-Length, the head arrives with the first half of the page: the whole page comes back
        port = serveOnce((in, out) -> {
            readRequest(in);
            // Here the first read brings the head together with part of the body, and the rest
            // arrives 300 ms later and has to be appended.
            out.write("HTTP/1.0 200 OK\r\n\r\n<html><body>first half, ".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(300);
            out.write("second half</body></html>".getBytes(StandardCharsets.US_ASCII));
        });
        c = new HttpSocketClient();
        c.connect(ADDRESS, port);
        r = c.sendHttpRequest("POST /e2e HTTP/1.0\r\nContent-Length: 2\r\n\r\n", "OK".getBytes());
        assertEquals("<html><body>first half, second half</body></html>", new String(r, StandardCharsets.US_ASCII));
        c.close();
    }

    @Test
    public void httpUrlClientPostsOverHttps() throws Exception {
        // The handler echoes the method, the Content-Type and the body, so one string checks all
        // three.
        StubServer.get().handle("/network-test/echo", ex -> StubServer.reply(ex, 200, "text/plain",
                ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(StubServer.body(ex), StandardCharsets.US_ASCII)));
        byte[] r = HttpUrlClient.post("https://auth.example/network-test/echo", "KEY_CHECK=c1".getBytes(),
                "application/x-www-form-urlencoded", 8);
        assertEquals("POST application/x-www-form-urlencoded KEY_CHECK=c1", new String(r, StandardCharsets.US_ASCII));
        // a status other than 200 gives null, which the E2E client reads as a failed exchange
        assertNull(HttpUrlClient.post("https://auth.example/network-test/none", new byte[1], "text/plain", 8));
    }
}
