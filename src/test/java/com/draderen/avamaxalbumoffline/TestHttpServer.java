/*
 * Serves fixed responses from a loopback HttpServer for tests: every path gets a 200 with the
 * shared AUDIO bytes, typed by a .html suffix, while /slow paths pause midway on latches the test
 * controls.
 */
package com.draderen.avamaxalbumoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A local HTTP server on a free loopback port: /track.mp3 is audio, /page.html is a web page, and
 * /slow.mp3 sends its first half, then waits for release before the rest.
 */
class TestHttpServer implements AutoCloseable {
    static final byte[] AUDIO = new byte[3000];

    final CountDownLatch slowStarted = new CountDownLatch(1);
    final CountDownLatch slowRelease = new CountDownLatch(1);
    volatile String acceptHeader;
    private final HttpServer server;

    TestHttpServer() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            // The cast wraps, so each byte holds its index mod 256 as a signed byte; index 300
            // stores 44.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Volatile because the handler thread writes it and the test thread reads it; only the
            // latest request's header is kept.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    // Flushing before signalling lets the client receive the first 1500 bytes
                    // while the handler waits.
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await();
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool keeps a blocked slow request from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    @Override
    public void close() {
        // Releasing first lets a waiting slow handler finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }
}
