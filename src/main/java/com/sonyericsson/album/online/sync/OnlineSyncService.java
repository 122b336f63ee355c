/*
 * Synchronizes one social-engine plugin's albums and media into the album database on the
 * IntentService worker thread. onStartCommand posts a "syncing" status as soon as a SYNCHRONIZE
 * request arrives. onHandleIntent then runs the sync only if device-wide auto-sync is on or the
 * request forces it: it builds an ImplementorsSet of capability sets, runs
 * synchronizeSocialEnginePlugin, posts "done" and prunes database plugins the engine no longer
 * lists. synchronizeSocialEnginePlugin upserts the plugin row and walks my-tags, new-from-friends,
 * library, standard albums and shared-by-friends in that order. Those sections share one
 * ContentValues of outgoing ETags and one AlbumSyncData, and the ETags are written back to the
 * plugin row at the end.
 */
package com.sonyericsson.album.online.sync;

import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_LIBRARY;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_MY_TAGS;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_NEW_FROM_FRIENDS;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_SHARED_BY_FRIENDS;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_STANDARD;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.online.socialengine.provider.ConstraintException;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.util.MediaType;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link IntentService} for synchronizing all online services with album database.
 */
public final class OnlineSyncService extends IntentService {

    /**
     * Columns requested from the account-details URI; getAccountDetails reads only user_id from
     * them.
     */
    private static final String[] PROJECTION_SOCIAL_ENGINE_ACCOUNT_DETAILS = new String[] {
            "first_name",
            "last_name",
            "thumbnail_image",
            "user_id",
            "used_space",
            "max_space"
    };

    /**
     * Columns for the plugin row read by synchronizeSocialEnginePlugin; "enabled" counts as on
     * only when it equals 1.
     */
    private static final String[] PROJECTION_SOCIAL_ENGINE_PLUGIN_DETAILS = new String[] {
            BaseColumns._ID,
            "name",
            "enabled"
    };
    /**
     * Only the id is read when listing the engine's plugins in deleteRemovedSocialEnginePlugins.
     */
    private static final String[] PROJECTION_SOCIAL_ENGINE_PLUGIN_IDS = new String[] {
            BaseColumns._ID,
    };
    /**
     * Projection that fetchSpecialAlbum hands to SyncHelper.fetchMedia when the media type is
     * IMAGE.
     */
    private static final String[] PROJ_SOCIAL_ENGINE_FOREIGN_PHOTOS = new String[] {
            "_id",
            "title",
            "image_url",
            "thumb_url",
            "width",
            "height",
            "mime_type",
            "date_created",
            "date_updated",
            "rotation",
            "owner_name",
            "owner_thumb",
    };
    /**
     * Projection for every non-image fetch: the photo columns plus content_url.
     */
    private static final String[] PROJ_SOCIAL_ENGINE_FOREIGN_VIDEOS = new String[] {
            "_id",
            "title",
            "image_url",
            "thumb_url",
            "width",
            "height",
            "mime_type",
            "date_created",
            "date_updated",
            "rotation",
            "owner_name",
            "owner_thumb",
            "content_url",
    };
    /**
     * Each row of an implementor query carries the id of one plugin that supports that capability;
     * only that id is read.
     */
    private static final String[] PROJ_SOCIAL_ENGINE_IMPLEMENTORS = new String[] {
        BaseColumns._ID,
    };
    /**
     * Queries the album database's plugins; getPlugins reads online_id, and those values are
     * compared with the engine's _id values.
     */
    private static final String[] PROJ_DB_PLUGINS_IDS = new String[] {
        BaseColumns._ID,
        "online_id",
    };

    /**
     * Created in onCreate so that notifySynching can post status changes to the thread that
     * created the service, not the worker thread that runs onHandleIntent.
     */
    private Handler mHandler;

