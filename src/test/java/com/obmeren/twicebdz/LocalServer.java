package com.obmeren.twicebdz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 (a free port) for a test's remote files, lists and status pages,
 * started at once; {@link #stop()} it after the test. For the cancel tests, {@link #hold} sends
 * 1 KB of a response and holds the rest (4 MB, two of the downloads' progress chunks, so the
 * app sees its cancel at the next chunk) until {@link #release()}.
 */
final class LocalServer {
    private static final int REST = 4 << 20;
    final HttpServer http;
    private final CountDownLatch holding = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);

    LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.start();
    }

    /** Answers requests under path with handler. */
    LocalServer serve(String path, HttpHandler handler) {
        http.createContext(path, handler);
        return this;
    }

    /** Answers requests under path with this type (or none, when null) and body. */
    LocalServer serve(String path, String type, byte[] body) {
        return serve(path, exchange -> answer(exchange, type, body));
    }

    /** The address of path (which starts with "/") on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Sends body with status 200 and this Content-Type (none when null); a null body is a 404. */
    static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body != null ? body : new byte[0]);
        }
    }

    /** Sends 1 KB of a 1 KB + 4 MB response, then the rest once released (or nothing if the app hung up). */
    void hold(HttpExchange exchange, String type) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, 1024 + REST);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[1024]);
            out.flush();
            holding.countDown();
            released.await(10, TimeUnit.SECONDS);
            out.write(new byte[REST]);
        } catch (IOException | InterruptedException e) {
            // The app hung up after its cancel.
        }
    }

    /** Waits up to 10 s until a held response has sent its first 1 KB; false if none did. */
    boolean awaitHeld() throws InterruptedException {
        return holding.await(10, TimeUnit.SECONDS);
    }

    /** Sends the rest of the held response. */
    void release() {
        released.countDown();
    }

    void stop() {
        release();
        http.stop(0);
    }
}
