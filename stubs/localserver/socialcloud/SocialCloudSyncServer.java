// Local replacement for the social-cloud sync server (the host named by the app's debug setting
// DebugOptionsStore.SocialCloud, default https://sync.example, outside this machine; no registry
// serves it). The app's syncer goes here when that setting names this server's address. It keeps
// the services it offers (authority, name, icon and the paths each serves) and, per service, the
// accounts of that service with their albums and photos, and answers the syncer's services, albums
// and album-items requests from what it holds, with etags so an unchanged answer is a 304. A
// service's account and its token exist only when added with addAccount (signing in to a service
// stays a stand-in that refuses); a content request without a known token of its service gets 401.
package localserver.socialcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import localserver.LoopbackHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A small HTTP server on the loopback address answering the sync requests the app makes.
 */
public final class SocialCloudSyncServer {

    private static final String SERVICES = "/v1/api/services";

    private static final String ALBUMS = "/v1/photo/albums";

    private static final String MEDIA = "/v1/photo/media/";

    private final HttpServer mServer;

    private final Map<String, JsonObject> mServices = new LinkedHashMap<String, JsonObject>();

    /** Token to the account it opens: its service's authority and its albums. */
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();

    private final Map<String, byte[]> mMedia = new HashMap<String, byte[]>();

    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private int mNextId = 1;

    /** An account of one service and its albums, by id. */
    private static final class Account {
        private String mAuthority;
        private final Map<String, JsonObject> mAlbums = new LinkedHashMap<String, JsonObject>();
        private final Map<String, List<JsonObject>> mPhotos = new HashMap<String, List<JsonObject>>();
    }

    private SocialCloudSyncServer() throws IOException {
        mServer = LoopbackHttp.start(this::handle);
    }

    /**
     * Starts a server on a free loopback port.
     *
     * @return the running server
     * @throws IOException when no port can be opened
     */
    public static SocialCloudSyncServer start() throws IOException {
        return new SocialCloudSyncServer();
    }

    /**
     * @return the address to put in the setting, "http://host:port"
     */
    public String getAddress() {
        return LoopbackHttp.address(mServer);
    }

    /** Stops the server. */
    public void stop() {
        mServer.stop(0);
    }

    /**
     * @return the requests received so far, "METHOD path?query"
     */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    /**
     * Offers a service, with the photo paths of its albums.
     *
     * @param authority the service's authority, e.g. "Facebook"
     * @param displayName its name
     * @param permissions the permissions that a token needs for its album paths, if any
     */
    public synchronized void addService(String authority, String displayName,
            String... permissions) {
        JsonObject service = new JsonObject();
        service.addProperty("service", authority);
        service.addProperty("display_name", displayName);
        service.addProperty("display_icon_url", getAddress() + "/v1/api/icons/" + authority);
        JsonArray paths = new JsonArray();
        for (String path : new String[] {ALBUMS, ALBUMS + "/{album_id}/items"}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("path", path);
            entry.addProperty("method", "GET");
            if (permissions.length > 0) {
                JsonArray required = new JsonArray();
                for (String permission : permissions) {
                    required.add(permission);
                }
                entry.add("required_permissions", required);
            }
            paths.add(entry);
        }
        service.add("paths", paths);
        mServices.put(authority, service);
    }

    /**
     * Opens an account of a service, as signing in to it would.
     *
     * @param authority the service's authority
     * @return the access token of the account
     */
    public synchronized String addAccount(String authority) {
        Account account = new Account();
        account.mAuthority = authority;
        String token = UUID.randomUUID().toString();
        mAccounts.put(token, account);
        return token;
    }

    /**
     * Adds an album to an account.
     *
     * @param token the account's token
     * @param name the album's name
     * @return the album's id
     */
    public synchronized String addAlbum(String token, String name) {
        Account account = mAccounts.get(token);
        String id = String.valueOf(mNextId++);
        long now = System.currentTimeMillis() / 1000;
        JsonObject album = new JsonObject();
        album.addProperty("id", id);
        album.addProperty("name", name);
        album.addProperty("time_created", now);
        album.addProperty("time_updated", now);
        account.mAlbums.put(id, album);
        account.mPhotos.put(id, new ArrayList<JsonObject>());
        return id;
    }