    /**
     * Construct an instance.
     */
    public OnlineSyncService() {
        // The name passed to IntentService is used for its worker thread.
        super(OnlineSyncService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A no-argument Handler binds to the looper of the calling thread, which is the thread
        // running onCreate.
        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check keeps a null intent from throwing here; super.onStartCommand still
        // receives it unchanged.
        String action = intent != null ? intent.getAction() : null;
        // Report the sync as ongoing as soon as the request arrives
        if ("com.sonyericsson.album.online.sync.SYNCHRONIZE".equals(action)) {
            String pluginId = intent.getStringExtra("sync_plugins_id");
            // The status is posted before the intent is queued, so it shows while the request
            // waits behind earlier ones. onHandleIntent always posts the matching false for the
            // same plugin id.
            notifySynching(pluginId, true);
        }
        // super queues the intent, and onHandleIntent later handles it on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lowers the worker thread's priority so a long sync yields CPU to other threads.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        final String action = intent.getAction();
        final Uri pluginUri = intent.getParcelableExtra("sync_plugins_uri");
        // An unusable request posts done=false before throwing, so a "syncing" state set in
        // onStartCommand does not stay on. The false is sent even when the action differs and no
        // true was posted.
        if (!"com.sonyericsson.album.online.sync.SYNCHRONIZE".equals(action) || pluginUri == null) {
            notifySynching(intent.getStringExtra("sync_plugins_id"), false /* done */);
            throw new IllegalArgumentException("Cannot handle intent action: " + action + " and/or"
                    + " pluginUri is null.");
        }
        final String pluginId = intent.getStringExtra("sync_plugins_id");
        // Forcing bypasses the device-wide auto-sync switch checked on the next line.
        final boolean doForce = intent.getBooleanExtra("force_online_sync", false);
        // ContentResolver.getMasterSyncAutomatically reports the global auto-sync setting for all
        // accounts.
        final boolean isAutomaticSync = ContentResolver.getMasterSyncAutomatically();
        if (isAutomaticSync || doForce) {
            ContentResolver cr = getContentResolver();
            // All implementor sets are queried once, up front, before any syncing starts.
            ImplementorsSet is = new ImplementorsSet(cr);
            synchronizeSocialEnginePlugin(cr, getResources(), pluginUri, is);
            // Done is reported before the cleanup of removed plugins, so the status stops showing
            // progress while those deletions may still run.
            notifySynching(pluginId, false /* done */);
            // This cleanup runs after every synced request, whichever plugin the request named.
            deleteRemovedSocialEnginePlugins(cr);
            Logger.d("Online services synchronization complete");
        } else {
            // With auto-sync off and no force flag, nothing is queried or written, but the pending
            // status is still cleared.
            Logger.i("Online services sync is not started since automatic sync is disabled");
            notifySynching(pluginId, false /* done */);
        }
    }

    /**
     * Posting through mHandler delivers every SyncStatus notification on the handler's thread, in
     * the order the calls were made. pluginId may be null, for example from a request without the
     * extra.
     */
    private void notifySynching(final String pluginId, final boolean isSyncing) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                SyncStatus.INSTANCE.notifySyncStatus(pluginId, isSyncing);
            }
        });
    }

    /**
     * Reads the first row of the plugin URI. An enabled plugin with an id is synced only when it
     * has a name, supports albums and supports photos or videos; otherwise it is silently skipped.
     * A disabled plugin with an id has its data removed through SyncHelper.deletePlugin.
     */
    private static void synchronizeSocialEnginePlugin(ContentResolver cr,
            Resources resources,
            Uri uri,
            ImplementorsSet is) {
        // This single timestamp, in epoch milliseconds, is passed to every section and written
        // into the plugin row, so all rows touched in this pass share it.
        long syncTime = new Date().getTime();
        Cursor cursorPlugin = cr.query(uri, PROJECTION_SOCIAL_ENGINE_PLUGIN_DETAILS, null, null,
                null);
        if (cursorPlugin != null) {
            try {
                int idIx = cursorPlugin.getColumnIndex(BaseColumns._ID);
                int nameIx = cursorPlugin.getColumnIndex("name");
                int enabledIx = cursorPlugin.getColumnIndex("enabled");
                // Only the first row is used. With an empty cursor nothing is synced or deleted,
                // and the duration log is skipped.
                if (cursorPlugin.moveToFirst()) {
                    // Any stored value other than 1 sends the plugin to the disabled branch below.
                    boolean enabled = (cursorPlugin.getInt(enabledIx) == 1);
                    String pluginId = cursorPlugin.getString(idIx);
                    if (enabled && pluginId != null) {
                        SocialEngineUriBuilder uriBuilder = new SocialEngineUriBuilder(pluginId);
                        String name = cursorPlugin.getString(nameIx);
                        Logger.d(MessageFormat.format("Syncing {0} at time={1}", name, syncTime));
                        // Each flag is whether this plugin's id appears in the matching set that
                        // the ImplementorsSet constructor queried.
                        boolean implementsAlbums = is.mAlbumImplementors.contains(pluginId);
                        boolean implementsPhotos = is.mPhotosImplementors.contains(pluginId);
                        boolean implementsVideos = is.mVideosImplementors.contains(pluginId);
                        boolean implementsComments = is.mCommentsImplementors.contains(pluginId);
                        boolean implementsLikes = is.mLikesImplementors.contains(pluginId);
                        boolean implementsMePhotos = is.mMePhotosImplementors.contains(pluginId);
                        boolean implementsMeVideos = is.mMeVideosImplementors.contains(pluginId);
                        boolean implementsContactsSharedPhotos
                                = is.mContactsSharedPhotosImplementors.contains(pluginId);
                        boolean implementsContactsSharedAlbums
                                = is.mContactsSharedAlbumImplementors.contains(pluginId);
                        boolean implementsContactsSharedVideos
                                = is.mContactsSharedVideosImplementors.contains(pluginId);
                        boolean implementsContactsRecentPhotos
                                = is.mContactsRecentPhotosImplementors.contains(pluginId);
                        boolean implementsContactsRecentVideos
                                = is.mContactsRecentVideosImplementors.contains(pluginId);
                        boolean implementsLibraryPhotos
                                = is.mLibraryPhotosImplementors.contains(pluginId);
                        boolean implementsLibraryVideos
                                = is.mLibraryVideosImplementors.contains(pluginId);
                        boolean implementsAccountDetails
                                = is.mAccountDetailsImplementors.contains(pluginId);

                        // If the name is missing, or albums or both media types are unsupported,
                        // nothing is written and nothing is deleted for this plugin.
                        if (name != null && implementsAlbums
                                && (implementsPhotos || implementsVideos)) {
                            PluginSyncData plugin = new PluginSyncData();
                            // The account data is null when the details query returns a null or
                            // empty cursor, and it is passed on as is.
                            AccountSyncData accountSyncData
                                    = getAccountDetails(cr, uriBuilder.getAccountDetails());
                            plugin.initialize(pluginId, name, implementsComments, implementsLikes,
                                    false, false, implementsAccountDetails, accountSyncData);
                            // Loading from the database has to come before the getETag*In calls in
                            // the log below and before the upsert, because the incoming ETags are
                            // the values stored by the previous pass.
                            plugin.loadFromDatabase(cr);
                            Logger.d(MessageFormat.format("ETags from DB: albums={0},"
                                            + " contactsSharedAlbums={1}, mePhotos={2}, meVideos={3},"
                                            + " recentPhotos={4}, recentVideos={5}, libraryPhotos={6},"
                                            + " libraryVideos={7}",
                                    plugin.getETagAlbumsIn(),
                                    plugin.getETagContactsSharedAlbumsIn(),
                                    plugin.getETagMePhotosIn(),
                                    plugin.getETagMeVideosIn(),
                                    plugin.getETagContactsRecentPhotosIn(),
                                    plugin.getETagContactsRecentVideosIn(),
                                    plugin.getETagLibraryPhotosIn(),
                                    plugin.getETagLibraryVideosIn()));
                            try {
                                // Writes the plugin row through the notification-suppressing URI.
                                // plugin.mDatabaseId is read by every section below and by the
                                // final update.
                                SyncHelper.updateOrInsert(cr, Plugins.URI,
                                        Plugins.URI_SUPPRESS_NOTIFY, plugin, syncTime);
                                // Collects each section's new ETag. A section whose fetch fails
                                // leaves its key out, so the stored ETag is kept and the next pass
                                // asks from the old one.
                                ContentValues eTagOutValues = new ContentValues();
                                // One AlbumSyncData instance is reused. Each special-album method
                                // calls initialize first, so it starts from that method's album
                                // type and title.
                                AlbumSyncData album = new AlbumSyncData();
                                synchronizeMeContent(cr,
                                        resources,
                                        syncTime,
                                        uriBuilder,
                                        plugin,
                                        eTagOutValues,
                                        album,
                                        implementsMePhotos,
                                        implementsMeVideos);
                                synchronizeContactsRecentContent(cr,
                                        resources,
                                        syncTime,
                                        uriBuilder,
                                        plugin,
                                        eTagOutValues,
                                        album,
                                        implementsContactsRecentPhotos,
                                        implementsContactsRecentVideos);
                                synchronizeLibrary(cr,
                                        resources,
                                        syncTime,
                                        uriBuilder,
                                        plugin,
                                        eTagOutValues,
                                        album,
                                        implementsLibraryPhotos,
                                        implementsLibraryVideos);
                                // Standard albums are synced after the three special albums and
                                // before shared-by-friends albums.
                                synchronizeAlbums(cr, syncTime, uriBuilder, implementsPhotos,
                                        implementsVideos, plugin, eTagOutValues);
                                synchronizeContactsSharedAlbumsContent(cr,
                                        resources,
                                        syncTime,
                                        uriBuilder,
                                        plugin,
                                        eTagOutValues,
                                        album,
                                        implementsContactsSharedAlbums,
                                        implementsContactsSharedPhotos,
                                        implementsContactsSharedVideos);
                                // The sync time goes into the same update as the ETags, so a pass
                                // that ends in ConstraintException writes neither.
                                eTagOutValues.put("sync_time", syncTime);
                                cr.update(
                                        ContentUris.withAppendedId(Plugins.URI_SUPPRESS_NOTIFY,
                                                plugin.mDatabaseId),
                                        eTagOutValues,
                                        null,
                                        null);
                            } catch (ConstraintException ce) {
                                // A ConstraintException skips the remaining sections and the ETag
                                // update. The plugin row written by updateOrInsert stays, and the
                                // next pass starts from the previous ETags.
                                Logger.d("Social engine caught a ConstraintException: "
                                        + ce.getMessage());
                            }
                        }
                    } else {
                        // Reached when the plugin is disabled or its id is missing.
                        if (pluginId != null) {
                            Logger.d(pluginId + " is no longer enabled and all albums will be"
                                    + " deleted from database");
                            // SyncHelper.deletePlugin removes the disabled plugin's data, as the
                            // log line above says.
                            SyncHelper.deletePlugin(cr, pluginId);
                        } else {
                            Logger.d("Plugin id missing.");
                        }
                    }
                    // Integer division truncates to whole seconds; for example, a 2999 ms sync
                    // logs 2.
                    long syncDuration = (new Date().getTime() - syncTime) / 1000;
                    Logger.d("Sync ended at " + syncTime + " took " + syncDuration + " sec");
                }
            } finally {
                // The finally block releases the cursor even when a runtime exception escapes the
                // sync.
                cursorPlugin.close();
            }
        } else {
            // A null cursor ends the pass without syncing or deleting anything.
            Logger.d("Social engine returned null for " + uri);
        }
    }

    /**
     * Syncs the standard albums by marking them stale, fetching through
     * SyncHelper.synchronizeAlbums, and then either keeping or pruning them depending on the
     * result and the ETags.
     */
    private static void synchronizeAlbums(ContentResolver cr,
            long syncTime,
            SocialEngineUriBuilder uriBuilder,
            boolean implementsPhotos,
            boolean implementsVideos,
            PluginSyncData plugin,
            ContentValues eTagOutValues) throws ConstraintException {
        Logger.d("Syncing regular albums");
        // Stamps every standard album of this plugin with time 0 before the fetch, which marks
        // them all stale.
        SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId, ALBUM_TYPE_STANDARD, null, 0L);
        boolean fetchedAlbumsSuccessfully = true;
        String eTagAlbumsIn = plugin.getETagAlbumsIn();
        String eTagAlbumsOut = null;
        try {
            eTagAlbumsOut = SyncHelper.synchronizeAlbums(cr, plugin, false, implementsPhotos,
                    implementsVideos, ALBUM_TYPE_STANDARD, eTagAlbumsIn, syncTime, uriBuilder);
            // The new ETag is stored only when the fetch returns normally; a SyncException leaves
            // the key absent.
            eTagOutValues.put("albums_etag", eTagAlbumsOut);
        } catch (SyncException e) {
            fetchedAlbumsSuccessfully = false;
        }
        // The albums are kept, re-stamped with syncTime, when the fetch failed or the ETag did not
        // change. Otherwise those still carrying the default time are deleted. For example, in "a"
        // and out "a" keeps them all. A first sync with in null always takes the delete branch,
        // even if out is null.
        if (!fetchedAlbumsSuccessfully || (eTagAlbumsIn != null && eTagAlbumsIn.equals
                (eTagAlbumsOut))) {
            SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId, ALBUM_TYPE_STANDARD, null,
                    syncTime);
        } else {
            SyncHelper.deleteAlbumsWithDefaultSyncTime(cr, plugin.mDatabaseId, ALBUM_TYPE_STANDARD, null);
        }
    }

    /**
     * Syncs the library album's photos and videos, each only when supported. Each media type
     * stores its out-ETag only when its fetch succeeds, and the album is re-stamped with syncTime
     * at the end.
     */
    private static void synchronizeLibrary(ContentResolver cr, Resources resources,
            long syncTime, SocialEngineUriBuilder uriBuilder, PluginSyncData plugin,
            ContentValues eTagOutValues, AlbumSyncData album, boolean implementsLibraryPhotos,
            boolean implementsLibraryVideos) throws ConstraintException {
        // Resets the shared album object to the library type, with the title taken from the string
        // resource.
        album.initialize(plugin, ALBUM_TYPE_LIBRARY, resources,
                R.string.album_header_playmemories_library_txt);
        if (implementsLibraryPhotos) {
            // fetchSpecialAlbum reads this ETag back from album.getETagsIn() to build the request
            // URI.
            album.setETagsIn(MediaType.IMAGE, plugin.getETagLibraryPhotosIn());
            boolean fetchedLibraryPhotosSuccessfully = fetchSpecialAlbum(cr, album, syncTime,
                    MediaType.IMAGE, uriBuilder);
            // The out-ETag is read even after a failed fetch, but it is stored only on success.
            String eTagLibraryPhotosOut = album.getETagsOut().get(MediaType.IMAGE);
            if (fetchedLibraryPhotosSuccessfully) {
                eTagOutValues.put("library_photos_etag", eTagLibraryPhotosOut);
            }
        }
        if (implementsLibraryVideos) {
            album.setETagsIn(MediaType.VIDEO, plugin.getETagLibraryVideosIn());
            boolean fetchedLibraryVideosSuccessfully = fetchSpecialAlbum(cr, album, syncTime,
                    MediaType.VIDEO, uriBuilder);
            String eTagLibraryVideosOut = album.getETagsOut().get(MediaType.VIDEO);
            if (fetchedLibraryVideosSuccessfully) {
                eTagOutValues.put("library_videos_etag", eTagLibraryVideosOut);
            }
        }
        // Runs even when neither media type is implemented, stamping the album that
        // album.mOnlineId identifies with this pass's time.
        SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId, ALBUM_TYPE_LIBRARY, album.mOnlineId,
                syncTime);
    }

    /**
     * Same flow as synchronizeLibrary, applied to the new-from-friends album and the
     * contacts-recent ETags.
     */
    private static void synchronizeContactsRecentContent(ContentResolver cr,
            Resources resources,
            long syncTime,
            SocialEngineUriBuilder uriBuilder,
            PluginSyncData plugin,
            ContentValues eTagOutValues,
            AlbumSyncData album,
            boolean implementsContactsRecentPhotos,
            boolean implementsContactsRecentVideos) throws ConstraintException {
        // Re-initializing discards whatever state the my-tags section left in the shared album
        // object.
        album.initialize(plugin, ALBUM_TYPE_NEW_FROM_FRIENDS, resources,
                R.string.album_fbi_folder_new_from_friends_txt);
        if (implementsContactsRecentPhotos) {
            album.setETagsIn(MediaType.IMAGE, plugin.getETagContactsRecentPhotosIn());
            boolean fetchedContactsRecentPhotosSuccessfully = fetchSpecialAlbum(cr, album, syncTime,
                    MediaType.IMAGE, uriBuilder);
            String eTagContactsRecentPhotosOut = album.getETagsOut().get(MediaType.IMAGE);
            if (fetchedContactsRecentPhotosSuccessfully) {
                eTagOutValues.put("contacts_recent_photos_etag",
                        eTagContactsRecentPhotosOut);
            }
        }
        if (implementsContactsRecentVideos) {
            album.setETagsIn(MediaType.VIDEO, plugin.getETagContactsRecentVideosIn());
            boolean fetchedContactsRecentVideosSuccessfully = fetchSpecialAlbum(cr, album, syncTime,
                    MediaType.VIDEO, uriBuilder);
            String eTagContactsRecentVideosOut = album.getETagsOut().get(MediaType.VIDEO);
            if (fetchedContactsRecentVideosSuccessfully) {
                eTagOutValues.put("contacts_recent_videos_etag",
                        eTagContactsRecentVideosOut);
            }
        }
        // Re-stamps the new-from-friends album with syncTime whether or not either fetch
        // succeeded.
        SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId, ALBUM_TYPE_NEW_FROM_FRIENDS,
                album.mOnlineId, syncTime);
    }

    /**
     * Same flow as synchronizeLibrary, applied to the my-tags album and the me-photo and me-video
     * ETags. It runs first, so it initializes the shared album object for the pass.
     */
    private static void synchronizeMeContent(ContentResolver cr,
            Resources resources,
            long syncTime,
            SocialEngineUriBuilder uriBuilder,
            PluginSyncData plugin,
            ContentValues eTagOutValues,
            AlbumSyncData album,
            boolean implementsMePhotos,
            boolean implementsMeVideos) throws ConstraintException {
        album.initialize(plugin, ALBUM_TYPE_MY_TAGS, resources,
                R.string.album_online_my_tagged_albums_txt);
        if (implementsMePhotos) {
            album.setETagsIn(MediaType.IMAGE, plugin.getETagMePhotosIn());
            boolean fetchedMePhotosSuccessfully = fetchSpecialAlbum(cr, album, syncTime,
                    MediaType.IMAGE, uriBuilder);
            String eTagMePhotosOut = album.getETagsOut().get(MediaType.IMAGE);
            if (fetchedMePhotosSuccessfully) {
                eTagOutValues.put("me_photos_etag", eTagMePhotosOut);
            }
        }
        if (implementsMeVideos) {
            album.setETagsIn(MediaType.VIDEO, plugin.getETagMeVideosIn());
            boolean fetchedMeVideosSuccessfully = fetchSpecialAlbum(cr, album, syncTime,
                    MediaType.VIDEO, uriBuilder);
            String eTagMeVideosOut = album.getETagsOut().get(MediaType.VIDEO);
            if (fetchedMeVideosSuccessfully) {
                eTagOutValues.put("me_videos_etag", eTagMeVideosOut);
            }
        }
        // Re-stamps the my-tags album with syncTime whether or not either fetch succeeded.
        SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId, ALBUM_TYPE_MY_TAGS, album.mOnlineId,
                syncTime);
    }

    /**
     * Same mark, fetch and prune flow as synchronizeAlbums, applied to shared-by-friends albums.
     * The photo and video flags passed to SyncHelper are the contacts-shared ones, not the
     * plugin's general media support.
     */
    private static void synchronizeContactsSharedAlbumsContent(ContentResolver cr,
            Resources resources,
            long syncTime,
            SocialEngineUriBuilder uriBuilder,
            PluginSyncData plugin,
            ContentValues eTagOutValues,
            AlbumSyncData album,
            boolean implementsContactsSharedAlbums,
            boolean implementsContactsSharedPhotos,
            boolean implementsContactsSharedVideos) throws ConstraintException {
        // The whole section, including the stale marking, is skipped when the plugin does not
        // implement contacts-shared albums.
        if (implementsContactsSharedAlbums) {
            Logger.d("Syncing contacts shared albums");
            // Marks every shared-by-friends album stale with time 0 before fetching.
            SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId, ALBUM_TYPE_SHARED_BY_FRIENDS,
                    null, 0L);
            boolean fetchedContactsSharedAlbumsSuccessfully = true;
            String eTagContactsSharedAlbumsIn = plugin.getETagContactsSharedAlbumsIn();
            String eTagContactsSharedAlbumsOut = null;
            try {
                eTagContactsSharedAlbumsOut = SyncHelper.synchronizeAlbums(cr, plugin, false,
                        implementsContactsSharedPhotos, implementsContactsSharedVideos,
                        ALBUM_TYPE_SHARED_BY_FRIENDS, eTagContactsSharedAlbumsIn, syncTime,
                        uriBuilder);
                eTagOutValues.put("contacts_shared_albums_etag", eTagContactsSharedAlbumsOut);
            } catch (SyncException e) {
                fetchedContactsSharedAlbumsSuccessfully = false;
            }
            // Uses the same keep-or-prune rule as synchronizeAlbums: a failure or an unchanged
            // ETag keeps the albums, and any other result deletes those left at the default time.
            if (!fetchedContactsSharedAlbumsSuccessfully || (eTagContactsSharedAlbumsIn != null
                    && eTagContactsSharedAlbumsIn.equals(eTagContactsSharedAlbumsOut))) {
                SyncHelper.updateAlbumsWithTimeStamp(cr, plugin.mDatabaseId,
                        ALBUM_TYPE_SHARED_BY_FRIENDS, null, syncTime);
            } else {
                SyncHelper.deleteAlbumsWithDefaultSyncTime(cr, plugin.mDatabaseId,
                        ALBUM_TYPE_SHARED_BY_FRIENDS, null);
            }
        }
    }

    /**
     * Deletes each plugin known to the album database whose online_id is missing from the engine's
     * plugin list. If the engine query returns a null cursor, that list is empty, so every
     * database plugin is deleted.
     */
    private static void deleteRemovedSocialEnginePlugins(ContentResolver cr) {
        Set<String> albumPlugins = getPlugins(cr, Plugins.URI, PROJ_DB_PLUGINS_IDS,
                "online_id");
        Set<String> enginePlugins = getPlugins(cr, SocialEngineUriBuilder.getPluginsUri(),
                PROJECTION_SOCIAL_ENGINE_PLUGIN_IDS, BaseColumns._ID);
        for (String onlineId : albumPlugins) {
            if (!enginePlugins.contains(onlineId)) {
                SyncHelper.deletePlugin(cr, onlineId);
            }
        }
    }

    /**
     * Queries the given plugin uri and returns a {@link Set} containing plugin ids
     * connected to the uri.
     *
     * @param cr {@link ContentResolver}
     * @param uri plugin {@link Uri}
     * @param projection String[] with columns
     * @param columnName column name
     * @return Set<String> containing plugin ids
     */
    private static Set<String> getPlugins(ContentResolver cr, Uri uri, String[] projection,
            String columnName) {
        Cursor cursor = cr.query(uri, projection, null, null, null);
        // The set drops duplicate ids, and a null id read from a row is stored like any other
        // value.
        Set<String> plugins = new HashSet<>();
        if (cursor != null) {
            try {
                // A missing column throws here, and the finally block still closes the cursor.
                int ixPluginId = cursor.getColumnIndexOrThrow(columnName);
                while (cursor.moveToNext()) {
                    String id = cursor.getString(ixPluginId);
                    plugins.add(id);
                }
            } finally {
                cursor.close();
            }
        }
        return plugins;
    }

    /**
     * Fetches a special album.
     *
     * @param contentResolver the content resolver.
     * @param album sync data for the fetched album
     * @param syncTime the time that this synchronization started
     * @param mediaType the media type that should be fetched
     * @param socialEngineUriBuilder the content uri builder
     * @return true if the album was successfully synced, otherwise false
     * @throws ConstraintException if there is a problem inserting media to the database
     */
    private static boolean fetchSpecialAlbum(ContentResolver contentResolver,
            AlbumSyncData album,
            long syncTime,
            MediaType mediaType,
            SocialEngineUriBuilder socialEngineUriBuilder) throws ConstraintException {
        Uri socialEngineUri;
        // This is null when no incoming ETag was set for this media type on the album.
        String eTagIn = album.getETagsIn().get(mediaType);
        // Only these three album types map to a URI. Any other type logs a warning and returns
        // true, which callers treat as success and use to store the out-ETag.
        switch (album.getType()) {
            case ALBUM_TYPE_MY_TAGS:
                // Any media type other than IMAGE uses the video URI.
                if (mediaType == MediaType.IMAGE) {
                    socialEngineUri = socialEngineUriBuilder.getMePhotos(eTagIn);
                } else {
                    socialEngineUri = socialEngineUriBuilder.getMeVideos(eTagIn);
                }
                break;
            case ALBUM_TYPE_NEW_FROM_FRIENDS:
                if (mediaType == MediaType.IMAGE) {
                    socialEngineUri = socialEngineUriBuilder.getContactsRecentPhotos(eTagIn);
                } else {
                    socialEngineUri = socialEngineUriBuilder.getContactsRecentVideos(eTagIn);
                }
                break;
            case ALBUM_TYPE_LIBRARY:
                if (mediaType == MediaType.IMAGE) {
                    socialEngineUri = socialEngineUriBuilder.getLibraryPhotos(eTagIn);
                } else {
                    socialEngineUri = socialEngineUriBuilder.getLibraryVideos(eTagIn);
                }
                break;
            default:
                Logger.w("Unknown album type " + album.getType());
                return true;
        }
        // The album row is loaded and upserted with syncTime before fetchMedia runs.
        album.loadFromDatabase(contentResolver);
        SyncHelper.updateOrInsert(
                contentResolver, Albums.URI, Albums.URI_SUPPRESS_NOTIFY, album, syncTime);
        String[] socialEngineProjection;
        // The choice of projection follows the same IMAGE or non-IMAGE split as the URI.
        if (mediaType == MediaType.IMAGE) {
            socialEngineProjection = PROJ_SOCIAL_ENGINE_FOREIGN_PHOTOS;
        } else {
            socialEngineProjection = PROJ_SOCIAL_ENGINE_FOREIGN_VIDEOS;
        }
        // The boolean from fetchMedia is the success flag that the callers use to decide whether
        // to store the out-ETag.
        return SyncHelper.fetchMedia(contentResolver, album, syncTime, mediaType,
                socialEngineUri, socialEngineProjection, socialEngineUriBuilder);
    }

    /**
     * Returns the ids of the plugins listed at the given path. A null cursor yields an empty set,
     * so every plugin counts as not implementing that capability.
     */
    private static Set<String> getImplementors(ContentResolver contentResolver,
            String implementorsPath) {
        Set<String> implementors = new HashSet<>();
        Cursor implCursor = contentResolver.query(
                Uri.parse(implementorsPath),
                PROJ_SOCIAL_ENGINE_IMPLEMENTORS,
                null,
                null,
                null);
        if (implCursor != null) {
            try {
                int idIx = implCursor.getColumnIndex(BaseColumns._ID);
                while (implCursor.moveToNext()) {
                    implementors.add(implCursor.getString(idIx));
                }
            } finally {
                implCursor.close();
            }
        }
        return implementors;
    }

    /**
     * Holds one snapshot of capability sets per request, built by fifteen getImplementors queries
     * in the constructor. synchronizeSocialEnginePlugin reads its fields directly to derive the
     * per-plugin flags.
     */
    private static class ImplementorsSet {
        final Set<String> mAlbumImplementors;
        final Set<String> mPhotosImplementors;
        final Set<String> mVideosImplementors;
        final Set<String> mCommentsImplementors;
        final Set<String> mLikesImplementors;
        final Set<String> mContactsSharedAlbumImplementors;
        final Set<String> mContactsSharedPhotosImplementors;
        final Set<String> mContactsSharedVideosImplementors;
        final Set<String> mMePhotosImplementors;
        final Set<String> mContactsRecentPhotosImplementors;
        final Set<String> mMeVideosImplementors;
        final Set<String> mContactsRecentVideosImplementors;
        final Set<String> mLibraryPhotosImplementors;
        final Set<String> mLibraryVideosImplementors;
        final Set<String> mAccountDetailsImplementors;

        ImplementorsSet(ContentResolver cr) {
            mAlbumImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplAlbum());
            mPhotosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplPhotos());
            mVideosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplVideos());
            mCommentsImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplComments());
            mLikesImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplLikes());
            mContactsSharedAlbumImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplContactsSharedAlbums());
            mContactsSharedPhotosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplContactsSharedPhotos());
            mContactsSharedVideosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplContactsSharedVideos());
            mMePhotosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplMePhotos());
            mContactsRecentPhotosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplContactsRecentPhotos());
            mMeVideosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplMeVideos());
            mContactsRecentVideosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplContactsRecentVideos());
            mLibraryPhotosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplLibraryPhotos());
            mLibraryVideosImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplLibraryVideos());
            mAccountDetailsImplementors = getImplementors(cr,
                    SocialEngineUriBuilder.getImplAccountDetails());
        }
    }

    /**
     * Reads only the first row and only its user_id column. It returns null when the cursor is
     * null or empty, and throws if that column is missing.
     */
    private static AccountSyncData getAccountDetails(ContentResolver cr, Uri uri) {
        AccountSyncData data = null;
        Cursor cursor = cr.query(uri, PROJECTION_SOCIAL_ENGINE_ACCOUNT_DETAILS, null, null,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    data = new AccountSyncData(cursor.getString(cursor
                            .getColumnIndexOrThrow("user_id")));
                    // The finally block closes the cursor before this value is returned.
                    return data;
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }
}
