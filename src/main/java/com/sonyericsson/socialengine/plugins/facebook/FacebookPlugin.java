/*
 * Serves as a remote plugin content provider that fronts a Facebook proxy app. URIs matching local
 * routes are answered here; every other query, insert, update and delete has the proxy account's
 * auth token attached and is passed to the base RemotePlugin. Local routes report account state
 * and read or write connect/disconnect entries in the proxy's app-settings provider. Those
 * connection routes are registered only if the installed proxy is new enough. Tokens come from
 * AccountManager, which blocks on the first proxy account or adds one if none exists. init must
 * run first, since it fills the URI matcher and registers the authority for the listed broadcast
 * actions.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.sonyericsson.socialengine.api.ConnectDisconnectApi;
import com.sonyericsson.socialengine.api.RemoteCapabilities;
import com.sonyericsson.socialengine.plugins.RemotePlugin;
import com.sonyericsson.socialengine.plugins.RemotePluginCommunication;
import com.sonyericsson.socialengine.plugins.RemotePluginReceiverMapper;
import com.sonyericsson.socialengine.utils.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Facebook plugin Content Provider.
 *
 */
public class FacebookPlugin extends RemotePlugin {

    /**
     * Account type of the Facebook proxy
     */
    public static final String PROXY_ACCOUNT = "com.sonyericsson.facebook.account";

    /**
     * Actions this plugin's authority is registered for in init; the receivers and the service
     * forward exactly these actions to it. account_removed is not among them.
     */
    private static final String[] INTENTS = new String[] {
            "com.velnenor.facebook.intent.action.CLEAR_DATA",
            "com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED",
            "social:core-lib:account_added"
    };

    private static final String PROXY_PACKAGENAME = "com.sonyericsson.facebook.proxylogin";
    /**
     * Minimum versionCode of the proxy package for which the connection routes and
     * ConnectDisconnectApi are offered.
     */
    private static final int PROXY_CONNECT_DISCONNECT_VERSION = 12587008;

    private static final int CONNECTION = 1;
    private static final int CONNECTIONS = 2;
    private static final int META_DATA = 3;
    private static final int MUSIC_LIKES_STATUS = 4;

    /**
     * Error code that handleError treats as a rejected token rather than passing it to the base
     * class.
     */
    private static final int ERROR_INVALID_TOKEN = 1401;

    /**
     * Name under which the auth token is added, as a query parameter for queries and as a value
     * key for writes.
     */
    private static final String TOKEN = "token";

