// Local replacement for the online photo service's web API server (the host named in the app's
// PlayMemoriesServerUrl, outside this machine; no registry serves it). The app's requests go here
// when the system property PlayMemoriesServer.SERVER_PROPERTY ("album.playmemories.server") names
// this server's address. It keeps what is uploaded (item records and their bytes, albums with their
// items and the e-mail addresses they are shared with) and answers the item, album, recipients, user
// and updated-items requests from what it holds. Sign-in
// is not done here: an account and its access token exist only when added with addAccount (the
// sign-in service itself stays a stand-in that refuses); a request without a known token gets 401.
package localserver.photoservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import localserver.LoopbackHttp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * A small HTTP server on the loopback address answering the web API requests the app makes.
 */
public final class PhotoServiceServer {

    private static final String API = "/api/3.0";

    private static final String UPLOAD = "/upload/";

    private static final long MAX_STORAGE = 5L * 1024 * 1024 * 1024;

    private final HttpServer mServer;

    private final Map<String, Account> mAccounts = new HashMap<String, Account>();

    private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();

    private final Map<String, String> mUploads = new HashMap<String, String>();

    private final Map<String, Album> mAlbums = new LinkedHashMap<String, Album>();

    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private int mNextId = 1;

    private long mClock;

    private String mFailPrefix;

    private int mFailCount;

    private int mFailStatus;

    /** An account of the service and what it has used. */
    private static final class Account {
        private String mUserId;
        private String mEmail;
        private String mFirstName;
        private String mLastName;
        private long mCreated;
    }

    /** An item record and, once sent to its upload address, its bytes. */
    private static final class Item {
        private String mId;
        private String mOwner;
        private String mFileName;
        private long mFileSize;
        private String mMimeType;
        private boolean mIsOriginal;
        private String mHash;
        private int mRating;
        private String mRecordedDate;
        private byte[] mData;
        private int mWidth;
        private int mHeight;
        private long mUploaded;
        private long mUpdated;
    }

    /** An album of one owner holding item ids. */
    private static final class Album {
        private String mId;
        private String mOwner;
        private String mName;
        private String mDescription;
        private long mCreated;
        private long mModified;
        private final List<String> mItemIds = new ArrayList<String>();
        /** The e-mail addresses the album is shared with, in the order they were added. */
        private final List<String> mRecipients = new ArrayList<String>();
    }

    private PhotoServiceServer() throws IOException {
        mServer = LoopbackHttp.start(this::handle);
    }

