/*
 * Acts as a content provider that fronts a set of plugins under one core authority, and routes
 * each request to the plugin named in the path after checking the request against that plugin's
 * declared capabilities. onCreate registers the plugins URIs and starts plugin loading, whose
 * completion runnable parses the API metadata, builds a UriHelper and an API class list per plugin
 * authority, and then releases a latch that every entry point waits on. Requests of the form
 * plugins/<authority>/... are matched by that plugin's UriHelper, rewritten to the plugin's own
 * authority, and sent either to a RemotePlugin directly or through the ContentResolver. Queries on
 * plugins and implementors/... are answered here with MatrixCursors, and plugin add and remove
 * events update the per-authority maps and notify observers.
 */
package com.sonyericsson.socialengine.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.socialengine.api.Capabilities;
import com.sonyericsson.socialengine.api.NewCapabilities;
import com.sonyericsson.socialengine.api.SocialEngineApi;
import com.sonyericsson.socialengine.api.SocialEngineUriApi;
import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry.QueryParamEntry;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.plugins.Plugin;
import com.sonyericsson.socialengine.plugins.PluginManager;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;
import com.sonyericsson.socialengine.plugins.RemotePlugin;
import com.sonyericsson.socialengine.utils.Logging;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Social Engine content provider. Forwards all incoming commands to
 * plugins, except in some special cases.
 */
public class SocialEngineProvider extends ContentProvider {

    /**
     * Timeout for the load plugins state.
     */
    private static final long INIT_TIMEOUT = 10L;

    /**
     * Status code for query for all plugins.
     */
    private static final int PLUGIN_ALL = 1;
    /**
     * Status code for query for a single (given plugin).
     */
    private static final int PLUGIN_SINGLE = 2;

    /**
     * Authority this provider is registered under, resolved in onCreate; a null value makes
     * onCreate return false, and nothing else is set up in that case.
     */
    private String mCoreAuthority;

    private PluginManager mPluginManager = null;

    /**
     * Holder for matching plugin uris that query all/single plugins.
     */
    final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Counted down exactly once, at the end of the load-completion runnable; isReady waits on it,
     * so no request is served until the root paths and the first batch of UriHelpers exist.
     */
    private CountDownLatch mReadyLatch = new CountDownLatch(1);

    /**
     * Keyed by plugin authority, and filled and emptied together with mApiClassesForPlugins; the
     * synchronized wrapper serializes each single get, put or remove made by the listener
     * callbacks and the provider methods.
     */
    private final Map<String, UriHelper> mUriHelpersForPlugins =
            Collections.synchronizedMap(new HashMap<String, UriHelper>());
    private final Map<String, List<Class<?>>> mApiClassesForPlugins =
            Collections.synchronizedMap(new HashMap<String, List<Class<?>>>());
    /**
     * Parsed tree of SocialEngineApi paths; it stays null until the load runnable parses it, and
     * addUriHelpersForPlugins and the implementors query both iterate it, so they must run only
     * after that.
     */
    private List<PathEntry> mRootPaths = null;

    /**
     * Fixed URI under the plugins tree whose second segment is dropped by getUriForPlugin, so only
     * its meta_data tail reaches a plugin; updateMetaData uses it to push the enabled flag.
     */
    private Uri META_DATA_URI;

    @Override
    public boolean onCreate() {
        boolean created = true;
        Context ctx = getContext();

        mCoreAuthority = CoreAuthority.getCoreAuthority(ctx, getClass());

        if (mCoreAuthority != null) {
            META_DATA_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(mCoreAuthority).appendPath("plugins").appendPath("foo")
                    .appendPath("meta_data").build();
            MATCHER.addURI(mCoreAuthority, "plugins", PLUGIN_ALL);
            MATCHER.addURI(mCoreAuthority, "plugins/*", PLUGIN_SINGLE);

            mPluginManager = PluginManagerFactory.getOrCreateManager(ctx);
            // The completion runnable is what builds the per-plugin state and releases
            // mReadyLatch; until it has run, every entry point blocks in isReady.
            mPluginManager.loadPlugins(ctx, onLoadPluginsComplete(), 1);
        } else {
            created = false;
        }
        return created;
    }