    /**
     * Instance field filled only by init; before init every URI gives NO_MATCH and falls through
     * to the token path.
     */
    private final transient UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public void init(Context context, String authorityRoot, RemotePluginCommunication communication) {
        super.init(context, authorityRoot, communication);
        String auth = getAuthority();
        // These two routes are always answered locally, whatever the proxy version.
        MATCHER.addURI(auth, "music_share/music_likes_status", MUSIC_LIKES_STATUS);
        MATCHER.addURI(auth, "meta_data", META_DATA);

        // Both the match and the advertised capability depend on the proxy's version, so an older
        // proxy sends connection URIs down the generic token path.
        if (isConnectDisconnectSupported()) {
            MATCHER.addURI(auth, "connection", CONNECTIONS);
            // "connection" alone maps to CONNECTIONS (id taken from values or all rows), while
            // "connection/<id>" maps to CONNECTION with the id from the last path segment.
            MATCHER.addURI(auth, "connection" + "/*", CONNECTION);

            RemoteCapabilities cap = getCapabilities();
            cap.addSupportedPath("connection");
            cap.addApi(ConnectDisconnectApi.class.getName());
        }

        RemotePluginReceiverMapper mapper = RemotePluginReceiverMapper.getInstance();
        mapper.register(auth, Arrays.asList(INTENTS));
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection) {
        Cursor cursor = null;
        int match = MATCHER.match(uri);
        // A null projection is replaced per route. For example, META_DATA becomes {"enabled"}, and
        // unmatched URIs get an empty array before delegation.
        if (projection == null) {
            projection = getDefaultProjection(match);
        }
        
        if (match == META_DATA) {
            cursor = handleMetadataQuery(projection);
        } else if (match == MUSIC_LIKES_STATUS) {
            cursor = handleMusicLikesStatusQuery(projection);
        } else if (match == CONNECTIONS) {
            cursor = handleConnectDisconnectQuery(projection);
        } else if (match == CONNECTION) {
            cursor = handleConnectDisconnectQuery(projection, uri.getLastPathSegment());
        } else {
            // Unmatched URIs need a token. If none is available, the method logs and returns null,
            // and getNormalToken may already have launched a login or add-account screen.
            try {
                String token = getNormalToken();
                if (token != null) {
                    Uri u = uri.buildUpon().appendQueryParameter(TOKEN, token).build();
                    cursor = super.query(u, projection);
                }
            } catch (NoTokenException e) {
                Logging.logI(e.getMessage());
            }
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        try {
            String token = getNormalToken();
            if (token != null) {
                // The caller's ContentValues object is modified in place to carry the token before
                // delegation.
                values.put(TOKEN, token);
                resultUri = super.insert(uri, values);
            }
        } catch (NoTokenException e) {
            Logging.logI(e.getMessage());
        }
        return resultUri;
    }

    @Override
    public int update(Uri uriForPlugin, ContentValues values) {
        int updatedRows = 0;
        int match = MATCHER.match(uriForPlugin);
        // Update routes differ from query routes: MUSIC_LIKES_STATUS has no local update, so it
        // goes to the token path.
        if (match == META_DATA) {
            updatedRows = handleMetadataUpdate(values);
        } else if (match == CONNECTIONS) {
            // Passing null makes the setting id come from the "id" value instead of the path.
            updatedRows = handleConnectDisconnectUpdate(values, null);
        } else if (match == CONNECTION) {
            updatedRows = handleConnectDisconnectUpdate(values,
                    uriForPlugin.getLastPathSegment());
        } else {
            try {
                String token = getNormalToken();
                if (token != null) {
                    values.put(TOKEN, token);
                    updatedRows = super.update(uriForPlugin, values);
                }
            } catch (NoTokenException e) {
                Logging.logI(e.getMessage());
            }
        }
        return updatedRows;
    }

    @Override
    public int delete(Uri uri, ContentValues values) {
        // Delete never consults the matcher; every URI needs a token and is delegated.
        int updatedRows = 0;
        try {
            String token = getNormalToken();
            if (token != null) {
                values.put(TOKEN, token);
                updatedRows = super.delete(uri, values);
            }
        } catch (NoTokenException e) {
            Logging.logI(e.getMessage());
        }
        return updatedRows;
    }

    /**
     * The plugin is enabled when a Facebook proxy account exists.
     */
    @Override
    public boolean isEnabled() {
        AccountManager am = AccountManager.get(getContext());
        Account[] accounts = am.getAccountsByType(PROXY_ACCOUNT);
        // Presence of any account of the proxy type is enough; the token state is not checked.
        return accounts.length > 0;
    }

    /**
     * Check if the Facebook proxy is available on the system.
     */
    @Override
    public boolean isUseable() {
        boolean useable = false;
        Context ctx = getContext();
        try {
            // getPackageInfo throws NameNotFoundException when the proxy is not installed, which
            // leaves useable false.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(PROXY_PACKAGENAME, 0);
            if (info != null) {
                useable = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logging.logI("Remote FacebookPlugin is not useable, missing proxy dependency");
        }
        return useable;
    }

    /**
     * Builds a cursor over the requested columns with at most one row. Calling getAccountBundle
     * here can block and, with no account, starts the add-account flow.
     */
    private Cursor handleMetadataQuery(String[] projection) {
        MatrixCursor cursor = null;
        if (projection != null) {
            cursor = new MatrixCursor(projection);
            Bundle bundle = getAccountBundle();

            // no account bundle -> empty cursor
            if (bundle != null) {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                ArrayList<String> columns = new ArrayList<String>();
                for (String col : projection) {
                    if ("enabled".equals(col)) {
                        // A token present gives "1"; a bundle without a token, such as one
                        // carrying a login intent, gives "0". For example, projection {"enabled"}
                        // with a valid token yields the row {"1"}.
                        columns.add(token == null ? "0" : "1");
                    } else if (BaseColumns._ID.equals(col)) {
                        columns.add("0");
                    }
                }
                // Requested columns other than "enabled" and _id add no value to the row.
                cursor.addRow(columns);
            }
        }
        return cursor;
    }

    private String[] getDefaultProjection(int match) {
        String[] defaultProjection;
        switch (match) {
        case MUSIC_LIKES_STATUS:
            defaultProjection = new String[] {"enabled"};
            break;
        case META_DATA:
            defaultProjection = new String[] {"enabled"};
            break;
        case CONNECTION:
        case CONNECTIONS:
            defaultProjection = new String[] {"id", "title", "connected"};
            break;
        default:
            // Unmatched routes get an empty projection, which is what a delegated query receives
            // when the caller passed null.
            defaultProjection = new String[] {};
        }
        return defaultProjection;
    }

    /**
     * Acts only on enabled=true; false or a missing value returns 0 without touching accounts. The
     * result is 1 whenever AccountManager returned a bundle, even if that only launched a login
     * screen, and 0 when no bundle came back.
     */
    private int handleMetadataUpdate(ContentValues values) {
        int updatedRows = 0;
        Boolean enabled = values.getAsBoolean("enabled");
        if (enabled != null && enabled) {
            Bundle bundle = getAccountBundle();
            if (bundle != null) {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null) {
                        // Start intent since we do not have a valid token
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }
                updatedRows = 1;
            }
        }
        return updatedRows;
    }

    /**
     * Utility method for getting the authorization token associated with this account.
     *
     * @return the token
     * @throws NoTokenException
     *             if there was no token or any other problem that can cause this exception to be
     *             thrown
     */
    public String getNormalToken() throws NoTokenException {
        String token = null;
        Bundle bundle = getAccountBundle();
        if (bundle != null) {
            token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                throw new NoTokenException("Token is not available");
            }
        } else {
            throw new NoTokenException("No result received from AccountManager getAuthToken method");
        }
        return token;
    }
    
