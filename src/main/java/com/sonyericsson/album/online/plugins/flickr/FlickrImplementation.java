/*
 * Implements the album plugin callbacks for Flickr. Each query builds a parameter list through
 * UrlUtils, signs it with the API secret and the stored tokens, and sends it through
 * HttpClientConnections. A parser then fills the caller's OnlineCursor from the response. Write
 * operations (album create, edit and delete, adding and deleting photos, comments) are signed form
 * POSTs whose JSON replies ParserUtils checks, while uploads go out as multipart POSTs over
 * HttpURLConnection. A 401 status, or an upload error code of 98 or 99, leads to reauthorizeToken,
 * which swaps the single account for a new one. Two pieces of state live across calls: the lazily
 * created credential manager, and mNewAlbum, which addNewAlbum or onInsertAlbum must set before
 * moveMediaToAlbum runs with the "new_album" marker.
 */
package com.sonyericsson.album.online.plugins.flickr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.MediaStreamResult;
import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;
import com.sonyericsson.album.online.plugins.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrAlbum;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhotoSizes;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPrivacyLevel;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.plugins.flickr.network.HttpClientConnections;
import com.sonyericsson.album.online.plugins.flickr.share.RetryImageShareService;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.ImageParameter;
import com.sonyericsson.album.online.plugins.flickr.utils.NetworkUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.Parameter;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.UserDetailsRequestor;
import com.sonyericsson.album.online.plugins.flickr.xml.AlbumListParser;
import com.sonyericsson.album.online.plugins.flickr.xml.AlbumParser;
import com.sonyericsson.album.online.plugins.flickr.xml.CommentsParser;
import com.sonyericsson.album.online.plugins.flickr.xml.ContactsPhotosParser;
import com.sonyericsson.album.online.plugins.flickr.xml.LibraryParser;
import com.sonyericsson.album.online.plugins.flickr.xml.ParserUtils;
import com.sonyericsson.album.online.plugins.flickr.xml.PhotoListParser;
import com.sonyericsson.album.online.plugins.flickr.xml.PhotoSizeParser;
import com.sonyericsson.album.online.plugins.flickr.xml.PhotosOfMeParser;
import com.sonyericsson.album.online.plugins.flickr.xml.UploadParser;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Flickr API callbacks implementation.
 */
public class FlickrImplementation implements AlbumPluginApiCallbacks {

    /**
     * Created on first use by getApiKey or getApiSecret and then reused for every later signing
     * call made through this instance.
     */
    private KeyStoreCredentialManager mCredManager;
    /**
     * Pending album details shared between calls. addNewAlbum or onInsertAlbum fills it, and
     * moveMediaToAlbum reads it when its album id is "new_album", storing the created id back into
     * it so onInsertAlbum can return that id. It is never cleared, and addNewAlbum leaves it
     * unchanged when the title is empty.
     */
    private FlickrAlbum mNewAlbum;

    /**
     * The three privacy arrays are parallel: one index picks the id, the display string and the
     * numeric level of the same privacy setting. An entry added, removed or reordered must change
     * in all three at once. getDefaultUserAudienceLevel indexes them with a 1-based level minus
     * one, and getFlickrAudienceValues walks them in this order.
     */
    private final String[] mPrivacyIds = new String[] {
            "PUBLIC", "FRIENDS", "FAMILY", "FRIENDS_FAMILY", "PRIVATE"
    };
    /**
     * Display strings for the ids above, in the same order; each is resolved through
     * Context.getText only when a cursor asks for the audience_name column.
     */
    private final int[] mPrivacyResIds = new int[] {
            R.string.privacy_name_public,
            R.string.privacy_name_friends,
            R.string.privacy_name_family,
            R.string.privacy_name_friends_family,
            R.string.privacy_name_private
    };
    /**
     * Numeric levels reported as audience_level, again by position. FRIENDS and FAMILY share the
     * value 3, so a numeric level does not map back to a single id.
     */
    private final int[] mPrivacyLevels =  new int[] {
            4, 3, 3, 2, 1
    };

    /**
     * Selects which request and which parser requestAndParse uses. Only ALBUMS, SPECIFIC_ALBUM,
     * LIBRARY_ITEMS, ALBUM_ITEMS, CONTACTS_RECENT_ITEMS, PHOTOS_OF_ME_ITEMS and COMMENTS have a
     * branch there. Passing FRIENDS_ALBUMS, FRIENDS_ALBUM_ITEMS or USERS_WITH_ACCESS reads the
     * tokens and the user id but sends no request and leaves the cursor untouched.
     */
    private enum ParseContext {
        ALBUMS,
        ALBUM_ITEMS,
        LIBRARY_ITEMS,
        PHOTOS_OF_ME_ITEMS,
        CONTACTS_RECENT_ITEMS,
        FRIENDS_ALBUMS,
        FRIENDS_ALBUM_ITEMS,
        USERS_WITH_ACCESS,
        COMMENTS,
        SPECIFIC_ALBUM
    }

    /**
     * Treats the plugin as signed in only when exactly one account of the Flickr account type
     * exists, so zero accounts and two or more both give false. reauthorizeToken applies the same
     * one-account test before it replaces an account.
     */
    @Override
    public boolean isAuthenticated(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(FlickrUtils.getAccountType(context));
        return (accounts != null && accounts.length == 1);
    }

    @Override
    public void onQueryServiceAvailability(Context context, OnlineCursor cursor, String[] projection)
            throws PluginException {
        throw new PluginException("Unexpected callback : onQueryServiceAvailability() is not"
                + " implemented");
    }

    @Override
    public void onQueryMetadata(Context context, OnlineCursor cursor, String[] projection)
            throws PluginException {
        // Adds one row per requested column, not one row in total. The row holds "1" or "0" when
        // the column is "enabled" and is empty for any other name. For the projection {"enabled"}
        // the cursor gets a single row with "1" while isAuthenticated returns true.
        for (String col : projection) {
            ArrayList<String> columns = new ArrayList<String>();
            if ("enabled".equals(col)) {
                boolean enabled = isAuthenticated(context);
                columns.add(Integer.toString(enabled ? 1 : 0));
            }
            cursor.addRow(columns);
        }
    }

