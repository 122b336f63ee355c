// Stand-in for the social cloud server the online albums sync with (a remote web service that no
// registry serves). It is a small HTTP server on this machine that answers the requests the
// album's sync sends (services, albums of a service, photos of an album) from a directory here:
// every sub-directory is an album, every image file in it a photo, served under /files/.
// Point the album at it with the social cloud server setting (debug settings, base URL).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A social cloud server that serves the albums of one directory to clients with one token.
 */
public class SocialCloudLocalServer {

    private static final String ALBUMS_PATH = "/v1/photo/albums";

    private final File mRoot;

    private final String mService;

    private final String mToken;

    private HttpServer mServer;

    /**
     * @param root the directory whose sub-directories are the albums
     * @param service the name of the one service served (e.g. "Picasa")
     * @param token the access token clients must send
     */
    public SocialCloudLocalServer(File root, String service, String token) {
        mRoot = root;
        mService = service;
        mToken = token;
    }

    /**
     * Starts the server on a free port of this machine.
     *
     * @return the base URL of the server
     * @throws IOException when no port can be opened
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    /**
     * Stops the server.
     */
    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, new File(mRoot, path.substring("/files/".length())));
        } else if ("/v1/api/services".equals(path)) {
            String body = "{\"data\":[{\"services\":[{\"service\":" + quote(mService)
                    + ",\"display_name\":" + quote(mService) + ",\"paths\":[{\"path\":"
                    + quote(ALBUMS_PATH) + ",\"method\":\"GET\",\"required_permissions\":[]}]}]}]";
            sendJson(exchange, body);
        } else if (!mService.equals(query.get("service")) || !mToken.equals(query.get("token"))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (ALBUMS_PATH.equals(path)) {
            sendJson(exchange, "{\"data\":" + albumsJson());
        } else if (path.startsWith(ALBUMS_PATH + "/") && path.endsWith("/items")) {
            String albumId = path.substring(ALBUMS_PATH.length() + 1,
                    path.length() - "/items".length());
            File album = new File(mRoot, albumId);
            if (!album.isDirectory() || albumId.contains("/")) {
                send(exchange, 404, "{\"error\":\"no album\"}");
            } else {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                sendJson(exchange, "{\"data\":" + photosJson(album, base));
            }
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private String albumsJson() {
        StringBuilder json = new StringBuilder("[");
        for (File album : sorted(mRoot.listFiles())) {
            if (!album.isDirectory()) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":").append(quote(album.getName()))
                    .append(",\"name\":").append(quote(album.getName()))
                    .append(",\"time_created\":").append(album.lastModified())
                    .append(",\"time_updated\":").append(album.lastModified()).append('}');
        }
        return json.append(']').toString();
    }

    private String photosJson(File album, String base) {
        StringBuilder json = new StringBuilder("[");
        for (File photo : sorted(album.listFiles())) {
            String mime = mimeType(photo.getName());
            if (!photo.isFile() || mime == null) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            String url = base + "/files/" + album.getName() + "/" + photo.getName();
            json.append("{\"id\":").append(quote(album.getName() + "-" + photo.getName()))
                    .append(",\"name\":").append(quote(photo.getName()))
                    .append(",\"mime_type\":").append(quote(mime))
                    .append(",\"source_url\":").append(quote(url))
                    .append(",\"thumbnail_url\":").append(quote(url))
                    .append(",\"small_thumbnail_url\":").append(quote(url))
                    .append(",\"time_created\":").append(photo.lastModified())
                    .append(",\"time_updated\":").append(photo.lastModified()).append('}');
        }
        return json.append(']').toString();
    }

    private void sendJson(HttpExchange exchange, String bodyWithoutEtag) throws IOException {
        String etag = Integer.toHexString(bodyWithoutEtag.hashCode());
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (etag.equals(ifNoneMatch)) {
            send(exchange, 304, null);
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, bodyWithoutEtag + ",\"etag\":" + quote(etag) + "}");
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath())) {
            send(exchange, 404, null);
            return;
        }
        String mime = mimeType(file.getName());
        exchange.getResponseHeaders().set("Content-Type",
                mime != null ? mime : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static File[] sorted(File[] files) {
        File[] result = files != null ? files : new File[0];
        Arrays.sort(result);
        return result;
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