    /**
     * Builds the callback run once plugins are loaded. The order matters: the listener is
     * installed first, then the API metadata is parsed, the helpers for the current plugins are
     * built, and only then is the latch released. If parsing fails the method returns before
     * countDown, so isReady keeps timing out after INIT_TIMEOUT and every request is answered as
     * if not ready.
     */
    private Runnable onLoadPluginsComplete() {
        return new Runnable() {
            @Override
            public void run() {
                mPluginManager.setPluginListener(new PluginManager.PluginListener() {
                    @Override
                    public void onPluginsAdded(List<Plugin> plugins) {
                        // isReady blocks until initial setup finishes, so an add or remove event
                        // that arrives earlier waits for it, and it is dropped if the wait times
                        // out or is interrupted.
                        if (isReady()) {
                            addUriHelpersForPlugins(plugins);
                            for (Plugin plugin : plugins) {
                                notifyChange(plugin);
                            }
                        }
                    }

                    @Override
                    public void onPluginsRemoved(List<Plugin> plugins) {
                        if (isReady()) {
                            removeUriHelpersForPlugins(plugins);
                            for (Plugin plugin : plugins) {
                                notifyChange(plugin);
                            }
                        }
                    }

                    private void notifyChange(Plugin plugin) {
                        Uri uri = SocialEngineUriApi.getPluginsUri(mCoreAuthority).buildUpon()
                                .appendPath(plugin.getAuthority()).build();
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                });

                try {
                    mRootPaths = MetadataReader.getPaths(SocialEngineApi.class, null);
                } catch (MetadataReader.MetadataParseException e) {
                    Logging.logE(MessageFormat.format("Failed to parse API class {0}",
                            SocialEngineApi.class.getName()));
                    return;
                }
                List<Plugin> plugins = mPluginManager.getPlugins();
                addUriHelpersForPlugins(plugins);
                mReadyLatch.countDown();
            }
        };
    }

    /**
     * For each plugin it reads the supported paths and API classes, from the RemotePlugin itself
     * or from the capabilities XML in the plugin's package, and stores a UriHelper and the API
     * list under the plugin's authority. A put replaces any earlier entry for the same authority.
     * Parse, path and package-lookup failures are logged and skip only that plugin, and a null
     * result leaves no entry, so later requests for that authority find no helper and are not
     * forwarded.
     */
    private void addUriHelpersForPlugins(List<Plugin> plugins) {
        for (Plugin plugin : plugins) {
            Logging.logI("Adding meta-data for plugin, " + plugin.getName());
            int newCapabilitiesResId = plugin.getNewCapabilitiesResId();
            int capabilitiesResId = plugin.getCapabilitiesResId();
            try {
                // Only the children of the "plugins" root entry are handed to the capability
                // parsers, because plugin capabilities are declared relative to
                // plugins/<authority>; if no such root entry exists the list stays empty.
                List<PathEntry> rootPaths = new ArrayList<PathEntry>();
                for (PathEntry pathEntry : mRootPaths) {
                    if ("plugins".equals(pathEntry.getName())) {
                        rootPaths.addAll(pathEntry.getChildPaths());
                        break;
                    }
                }
                Capabilities.PathsAndApis pathsAndApis = null;
                if (plugin instanceof RemotePlugin) {
                    Logging.logI("Is Remote:" + plugin.getName());
                    pathsAndApis = ((RemotePlugin) plugin).getSupportedPathsAndApis(rootPaths);
                } else {
                    Context packageContext = getContext().createPackageContext(
                            plugin.getProvider().getPackageName(), 0);
                    XmlResourceParser parser = null;
                    // A resource id of -1 means the id is not set. The new-format capabilities
                    // resource wins when present, otherwise the old one is read, and the parser
                    // that handles the result follows the same choice.
                    if (newCapabilitiesResId != -1) {
                        parser = packageContext.getResources().getXml(newCapabilitiesResId);
                    } else {
                        parser = packageContext.getResources().getXml(capabilitiesResId);
                    }
                    if (newCapabilitiesResId != -1 && parser != null) {
                        pathsAndApis = NewCapabilities.getSupportedPathsAndApis(parser, rootPaths);
                    }
                    else if (parser != null) {
                        pathsAndApis = Capabilities.getSupportedPathsAndApis(parser, rootPaths);
                    }
                }
                Logging.logI(plugin.getAuthority());
                Logging.logI(plugin.getName());
                Logging.logI(Integer.toString(plugin.getApiVersion()));
                if (pathsAndApis != null) {
                    // The helper receives the full root tree together with the plugin-specific
                    // supported paths and unsupported params; the UriHelper uses these to decide
                    // later which incoming URIs match.
                    UriHelper uriHelper = new UriHelper(mRootPaths, mCoreAuthority,
                            pathsAndApis.getSupportedPaths(), pathsAndApis.getUnsupportedParams());
                    List<Class<?>> apis = pathsAndApis.getApiClasses();
                    mUriHelpersForPlugins.put(plugin.getAuthority(), uriHelper);
                    mApiClassesForPlugins.put(plugin.getAuthority(), apis);
                }
                else {
                    Logging.logE("Path and apis is null for " + plugin.toString());
                }
            } catch (Capabilities.ParseError e) {
                Logging.logE("Failed to parse capabilitites for " + plugin.toString());
            } catch (Capabilities.PathError e) {
                Logging.logE("Bad API-meta data for " + plugin.toString());
            } catch (PackageManager.NameNotFoundException e) {
                Logging.logE("Failed to open capabilitites for " + plugin.toString());
            }
        }
    }

    /**
     * Drops both per-authority entries for each removed plugin. A missing entry is only logged, so
     * removing a plugin that never got a helper (for example one whose capabilities failed to
     * parse) is harmless.
     */
    private void removeUriHelpersForPlugins(List<Plugin> plugins) {
        for (Plugin plugin : plugins) {
            String authority = plugin.getAuthority();
            if (mUriHelpersForPlugins.containsKey(authority)) {
                mUriHelpersForPlugins.remove(authority);
            } else {
                Logging.logE("Failed to remove uri helper for " + plugin.toString());
            }

            if (mApiClassesForPlugins.containsKey(authority)) {
                mApiClassesForPlugins.remove(authority);
            } else {
                Logging.logE("Failed to remove api-classes helper for " + plugin.toString());
            }
        }
    }

    /**
     * Handles three kinds of request: plugin listings (plugins or plugins/<authority>), forwarded
     * queries (plugins/<authority>/<path...>) and implementor lookups (implementors/<path...>).
     * Anything that matches none of these returns null, and so does a timeout in isReady.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor result = null;
        if (!isReady()) {
            return result;
        }
        List<String> segments = uri.getPathSegments();
        int match = MATCHER.match(uri);
        switch (match) {
            case PLUGIN_ALL: {
                result = handleQuery(null, projection,
                        uri.getQueryParameter("apis_required"));
                break;
            }
            case PLUGIN_SINGLE: {
                // Segment 0 is "plugins" and segment 1 is the plugin authority, for example
                // plugins/com.example.p gives com.example.p.
                String pluginName = segments.get(1);
                result = handleQuery(pluginName, projection,
                        uri.getQueryParameter("apis_required"));
                break;
            }
            default: {
                Plugin plugin = pathPointsToPlugin(uri);
                if (plugin != null) {
                    UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
                    // The plugin's helper must accept this URI for the QUERY operation at the
                    // plugin's API version; without a helper or a match, the result stays null.
                    UriHelper.MatchInfo matchInfo = uriHelper == null ? null : uriHelper.match(uri,
                            Path.QUERY, plugin.getApiVersion());
                    if (matchInfo != null) {
                        Uri pluginUri = getUriForPlugin(uri, plugin, matchInfo.getPathEntry());
                        // A missing projection is replaced with the path's default projection only
                        // on the remote call; the ContentResolver branch passes on the caller's
                        // projection, selection, arguments and sort order unchanged.
                        String[] pluginProjection = projection;
                        if (pluginProjection == null) {
                            pluginProjection = matchInfo.getPathEntry().getDefaultProjection();
                        }
                        if (plugin.isRemote()) {
                            RemotePlugin remote = (RemotePlugin) plugin;
                            result = remote.query(pluginUri, pluginProjection);
                        } else {
                            result = getContext().getContentResolver().query(pluginUri, projection,
                                    selection, selectionArgs, sortOrder);
                        }
                        // The enabled state is re-read from the plugin manager the first time a
                        // plugin is queried, which keeps the enabled column of later listings
                        // current.
                        if (!plugin.hasQueried()) {
                            Logging.logI("Plugin enabled-state needs updating");
                            mPluginManager.requeryPluginEnabledState(getContext(), plugin);
                        }
                    }
                } else if (pathPointsToImplementors(uri)) {
                    // Walks the remaining segments down the tree under the "plugins" root entry,
                    // one level per segment. For example, implementors/a/b first finds the child
                    // named a, then a's child named b. Any segment without a matching child sets
                    // targetPath to null, and the query then returns null.
                    List<String> pathSegments = uri.getPathSegments();
                    List<String> paths = pathSegments.subList(1, pathSegments.size());
                    PathEntry targetPath = null;
                    List<PathEntry> pathEntries = null;
                    for (PathEntry pathEntry : mRootPaths) {
                        if ("plugins".equals(pathEntry.getName())) {
                            pathEntries = pathEntry.getChildPaths();
                            break;
                        }
                    }
                    if (pathEntries != null) {
                        pathLoop: for (String path : paths) {
                            for (PathEntry pathEntry : pathEntries) {
                                if (pathEntry.getName().equals(path)) {
                                    targetPath = pathEntry;
                                    pathEntries = pathEntry.getChildPaths();
                                    continue pathLoop;
                                }
                            }
                            targetPath = null;
                            break;
                        }
                        if (targetPath != null) {
                            // The first entry of UriHelper.ALL_OPERATIONS that the target path
                            // supports is the one tested against each plugin, and 0 means the path
                            // supports none of them, which leaves the result null.
                            int selectedOp = 0;
                            int[] operations = UriHelper.ALL_OPERATIONS;
                            for (int operation : operations) {
                                if (targetPath.isSupported(operation)) {
                                    selectedOp = operation;
                                    break;
                                }
                            }
                            if (selectedOp != 0) {
                                final MatrixCursor matrixCursor = new MatrixCursor(
                                        new String[] { "_id" });
                                String[] params = null;
                                // Optional comma list of required query params with spaces
                                // stripped, so params=" x, y" becomes ["x","y"]; a plugin
                                // qualifies only if its helper supports every listed param on the
                                // target path.
                                String ps = uri.getQueryParameter("params");
                                if (ps != null) {
                                    params = TextUtils.split(ps.replace(" ", ""), ",");
                                }
                                for (Plugin installedPlugin : mPluginManager.getPlugins()) {
                                    String authority = installedPlugin.getAuthority();
                                    // Plugins without a helper count as unsupported. The param
                                    // checks run only once the operation is supported, which is
                                    // why uriHelper is non-null inside that loop.
                                    UriHelper uriHelper = mUriHelpersForPlugins.get(authority);
                                    boolean supported = false;
                                    if (uriHelper != null) {
                                        supported = uriHelper.isOperationSupported(selectedOp,
                                                targetPath);
                                    }
                                    boolean allRequiredParams = true;
                                    if (supported && params != null && params.length > 0) {
                                        for (String param : params) {
                                            allRequiredParams = allRequiredParams
                                                    && uriHelper.isQueryParamSupported(targetPath,
                                                            param);
                                        }
                                    }
                                    if (supported && allRequiredParams) {
                                        // One row per qualifying plugin, with its authority in the
                                        // single _id column; if no plugin qualifies the cursor is
                                        // empty rather than null.
                                        matrixCursor.addRow(new Object[] { authority });
                                    }
                                }
                                result = matrixCursor;
                            }
                        }
                    } else {
                        Logging.logE("Should never happend - failed to find plugin path");
                    }
                }
                break;
            }
        }
        if (result == null) {
            Logging.logI("Query resulted in null cursor: " + uri);
        }
        return result;
    }

    /**
     * Answers only for forwarded paths of an enabled plugin whose helper has a match for the URI.
     * The type comes from the plugin's own provider, and because the path entry is null, no query
     * parameters are carried over.
     */
    @Override
    public String getType(Uri uri) {
        String result = null;
        if (!isReady()) {
            return result;
        }

        Plugin plugin = pathPointsToPlugin(uri);
        if (plugin != null && plugin.isEnabled()) {
            UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
            if (uriHelper != null && uriHelper.hasMatch(uri)) {
                Uri pluginUri = getUriForPlugin(uri, plugin, null);
                result = getContext().getContentResolver().getType(pluginUri);
            }
        }
        return result;
    }

    /**
     * Forwards an insert to an enabled plugin after its helper matches the URI for INSERT. The
     * returned row URI is then rewritten so that it points back through this provider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriToNewRow = null;
        if (!isReady()) {
            return uriToNewRow;
        }
        Plugin plugin = pathPointsToPlugin(uri);
        if (plugin != null && plugin.isEnabled()) {
            UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
            UriHelper.MatchInfo matchInfo = uriHelper == null ? null : uriHelper.match(uri, Path.INSERT,
                    plugin.getApiVersion());
            if (matchInfo != null) {
                Uri pluginUri = getUriForPlugin(uri, plugin, matchInfo.getPathEntry());
                if (plugin.isRemote()) {
                    RemotePlugin remote = (RemotePlugin) plugin;
                    uriToNewRow = remote.insert(pluginUri, values);
                } else {
                    uriToNewRow = getContext().getContentResolver().insert(pluginUri, values);
                }

                if (uriToNewRow != null
                        && uriToNewRow.getAuthority().equals(plugin.getAuthority())) {
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendEncodedPath(uriToNewRow.getLastPathSegment());
                    uriToNewRow = builder.build();

                }
            }
        }
        return uriToNewRow;
    }

    /**
     * Returns 0 when not ready, for an unknown or disabled plugin, or when the helper does not
     * match DELETE. Remote plugins get the rewritten URI and an empty ContentValues, so selection
     * and its arguments reach only the ContentResolver branch.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int nbrRowsDeleted = 0;
        if (!isReady()) {
            return nbrRowsDeleted;
        }
        Plugin plugin = pathPointsToPlugin(uri);
        if (plugin != null && plugin.isEnabled()) {
            UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
            UriHelper.MatchInfo matchInfo = uriHelper == null ? null : uriHelper.match(uri, Path.DELETE,
                    plugin.getApiVersion());
            if (matchInfo != null) {
                Uri pluginUri = getUriForPlugin(uri, plugin, matchInfo.getPathEntry());
                if (plugin.isRemote()) {
                    RemotePlugin remote = (RemotePlugin) plugin;
                    nbrRowsDeleted = remote.delete(pluginUri, new ContentValues());
                } else {
                    nbrRowsDeleted = getContext().getContentResolver().delete(pluginUri, selection,
                            selectionArgs);
                }
            }
        }
        return nbrRowsDeleted;
    }

    /**
     * Two paths through this method. plugins/<authority> with an "enabled" value updates that
     * plugin's meta_data and reports 1 row. A deeper path is forwarded as an UPDATE after the
     * helper matches, and neither branch checks plugin.isEnabled(), so an update can still reach a
     * plugin that is disabled.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int nbrRowsInserted = 0;
        if (!isReady()) {
            return nbrRowsInserted;
        }
        Plugin plugin;
        List<String> segments = uri.getPathSegments();
        int match = MATCHER.match(uri);

        switch (match) {
            case PLUGIN_SINGLE: {
                String pluginName = segments.get(1);
                plugin = mPluginManager.findPlugin(pluginName);
                if (plugin == null) {
                    return 0;
                }

                // Only the "enabled" key is copied onward, and every other value passed in is
                // ignored. The count of 1 is reported whether or not the plugin's own update
                // changed anything, and a request without the key updates nothing and returns 0.
                if (values.containsKey("enabled")) {
                    boolean enabled = values.getAsBoolean("enabled");
                    ContentValues vals = new ContentValues();
                    vals.put("enabled", enabled);
                    updateMetaData(plugin, vals);
                    nbrRowsInserted = 1;
                }
                break;
            }
            default: {
                plugin = pathPointsToPlugin(uri);
                if (plugin != null) {
                    UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
                    UriHelper.MatchInfo matchInfo = uriHelper == null ? null : uriHelper.match(uri,
                            Path.UPDATE, plugin.getApiVersion());
                    if (matchInfo != null) {
                        Uri pluginUri = getUriForPlugin(uri, plugin, matchInfo.getPathEntry());
                        nbrRowsInserted = pluginCallUpdate(plugin, pluginUri, values, selection,
                                selectionArgs);
                    }
                }
                break;
            }
        }
        return nbrRowsInserted;
    }

    /**
     * Sends an update to the plugin, remote or local, and returns the count it reports. Remote
     * plugins receive only the URI and values, so selection and selectionArgs are used only
     * through the ContentResolver.
     */
    private int pluginCallUpdate(Plugin plugin, Uri pluginUri, ContentValues values,
            String selection, String[] selectionArgs) {
        int nbrRowsInserted;
        if (plugin.isRemote()) {
            RemotePlugin remote = (RemotePlugin) plugin;
            nbrRowsInserted = remote.update(pluginUri, values);
        } else {
            nbrRowsInserted = getContext().getContentResolver().update(pluginUri, values, selection,
                    selectionArgs);
        }
        return nbrRowsInserted;
    }

    private void updateMetaData(Plugin plugin, ContentValues values) {
        UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
        if (uriHelper != null) {
            UriHelper.MatchInfo matchInfo = uriHelper.match(META_DATA_URI, Path.UPDATE,
                    plugin.getApiVersion());
            if (matchInfo != null) {
                Uri pluginUri = getUriForPlugin(META_DATA_URI, plugin, matchInfo.getPathEntry());
                getContext().getContentResolver().update(pluginUri, values, null, null);
            }
        } else {
            Logging.logW(MessageFormat.format("Unable to update meta_data for plugin {0}",
                    plugin.getAuthority()));
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = null;
        if (!isReady()) {
            return afd;
        }
        List<String> segments = uri.getPathSegments();
        int match = MATCHER.match(uri);
        switch (match) {
            case PLUGIN_SINGLE: {
                String pluginName = segments.get(1);
                // Only read mode serves an icon here; any other mode on plugins/<authority> leaves
                // afd null and falls through to super.openAssetFile.
                if (mode.equals("r")) {
                    Plugin plugin = mPluginManager.findPlugin(pluginName);
                    if (plugin == null || plugin.getProvider() == null) {
                        throw new FileNotFoundException("Plugin not found: " + uri.toString());
                    } else {
                        // Figure out dimension
                        int iconResId = plugin.getIconResId();
                        String dimen = uri.getQueryParameter("plugin_icon_dimen_key");
                        // Query parameter plugin_icon_dimen_key selects a large or medium variant.
                        // A variant id of -1 means the plugin has none, so the default icon id is
                        // kept, and any other or missing value also keeps it.
                        if ("plugin_icon_dimen_large".equals(dimen)) {
                            int largeIconResId = plugin.getIconLargeResId();
                            if (largeIconResId != -1) {
                                iconResId = largeIconResId;
                            }
                        } else if ("plugin_icon_dimen_medium".equals(dimen)) {
                            int mediumIconResId = plugin.getIconMediumResId();
                            if (mediumIconResId != -1) {
                                iconResId = mediumIconResId;
                            }
                        }

                        Uri iconUri = new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(plugin.getProvider().getPackageName())
                                .appendPath(Integer.toString(iconResId)).build();
                        try {
                            afd = getContext().getContentResolver().openAssetFileDescriptor(iconUri,
                                    "r");
                        } catch (FileNotFoundException e) {
                            // When the plugin's icon cannot be opened, the platform's default app
                            // icon is opened instead. A FileNotFoundException from this fallback
                            // propagates to the caller.
                            Uri defaultIconUri = new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(mCoreAuthority)
                                .appendPath(Integer.toString(android.R.drawable.sym_def_app_icon))
                                .build();
                            afd = getContext().getContentResolver().openAssetFileDescriptor(
                                    defaultIconUri, "r");
                        }
                    }
                }
                break;
            }
            default: {
                Plugin plugin = pathPointsToPlugin(uri);
                if (plugin != null) {
                    UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
                    int operation;
                    // Only the exact mode "r" counts as a read, so modes such as "rw" or "w" are
                    // checked against OPEN_FILE_WRITE.
                    if ("r".equals(mode)) {
                        operation = Path.OPEN_FILE_READ;
                    } else {
                        operation = Path.OPEN_FILE_WRITE;
                    }
                    UriHelper.MatchInfo matchInfo = uriHelper == null ? null : uriHelper.match(uri, operation,
                            plugin.getApiVersion());
                    if (matchInfo != null) {
                        Uri pluginUri = getUriForPlugin(uri, plugin, matchInfo.getPathEntry());
                        afd = getContext().getContentResolver().openAssetFileDescriptor(pluginUri,
                                mode);
                    }
                }
                break;
            }
        }
        // Every unmatched case ends here, including not-ready; the base ContentProvider
        // implementation then applies, whose default openFile throws FileNotFoundException.
        if (afd == null) {
            afd = super.openAssetFile(uri, mode);
        }
        return afd;
    }

    /**
     * The method string is used as a path and appended as text to the root URI, so it must carry
     * the plugins/<authority>/... segments for pathPointsToPlugin to find a plugin. After a CALL
     * match, the rewritten plugin URI's path becomes the method name passed on to the plugin,
     * while arg and extras are forwarded unchanged.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!isReady()) {
            return super.call(method, arg, extras);
        }
        Uri uri = Uri.parse(SocialEngineUriApi.getRootUri(mCoreAuthority).toString() + method);
        Plugin plugin = pathPointsToPlugin(uri);
        if (plugin != null) {
            UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
            UriHelper.MatchInfo matchInfo = uriHelper == null ? null : uriHelper
                    .match(uri, Path.CALL, plugin.getApiVersion());
            if (matchInfo != null) {
                Uri pluginUri = getUriForPlugin(uri, plugin, matchInfo.getPathEntry());
                return getContext().getContentResolver().call(pluginUri, pluginUri.getPath(), arg,
                        extras);
            }
        }
        return super.call(method, arg, extras);
    }

    /**
     * Waits up to INIT_TIMEOUT seconds (10) for the load runnable to release the latch and returns
     * true immediately once it has. A timeout or an interrupt gives false, so callers return their
     * empty result.
     */
    private boolean isReady() {
        boolean ready = false;
        try {
            ready = mReadyLatch.await(INIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Leave ready as false
        }
        return ready;
    }

    /**
     * Needs at least three segments with "plugins" first, so plugins/<authority> alone is left to
     * the UriMatcher branches; the plugin is looked up by segment 1, and null is returned if the
     * manager does not know it.
     */
    private Plugin pathPointsToPlugin(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        Plugin plugin;
        if (pathSegments.size() > 2 && "plugins".equals(pathSegments.get(0))) {
            String authority = pathSegments.get(1);
            plugin = mPluginManager.findPlugin(authority);
        } else {
            plugin = null;
        }
        return plugin;
    }

    /**
     * Needs "implementors" plus at least one more segment; a bare implementors path is not treated
     * as a lookup.
     */
    private boolean pathPointsToImplementors(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.size() > 1 && "implementors".equals(pathSegments.get(0));
    }

    private Uri getUriForPlugin(Uri uri, Plugin plugin, PathEntry pathEntry) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.authority(plugin.getAuthority());
        List<String> pathSegments = uri.getPathSegments();
        for (int i = 2; i < pathSegments.size(); i++) {
            builder.appendPath(pathSegments.get(i));
        }
        if (pathEntry != null) {
            for (QueryParamEntry param : pathEntry.getQueryParams()) {
                String name = param.getName();
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    /**
     * Builds the plugin listing cursor with one row per plugin, where a null projection means _id,
     * name and enabled. An unknown single authority returns null, with the cursor closed first.
     */
    private Cursor handleQuery(String authority, String[] projection, String apisReqParam) {
        if (projection == null) {
            projection = new String[] {
                    "_id", "name", "enabled"
            };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Plugin> plugins = new ArrayList<Plugin>();
        if (authority != null) {
            Plugin p = mPluginManager.findPlugin(authority);
            if (p == null) {
                cursor.close();
                return null;
            }
            plugins.add(p);
        } else {
            plugins.addAll(mPluginManager.getPlugins());
        }

        // Checking if any required api is specified
        // If we can't create a class instance from name. We shall inform and do nothing about it.
        List<Class<?>> reqApis = new ArrayList<Class<?>>();

        if (apisReqParam != null) {
            // apis_required is a comma list of fully qualified class names, each trimmed and
            // loaded with Class.forName. Names that fail to load are logged and left out, so if
            // none load the list is empty and no plugin is filtered.
            String[] reqApiNames = apisReqParam.split(",");
            for (String reqApiName : reqApiNames) {
                try {
                    Class<?> reqApi = Class.forName(reqApiName.trim());
                    reqApis.add(reqApi);
                } catch (ClassNotFoundException e) {
                    Logging.logW("The required API does not exists: " + reqApiName);
                }
            }
        }

        // Iterate plugins and add a row for each matching one
        Logging.logI("Querying for plugins (api: " + apisReqParam + ")");
        for (Plugin plugin : plugins) {
            // Skip plugin if it does not support all required apis
            if (apisReqParam != null && !reqApis.isEmpty()) {
                List<Class<?>> implementedApis = mApiClassesForPlugins.get(plugin.getAuthority());

                // A plugin is skipped only when its API list is known and lacks some required
                // class; plugins with no recorded list, for example after a capabilities parse
                // failure, are still listed.
                if (implementedApis != null && !implementedApis.containsAll(reqApis)) {
                    continue;
                }
            }

            if (!plugin.hasQueried()) {
                mPluginManager.requeryPluginEnabledState(getContext(), plugin);
            }
            List<Object> values = new ArrayList<Object>();
            // Columns map as follows: _id gives the authority, name the plugin name, enabled 1 or
            // 0, and any other requested column gets null, so column order always follows the
            // projection.
            for (String column : projection) {
                if (column.equals("_id")) {
                    values.add(plugin.getAuthority());
                } else if (column.equals("name")) {
                    values.add(plugin.getName());
                } else if (column.equals("enabled")) {
                    values.add(plugin.isEnabled() ? 1 : 0);
                } else {
                    values.add(null);
                }
            }
            cursor.addRow(values.toArray());
            Logging.logI("  - " + plugin.getAuthority());
        }
        return cursor;
    }
}