    @Override
    public void onUpdateMetaData(Context context, boolean enabled) throws PluginException {
        // Both branches act only on a mismatch between the requested state and the account state;
        // when they already agree, nothing happens.
        boolean authenticated = isAuthenticated(context);
        if (enabled && !authenticated) {
            // Not authenticated but plugin should be enabled - start adding an account
            try {
                // addAccount is given no activity, so the future's bundle carries the
                // authenticator's sign-in Intent under KEY_INTENT instead of launching it.
                // getResult blocks until the authenticator answers, so this path must not run on
                // the main thread.
                AccountManager accountManager = AccountManager.get(context);
                AccountManagerFuture<Bundle> future = accountManager.addAccount(
                        FlickrUtils.getAccountType(context),
                        "com.sonyericsson.album.online.plugins.flickr",
                        null, null, null, null, null);
                Bundle result = future.getResult();
                Intent intent = (Intent) result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // NEW_TASK is needed because the Context passed in may not be an Activity, and
                    // starting an activity from a non-activity context requires it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (OperationCanceledException e) {
                throw new PluginException("onUpdateMetaData(): " + e.toString());
            } catch (AuthenticatorException e) {
                throw new PluginException("onUpdateMetaData(): " + e.toString());
            } catch (IOException e) {
                throw new PluginException("onUpdateMetaData(): " + e.toString());
            }
        } else if (!enabled && authenticated) {
            // Authenticated but plugin should be disabled - remove account
            AccountManager accountManager = AccountManager.get(context);
            Account[] flickrAccounts = accountManager.getAccountsByType(FlickrUtils
                    .getAccountType(context));
            // Removes every account of the type, not only the first. The removal futures are not
            // awaited, so the accounts may still exist when this method returns.
            for (Account account : flickrAccounts) {
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    @Override
    public void onQueryMediaStream(Context context, OnlineCursor cursor, String[] projection,
                                   String albumId, String itemId, MediaItemType mediaType,
                                   MediaVersion mediaVersion) throws PluginException {
        Logger.d(Debug.Log.format(FlickrImplementation.class,
                "onQueryMediaStream mediaType = " + mediaType));

        // Only photos are served; any other type fails before tokens are read or a request is
        // sent.
        if (mediaType != MediaItemType.PHOTO) {
            throw new PluginException("Exception onQueryMediaStream: Unsupported itemType: "
                    + mediaType);
        }

        String[] tokens = FlickrUtils.getTokens(context);
        List<Parameter> photoUrlParameters = UrlUtils
                .getPhotoUrlParameters(tokens, getApiKey(context), itemId);
        try {
            // parameters is the same list object as photoUrlParameters, so appending the signature
            // changes the list UrlUtils returned. The signature is computed over the list before
            // it is appended and so never covers itself.
            List<Parameter> parameters = photoUrlParameters;
            parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context), parameters,
                    false));
            // The signed parameters become the query string of a GET against the REST endpoint.
            // The same endpoint and the same 80 and null arguments appear in most branches of
            // requestAndParse.
            String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, null,
                    parameters);
            HttpClientConnections client = new HttpClientConnections(finalUrl, 1);
            HttpResponse response = client.execute();
            // On 200 the body is read as UTF-8 text and parsed into a list of sizes, and
            // populateResponseCursor picks from that list the entries matching mediaVersion. On
            // 401 the account is replaced and the method returns with the cursor unfilled. Any
            // other status throws.
            int status = NetworkUtils.getHttpResponse(response);
            if (status == HttpStatus.SC_OK) {
                PhotoSizeParser parser = new PhotoSizeParser(new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8")));
                List<FlickrPhotoSizes> sizesList = parser.parseSizes();
                parser.populateResponseCursor(projection, cursor, mediaVersion, sizesList);
            } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                reauthorizeToken(context);
            } else {
                throw new PluginException("Bad status code: " + status);
            }
        } catch (UnsupportedEncodingException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        } catch (IllegalStateException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        } catch (MalformedURLException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        } catch (IOException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        } catch (JSONException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        } catch (InvalidKeyException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("Exception onQueryMediaStream: " + e.toString());
        }
    }

    @Override
    public void onQueryMyAccountDetails(Context context, OnlineCursor cursor, String[] projection)
            throws PluginException {
        // Fetches the signed-in user's details. When UserDetailsRequestor returns null, no row is
        // added and the cursor stays empty.
        String userId = FlickrUtils.getMyUserId(context);
        UserDetails me = UserDetailsRequestor.getUserDetails(context, userId);
        if (me != null) {
            // Values follow projection order. Both name and user_id are filled with the e-mail
            // address, and used_space and max_space come from the storage figures of the details.
            List<Object> row = new ArrayList<Object>(projection.length);
            for (String field : projection) {
                if ("_id".equals(field)) {
                    row.add(me.getId());
                } else if ("thumbnail_image".equals(field)) {
                    row.add(me.getAvatar());
                } else if ("first_name".equals(field)) {
                    row.add(me.getFirstName());
                } else if ("last_name".equals(field)) {
                    row.add(me.getLastName());
                } else if ("name".equals(field)) {
                    row.add(me.getEmail());
                } else if ("user_id".equals(field)) {
                    row.add(me.getEmail());
                } else if ("used_space".equals(field)) {
                    row.add(me.getUsedSpace());
                } else if ("max_space".equals(field)) {
                    row.add(me.getMaxStorage());
                }
            }
            cursor.addRow(row);
        }
    }

    @Override
    public void onQueryAlbums(Context context, OnlineCursor cursor, String[] projection,
                              String etagIn, String moreToken, AlbumType albumType,
                              String albumId)
            throws PluginException {
        // allItems is true when no album id is given. Each supported type maps to a ParseContext,
        // and moreToken is passed through for paging. CONTACT_SHARED is accepted but adds no rows,
        // and any other type throws.
        boolean allItems = albumId == null;
        switch (albumType) {
            case NORMAL:
                requestAndParse(context, cursor, projection, albumId, null, null,
                        ParseContext.ALBUMS, allItems, moreToken);
                break;
            case LIBRARY:
                requestAndParse(context, cursor, projection, albumId, null, null,
                        ParseContext.LIBRARY_ITEMS, allItems, moreToken);
                break;
            case CONTACT_SHARED:
                break;
            case CONTACTS_RECENT:
                requestAndParse(context, cursor, projection, albumId, null, null,
                        ParseContext.CONTACTS_RECENT_ITEMS, allItems, moreToken);
                break;
            case PHOTOS_OF_ME:
                requestAndParse(context, cursor, projection, albumId, null, null,
                        ParseContext.PHOTOS_OF_ME_ITEMS, allItems, moreToken);
                break;
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public String onInsertAlbum(Context context, AlbumType albumType, String title, String[] ids)
            throws PluginException {
        switch (albumType) {
            case NORMAL:
                // A new FlickrAlbum with only a title (no description) is stored in mNewAlbum
                // before moveMediaToAlbum runs, because the "new_album" marker makes that method
                // read it. The returned id is the one moveMediaToAlbum stored back. With an empty
                // ids array no album is created and no id is set here.
                mNewAlbum = new FlickrAlbum();
                mNewAlbum.title = title;
                moveMediaToAlbum(context, ids, "new_album");
                return mNewAlbum.id;
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public boolean onUpdateAlbum(Context context, AlbumType albumType, String albumId, String title)
            throws PluginException {
        switch (albumType) {
            case NORMAL:
                try {
                    // The description argument is null, so only the title is sent. An IOException
                    // from the POST is wrapped here, since updateAlbum declares it and does not
                    // catch it.
                    return updateAlbum(context, albumId, title, null);
                } catch (IOException e) {
                    throw new PluginException("Exception during onUpdateAlbum: " + e.toString());
                }
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public boolean onDeleteAlbum(Context context, AlbumType albumType, String albumId)
            throws PluginException {
        try {
            switch (albumType) {
                case NORMAL:
                    // Only NORMAL albums can be deleted. deleteAlbum's crypto and encoding
                    // failures are wrapped here, while its own PluginException passes through
                    // unchanged.
                    return deleteAlbum(context, albumId);
                default:
                    throw new PluginException("Unexpected album type: " + albumType.toString());
            }
        } catch (InvalidKeyException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        }
    }

    @Override
    public void onQueryMediaItemsOfAnAlbum(Context context, OnlineCursor cursor,
                                           String[] projection,
                                           String etagIn, String moreToken, AlbumType albumType,
                                           String albumId, MediaItemType itemType,
                                           String itemId) throws PluginException {
        switch (albumType) {
            case NORMAL:
                // For NORMAL albums, allItems depends on whether a single item was asked for. The
                // other album kinds always pass true and reuse the same ParseContext that
                // onQueryAlbums uses for them.
                boolean allItems = itemId == null;
                requestAndParse(context, cursor, projection, albumId, itemType, itemId,
                        ParseContext.ALBUM_ITEMS, allItems, moreToken);
                break;
            case LIBRARY:
                requestAndParse(context, cursor, projection, albumId, itemType, itemId,
                        ParseContext.LIBRARY_ITEMS, true, moreToken);
                break;
            case CONTACTS_RECENT:
                requestAndParse(context, cursor, projection, albumId, itemType, itemId,
                        ParseContext.CONTACTS_RECENT_ITEMS, true, moreToken);
                break;
            case PHOTOS_OF_ME:
                requestAndParse(context, cursor, projection, albumId, itemType, itemId,
                        ParseContext.PHOTOS_OF_ME_ITEMS, true, moreToken);
                break;
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public void onQueryAccessToAlbum(Context context, OnlineCursor cursor, String[] projection,
                                     String etagIn, String moreToken, AlbumType albumType,
                                     String albumId) throws PluginException {
        switch (albumType) {
            case NORMAL:
                requestAndParse(context, cursor, projection, albumId, MediaItemType.PHOTO,
                        null, ParseContext.USERS_WITH_ACCESS, true, moreToken);
                break;
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public boolean onAddAccessToAlbum(Context context, String albumId, String[] ids) throws
            PluginException {
        throw new PluginException("onAddAccessToAlbum: NOT IMPLEMENTED: ");
    }

    @Override
    public int onRemoveAccessToAlbum(Context context, String albumId, String[] ids)
            throws PluginException {
        throw new PluginException("onRemoveAccessToAlbum: NOT IMPLEMENTED: ");
    }

    @Override
    public boolean onInsertMediaItemsOfAnAlbum(Context context, AlbumType albumType,
                                               String albumId, MediaItemType itemType,
                                               String[] ids) throws PluginException {
        switch (albumType) {
            case NORMAL:
                // Adds the photos to an existing album. Passing "new_album" as albumId instead
                // creates an album from mNewAlbum, using the first photo.
                return moveMediaToAlbum(context, ids, albumId);
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public boolean onDeleteMediaItemsOfAnAlbum(Context context, AlbumType albumType,
                                               String albumId, MediaItemType itemType,
                                               String[] ids) throws PluginException {
        try {
            // albumType and albumId are not used here. Deletion is done per photo id through
            // deleteMediaItem, which stops at the first photo the server does not confirm.
            return deleteMediaItem(context, ids);
        } catch (InvalidKeyException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        }
    }

    @Override
    public boolean onDeleteSingleMediaItemOfAnAlbum(Context context, AlbumType albumType,
                                                    String albumId, MediaItemType itemType,
                                                    String itemId) throws PluginException {
        try {
            // Wraps the single id in a one-element array so the same per-photo loop in
            // deleteMediaItem handles it.
            String[] id = new String[1];
            id[0] = itemId;
            return deleteMediaItem(context, id);
        } catch (InvalidKeyException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("Exception during delete album: " + e.getMessage());
        }
    }

    @Override
    public void onQueryCommentsForAMediaItem(Context context, OnlineCursor cursor,
                                             String[] projection, String albumId,
                                             AlbumType albumType,
                                             MediaItemType itemType, String mediaItemId,
                                             String commentId, String moreToken, String etagIn)
            throws PluginException {
        // Comments are looked up by mediaItemId alone. albumId and moreToken are passed along, but
        // the COMMENTS branch uses neither, and commentId is not passed at all.
        requestAndParse(context, cursor, projection, albumId, itemType, mediaItemId,
                ParseContext.COMMENTS, true, moreToken);
    }

    @Override
    public String onInsertCommentOnAMediaItem(Context context, String albumId,
                                              AlbumType albumType,
                                              MediaItemType itemType, String itemId,
                                              String message) throws PluginException {
        throw new PluginException("Unexpected callback : onInsertCommentOnAMediaItem() is not"
                + " implemented");
    }

    @Override
    public void onQueryLikesForAMediaItem(Context context, OnlineCursor cursor, String[] projection,
                                          String etagIn, String moreToken, String albumId,
                                          AlbumType albumType, MediaItemType itemType,
                                          String itemId, String likeId)
            throws PluginException {
        throw new PluginException("Unexpected callback : onQueryLikesForAMediaItem() is not"
                + " implemented");
    }

    @Override
    public MediaStreamResult onRequestMediaStream(Context context, String albumId,
                                                  AlbumType albumType, MediaItemType itemType,
                                                  String itemId, MediaVersion mediaVersion,
                                                  Header[] requestHeaders) throws PluginException {
        if (itemType != MediaItemType.PHOTO) {
            throw new PluginException("Unsupported itemType: " + itemType);
        }

        String imageSize;
        // THUMBNAIL asks for size "200" and CONTENT for "1024". Any other version is rejected
        // before a URL is built.
        switch (mediaVersion) {
            case THUMBNAIL:
                imageSize = "200";
                break;
            case CONTENT:
                imageSize = "1024";
                break;
            default:
                throw new PluginException("Bad enum: " + mediaVersion);
        }

        String urlBitmap = Uri.parse("https://api.flickr.com/services/rest/?method=/2.0")
                .buildUpon()
                .appendPath("file")
                .appendPath(itemId)
                .appendPath("thumb")
                .appendPath(imageSize)
                .build().toString();

        return openMediaStream(context, urlBitmap);
    }

    @Override
    public boolean onQueryMyLikeForAMediaItem(Context context, String albumId,
                                              AlbumType albumType, MediaItemType itemType,
                                              String itemId) throws PluginException {
        throw new PluginException("Unexpected callback : onQueryMyLikeForAMediaItem() is not"
                + " implemented");
    }

    @Override
    public void onUpdateMyLikeOnAMediaItem(Context context, String albumId, AlbumType
            albumType, MediaItemType itemType, String itemId, boolean setLike)
            throws PluginException {
        throw new PluginException("Unexpected callback : onUpdateMyLikeOnAMediaItem() is not"
                + " implemented");
    }

    MediaStreamResult openMediaStream(Context context, String urlBitmap) throws PluginException {
        return null;
    }

    /**
     * Requests contact details for the share framework.
     *
     * @param context The application context.
     * @param projection The requested columns.
     * @return A cursor with the user's details, or null if they could not be retrieved.
     */
    public Cursor getShareFrameworkMe(Context context, String[] projection) {
        // c stays null on both failure paths, so callers get null when the user id cannot be read
        // or the details request fails or returns nothing. The PluginException is logged, not
        // rethrown.
        MatrixCursor c = null;
        UserDetails me;
        try {
            String id = FlickrUtils.getMyUserId(context);
            me = UserDetailsRequestor.getUserDetails(context, id);
            if (me == null) {
                return c;
            }
        } catch (PluginException e) {
            Logger.d("Failed to get Me = " + e.toString());
            return c;
        }

        // Now we have all we need to construct requested cursor
        c = new MatrixCursor(projection);
        // Unlike onQueryMyAccountDetails, this maps "name" to the first name and offers full_name,
        // while user_id still carries the e-mail. MatrixCursor.addRow throws when the row length
        // differs from the column count, so every projection name must be one of the five handled
        // here.
        ArrayList<Object> row = new ArrayList<Object>(projection.length);
        for (String field : projection) {
            if ("_id".equals(field)) {
                row.add(me.getId());
            } else if ("thumbnail_image".equals(field)) {
                row.add(me.getAvatar());
            } else if ("full_name".equals(field)) {
                row.add(me.getFullName());
            } else if ("name".equals(field)) {
                row.add(me.getFirstName());
            } else if ("user_id".equals(field)) {
                row.add(me.getEmail());
            }
        }
        c.addRow(row);
        return c;
    }

    /**
     * Requests all albums for the Share Framework.
     *
     * @param context The application context.
     * @param projection The requested columns.
     * @param uri The provided Uri.
     * @return A cursor with the albums, or null on failure.
     */
    public Cursor getShareFrameworkAlbums(Context context, Uri uri, String[] projection) {
        // The photostream row is placed first, and the ALBUMS request then appends the user's
        // albums to the same cursor. The more_token query parameter selects the page. On a
        // PluginException the partly filled cursor is closed and null is returned.
        String moreToken = uri.getQueryParameter("more_token");
        OnlineCursor cursor = null;
        try {
            cursor = getPhotostreamAlbumCursor(context, projection);
            requestAndParse(context, cursor, projection, null, null, null, ParseContext.ALBUMS,
                    true, moreToken);
        } catch (PluginException e) {
            IOUtils.closeSilently(cursor); // Avoid Cursor leak in case of exception
            cursor = null;
        }
        return cursor;
    }

    /**
     * Requests the photostream album container for the Share Framework.
     *
     * @param context The application context.
     * @param projection The requested columns.
     * @param uri The provided Uri.
     * @return A cursor with the photostream album.
     */
    public Cursor getShareFrameworkPhotostreamAlbum(Context context, Uri uri,
            String[] projection) {
        // Builds the synthetic photostream album row locally; no album request is sent.
        return getPhotostreamAlbumCursor(context, projection);
    }

    /**
     * Requests a particular album for the share framework.
     *
     * @param context The application context.
     * @param projection The requested columns.
     * @param uri The provided Uri, that contans the albumId at the last path segment.
     * @return A cursor with the album, or null on failure.
     */
    public Cursor getSpecificAlbum(Context context, Uri uri, String[] projection) {
        Cursor cursor = null;
        // "0" is the id getPhotostreamAlbumCursor gives the synthetic photostream album, so that
        // id is answered locally. Any other id is fetched with the SPECIFIC_ALBUM request. The URI
        // must have a last path segment, because a null id fails at equals.
        String albumId = uri.getLastPathSegment();
        try {
            if (albumId.equals("0")) {
                cursor = getShareFrameworkPhotostreamAlbum(context, uri, projection);
            } else {
                cursor = new OnlineCursor(projection);
                requestAndParse(context, (OnlineCursor) cursor, projection, albumId, null, null,
                        ParseContext.SPECIFIC_ALBUM, true, null);
            }
        } catch (PluginException e) {
            IOUtils.closeSilently(cursor); // Avoid Cursor leak in case of exception
            cursor = null;
        }
        return cursor;
    }

    /**
     * Preparation to insert a new album.
     *
     * @param context The application context.
     * @param values The collection of columns-values of the new album.
     */
    public void addNewAlbum(Context context, ContentValues values) {
        // Only a non-empty title replaces mNewAlbum; with an empty or missing title the previous
        // pending album, if any, is kept. The description may be null.
        String description = values.getAsString("description");
        String title = values.getAsString("title");
        if (!TextUtils.isEmpty(title)) {
            mNewAlbum = new FlickrAlbum();
            mNewAlbum.title = title;
            mNewAlbum.description = description;
        }
    }

    /**
     * Actually handle the insert/update for the provided media.
     *
     * @param context The application context.
     * @param photoIds The media(photos) that will be moved.
     * @param albumId The albumId to which the photos will be moved.
     * @return boolean The success/failure of the action
     * @throws PluginException
     */
    public boolean moveMediaToAlbum(Context context, String[] photoIds, String albumId)
            throws PluginException {
        try {
            boolean result = false;
            String[] tokens = FlickrUtils.getTokens(context);
            // With albumId "new_album", the first id creates the album with that photo, and
            // albumId is replaced by the new album's id, so the remaining ids take the add branch.
            // For ids {a, b, c}: a creates album X, then b and c are each added to X, and the
            // result is the JSON check of the add for c. An empty array returns false without a
            // request.
            for (String id : photoIds) {
                if ("new_album".equals(albumId)) {
                    albumId = createNewAlbum(context, id, mNewAlbum, tokens);
                    mNewAlbum.id = albumId;
                    // A single photo returns true as soon as a non-empty album id comes back. An
                    // empty id means creation failed and returns false. With several photos and a
                    // valid id, the loop moves on to the next photo.
                    if (photoIds.length == 1 && !TextUtils.isEmpty(albumId)) {
                        return true;
                    } else if (TextUtils.isEmpty(albumId)) {
                        return false;
                    }
                } else {
                    // The base string is built from the unsigned parameters. The HMAC-SHA1
                    // signature, keyed with the API secret and tokens[1], is appended only
                    // afterwards, so it is sent but not part of what it signs.
                    List<Parameter> parameters = UrlUtils.getAddMediaToAlbumUrlParameters(id,
                            albumId, tokens[0], context);
                    String baseUrl = UrlUtils.getRequestBaseString(
                            "POST",
                            "https://www.flickr.com/services/rest/", parameters);
                    String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl,
                            getApiSecret(context), tokens[1]);
                    parameters.add(new Parameter("oauth_signature",
                            nonEncodedSignature));
                    HttpClientConnections response = new HttpClientConnections(
                            "https://www.flickr.com/services/rest/",
                            2);
                    int responseCode;
                    try {
                        responseCode = response.executePost(parameters);
                    } catch (IOException e) {
                        throw new IOException("IOException: " + e.getMessage());
                    }
                    if (responseCode != HttpStatus.SC_OK) {
                        throw new IOException("Connection Failed. Response Code: "
                                + responseCode);
                    }
                    String raw = ParserUtils.readFromStream(response.getResponseStream());
                    // result is overwritten by each add, so the returned value reflects the most
                    // recent request. An add rejected by the JSON check does not stop the loop.
                    result = ParserUtils.checkJSONResponse(raw);
                }
            }
            return result;
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException("IOException: " + e.getMessage());
        } catch (InvalidKeyException e) {
            throw new PluginException("InvalidKeyException: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("IllegalStateException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("NoSuchAlgorithmException: " + e.getMessage());
        }
    }

    /**
     * Posts a comment on a specific photo.
     *
     * @param context The application context.
     * @param uri The provided Uri, that contains the id of the photo in its path.
     * @param values The content values of the comment to be posted.
     * @return The id of the posted comment.
     * @throws PluginException
     */
    public String postComment(Context context, Uri uri, ContentValues values)
            throws PluginException {
        String photoId = null;
        // The message is encoded twice. The URLEncoder output goes into the parameters that are
        // posted, while the UrlUtils.encode output is used only in the copy of the parameters that
        // the signature base string is built from.
        String pureMessage = values.getAsString("message");
        String utf8Message;
        try {
            utf8Message = URLEncoder.encode(pureMessage, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PluginException("UnsupportedEncodingException: " + e.getMessage());
        }
        String encodedMessage = UrlUtils.encode(pureMessage);
        // The photo id is taken from the path by URI kind: the second segment for library,
        // contacts-recent and me photo URIs, the fourth for album URIs. For the path
        // library_photos/123 the segments are [library_photos, 123] and the id is "123". Any other
        // URI leaves photoId null. The checks run in this order, so a URI containing both
        // library_photos and albums uses the second segment.
        List<String> paths = uri.getPathSegments();
        if (uri.toString().contains("library_photos") ||
                uri.toString().contains("contacts_recent_photos") ||
                uri.toString().contains("me_photos")) {
            photoId = paths.get(1);
        } else if (uri.toString().contains("albums")) {
            photoId = paths.get(3);
        }
        try {
            // tokens[0] goes into the parameters and tokens[1] only into the signing key. The
            // signature is computed over baseUrlParameters but appended to parameters, which is
            // the list actually posted.
            String[] tokens = FlickrUtils.getTokens(context);
            List<Parameter> parameters = UrlUtils
                    .getPostCommentUrlParameters(tokens[0], getApiKey(context), photoId,
                            utf8Message);
            List<Parameter> baseUrlParameters = UrlUtils
                    .getPostCommentUrlParametersForBaseString(parameters, encodedMessage);
            String baseUrl = UrlUtils.getRequestBaseString(
                    "POST",
                    "https://www.flickr.com/services/rest/", baseUrlParameters);
            String nonEncodedSignature = FlickrUtils
                    .hmacsha1(baseUrl, getApiSecret(context), tokens[1]);
            parameters.add(new Parameter("oauth_signature",
                    nonEncodedSignature));
            HttpClientConnections response = new HttpClientConnections(
                    "https://www.flickr.com/services/rest/",
                    2);
            int responseCode;
            try {
                responseCode = response.executePost(parameters);
            } catch (IOException e) {
                throw new IOException("IOException: " + e.getMessage());
            }
            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException("Connection Failed. Response Code: "
                        + responseCode);
            }
            // The reply is read as text, and ParserUtils extracts the new comment's id from it,
            // which is returned to the caller.
            String raw = ParserUtils.readFromStream(response.getResponseStream());
            return ParserUtils.parseCommentId(raw);
        } catch (IOException e) {
            throw new PluginException("IOException: " + e.getMessage());
        } catch (InvalidKeyException e) {
            throw new PluginException("InvalidKeyException: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("IllegalStateException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("NoSuchAlgorithmException: " + e.getMessage());
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage());
        }
    }

    /**
     * Returns the user's default upload privacy level on Flickr.
     *
     * @param projection The requested columns.
     * @param context The application context.
     * @return A cursor with the default privacy level, or null.
     */
    public OnlineCursor getDefaultUserAudienceLevel(String[] projection, Context context) {
        int defaultUserPrivacyLevel;
        try {
            // The level must be 1 to 5, because it indexes the privacy arrays after subtracting
            // one. A value outside that range throws ArrayIndexOutOfBoundsException, which is not
            // caught here. For level 2 the row holds FRIENDS, the friends display string and "3".
            defaultUserPrivacyLevel = UserDetailsRequestor.getUserDefaultUploadPrivacyLevel(context);
        } catch (PluginException e) {
            Logger.d(
                    "Failed to get Default Audience. Exception=" + e.toString());
            return null;
        }
        Logger.d("privacy level retrieved on provider: " + defaultUserPrivacyLevel);
        // Fill in requested fields
        boolean hasId = false, hasName = false, hasLevel = false;
        // Only _id, audience_name and audience_level are recognised. Their values are added in
        // that fixed order whatever their order in the projection. When none of them is requested
        // the method returns null rather than an empty cursor.
        for (String field : projection) {
            if ("_id".equals(field)) {
                hasId = true;
            } else if ("audience_name".equals(field)) {
                hasName = true;
            } else if ("audience_level".equals(field)) {
                hasLevel = true;
            }
        }
        OnlineCursor cursor = null;
        if (hasId || hasName || hasLevel) {
            ArrayList<String> cols = new ArrayList<String>();
            cols.clear();
            if (hasId) {
                String privacyId = mPrivacyIds[defaultUserPrivacyLevel - 1];
                cols.add(privacyId);
            }
            if (hasName) {
                int privacyResId = mPrivacyResIds[defaultUserPrivacyLevel - 1];
                cols.add(context.getText(privacyResId).toString());
            }
            if (hasLevel) {
                int privacyLevel = mPrivacyLevels[defaultUserPrivacyLevel - 1];
                cols.add(String.valueOf(privacyLevel));
            }
            cursor = new OnlineCursor(projection);
            cursor.addRow(cols);
        }
        return cursor;
    }

    /**
     * Returns the audience (Privacy) levels.
     *
     * @param projection The requested columns.
     * @param context The application context.
     * @return A cursor with one row per privacy level, or null.
     */
    public OnlineCursor getFlickrAudienceValues(String[] projection, Context context) {
        // Fill in requested fields
        boolean hasId = false, hasName = false, hasLevel = false;
        for (String field : projection) {
            if ("_id".equals(field)) {
                hasId = true;
            } else if ("audience_name".equals(field)) {
                hasName = true;
            } else if ("audience_level".equals(field)) {
                hasLevel = true;
            }
        }
        OnlineCursor cursor = null;
        // Builds one row per entry of mPrivacyIds, five in all, from PUBLIC to PRIVATE. Which
        // columns get values, and the null result when none is requested, follow the same rules as
        // getDefaultUserAudienceLevel.
        if (hasId || hasName || hasLevel) {
            cursor = new OnlineCursor(projection);
            ArrayList<String> cols = new ArrayList<String>();
            for (int i = 0; i < mPrivacyIds.length; i++) {
                // cols is reused across levels and emptied at the start of each pass, so a row
                // never carries values left over from the previous level.
                cols.clear();
                if (hasId) {
                    cols.add(mPrivacyIds[i]);
                }
                if (hasName) {
                    cols.add(context.getText(mPrivacyResIds[i]).toString());
                }
                if (hasLevel) {
                    cols.add(String.valueOf(mPrivacyLevels[i]));
                }
                cursor.addRow(cols);
            }
        }
        return cursor;
    }

    /**
     * Uploads one or more image files to the Flickr service.
     *
     * @param context The application context.
     * @param share Information about the content.
     * @param shareNotification The notification that will be shown during upload
     * @return The server item ids of the uploaded items.
     * @throws PluginException
     */
    protected String[] uploadPhoto(Context context, ShareImageData share,
            ShareNotification shareNotification) throws PluginException {
        String[] uris = share.getUris();
        ContentResolver contentResolver = context.getContentResolver();
        // One slot per URI, filled by position. A slot stays null when sendUpload reauthorizes
        // instead of returning an id.
        String[] uploadedItemId = new String[uris.length];
        String privacyLevel = share.getAudience();
        // Default is private
        String isPublicValue = "0";
        String isFamilyValue = "0";
        String isFriendValue = "0";

        // The plural title is used only when more than one URI is shared.
        if (uris.length > 1) {
            share.setNotificationTitle(context.getResources().getString(
                    R.string.upload_progress_notification_title_many_items));
        } else {
            share.setNotificationTitle(context.getResources()
                    .getString(R.string.upload_progress_notification_title_item));
        }
        shareNotification.showUploadStartedNotification(share, uris.length);
        // When the share carries no audience, the user's stored default is read from shared
        // preferences (5 when none was stored) and turned into one of the privacy id strings by
        // FlickrPrivacyLevel.
        if (privacyLevel == null) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            int privacyLevelInt = prefs.getInt("PREFS_USER_DEFAULT_UPLOAD_PRIVACY_LEVEL", 5);
            privacyLevel = FlickrPrivacyLevel.getPrivacyStringFromValue(privacyLevelInt);
        }
        // PUBLIC sets all three flags to "1", FRIENDS only is_friend, FAMILY only is_family,
        // FRIENDS_FAMILY both of those, and PRIVATE none. A string matching none of them keeps the
        // "0" defaults, which equal PRIVATE. privacyLevel must be non-null here, because equals is
        // called on it.
        if (privacyLevel.equals("PUBLIC")) {
            isPublicValue = "1";
            isFamilyValue = "1";
            isFriendValue = "1";
        } else if (privacyLevel.equals("FRIENDS")) {
            isPublicValue = "0";
            isFamilyValue = "0";
            isFriendValue = "1";
        } else if (privacyLevel.equals("FAMILY")) {
            isPublicValue = "0";
            isFamilyValue = "1";
            isFriendValue = "0";
        } else if (privacyLevel.equals("FRIENDS_FAMILY")) {
            isPublicValue = "0";
            isFamilyValue = "1";
            isFriendValue = "1";
        } else if (privacyLevel.equals("PRIVATE")) {
            isPublicValue = "0";
            isFamilyValue = "0";
            isFriendValue = "0";
        }
        InputStream inputStream = null;
        // Each URI is uploaded in turn with a new parameter list, nonce and timestamp. Any failure
        // throws out of the loop, so later URIs are not attempted and the ids already collected
        // are not returned.
        for (int i = 0; i < uris.length; i++) {
            showProgressNotification(share, shareNotification, i);
            // Collect parameters
            String imageType;
            try {
                Logger.d(Debug.Log.format(FlickrImplementation.class, "Uploading " + (i + 1)
                        + " of " + uris.length));
                Uri contentUri = Uri.parse(uris[i]);
                // The stream stays open until the finally block after sendUpload. A file that
                // cannot be opened aborts the whole upload.
                inputStream = contentResolver.openInputStream(contentUri);
                imageType = FlickrUtils.getImageMimeType(contentResolver, contentUri);
            } catch (FileNotFoundException e) {
                throw new PluginException("FileNotFoundException opening file to upload.");
            }

            String apiKey = getApiKey(context);
            List<Parameter> parameters = new ArrayList<Parameter>();
            parameters.add(new Parameter("oauth_consumer_key", apiKey));
            parameters.add(new Parameter("is_public", isPublicValue));
            parameters.add(new Parameter("is_family", isFamilyValue));
            parameters.add(new Parameter("is_friend", isFriendValue));
            parameters.add(new Parameter("async", "0"));
            parameters.add(new Parameter("hidden", "2"));
            parameters.add(new Parameter("content_type", "1"));
            // The nonce comes from System.nanoTime and the timestamp is whole seconds since the
            // epoch, as OAuth 1.0 uses. Both are regenerated for each file, so each request
            // carries its own values.
            parameters.add(new Parameter("oauth_nonce", Long
                    .toString(System.nanoTime())));
            parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
            final String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
            String[] tokens;
            try {
                tokens = FlickrUtils.getTokens(context);
            } catch (PluginException e) {
                // The stream is still needed for the upload, close it only on failure
                IOUtils.closeSilently(inputStream);
                throw e;
            }
            parameters.add(new Parameter("oauth_token", tokens[0]));
            parameters.add(new Parameter("oauth_version",
                    "1.0"));
            try {
                // The signature covers every parameter added so far but is computed before the
                // image parameter is added, so the photo bytes and the title are not part of the
                // base string.
                String baseUrl = UrlUtils.getRequestBaseString(
                        "POST",
                        "https://up.flickr.com/services/upload/",
                        parameters);
                String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl,
                        getApiSecret(context), tokens[1]);
                parameters.add(new Parameter("oauth_signature",
                        nonEncodedSignature));
                String imageTitle = share.getTitle();
                // A missing or blank share title, including one of only spaces, falls back to the
                // file name read through the ContentResolver.
                if (imageTitle == null || imageTitle.trim().length() <= 0) {
                    Uri contentUri = Uri.parse(uris[i]);
                    imageTitle = FlickrUtils.getImageFileNameFromUri(contentResolver, context,
                            contentUri);
                }
                ImageParameter imageParameter = new ImageParameter(imageTitle, inputStream);
                imageParameter.setImageType(imageType);
                parameters.add(imageParameter);

                // sendUpload consumes the stream while writing the multipart body. The finally
                // block then closes the stream after both success and failure.
                uploadedItemId[i] = sendUpload(parameters, context);
            } catch (UnsupportedEncodingException e) {
                throw new PluginException("UnsupportedEncodingException handling reques: " +
                        e.getMessage());
            } catch (InvalidKeyException e) {
                throw new PluginException("InvalidKeyException handling request: " +
                        e.getMessage());
            } catch (IllegalStateException e) {
                throw new PluginException("IllegalStateException handling request: "
                        + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new PluginException("NoSuchAlgorithmException handling request: " +
                        e.getMessage());
            } catch (MalformedURLException e) {
                throw new PluginException("MalformedURLException handling request: " +
                        e.getMessage());
            } catch (IOException e) {
                throw new PluginException("IOException handling request: " + e.getMessage());
            } catch (SAXException e) {
                throw new PluginException("SAXException handling request: " + e.getMessage());
            } catch (XmlPullParserException e) {
                throw new PluginException("XmlPullParserException handling response: "
                        + e.getMessage());
            } finally {
                IOUtils.closeSilently(inputStream);
            }
        }
        return uploadedItemId;
    }

    /**
     * Shows the success notification.
     *
     * @param newlyInsertedItem The uri to the newly inserted item (if matching the callback).
     * @param share The data that is shared
     * @param shareNotification The uploading notification
     * @param photoIds The resulting item ids
     */
    protected void showSuccessNotification(Uri newlyInsertedItem, ShareImageData share,
            ShareNotification shareNotification, String[] photoIds) {
        // The message uses the number of returned ids and the number of shared URIs, for example 3
        // and 3 for three uploaded images.
        share.setNotificationTitle(
                share.getContext().getResources().getString(
                        R.string.upload_succeeded_notification_title));
        share.setNotificationMessage(share.getContext().getResources().getString(
                        R.string.upload_progress_notification_progress, photoIds.length,
                        share.getUris().length));
        // A view Intent is attached only when a URI for the new item is given; otherwise the
        // success notification carries no Intent.
        Intent intent = null;
        if (newlyInsertedItem != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(newlyInsertedItem);
        }
        shareNotification.showSuccessNotification(share, intent);
    }

    /**
     * Shows a failure notification during upload.
     *
     * @param share The data that is shared
     * @param shareNotification The uploading notification
     */
    protected void showFailNotification(ShareImageData share,
            ShareNotification shareNotification) {
        share.setNotificationTitle(share.getContext().getResources().getString(
                R.string.upload_failed_notification_title));
        share.setNotificationMessage(share.getContext().getResources().getString(
                R.string.upload_failed_notification_message));
        // The notification action is made visible and pointed at RetryImageShareService in this
        // app's package, and no Intent is passed to the failure notification.
        share.setActionActionVisibility(true);
        share.setNotificationActionPackageName(share.getContext().getPackageName());
        share.setNotificationActionClassName(RetryImageShareService.class.getName());
        shareNotification.showFailureNotification(share, null);
    }

    private void showProgressNotification(ShareImageData share,
            ShareNotification shareNotification, int i) {
        // The progress maximum is the number of URIs, or 1 when there is one or none. For the
        // second of three images the progress string gets 2 and 3. The action stays hidden while
        // uploading.
        int imageMaxProgress = 1;
        if (share.getUris() != null && share.getUris().length > 1) {
            imageMaxProgress = share.getUris().length;
        }
        share.setActionActionVisibility(false);
        share.setProgress(share.getContext().getResources()
                .getString(R.string.upload_progress_notification_progress, i + 1, imageMaxProgress));
        String[] uris = share.getUris();
        // When the current URI differs from the stored notification image, the image is replaced
        // and the cached bitmap cleared, so the bitmap no longer belongs to the previous file.
        // getNotificationImage must return non-null, because equals is called on it.
        if (!(share.getNotificationImage().equals(uris[i]))) {
            share.setNotificationImage(uris[i]);
            share.setNotificationBitmap(null);
        }
        shareNotification
                .showProgressNotification(share, i, imageMaxProgress);
    }

    /**
     * Performs the request and parse of the received data from Flickr.
     *
     * @param context The application context.
     * @param cursor The OnlineCursor that contains the parsed data.
     * @param projection The requested columns.
     * @param albumId The id of the album the request refers to, if any.
     * @param itemType The media type, i.e. photo, video etc.
     * @param itemId The id of the media item the request refers to, if any.
     * @param parseContext The type of the content that will be retrieved.
     * @param allItems Whether all items are requested (currently unused).
     * @param moreToken The item index used to compute the page to request.
     * @throws PluginException
     */
    private void requestAndParse(Context context, OnlineCursor cursor, String[] projection,
                                 String albumId, MediaItemType itemType, String itemId,
                                 ParseContext parseContext, boolean allItems, String moreToken)
            throws PluginException {
        // A missing token, or one that does not parse as an integer, falls back to offset 0.
        int index = 0;
        if (moreToken != null) {
            try {
                index = Integer.parseInt(moreToken);
            } catch (NumberFormatException e) {
                // Ignore, reset index to 0
                index = 0;
            }
        }
        // moreToken is an item offset, not a page number. With 50 items per page, "120" gives 120
        // / 50 + 1 = page 3, and offsets 0 to 49 give page 1.
        int nextPageNumber = index / Integer.parseInt("50") + 1;
        // Tokens and the user id are read before the try block, so a PluginException from either
        // propagates unchanged and no request is made.
        String[] tokens = FlickrUtils.getTokens(context);
        String userId = FlickrUtils.getMyUserId(context);
        try {
            // Each branch follows the same steps: build parameters, append the signature, build
            // the GET URL and execute it. On 200 the response is parsed into the cursor, on 401
            // the account is replaced and the method returns with no rows, and otherwise it
            // throws. The branches differ in the parameter builder, the parser, the boolean given
            // to getSignedUrlParameter and the third buildUrl argument: true and "" for library,
            // contacts-recent and photos-of-me, false and null elsewhere.
            if (parseContext == ParseContext.ALBUMS) {
                List<Parameter> parameters = UrlUtils.getAlbumListUrlParameters(tokens,
                        getApiKey(context), userId, nextPageNumber);
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, false));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, null,
                        parameters);
                HttpClientConnections client = new HttpClientConnections(
                        finalUrl, 1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    // The album list body is read fully into memory, and a null result adds no
                    // rows. The user's details are fetched on each call and given to the parser
                    // with the data.
                    byte[] data = FlickrUtils.readResponse(entity);
                    if (data != null) {
                        UserDetails myUserDetails = UserDetailsRequestor
                                .getUserDetails(context, userId);
                        AlbumListParser parser = new AlbumListParser(new ByteArrayInputStream(data),
                                myUserDetails);
                        parser.parseAlbum(projection, cursor, context, null, itemType, null);
                    }
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            } else if (parseContext == ParseContext.SPECIFIC_ALBUM) {
                // Looks up one album by albumId; the page number is not used in this branch.
                List<Parameter> parameters = UrlUtils
                        .getSpecificAlbumUrlParameters(tokens, getApiKey(context), albumId);
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, false));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, null,
                        parameters);
                HttpClientConnections client = new HttpClientConnections(finalUrl,
                        1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    byte[] data = FlickrUtils.readResponse(entity);
                    if (data != null) {
                        UserDetails myUserDetails = UserDetailsRequestor
                                .getUserDetails(context, userId);
                        AlbumParser parser = new AlbumParser(new ByteArrayInputStream(data),
                                myUserDetails);
                        parser.parseAlbum(projection, cursor, context, null, itemType, null);
                    }
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            } else if (parseContext == ParseContext.LIBRARY_ITEMS) {
                // This branch and the album-items, contacts-recent and photos-of-me branches read
                // the body as a UTF-8 stream straight from the entity, not from a byte copy.
                List<Parameter> parameters = UrlUtils.getLibraryUrlParameters(tokens,
                        getApiKey(context), userId, nextPageNumber);
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, true));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, "",
                        parameters);
                HttpClientConnections client = new HttpClientConnections(finalUrl,
                        1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    UserDetails myUserDetails = UserDetailsRequestor
                            .getUserDetails(context, userId);
                    LibraryParser parser = new LibraryParser(
                            new BufferedReader(new InputStreamReader(
                                    response.getEntity().getContent(), "UTF-8")),
                                    context, myUserDetails);
                    parser.parsePhotos(projection, cursor, context, null, itemType, null);
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            } else if (parseContext == ParseContext.ALBUM_ITEMS) {
                List<Parameter> parameters = UrlUtils
                        .getAlbumItemsUrlParameters(tokens, getApiKey(context), albumId,
                                nextPageNumber, itemType);
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, false));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, null,
                        parameters);
                HttpClientConnections client = new HttpClientConnections(finalUrl,
                        1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    PhotoListParser parser = new PhotoListParser(new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(),
                                    "UTF-8")), context);
                    parser.parsePhotos(projection, cursor, context, null, itemType, null);
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            } else if (parseContext == ParseContext.CONTACTS_RECENT_ITEMS) {
                // The contacts-recent request takes no user id or page number, so every moreToken
                // gives the same results.
                List<Parameter> parameters = UrlUtils
                        .getContactRecentItemsUrlParameters(tokens, getApiKey(context));
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, true));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, "",
                        parameters);
                HttpClientConnections client = new HttpClientConnections(finalUrl,
                        1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    ContactsPhotosParser parser = new ContactsPhotosParser(new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(),
                                    "UTF-8")), context);
                    parser.parsePhotos(projection, cursor, context, null, itemType, null);
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            } else if (parseContext == ParseContext.PHOTOS_OF_ME_ITEMS) {
                List<Parameter> parameters = UrlUtils
                        .getPhotosOfMeParameters(tokens, getApiKey(context), userId, nextPageNumber);
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, true));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, "",
                        parameters);
                HttpClientConnections client = new HttpClientConnections(finalUrl,
                        1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    PhotosOfMeParser parser = new PhotosOfMeParser(new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(),
                                    "UTF-8")), context);
                    parser.parsePhotos(projection, cursor, context, null, itemType, null);
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            } else if(parseContext == ParseContext.COMMENTS){
                // Comments are requested by item id only, with no paging.
                List<Parameter> parameters = UrlUtils
                        .getViewCommentsUrlParameters(tokens, getApiKey(context), itemId);
                parameters.add(UrlUtils.getSignedUrlParameter(tokens, getApiSecret(context),
                        parameters, false));
                String finalUrl = UrlUtils.buildUrl("https://api.flickr.com/services/rest/", 80, null,
                        parameters);
                HttpClientConnections client = new HttpClientConnections(finalUrl,
                        1);
                HttpResponse response = client.execute();
                int status = NetworkUtils.getHttpResponse(response);
                if (status == HttpStatus.SC_OK) {
                    CommentsParser parser = new CommentsParser(new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(),
                                    "UTF-8")));
                    parser.parseComments(projection, cursor);
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Bad status code: " + status);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new PluginException("UnsupportedEncodingException handling reques: " +
                    e.getMessage());
        } catch (InvalidKeyException e) {
            throw new PluginException("InvalidKeyException handling request: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("IllegalStateException handling request: "
                    + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("NoSuchAlgorithmException handling request: " +
                    e.getMessage());
        } catch (MalformedURLException e) {
            throw new PluginException("MalformedURLException handling request: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException("IOException handling request: " + e.getMessage());
        } catch (JSONException e) {
            throw new PluginException("JSONException handling request: " + e.getMessage());
        } catch (ParseException e) {
            throw new PluginException("ParseException handling request: " + e.getMessage());
        }
    }

    /**
     * Handles the delete media item from the provided list.
     *
     * @param context The application context.
     * @param ids The items selected to be deleted.
     * @return boolean True/False regarding the success of the delete request.
     * @throws PluginException
     * @throws InvalidKeyException
     * @throws IllegalStateException
     * @throws NoSuchAlgorithmException
     */
    private boolean deleteMediaItem(Context context, String[] ids) throws PluginException,
            InvalidKeyException, IllegalStateException, NoSuchAlgorithmException {
        try {
            boolean result = false;
            // Deletes one photo per POST, in array order. The first reply rejected by the JSON
            // check returns false at once, leaving earlier photos deleted and later ones
            // untouched. An empty array returns false without any request.
            String[] tokens = FlickrUtils.getTokens(context);
            for (String id : ids) {
                List<Parameter> parameters = UrlUtils.getDeleteMediaUrlParameters(id, tokens[0],
                        getApiKey(context));
                String baseUrl = UrlUtils.getRequestBaseString(
                        "POST",
                        "https://www.flickr.com/services/rest/", parameters);
                String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl,
                        getApiSecret(context), tokens[1]);
                parameters.add(new Parameter("oauth_signature",
                        nonEncodedSignature));
                HttpClientConnections response = new HttpClientConnections(
                        "https://www.flickr.com/services/rest/",
                        2);
                int responseCode;
                try {
                    // Unlike the other POST helpers, network failures and non-200 statuses here
                    // throw PluginException directly rather than an IOException.
                    responseCode = response.executePost(parameters);
                } catch (IOException e) {
                    throw new PluginException("IOException: " + e.getMessage());
                }
                if (responseCode != HttpStatus.SC_OK) {
                    throw new PluginException("Connection Failed. Response Code: "
                            + responseCode);
                }
                String raw = ParserUtils.readFromStream(response.getResponseStream());
                result = ParserUtils.checkJSONResponse(raw);
                if (!result) {
                    return false;
                }
            }
            return result;
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException("IOException: " + e.getMessage());
        }
    }

    /**
     * Deletes a particular album.
     *
     * @param context The application context.
     * @param albumId The albumId to be deleted.
     * @return boolean True/False regarding the success of the request.
     * @throws PluginException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws IllegalStateException
     * @throws NoSuchAlgorithmException
     */
    private boolean deleteAlbum(Context context, String albumId) throws PluginException,
            InvalidKeyException, UnsupportedEncodingException, IllegalStateException,
            NoSuchAlgorithmException {
        String[] tokens = FlickrUtils.getTokens(context);
        // A single signed POST whose JSON check is the return value. An IOException from the post,
        // or a non-200 status, surfaces as PluginException.
        List<Parameter> deleteAlbumUrlParameters = UrlUtils
                .getDeleteAlbumUrlParameters(albumId, tokens[0], getApiKey(context));
        try {
            List<Parameter> parameters = deleteAlbumUrlParameters;
            String baseUrl = UrlUtils.getRequestBaseString(
                    "POST",
                    "https://www.flickr.com/services/rest/", parameters);
            String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl, getApiSecret(context),
                    tokens[1]);
            parameters.add(new Parameter("oauth_signature", nonEncodedSignature));
            HttpClientConnections response = new HttpClientConnections(
                    "https://www.flickr.com/services/rest/", 2);
            int responseCode;
            try {
                responseCode = response.executePost(parameters);
            } catch (IOException e) {
                throw new IOException("IOException: " + e.getMessage());
            }
            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException("Connection Failed. Response Code: " + responseCode);
            }
            String raw = ParserUtils.readFromStream(response.getResponseStream());
            return ParserUtils.checkJSONResponse(raw);
        } catch (IOException e) {
            throw new PluginException("IOException: " + e.getMessage());
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage());
        }
    }

    /**
     * Used when a request is not authorized. Removes the current account and starts adding a
     * new one.
     */
    private void reauthorizeToken(Context context) throws PluginException {
        String accountType = FlickrUtils.getAccountType(context);
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(accountType);
        // Acts only when exactly one account exists, the same test as isAuthenticated. With no
        // accounts or several it returns without error, and the caller's request ends without
        // data.
        if (accounts != null && accounts.length == 1) {
            String message = null;
            try {
                // The old account is removed, and getResult waits for the removal. The new account
                // is added only when removal reports true. addAccount gets no activity, so its
                // result bundle carries the sign-in Intent, which is launched here.
                AccountManagerFuture<Boolean> removeAccountFuture = am.removeAccount(accounts[0],
                        null,
                        null);
                Boolean removed = removeAccountFuture.getResult();
                if (removed != null && removed) {
                    AccountManagerFuture<Bundle> authTokenFuture = am.addAccount(accountType,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);

                    Bundle result = authTokenFuture.getResult();
                    Intent i = (Intent) result.getParcelable(AccountManager.KEY_INTENT);
                    if (i != null) {
                        // Required to start an activity from a non-activity context
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            } catch (OperationCanceledException e) {
                // The three failure types are collected into message and rethrown as one
                // PluginException after the try block.
                message = e.getMessage();
            } catch (AuthenticatorException e) {
                message = e.getMessage();
            } catch (IOException e) {
                message = e.getMessage();
            }
            if (message != null) {
                throw new PluginException("Error when trying to reauthorize token: " + message);
            }
        }
    }

    /**
     * Sends an upload to Flickr service.
     *
     * @param parameters The list of parameters of the upload.
     * @param context The application context.
     * @return The item id of the upload
     * @throws IOException
     * @throws SAXException
     * @throws PluginException
     * @throws XmlPullParserException
     */
    private String sendUpload(List<Parameter> parameters, Context context) throws IOException,
            SAXException, PluginException, XmlPullParserException {
        String uploadedItemId = null;
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        try {
            URL url = new URL("https://up.flickr.com/services/upload/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // The boundary string is fixed. The leading "--" is added once and the result reused
            // as the separator passed to writePostParam, and the final "--" written after the last
            // part closes the multipart body.
            String boundary = "---------------------------7d273f7a0d3";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Host", "up.flickr.com");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            out = new DataOutputStream(conn.getOutputStream());
            boundary = "--" + boundary;
            out.writeBytes(boundary);
            // Parameters are written in list order, so the image part, added last in uploadPhoto,
            // follows all the OAuth and flag fields.
            Iterator<?> iter = parameters.iterator();
            while (iter.hasNext()) {
                Parameter p = (Parameter) iter.next();
                UrlUtils.writePostParam(p, out, boundary);
            }
            out.writeBytes("--\r\n\r\n");
            out.flush();
            out.close();
            // If getResponseCode throws, it is asked again only when an error stream exists;
            // otherwise the status stays 200 and the body is parsed.
            int responseCode = HttpStatus.SC_OK;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                if (conn.getErrorStream() != null) {
                    responseCode = conn.getResponseCode();
                }
            }
            // For any status other than 200, the error body, the status code and the response
            // message are all put into the thrown IOException.
            if (responseCode != HttpStatus.SC_OK) {
                String errorMessage = FlickrUtils.readFromStream(conn.getErrorStream());
                throw new IOException("Connection Failed. Response Code: " + responseCode
                        + ", Response Message: " + conn.getResponseMessage() + ", Error: "
                        + errorMessage);
            }
            UploadParser uploadParser = new UploadParser();
            uploadParser.parse(conn.getInputStream());
            // An error reply with code 98 or 99 starts reauthorization and leaves the returned id
            // null. Other error codes throw with the code and message, and a success returns the
            // parsed photo id.
            if (uploadParser.isError()) {
                String errorCode = uploadParser.getErrorCode();
                if (errorCode != null && (errorCode.equals("98")
                        || errorCode.equals("99"))) {
                    // Re-authorize user
                    reauthorizeToken(context);
                } else {
                    throw new PluginException("Error uploading content. Error code: " +
                            uploadParser.getErrorCode() + ". Error message: " +
                            uploadParser.getErrorMsg());
                }
            } else {
                uploadedItemId = uploadParser.getPhotoId();
            }
        } finally {
            // The output stream and the connection are released on every path, including after an
            // exception.
            if (out != null) {
                out.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return uploadedItemId;
    }

    /**
     * Creates an album with the provided title.
     *
     * @param context The application context.
     * @param photoId The photo to be added to the new album.
     * @param newAlbum The new FlickrAlbum that contains the new album details.
     * @param tokens The signature tokens.
     * @return The id of the created album.
     * @throws InvalidKeyException
     * @throws IllegalStateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws JSONException
     */
    private String createNewAlbum(Context context, String photoId, FlickrAlbum newAlbum,
                                  String[] tokens) throws InvalidKeyException,
            IllegalStateException, NoSuchAlgorithmException, IOException, JSONException {
        // Title and description are encoded only for the signing copy of the parameters; the
        // signature is appended to the unencoded list, which is the one posted. The reply is
        // parsed for the new photoset id, which moveMediaToAlbum treats as a failure when empty.
        String encodedTitle = UrlUtils.encode(newAlbum.title);
        String encodedDescription = UrlUtils.encode(newAlbum.description);
        List<Parameter> parameters = UrlUtils
                .getCreateAlbumUrlParameters(photoId, newAlbum, tokens[0], context);
        List<Parameter> encodedParameters = UrlUtils
                .getCreateAlbumUrlParametersForBaseString(parameters, encodedTitle,
                        encodedDescription);
        String baseUrl = UrlUtils.getRequestBaseString(
                "POST",
                "https://www.flickr.com/services/rest/", encodedParameters);
        String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl, getApiSecret(context), tokens[1]);
        parameters.add(new Parameter("oauth_signature", nonEncodedSignature));
        HttpClientConnections response = new HttpClientConnections(
                "https://www.flickr.com/services/rest/", 2);
        int responseCode;
        try {
            responseCode = response.executePost(parameters);
        } catch (IOException e) {
            throw new IOException("IOException: " + e.getMessage());
        }
        if (responseCode != HttpStatus.SC_OK) {
            throw new IOException("Connection Failed. Response Code: " + responseCode);
        }
        String raw = ParserUtils.readFromStream(response.getResponseStream());
        return ParserUtils.parsePhotosetId(raw);
    }

    /**
     * Returns the fabricated album OnlineCursor for the photostream album container.
     *
     * @param context The application context.
     * @param projection The requested columns.
     * @return OnlineCursor The cursor containing the photostream album container.
     */
    private OnlineCursor getPhotostreamAlbumCursor(Context context, String[] projection) {
        // Builds a single synthetic row for the photostream: id "0", the localized photostream
        // title, an empty description, a null audience and the user's avatar as thumbnail. indexOf
        // returns -1 for names not in the projection, so those are skipped, and projection columns
        // not handled here stay null.
        final List<String> columnNames = Arrays.asList(projection);
        final String[] columnValues = new String[projection.length];
        final int indexOfId = columnNames.indexOf("_id");
        final int indexOfTitle = columnNames.indexOf("title");
        final int indexOfDescr = columnNames.indexOf("description");
        final int indexOfCurrentAudience = columnNames.indexOf("current_audience_id");
        final int indexOfThumb = columnNames.indexOf("thumbnail_image");
        if (indexOfId != -1) {
            columnValues[indexOfId] = "0";
        }
        if (indexOfTitle != -1) {
            final String photostreamAlbumName = context.getResources().getString(
                    R.string.photostream_album_name);
            columnValues[indexOfTitle] = photostreamAlbumName;
        }
        if (indexOfDescr != -1) {
            columnValues[indexOfDescr] = "";
        }
        if (indexOfCurrentAudience != -1) {
            columnValues[indexOfCurrentAudience] = null;
        }
        OnlineCursor cursor = null;
        // User details are fetched only when a thumbnail is requested. A PluginException there
        // makes the method return null instead of a row without a thumbnail, while null details
        // just leave the thumbnail empty.
        if (indexOfThumb != -1) {
            try {
                String userId = FlickrUtils.getMyUserId(context);
                UserDetails userDetails = UserDetailsRequestor.getUserDetails(context, userId);
                if (userDetails != null) {
                    String coverPhotoUrl = userDetails.getAvatar();
                    columnValues[indexOfThumb] = coverPhotoUrl;
                }
            } catch (PluginException e) {
                return cursor;
            }
        }
        cursor = new OnlineCursor(projection);
        cursor.addRow(columnValues);
        return cursor;
    }

    /**
     * Creates and requests an album edit.
     *
     * @param context The application context.
     * @param albumId The id of the album to edit.
     * @param title The new title.
     * @param description The description of the album.
     * @return True/False regarding the success of the request.
     * @throws PluginException
     */
    private boolean updateAlbum(Context context, String albumId, String title, String description)
            throws PluginException, IOException {
        // Signs and posts the edit and returns the JSON check of the reply. IOException is
        // declared and not caught here, so onUpdateAlbum does the wrapping.
        try {
            String[] tokens = FlickrUtils.getTokens(context);
            List<Parameter> parameters = UrlUtils.getEditAlbumUrlParameters(albumId, title,
                    description, tokens[0], getApiKey(context));
            String baseUrl = UrlUtils.getRequestBaseString(
                    "POST",
                    "https://www.flickr.com/services/rest/", parameters);
            String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl, getApiSecret(context),
                    tokens[1]);
            parameters.add(new Parameter("oauth_signature", nonEncodedSignature));
            HttpClientConnections response = new HttpClientConnections(
                    "https://www.flickr.com/services/rest/", 2);
            int responseCode = response.executePost(parameters);
            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException("Connection Failed. Response Code: " + responseCode);
            }
            String raw = ParserUtils.readFromStream(response.getResponseStream());
            return ParserUtils.checkJSONResponse(raw);
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new PluginException("UnsupportedEncodingException " + e.getMessage());
        } catch (InvalidKeyException e) {
            throw new PluginException("InvalidKeyException: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new PluginException("IllegalStateException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("NoSuchAlgorithmException: " + e.getMessage());
        }
    }

    /**
     * getApiKey and getApiSecret share one lazily created KeyStoreCredentialManager, built from
     * the first Context passed to either and kept for the life of this instance.
     */
    private String getApiKey(Context context) {
        if(mCredManager == null) {
            mCredManager = new KeyStoreCredentialManager(context);
        }
        return mCredManager.getApiKey();
    }

    private String getApiSecret(Context context) {
        if(mCredManager == null) {
            mCredManager = new KeyStoreCredentialManager(context);
        }
        return mCredManager.getApiSecret();
    }
}