    /**
     * Adds a photo to an album of an account; the server serves its bytes.
     *
     * @param token the account's token
     * @param albumId the album's id
     * @param name the photo's name
     * @param mimeType its mime type
     * @param data its bytes
     * @return the photo's id
     */
    public synchronized String addPhoto(String token, String albumId, String name, String mimeType,
            byte[] data) {
        String id = String.valueOf(mNextId++);
        long now = System.currentTimeMillis() / 1000;
        JsonObject photo = new JsonObject();
        photo.addProperty("id", id);
        photo.addProperty("name", name);
        photo.addProperty("mime_type", mimeType);
        photo.addProperty("source_url", getAddress() + MEDIA + id);
        photo.addProperty("thumbnail_url", getAddress() + MEDIA + id);
        photo.addProperty("small_thumbnail_url", getAddress() + MEDIA + id);
        photo.addProperty("time_created", now);
        photo.addProperty("time_updated", now);
        mMedia.put(id, data);
        Account account = mAccounts.get(token);
        account.mPhotos.get(albumId).add(photo);
        account.mAlbums.get(albumId).addProperty("time_updated", now);
        return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        mRequests.add(exchange.getRequestMethod() + " " + path
                + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> query = parseQuery(rawQuery);
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
        } else if (path.startsWith(MEDIA) && mMedia.containsKey(path.substring(MEDIA.length()))) {
            byte[] data = mMedia.get(path.substring(MEDIA.length()));
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        } else if (SERVICES.equals(path)) {
            JsonArray services = new JsonArray();
            for (JsonObject service : mServices.values()) {
                services.add(service);
            }
            JsonObject holder = new JsonObject();
            holder.add("services", services);
            JsonArray data = new JsonArray();
            data.add(holder);
            answerWithEtag(exchange, data, null);
        } else if (path.startsWith(ALBUMS)) {
            Account account = mAccounts.get(query.get("token"));
            if (account == null || !account.mAuthority.equals(query.get("service"))) {
                answer(exchange, 401, null);
                return;
            }
            String[] segments = path.substring(ALBUMS.length()).split("/");
            if (path.equals(ALBUMS)) {
                page(exchange, new ArrayList<JsonObject>(account.mAlbums.values()), query);
            } else if (segments.length == 3 && "items".equals(segments[2])
                    && account.mPhotos.containsKey(segments[1])) {
                page(exchange, account.mPhotos.get(segments[1]), query);
            } else {
                answer(exchange, 404, null);
            }
        } else {
            answer(exchange, 404, null);
        }
    }

    /** One page of the list: "count" entries from the index that "next" names. */
    private static void page(HttpExchange exchange, List<JsonObject> all, Map<String, String> query)
            throws IOException {
        int from = query.containsKey("next") ? Integer.parseInt(query.get("next")) : 0;
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : all.size();
        int to = Math.min(all.size(), from + Math.max(1, count));
        JsonArray data = new JsonArray();
        for (JsonObject entry : all.subList(Math.min(from, to), to)) {
            data.add(entry);
        }
        JsonObject paging = new JsonObject();
        if (to < all.size()) {
            paging.addProperty("next", String.valueOf(to));
        }
        answerWithEtag(exchange, data, paging);
    }

    /** Answers the data with its etag, or 304 when the request already holds that etag. */
    private static void answerWithEtag(HttpExchange exchange, JsonArray data, JsonObject paging)
            throws IOException {
        String etag = Integer.toHexString(data.toString().hashCode());
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        JsonObject json = new JsonObject();
        json.add("data", data);
        json.addProperty("etag", etag);
        if (paging != null) {
            json.add("paging", paging);
        }
        answer(exchange, 200, json);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json)
            throws IOException {
        byte[] bytes = (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
