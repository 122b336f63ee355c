// Local replacement for the Flickr servers (www/api/up.flickr.com, outside this machine; no
// registry serves them). The app's Flickr calls go here when the setting
// UrlUtils.SERVER_PROPERTY ("album.flickr.server") names this server's address. Sign-in is a
// plain stand-in: the server knows no consumer (the app's own Flickr key is hidden in the code and
// never decoded), so the OAuth request-token step is refused as Flickr refuses an unknown key.
package com.flickr.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import localserver.LoopbackHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small HTTP server on the loopback address answering the Flickr endpoints the app calls.
 */
public final class FlickrServer {

    private final HttpServer mServer;

    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private FlickrServer(HttpServer server) {
        mServer = server;
    }

    /**
     * Starts a server on a free loopback port.
     *
     * @return the running server
     * @throws IOException when no port can be opened
     */
    public static FlickrServer start() throws IOException {
        HttpServer http = LoopbackHttp.open();
        final FlickrServer server = new FlickrServer(http);
        http.createContext("/services/oauth/request_token/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.record(exchange);
                // No consumer is registered here, so every key is unknown.
                server.answer(exchange, 401, "oauth_problem=consumer_key_unknown");
            }
        });
        http.start();
        return server;
    }

    /**
     * @return the address to put in the setting, "http://host:port"
     */
    public String getAddress() {
        return LoopbackHttp.address(mServer);
    }

    /**
     * @return the requests received so far, each as "METHOD path?query"
     */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    /**
     * Stops the server.
     */
    public void stop() {
        mServer.stop(0);
    }

    private void record(HttpExchange exchange) {
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
