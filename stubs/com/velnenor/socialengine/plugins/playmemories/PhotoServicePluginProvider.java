// Stand-in for the social engine's photo-service plugin, a separate app of the phone (package and
// authority com.velnenor.socialengine.plugins.playmemories; no registry serves it). It answers what
// the album asks of the plugin: its enabled state (meta_data), the account's albums (share/albums,
// query and insert; albums and albums/<id>/photos and videos queries for the online albums sync),
// sharing images to the account and an album (share/image insert, answering the last item's link)
// and an album's recipients (albums/<id>/has_access insert and delete). It does
// the work against the photo service's server (its local replacement, stubs/localserver/photoservice)
// through the app's own server operations, signed in with the account token the app holds. Its own
// sign-in is a plain stand-in that refuses: without a token every request is refused (null, 0).
// Its meta-data and capabilities file (stubs/plugin-playmemories) are installed with it as another
// app's provider by the start driver and the tests.
package com.velnenor.socialengine.plugins.playmemories;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.PostItemsToCollectionTransaction;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.PostNewCollectionTransaction;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.RecipientsTransaction;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.UploadItemOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.AccountUserReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.CollectionReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ItemReader;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.socialengine.api.PluginProviderApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photo-service plugin's provider.
 */
public class PhotoServicePluginProvider extends ContentProvider {

    /** The plugin's package and provider authority. */
    public static final String AUTHORITY = "com.velnenor.socialengine.plugins.playmemories";

    private static final int PAGE = 100;