    /**
     * Starts a server on a free loopback port.
     *
     * @return the running server
     * @throws IOException when no port can be opened
     */
    public static PhotoServiceServer start() throws IOException {
        return new PhotoServiceServer();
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
     * Opens an account, as signing up on the service's web site would.
     *
     * @param userId the account's user id
     * @param email the account's e-mail address
     * @param firstName first name
     * @param lastName last name
     * @return the access token that authorizes requests for this account
     */
    public synchronized String addAccount(String userId, String email, String firstName,
            String lastName) {
        Account account = new Account();
        account.mUserId = userId;
        account.mEmail = email;
        account.mFirstName = firstName;
        account.mLastName = lastName;
        account.mCreated = tick();
        String token = UUID.randomUUID().toString();
        mAccounts.put(token, account);
        return token;
    }

    /**
     * Makes the next requests to paths starting with the given prefix fail with the given
     * status, as an overloaded server does.
     *
     * @param pathPrefix the path prefix, e.g. "/api/3.0/items"
     * @param count how many requests fail
     * @param status the HTTP status they get
     */
    public synchronized void failRequests(String pathPrefix, int count, int status) {
        mFailPrefix = pathPrefix;
        mFailCount = count;
        mFailStatus = status;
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
     * @param userId an account's user id
     * @return the file names of the account's items whose bytes were received, in upload order
     */
    public synchronized List<String> getStoredFileNames(String userId) {
        List<String> names = new ArrayList<String>();
        for (Item item : mItems.values()) {
            if (item.mOwner.equals(userId) && item.mData != null) {
                names.add(item.mFileName);
            }
        }
        return names;
    }

    /**
     * @param itemId an item id
     * @return the bytes received for the item, or null
     */
    public synchronized byte[] getItemData(String itemId) {
        Item item = mItems.get(itemId);
        return item == null ? null : item.mData;
    }

    /**
     * @param userId an account's user id
     * @param albumName an album name
     * @return the file names of the items the account's album of that name holds, or null when
     *         there is no such album
     */
    public synchronized List<String> getAlbumFileNames(String userId, String albumName) {
        for (Album album : mAlbums.values()) {
            if (album.mOwner.equals(userId) && album.mName.equals(albumName)) {
                List<String> names = new ArrayList<String>();
                for (String id : album.mItemIds) {
                    names.add(mItems.get(id).mFileName);
                }
                return names;
            }
        }
        return null;
    }

    /**
     * Creates an album for an account, as creating it on the service's web site does.
     *
     * @param userId the account's user id
     * @param name the album's name
     * @param itemIds the ids of the account's items the album holds
     * @return the new album's id
     */
    public synchronized String addAlbum(String userId, String name, String... itemIds) {
        Album album = new Album();
        album.mId = "album-" + mNextId++;
        album.mOwner = userId;
        album.mName = name;
        album.mItemIds.addAll(Arrays.asList(itemIds));
        album.mCreated = tick();
        album.mModified = album.mCreated;
        mAlbums.put(album.mId, album);
        return album.mId;
    }

    /**
     * @param albumId an album id
     * @return the e-mail addresses the album is shared with, or null when there is no such album
     */
    public synchronized List<String> getAlbumRecipients(String albumId) {
        Album album = mAlbums.get(albumId);
        return album == null ? null : new ArrayList<String>(album.mRecipients);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        mRequests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> query = parseQuery(rawQuery);
        byte[] body = readAll(exchange.getRequestBody());

        if (mFailCount > 0 && path.startsWith(mFailPrefix)) {
            mFailCount--;
            error(exchange, mFailStatus, String.valueOf(mFailStatus * 1000), "Service unavailable");
            return;
        }
        if (path.startsWith(UPLOAD) && "POST".equals(method)) {
            receiveUpload(exchange, path.substring(UPLOAD.length()), body);
            return;
        }
        if (!path.startsWith(API + "/")) {
            error(exchange, 404, "404000", "No such resource");
            return;
        }
        Account account = mAccounts.get(tokenOf(exchange));
        if (account == null) {
            // Told on the run's output, as the driver tells what the phone's other parts do.
            System.out.println("== photo service refuses " + method + " " + path
                    + (query.containsKey("file_name") ? " (" + query.get("file_name") + ")" : "")
                    + ": 401 Invalid access token");
            error(exchange, 401, "401000", "Invalid access token");
            return;
        }
        String[] segments = path.substring(API.length() + 1).split("/");
        String first = segments[0];
        if ("user".equals(first) && segments.length == 2 && "me".equals(segments[1])
                && "GET".equals(method)) {
            answer(exchange, 200, userMe(account));
        } else if ("items".equals(first) && segments.length == 1 && "POST".equals(method)) {
            createItem(exchange, account, query);
        } else if ("items".equals(first) && segments.length == 2
                && "updated_items".equals(segments[1]) && "GET".equals(method)) {
            updatedItems(exchange, account, query);
        } else if ("items".equals(first) && segments.length == 3 && "source".equals(segments[2])
                && "GET".equals(method)) {
            source(exchange, account, segments[1]);
        } else if ("albums".equals(first) && segments.length == 1 && "POST".equals(method)) {
            createAlbum(exchange, account, query);
        } else if ("albums".equals(first) && segments.length == 2 && "GET".equals(method)) {
            listAlbums(exchange, account, segments[1], query);
        } else if ("albums".equals(first) && segments.length == 3 && "items".equals(segments[2])) {
            Album album = mAlbums.get(segments[1]);
            if (album == null || !album.mOwner.equals(account.mUserId)) {
                error(exchange, 404, "404101", "No such album");
            } else if ("POST".equals(method)) {
                addToAlbum(exchange, account, album, query);
            } else {
                albumItems(exchange, album, query);
            }
        } else if ("albums".equals(first) && segments.length == 3
                && "recipients".equals(segments[2])) {
            Album album = mAlbums.get(segments[1]);
            if (album == null || !album.mOwner.equals(account.mUserId)) {
                error(exchange, 404, "404102", "No such album");
            } else if ("POST".equals(method)) {
                addRecipients(exchange, album, query);
            } else if ("DELETE".equals(method)) {
                removeRecipients(exchange, album, query);
            } else {
                listRecipients(exchange, album, query);
            }
        } else {
            error(exchange, 404, "404000", "No such resource");
        }
    }

    private JsonObject userMe(Account account) {
        long used = 0;
        for (Item item : mItems.values()) {
            if (item.mOwner.equals(account.mUserId) && item.mData != null) {
                used += item.mData.length;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("user_id", account.mUserId);
        json.addProperty("email", account.mEmail);
        json.addProperty("first_name", account.mFirstName);
        json.addProperty("last_name", account.mLastName);
        json.addProperty("avatar_update_date", formatDate(account.mCreated));
        json.addProperty("account_status", "active");
        json.addProperty("account_type", "free");
        json.addProperty("used_space", used);
        json.addProperty("max_storage", MAX_STORAGE);
        return json;
    }

    /** Creates the item record and answers where its bytes go. */
    private void createItem(HttpExchange exchange, Account account, Map<String, String> query)
            throws IOException {
        String fileName = query.get("file_name");
        String mimeType = query.get("mime_type");
        long fileSize = parseLong(query.get("file_size"));
        if (fileName == null || mimeType == null || fileSize <= 0) {
            error(exchange, 400, "400100", "Missing file_name, mime_type or file_size");
            return;
        }
        Item item = new Item();
        item.mId = "item-" + mNextId++;
        item.mOwner = account.mUserId;
        item.mFileName = fileName;
        item.mFileSize = fileSize;
        item.mMimeType = mimeType;
        item.mIsOriginal = Boolean.parseBoolean(query.get("is_original"));
        item.mHash = query.get("hash");
        item.mRating = (int) parseLong(query.get("rating"));
        item.mRecordedDate = query.get("recorded_date");
        mItems.put(item.mId, item);
        String uploadId = UUID.randomUUID().toString();
        mUploads.put(uploadId, item.mId);
        JsonObject json = new JsonObject();
        json.addProperty("item_id", item.mId);
        json.addProperty("upload_url", getAddress() + UPLOAD + uploadId);
        answer(exchange, 200, json);
    }

    /** Keeps the bytes sent to an upload address; the size must be the one announced. */
    private void receiveUpload(HttpExchange exchange, String uploadId, byte[] body)
            throws IOException {
        String itemId = mUploads.get(uploadId);
        if (itemId == null) {
            error(exchange, 404, "404000", "No such upload");
            return;
        }
        Item item = mItems.get(itemId);
        if (body.length != item.mFileSize) {
            error(exchange, 400, "400101", "Got " + body.length + " bytes, expected "
                    + item.mFileSize);
            return;
        }
        mUploads.remove(uploadId);
        keep(item, body);
        answer(exchange, 200, new JsonObject());
    }

    /**
     * Stores a file for an account, as an upload from the service's web site or another device
     * does.
     *
     * @param userId the account's user id
     * @param fileName the file name
     * @param mimeType the file's MIME type
     * @param data the file's bytes
     * @return the new item's id
     */
    public synchronized String addItem(String userId, String fileName, String mimeType,
            byte[] data) {
        Item item = new Item();
        item.mId = "item-" + mNextId++;
        item.mOwner = userId;
        item.mFileName = fileName;
        item.mFileSize = data.length;
        item.mMimeType = mimeType;
        item.mIsOriginal = true;
        mItems.put(item.mId, item);
        keep(item, data);
        return item.mId;
    }

    /** Keeps an item's bytes; its pixel size is read from them when they are an image. */
    private void keep(Item item, byte[] body) {
        item.mData = body;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
            if (image != null) {
                item.mWidth = image.getWidth();
                item.mHeight = image.getHeight();
            }
        } catch (IOException e) {
            // Not a readable image: its size stays unknown.
        }
        item.mUploaded = tick();
        item.mUpdated = item.mUploaded;
    }

    /** The account's received items changed after updated_since, oldest change first. */
    private void updatedItems(HttpExchange exchange, Account account, Map<String, String> query)
            throws IOException {
        String since = query.get("updated_since");
        long sinceTime = since == null ? -1 : parseDate(since);
        List<Item> changed = new ArrayList<Item>();
        for (Item item : mItems.values()) {
            if (item.mOwner.equals(account.mUserId) && item.mData != null
                    && item.mUpdated > sinceTime) {
                changed.add(item);
            }
        }
        long last = sinceTime;
        int images = 0;
        JsonArray array = new JsonArray();
        for (Item item : page(changed, query)) {
            JsonObject json = itemJson(item);
            json.addProperty("is_deleted", false);
            array.add(json);
            last = Math.max(last, item.mUpdated);
            if (item.mMimeType.startsWith("image/")) {
                images++;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("total_updated_item_count", array.size());
        json.addProperty("total_updated_image_count", images);
        json.addProperty("total_updated_video_count", array.size() - images);
        // The date the next request names as updated_since: the newest change sent, or, when
        // nothing changed, the date asked about (or now on a first request).
        json.addProperty("last_updated_date", last >= 0 ? formatDate(last)
                : since != null ? since : formatDate(tick()));
        json.add("updated_items", array);
        answer(exchange, 200, json);
    }

    private void source(HttpExchange exchange, Account account, String itemId) throws IOException {
        Item item = mItems.get(itemId);
        if (item == null || item.mData == null || !item.mOwner.equals(account.mUserId)) {
            error(exchange, 404, "404100", "No such item");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", item.mMimeType);
        exchange.sendResponseHeaders(200, item.mData.length);
        OutputStream out = exchange.getResponseBody();
        out.write(item.mData);
        out.close();
    }

    private void createAlbum(HttpExchange exchange, Account account, Map<String, String> query)
            throws IOException {
        String name = query.get("album_name");
        if (name == null || name.isEmpty()) {
            error(exchange, 400, "400100", "Missing album_name");
            return;
        }
        Album album = new Album();
        album.mId = "album-" + mNextId++;
        album.mOwner = account.mUserId;
        album.mName = name;
        album.mDescription = query.get("description");
        album.mCreated = tick();
        album.mModified = album.mCreated;
        mAlbums.put(album.mId, album);
        addOwnItems(album, account, query.get("item_ids"));
        JsonObject json = new JsonObject();
        json.addProperty("album_id", album.mId);
        answer(exchange, 200, json);
    }

    private void listAlbums(HttpExchange exchange, Account account, String which,
            Map<String, String> query) throws IOException {
        if (!"personal".equals(which) && !"friends".equals(which)) {
            error(exchange, 404, "404000", "No such resource");
            return;
        }
        List<Album> albums = new ArrayList<Album>();
        // Recipients here are e-mail addresses, not accounts, so the friends' list holds nothing.
        if ("personal".equals(which)) {
            for (Album album : mAlbums.values()) {
                if (album.mOwner.equals(account.mUserId)) {
                    albums.add(album);
                }
            }
        }
        JsonArray array = new JsonArray();
        for (Album album : page(albums, query)) {
            int images = 0;
            for (String id : album.mItemIds) {
                if (mItems.get(id).mMimeType.startsWith("image/")) {
                    images++;
                }
            }
            JsonObject json = new JsonObject();
            json.addProperty("album_id", album.mId);
            json.addProperty("album_name", album.mName);
            json.addProperty("description", album.mDescription);
            json.addProperty("owner_id", album.mOwner);
            json.addProperty("created_date", formatDate(album.mCreated));
            json.addProperty("modified_date", formatDate(album.mModified));
            json.addProperty("total_item_count", album.mItemIds.size());
            json.addProperty("total_image_count", images);
            json.addProperty("total_video_count", album.mItemIds.size() - images);
            json.addProperty("total_recipient_count", album.mRecipients.size());
            array.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("total_user_album_count", albums.size());
        json.add("albums", array);
        answer(exchange, 200, json);
    }

    private void addToAlbum(HttpExchange exchange, Account account, Album album,
            Map<String, String> query) throws IOException {
        List<String> added = addOwnItems(album, account, query.get("item_ids"));
        JsonArray array = new JsonArray();
        for (String id : added) {
            array.add(id);
        }
        JsonObject json = new JsonObject();
        json.add("added_item_ids", array);
        answer(exchange, 200, json);
    }

    /** Adds the account's received items named in the comma list that the album lacks. */
    private List<String> addOwnItems(Album album, Account account, String itemIds) {
        List<String> added = new ArrayList<String>();
        if (itemIds != null) {
            for (String id : itemIds.split(",")) {
                Item item = mItems.get(id);
                if (item != null && item.mData != null && item.mOwner.equals(account.mUserId)
                        && !album.mItemIds.contains(id)) {
                    album.mItemIds.add(id);
                    added.add(id);
                }
            }
        }
        if (!added.isEmpty()) {
            album.mModified = tick();
        }
        return added;
    }

    /** Shares the album with the e-mail addresses of the comma list that it lacks. */
    private void addRecipients(HttpExchange exchange, Album album, Map<String, String> query)
            throws IOException {
        String recipients = query.get("recipients");
        if (recipients == null || recipients.isEmpty()) {
            error(exchange, 400, "400100", "Missing recipients");
            return;
        }
        JsonArray added = new JsonArray();
        for (String email : recipients.split(",")) {
            if (!email.isEmpty() && !album.mRecipients.contains(email)) {
                album.mRecipients.add(email);
                added.add(email);
            }
        }
        if (added.size() > 0) {
            album.mModified = tick();
        }
        JsonObject json = new JsonObject();
        json.add("added_recipients", added);
        answer(exchange, 200, json);
    }

    /** Stops sharing the album with the e-mail addresses of the comma list. */
    private void removeRecipients(HttpExchange exchange, Album album, Map<String, String> query)
            throws IOException {
        String recipients = query.get("recipients");
        if (recipients == null || recipients.isEmpty()) {
            error(exchange, 400, "400100", "Missing recipients");
            return;
        }
        JsonArray removed = new JsonArray();
        for (String email : recipients.split(",")) {
            if (album.mRecipients.remove(email)) {
                removed.add(email);
            }
        }
        if (removed.size() == 0) {
            error(exchange, 404, "404100", "No such recipient");
            return;
        }
        album.mModified = tick();
        JsonObject json = new JsonObject();
        json.add("removed_recipients", removed);
        answer(exchange, 200, json);
    }

    /** The album's recipients; one who has an account here is named by it. */
    private void listRecipients(HttpExchange exchange, Album album, Map<String, String> query)
            throws IOException {
        JsonArray array = new JsonArray();
        for (String email : page(album.mRecipients, query)) {
            JsonObject json = new JsonObject();
            json.addProperty("email", email);
            for (Account account : mAccounts.values()) {
                if (email.equals(account.mEmail)) {
                    json.addProperty("user_id", account.mUserId);
                    json.addProperty("first_name", account.mFirstName);
                    json.addProperty("last_name", account.mLastName);
                    break;
                }
            }
            array.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("total_recipients_count", album.mRecipients.size());
        json.add("recipients", array);
        answer(exchange, 200, json);
    }

    private void albumItems(HttpExchange exchange, Album album, Map<String, String> query)
            throws IOException {
        List<Item> items = new ArrayList<Item>();
        for (String id : album.mItemIds) {
            items.add(mItems.get(id));
        }
        JsonArray array = new JsonArray();
        int images = 0;
        for (Item item : page(items, query)) {
            array.add(itemJson(item));
            if (item.mMimeType.startsWith("image/")) {
                images++;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("total_item_count", array.size());
        json.addProperty("total_image_count", images);
        json.addProperty("total_video_count", array.size() - images);
        json.add("items", array);
        answer(exchange, 200, json);
    }

    private JsonObject itemJson(Item item) {
        JsonObject gps = new JsonObject();
        gps.addProperty("latitude", 0.0);
        gps.addProperty("longitude", 0.0);
        gps.addProperty("altitude", 0.0);
        JsonObject metadata = new JsonObject();
        metadata.add("gps", gps);
        metadata.addProperty("title", item.mFileName);
        metadata.addProperty("rating", item.mRating);
        metadata.addProperty("orientation", 1);
        metadata.addProperty("thumbnail_orientation", 1);
        // Without a recorded date from the uploader, the upload date stands for it.
        metadata.addProperty("recorded_date",
                item.mRecordedDate != null ? item.mRecordedDate : formatDate(item.mUploaded));
        JsonObject json = new JsonObject();
        json.addProperty("item_id", item.mId);
        json.addProperty("owner_id", item.mOwner);
        json.addProperty("file_name", item.mFileName);
        json.addProperty("file_size", item.mData.length);
        json.addProperty("mime_type", item.mMimeType);
        json.addProperty("hash", item.mHash);
        json.addProperty("is_original", item.mIsOriginal);
        json.addProperty("width", item.mWidth);
        json.addProperty("height", item.mHeight);
        json.addProperty("status", "ready");
        json.addProperty("uploaded_date", formatDate(item.mUploaded));
        json.addProperty("modified_date", formatDate(item.mUpdated));
        json.addProperty("content_modified_date", formatDate(item.mUploaded));
        json.add("metadata", metadata);
        json.add("soundphoto", new JsonObject());
        return json;
    }

    /** The index/limit window of a list; a missing limit means the whole rest. */
    private static <T> List<T> page(List<T> all, Map<String, String> query) {
        int index = (int) Math.max(0, parseLong(query.get("index")));
        long limit = query.containsKey("limit") ? parseLong(query.get("limit")) : all.size();
        int end = (int) Math.min(all.size(), index + Math.max(0, limit));
        return index >= end ? new ArrayList<T>() : all.subList(index, end);
    }

    /** Server time in whole milliseconds, strictly rising so each change gets its own date. */
    private long tick() {
        mClock = Math.max(mClock + 1, System.currentTimeMillis());
        return mClock;
    }

    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static long parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    private static String tokenOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        int space = header.indexOf(' ');
        return space < 0 ? header : header.substring(space + 1);
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        JsonObject entry = new JsonObject();
        entry.addProperty("code", code);
        entry.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(entry);
        JsonObject json = new JsonObject();
        json.add("error", errors);
        answer(exchange, status, json);
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json)
            throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