    /**
     * Blocks on AccountManager and returns its result bundle, or null if the call was cancelled or
     * failed. Only the first proxy account is used, with token type "ordinary". notifyAuthFailure
     * is false, so a token needing user input comes back as KEY_INTENT rather than a notification.
     */
    private Bundle getAccountBundle() {
        Bundle bundle = null;
        AccountManager am = AccountManager.get(getContext());
        Account[] accounts = am.getAccountsByType(PROXY_ACCOUNT);

        if (accounts.length > 0) {
            AccountManagerFuture<Bundle> future = am.getAuthToken(accounts[0],
                    "ordinary", null, false,
                    null,
                    null);
            if (future != null) {
                try {
                    bundle = future.getResult();
                } catch (OperationCanceledException e) {
                    Logging.logD("Operation canceled" + e);
                } catch (AuthenticatorException e) {
                    Logging.logD("Authentication error" + e);
                } catch (IOException e) {
                    Logging.logD("IO related problem" + e);
                }
            }
        } else {
            // There's no account - ask the proxy to add one
            AccountManagerFuture<Bundle> future = am.addAccount(PROXY_ACCOUNT,
                    "ordinary", null, /* requiredFeatures */
                    null, /* options */
                    null, /* activity */
                    null /* callback */, null);
            if (future != null) {
                try {
                    bundle = future.getResult();
                } catch (OperationCanceledException e) {
                    Logging.logD("Operation canceled" + e);
                } catch (AuthenticatorException e) {
                    Logging.logD("Authentication error" + e);
                } catch (IOException e) {
                    Logging.logD("IO related problem" + e);
                }
            }
        }
        return bundle;
    }

    /**
     * Lists every connection setting that belongs to this app's package in the proxy's settings
     * provider, reshaped into the plugin's id/title/connected columns.
     */
    private Cursor handleConnectDisconnectQuery(String[] projection) {
        Cursor cursor = null;

        if (projection != null) {
            String[] proj = new String[] {
                    AppSettings.Columns.SETTING_ID,
                    AppSettings.Columns.TITLE,
                    AppSettings.Columns.VALUE,
                    AppSettings.Columns.PACKAGE_NAME
            };

            Cursor c = getContext().getContentResolver().query(
                    AppSettings.CONTENT_URI,
                    proj,
                    AppSettings.Columns.PACKAGE_NAME + "=?",
                    new String[] {
                            getContext().getPackageName()
                    },
                    null);
            // If the settings provider returns a null cursor, the result is null as well.
            cursor = connectDisconnectQuery(projection, c);
        }
        return cursor;
    }

