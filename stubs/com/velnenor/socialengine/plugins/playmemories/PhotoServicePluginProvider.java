// Stand-in for the social engine's photo-service plugin, a separate app of the phone (package and
// authority com.velnenor.socialengine.plugins.playmemories; no registry serves it). It answers what
// the album asks of the plugin: its enabled state (meta_data), the account's albums (share/albums,
// query and insert), sharing images to the account and an album (share/image insert, answering the
// last item's link) and an album's recipients (albums/<id>/has_access insert and delete). It does
// the work against the photo service's server (its local replacement, stubs/localserver/photoservice)
// through the app's own server operations, signed in with the account token the app holds. Its own
// sign-in is a plain stand-in that refuses: without a token every request is refused (null, 0).
// Its meta-data and capabilities file (stubs/plugin-playmemories) are installed with it as another
// app's provider by the start driver and the tests.
package com.velnenor.socialengine.plugins.playmemories;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.PostItemsToCollectionTransaction;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.PostNewCollectionTransaction;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.RecipientsTransaction;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.UploadItemOperation;
import com.sonyericsson.album.provider.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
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
        if (!path.equals(Arrays.asList("share", "albums")) || !isSignedIn()) {
            return null;
        }
        MatrixCursor albums = new MatrixCursor(new String[] {"_id", "title", "description"});
        for (int index = 0; ; index += PAGE) {
            String url = new RequestUriBuilder(getContext()).collections().appendPath("personal")
                    .appendParameter("index", String.valueOf(index))
                    .appendParameter("limit", String.valueOf(PAGE)).build();
            try {
                JSONArray page = read(new HttpResponseCreator(getContext(),
                        HttpStackFactory.newStack(getContext()), HttpMethod.GET).getResponse(url))
                        .getJSONArray("albums");
                for (int i = 0; i < page.length(); i++) {
                    JSONObject album = page.getJSONObject(i);
                    albums.addRow(new Object[] {album.getString("album_id"),
                            album.getString("album_name"), album.optString("description", null)});
                }
                if (page.length() < PAGE) {
                    return albums;
                }
            } catch (RequestException | IOException | JSONException e) {
                Logger.w("Photo-service plugin: albums not read", e);
                return null;
            }
        }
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

    /** The JSON body of a successful response; any other status is an error. */
    private static JSONObject read(Response response) throws IOException, JSONException {
        if (response.getStatusCode() != 200 || response.getReader() == null) {
            throw new IOException("status " + response.getStatusCode());
        }
        StringBuilder body = new StringBuilder();
        BufferedReader reader = new BufferedReader(response.getReader());
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            body.append(line);
        }
        return new JSONObject(body.toString());
    }
}
