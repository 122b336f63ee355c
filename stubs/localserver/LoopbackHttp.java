// Part of the local server replacements (stubs/localserver, stubs/com/flickr): the HTTP server they
// run on, on this machine's loopback address and a free port, so no run reaches an outside host.
package localserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Opens the loopback HTTP servers of the local server replacements.
 */
public final class LoopbackHttp {

    private LoopbackHttp() {
    }

    /**
     * Opens a server on a free loopback port; the caller adds its paths and starts it.
     *
     * @return the server, not started
     * @throws IOException when no port can be opened
     */
    public static HttpServer open() throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    /**
     * Starts a server on a free loopback port answering every path with the handler, each
     * exchange closed after it.
     *
     * @param handler the server's answers
     * @return the running server
     * @throws IOException when no port can be opened
     */
    public static HttpServer start(HttpHandler handler) throws IOException {
        HttpServer http = open();
        http.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http;
    }

    /**
     * @param server a running server
     * @return its address, "http://host:port"
     */
    public static String address(HttpServer server) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }
}