    /**
     * Same lookup narrowed to one setting id, so the result has zero or one row per matching
     * stored entry.
     */
    private Cursor handleConnectDisconnectQuery(String[] projection, String id) {
        Cursor cursor = null;
        if (projection != null) {
            String[] proj = new String[] {
                    AppSettings.Columns.SETTING_ID,
                    AppSettings.Columns.TITLE,
                    AppSettings.Columns.VALUE,
                    AppSettings.Columns.PACKAGE_NAME
            };

            Cursor c = getContext().getContentResolver().query(
                    AppSettings.CONTENT_URI,
                    proj,
                    AppSettings.Columns.PACKAGE_NAME + "=? AND "
                            + AppSettings.Columns.SETTING_ID + "=?",
                    new String[] {
                            getContext().getPackageName(), id
                    },
                    null);
            cursor = connectDisconnectQuery(projection, c);

        }

        return cursor;
    }

    /**
     * Maps source rows to the requested columns by name. "id" and "title" are copied, and
     * "connected" is the integer value as text, for example 1 becomes "1". Requested names other
     * than these three add no value. The source cursor is closed in finally even if reading fails,
     * and a null source gives a null result.
     */
    private Cursor connectDisconnectQuery(String[] projection, Cursor cursor) {
        MatrixCursor result = null;
        if (cursor != null) {
            result = new MatrixCursor(projection);
            try {
                int idIdx = cursor.getColumnIndex(AppSettings.Columns.SETTING_ID);
                int titleIdx = cursor.getColumnIndex(AppSettings.Columns.TITLE);
                int valueIdx = cursor.getColumnIndex(AppSettings.Columns.VALUE);

                ArrayList<String> row = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(idIdx);
                    String title = cursor.getString(titleIdx);
                    int value = cursor.getInt(valueIdx);

                    for (String field : projection) {
                        if ("id".equals(field)) {
                            row.add(id);
                        } else if ("title".equals(field)) {
                            row.add(title);
                        } else if ("connected".equals(field)) {
                            row.add(String.valueOf(value));
                        }
                    }
                    // The same list is reused for every row, so clearing it after addRow keeps one
                    // row's values from piling onto the next.
                    result.addRow(row);
                    row.clear();
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes one connection entry owned by this package, by updating it or else inserting it, and
     * returns 1 on success or 0. The id comes from the path if given, otherwise from the "id"
     * value.
     */
    private int handleConnectDisconnectUpdate(ContentValues values, String settingId) {
        ContentResolver cr = getContext().getContentResolver();
        int res = 0;
        String id = settingId;
        if (id == null) {
            id = values.getAsString("id");
        }
        String title = values.getAsString("title");
        Boolean value = values.getAsBoolean("connected");

        // Requires an id and a "connected" value; connecting also needs a title, while
        // disconnecting does not. For example, {id:"x", connected:true} with no title changes
        // nothing and returns 0.
        if ((id != null) && (value != null && ((value && title != null) || !value))) {
            String packageName = getContext().getPackageName();

            // Removes entries with the same setting id owned by other packages, so afterwards only
            // this package's entry for that id can remain.
            cr.delete(AppSettings.CONTENT_URI,
                    AppSettings.Columns.SETTING_ID + "=? AND " + AppSettings.Columns.PACKAGE_NAME
                            + "<>?",
                    new String[] {
                            id, packageName
                    });

            ContentValues vals = new ContentValues();
            vals.put(AppSettings.Columns.VALUE, value ? 1 : 0);
            // A missing title keeps the stored one on update, which is how a disconnect without a
            // title leaves the title intact.
            if (title != null) {
                vals.put(AppSettings.Columns.TITLE, title);
            }
            res = cr.update(AppSettings.CONTENT_URI, vals,
                    AppSettings.Columns.SETTING_ID + "=?"
                            + " AND " + AppSettings.Columns.PACKAGE_NAME + "=?",
                    new String[] {
                            id, packageName
                    });

            // Trace for {id:"x", connected:true, title:"T"} with no stored row: the update returns
            // 0, so a row with value 1, title T, this package, setting x and dynamic 1 is inserted
            // and the method returns 1.
            if (res == 0) { // we got no update, lets try to insert!
                vals.put(AppSettings.Columns.PACKAGE_NAME, packageName);
                vals.put(AppSettings.Columns.SETTING_ID, id);
                vals.put(AppSettings.Columns.DYNAMIC, 1);
                res = (cr.insert(AppSettings.CONTENT_URI, vals) != null ? 1 : 0);
            }
        }

        return res;
    }

    /**
     * Returns a single row with one value, "1" if any proxy account exists and "0" otherwise. The
     * token is not checked, unlike meta_data.
     */
    private Cursor handleMusicLikesStatusQuery(String[] projection) {
        MatrixCursor cursor = null;
        if (projection != null) {
            cursor = new MatrixCursor(projection);
            AccountManager am = AccountManager.get(getContext());
            Account[] accounts = am.getAccountsByType(PROXY_ACCOUNT);
            cursor.addRow(new Object[] {
                    accounts.length > 0 ? "1" : "0"
            });
        }
        return cursor;
    }

    /**
     * Exception used whenever there is no authorization token.
     */
    public static class NoTokenException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Holds the same message passed to the superclass constructor; it starts as "" and is
         * overwritten in the constructor.
         */
        public String cause = "";

        /**
         * @param _cause for debugging
         */
        public NoTokenException(String _cause) {
            super(_cause);
            cause = _cause;
        }
    }

    @Override
    protected void handleError(String message, int code) {
        // A rejected token is not passed to the base handler; the proxy is told to invalidate it
        // instead.
        if (code == ERROR_INVALID_TOKEN) {
            invalidateFacebookToken();
        } else {
            super.handleError(message, code);
        }

    }

    private void invalidateFacebookToken() {
        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the proxy even if its app is in
        // the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getContext().sendBroadcast(intent);
    }

    private boolean isConnectDisconnectSupported() {
        boolean supported = false;
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(PROXY_PACKAGENAME,
                    0);
            // A proxy below the version threshold, or one that is not installed, disables the
            // connection routes; the exception path falls through with supported still false.
            if (info.versionCode >= PROXY_CONNECT_DISCONNECT_VERSION) {
                supported = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // We just assume there is no support
        }
        return supported;
    }

    /**
     * Contract of the Facebook proxy app settings provider.
     */
    public interface AppSettings {

        /**
         * The authority for AppSettings content provider.
         */
        static final String AUTHORITY = "com.sonyericsson.facebook.proxylogin.appsettingsprovider";

        /**
         * The content:// style URL for app settings.
         */
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/app_setting");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of AppSettings.
         */
        static final String TYPE =
                "vnd.android.cursor.dir/vnd.sonyericsson.facebook.proxylogin.appsettingsprovider";

        /**
         * 0 is disabled
         */
        static final int VALUE_DISABLED = 0;
        /**
         * 1 is enabled
         */
        static final int VALUE_ENABLED = 1;

        /**
         * Extra containing {@link String} setting id.
         */
        static final String KEY_SETTING_ID = Columns.SETTING_ID;

        /**
         * Extra containing {@link String} setting value.
         */
        static final String KEY_SETTING_VALUE = Columns.VALUE;

        /**
         * Interface definition for the AppSettings database table.
         */
        interface Columns extends BaseColumns {

            /**
             * <P>
             * Type: TEXT
             * </P>
             */
            String PACKAGE_NAME = "package_name";

            /**
             * <P>
             * Type: TEXT
             * </P>
             */
            String SETTING_ID = "setting_id";

            /**
             * <P>
             * Type: TEXT
             * </P>
             */
            String TITLE = "title";

            /**
             * <P>
             * Type: TEXT
             * </P>
             */
            String SUMMARY = "summary";

            /**
             * <P>
             * Type: INTEGER
             * </P>
             */
            String VALUE = "value";

            /**
             * <P>
             * 1 if dynamic, 0 otherwise.
             * </P>
             * <P>
             * Type: INTEGER
             * </P>
             */
            String DYNAMIC = "dynamic";
        }

    }
}