    private boolean mEnabled = true;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** @return whether the plugin has an account to work for; its own sign-in always refuses */
    private boolean isSignedIn() {
        if (TokenStore.INSTANCE.getToken(getContext()) == null) {
            Logger.w("Photo-service plugin: not signed in, and its sign-in is refused");
            return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.equals(Arrays.asList("meta_data"))) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"enabled"});
            cursor.addRow(new Object[] {mEnabled ? 1 : 0});
            return cursor;
        }
        boolean media = path.size() == 3 && "albums".equals(path.get(0))
                && ("photos".equals(path.get(2)) || "videos".equals(path.get(2)));
        boolean albums = path.equals(Arrays.asList("albums"));
        if (!media && !albums && !path.equals(Arrays.asList("share", "albums")) || !isSignedIn()) {
            return null;
        }
        try {
            if (media) {
                return media(path.get(1), "photos".equals(path.get(2)) ? "image/" : "video/");
            }
            List<Collection> all = readAll(new RequestUriBuilder(getContext()).collections()
                    .appendPath("personal").build(), new CollectionReader(1)::read);
            return albums ? albums(all) : shareAlbums(all);
        } catch (RequestException | IOException e) {
            Logger.w("Photo-service plugin: " + uri + " not read", e);
            return null;
        }
    }

    /** The account's albums as the share framework lists them. */
    private static Cursor shareAlbums(List<Collection> all) {
        MatrixCursor albums = new MatrixCursor(new String[] {"_id", "title", "description"});
        for (Collection album : all) {
            albums.addRow(new Object[] {album.getOnlineId(), album.getTitle(),
                    album.getDescription()});
        }
        return albums;
    }

    /** The account's albums as the album plugin API lists them, owned by the signed-in user. */
    private Cursor albums(List<Collection> all) throws RequestException, IOException {
        User owner = new AccountUserReader().read(body(get(new RequestUriBuilder(getContext())
                .me().build()))).getUser();
        String ownerThumb = new RequestUriBuilder(getContext()).userAvatar(owner.getOnlineId())
                .build();
        MatrixCursor albums = new MatrixCursor(
                new String[] {"_id", "title", "date_updated", "owner_name", "owner_thumb"});
        for (Collection album : all) {
            albums.addRow(new Object[] {album.getOnlineId(), album.getTitle(),
                    album.getDateModified(), owner.getName(), ownerThumb});
        }
        return albums;
    }

    /**
     * The photos or videos (by MIME type prefix) of an album; a video's content is its source on
     * the server, a photo's is left to the social engine's content path.
     */
    private Cursor media(String albumId, String mimePrefix) throws RequestException, IOException {
        MatrixCursor media = new MatrixCursor(new String[] {"_id", "title", "image_url",
                "thumb_url", "width", "height", "mime_type", "date_created", "date_updated",
                "rotation", "content_url"});
        for (Item item : readAll(new RequestUriBuilder(getContext()).collectionItems(albumId)
                .build(), new ItemReader(getContext())::read)) {
            if (item.getMimeType().startsWith(mimePrefix)) {
                media.addRow(new Object[] {item.getOnlineId(), item.getTitle(), item.getData(),
                        item.getThumbData(), item.getWidth(), item.getHeight(),
                        item.getMimeType(), item.getDateTaken(), item.getDateModified(),
                        item.getOrientation(),
                        "video/".equals(mimePrefix) ? item.getData() : null});
            }
        }
        return media;
    }

    /** Reads a list of the server page by page. */
    private <T> List<T> readAll(String list, PageReader<T> reader)
            throws RequestException, IOException {
        List<T> all = new ArrayList<T>();
        for (int index = 0; ; index += PAGE) {
            List<T> page = reader.read(body(get(Uri.parse(list).buildUpon()
                    .appendQueryParameter("index", String.valueOf(index))
                    .appendQueryParameter("limit", String.valueOf(PAGE)).build().toString())));
            all.addAll(page);
            if (page.size() < PAGE) {
                return all;
            }
        }
    }

    /** Reads one page of a server list. */
    private interface PageReader<T> {
        List<T> read(InputStreamReader reader) throws IOException;
    }

    private Response get(String url) throws RequestException {
        return new HttpResponseCreator(getContext(), HttpStackFactory.newStack(getContext()),
                HttpMethod.GET).getResponse(url);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (!isSignedIn()) {
            return null;
        }
        try {
            if (path.equals(Arrays.asList("share", "albums"))) {
                String id = read(new PostNewCollectionTransaction(getContext(),
                        values.getAsString("title"), values.getAsString("description")).transact())
                        .getString("album_id");
                return Uri.withAppendedPath(uri, id);
            } else if (path.equals(Arrays.asList("share", "image"))) {
                return shareImages(uri, values);
            } else if (path.size() == 3 && "albums".equals(path.get(0))
                    && "has_access".equals(path.get(2))) {
                List<String> added = recipients(path.get(1), HttpMethod.POST,
                        values.getAsString("_id"), "added_recipients");
                return added.isEmpty() ? null : Uri.withAppendedPath(uri, added.get(0));
            }
        } catch (RequestException | IOException | JSONException e) {
            Logger.w("Photo-service plugin: " + uri + " not done", e);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !"albums".equals(path.get(0)) || !"has_access".equals(path.get(2))
                || !isSignedIn()) {
            return 0;
        }
        try {
            return recipients(path.get(1), HttpMethod.DELETE, uri.getQueryParameter("user_ids"),
                    "removed_recipients").size();
        } catch (RequestException | IOException | JSONException e) {
            Logger.w("Photo-service plugin: " + uri + " not done", e);
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().equals(Arrays.asList("meta_data"))
                && values.containsKey("enabled")) {
            mEnabled = values.getAsBoolean("enabled");
            // Announced as a plugin does, so the social engine reads the new state.
            getContext().sendBroadcast(new Intent(PluginProviderApi.PLUGIN_CHANGED,
                    Uri.parse("content://" + AUTHORITY)));
            return 1;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Uploads each image (the "images" parameter's comma list, or the "image_url" value) as an
     * item of the account, then adds them to the album the "album_id" parameter names.
     */
    private Uri shareImages(Uri uri, ContentValues values)
            throws RequestException, IOException, JSONException {
        String images = uri.getQueryParameter("images");
        if (images == null) {
            images = values.getAsString("image_url");
        }
        List<String> itemIds = new ArrayList<String>();
        for (String image : TextUtils.split(images == null ? "" : images, ",")) {
            Result result = new UploadItemOperation(getContext(), Uri.parse(image), false).compose();
            if (!result.isOk() || result.getId() == null) {
                return null;
            }
            itemIds.add(result.getId());
        }
        String albumId = uri.getQueryParameter("album_id");
        if (itemIds.isEmpty() || albumId != null
                && read(new PostItemsToCollectionTransaction(getContext(), albumId,
                        itemIds).transact()).getJSONArray("added_item_ids").length() != itemIds.size()) {
            return null;
        }
        return Uri.parse(RequestUriBuilder.buildItemsSourceUri(getContext(),
                itemIds.get(itemIds.size() - 1)));
    }

    /** Adds or removes the comma list of e-mail addresses; returns those the server changed. */
    private List<String> recipients(String albumId, HttpMethod method, String emails, String key)
            throws RequestException, IOException, JSONException {
        List<String> changed = new ArrayList<String>();
        if (TextUtils.isEmpty(emails)) {
            return changed;
        }
        RecipientsTransaction transaction = new RecipientsTransaction(getContext(), albumId, method);
        transaction.setRecipients(Arrays.asList(TextUtils.split(emails, ",")));
        JSONArray done = read(transaction.transact()).getJSONArray(key);
        for (int i = 0; i < done.length(); i++) {
            changed.add(done.getString(i));
        }
        return changed;
    }

    /** The body of a successful response; any other status is an error. */
    private static InputStreamReader body(Response response) throws IOException {
        if (response.getStatusCode() != 200 || response.getReader() == null) {
            throw new IOException("status " + response.getStatusCode());
        }
        return response.getReader();
    }

    /** The JSON body of a successful response. */
    private static JSONObject read(Response response) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        BufferedReader reader = new BufferedReader(body(response));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            body.append(line);
        }
        return new JSONObject(body.toString());
    }
}
