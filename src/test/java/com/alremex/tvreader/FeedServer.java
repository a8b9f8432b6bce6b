/*
 * Serves fixed text over HTTP for the tests, using a JDK HttpServer on the loopback address at a
 * free port. Every request path gets status 200 and the current body as UTF-8. setBody swaps the
 * body between requests, rss builds minimal RSS 2.0 text to serve, and close stops the server.
 */
package com.alremex.tvreader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves documents on 127.0.0.1 for the tests; a document's body can be replaced between requests.
 */
public class FeedServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile so a body set by a test thread is seen by the handler on the server's thread.
     */
    private volatile String body;

    public FeedServer(String body) throws IOException {
        this.body = body;
        // Port 0 takes any free port, which url() reads back; backlog 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can exceed the character count for
            // non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * An RSS 2.0 document with one item per title, each with a link built from its title.
     */
    public static String rss(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><link>http://127.0.0.1/")
                    .append(title.replace(' ', '-')).append("</link><description>About ").append(title)
                    .append("</description></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test</title>" + items + "</channel></rss>";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
