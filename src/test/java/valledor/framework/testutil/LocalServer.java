/*
 * Starts a loopback HTTP server on a free port and points the JVM's http.proxyHost and
 * http.proxyPort properties at it, so plain-HTTP requests from proxy-aware JDK clients in this JVM
 * reach its handler. The handler reads each body, queues the URI and body, and replies 200 with
 * the current answer. Tests read queued requests in arrival order with take, and close to clear
 * the properties and stop the server.
 */
package valledor.framework.testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server that the app's JVM reaches as its HTTP proxy, so requests to the code's
 * own URLs arrive here with the whole URL. Records each request and answers one line.
 */
public class LocalServer implements AutoCloseable {

    /** One request as received. */
    public static class Request {
        public final String uri;
        public final String body;

        Request(String uri, String body) {
            this.uri = uri;
            this.body = body;
        }
    }

    /**
     * Volatile because the handler runs on the server's thread; a new value set by a test is used
     * from the next reply on.
     */
    public volatile String answer;
    /**
     * Unbounded, so the handler never blocks; requests that are not taken stay queued.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LocalServer(String answer) throws IOException {
        this.answer = answer;
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            requests.add(new Request(exchange.getRequestURI().toString(),
                    body.toString(StandardCharsets.UTF_8)));
            byte[] reply = this.answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer gives -1, which sends no body, because 0 would make HttpServer send
            // a chunked body; "ok" gives a Content-Length of 2.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Set after creation so the system-chosen port is known.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The next request, waiting up to the given seconds; null when none came. */
    public Request take(int seconds) throws InterruptedException {
        // Zero seconds checks without waiting.
        return requests.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Clears the properties rather than restoring any earlier values.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Zero means the server does not wait for exchanges still in progress.
        server.stop(0);
    }
}
