package com.sonyericsson.album.online.socialcloud.syncer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.PrefsManagedTimerLoader;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.common.TimerLoader;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.composer.PrefsManagedTimerLoaderFactory;
import com.sonyericsson.album.online.socialcloud.syncer.composer.SocialCloudComposer;
import com.sonyericsson.album.online.socialcloud.syncer.composer.SocialCloudComposerHelper;
import com.sonyericsson.album.online.socialcloud.syncer.composer.SocialCloudServicesTimerLoader;
import com.sonyericsson.album.online.sync.SyncStatus;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

/**
 * Service class that is in charge of handling requests for social cloud sync operations.
 */
public class SocialCloudSyncService extends IntentService {

    private static final String ACTION_SYNC_BASE =
            "com.sonyericsson.album.online.socialcloud.action.";
    /**
     * Action that updates the social cloud services with the latest changes from the server.
     */
    public static final String ACTION_SYNC_SERVICES =
            ACTION_SYNC_BASE + "SYNCHRONIZE_SERVICES";

    /**
     * Action that updates content associated with a specific service.
     * You must also supply {@link #EXTRA_AUTHORITY} when you launch this action.
     */
    public static final String ACTION_SYNC_CONTENT =
            ACTION_SYNC_BASE + "SYNCHRONIZE_CONTENT";

    /**
     * String extra used to supply the service authority when using {@link #ACTION_SYNC_CONTENT}.
     */
    public static final String EXTRA_AUTHORITY =
            "com.sonyericsson.album.online.socialcloud.extra.AUTHORITY";

    /**
     * String extra used to supply the access token associated with the service authority when
     * using {@link #ACTION_SYNC_CONTENT}.
     */
    public static final String EXTRA_ACCESS_TOKEN =
            "com.sonyericsson.album.online.socialcloud.extra.TOKEN";

    /**
     * Boolean extra value that overrides the timer for when the next synchronization happens.
     */
    public static final String EXTRA_FORCE_SYNCHRONIZATION =
            "com.sonyericsson.album.online.socialcloud.extra.FORCE_SYNC";

    /**
     * Static handler on the main looper. onHandleIntent runs on the IntentService worker thread,
     * and sync status updates reach SyncStatus on the main thread through this handler.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    public SocialCloudSyncService() {
        super(SocialCloudSyncService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //yield current thread for any other message receivers
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // An action is required for dispatch. It is passed through Preconditions.checkNotNull
        // before the comparisons, and an unrecognized action throws IllegalArgumentException
        // below.
        String action = Preconditions.checkNotNull(intent.getAction());
        // An absent extra means not forced; the timers then decide.
        boolean force = intent.getBooleanExtra(EXTRA_FORCE_SYNCHRONIZATION, false);
        if (action.equals(ACTION_SYNC_SERVICES)) {
            synchronizeServices(force);
        } else if (action.equals(ACTION_SYNC_CONTENT)) {
            String authority = intent.getStringExtra(EXTRA_AUTHORITY);
            Preconditions.checkNotNull(authority);
            String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
            // An empty or null token skips the sync without asking for renewal; only the error
            // check below calls renewToken.
            if (!TextUtils.isEmpty(token)) {
                Result result = synchronizeContent(force, authority, token);
                // Only a result for which isError(1) holds leads to renewal; every other result
                // ends here.
                if (result.isError(1)) {
                    //Request a token renewal when synchronization fails with this error
                    ServiceTokenHandlerFactory
                            .create(authority, getApplicationContext())
                            .renewToken();
                }
            } else {
                Logger.w("Token was empty or null. Could not syncronize content for " + authority);
            }

        } else {
            throw new IllegalArgumentException("Did not recognize action: " + action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O, every start command puts the service in the foreground with the
        // related-apps notification before super queues the intent for onHandleIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationUtil.getRelatedAppsNotification(
                    getApplicationContext())
                    .setSmallIcon(R.drawable.icon_album_status)
                    .setContentTitle(getString(
                            R.string.album_notification_title_external_related_apps_txt))
                    .setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.related_apps_notification_items_color))
                    .build();
            startForeground(NotificationUtil.NotificationType.RELATED_APPS.getId(), notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean synchronizeServices(boolean force) {
        // The timer is checked again here even though the helper checked it before launching, so
        // an intent queued behind an earlier run is judged by the time persisted then.
        SocialCloudServicesTimerLoader loader = new SocialCloudServicesTimerLoader(this);
        if (SocialCloudSyncHelper.doSync(force, loader)) {
            Composable[] actualSyncers = SocialCloudComposerHelper.getServicesComposers(this);
            return synchronize(actualSyncers, loader).isOk();
        } else {
            return false;
        }
    }

    private Result synchronizeContent(boolean force, String authority, String token) {
        // The timer loader is created per authority.
        PrefsManagedTimerLoader loader = PrefsManagedTimerLoaderFactory.create(this, authority);
        boolean doSync = SocialCloudSyncHelper.doSync(force, loader);
        Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Start " + authority + " sync? " + doSync);
        // Start time for the elapsed-time log written after a sync.
        long time = Logger.getUptimeMillis();
        if (doSync) {
            // Unknown authority: a warning is logged and a failed result is returned.
            if (SocialCloudProviderFacade.hasService(getContentResolver(), authority)) {
                Composable[] composables =
                        SocialCloudComposerHelper.getPhotoComposers(this,
                                SocialCloudProviderFacade.getService(getContentResolver(),
                                        authority),
                                token);
                Result result = synchronizeAndNotify(authority, composables,
                        loader);
                Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Result from sync was: " + result.isOk(), time);
                return result;
            } else {
                Logger.w("Could not find the social cloud service with this authority: "
                        + authority);
            }
        }

        // Reached when the timer refuses the sync or the authority is unknown.
        return Result.newFailed();
    }

    /**
     * Informs UI that data is being synced and execute the synchronization.
     *
     * @param authority     Service authority to identify which cells may be updated via UI.
     * @param actualSyncers Syncers that will be executed for the given authority
     * @param keeper        Timer loader that records the time of a successful synchronization
     * @return The result of the composition process.
     */
    private Result synchronizeAndNotify(final String authority,
                                        Composable[] actualSyncers,
                                        TimerLoader keeper) {

        // The finally block posts the stop status even if composing throws, so the UI is not left
        // showing a running sync. Both posts go to the same handler, so start is delivered before
        // stop.
        try {
            notifySyncStatus(authority, true);
            return synchronize(actualSyncers, keeper);
        } finally {
            notifySyncStatus(authority, false);
        }
    }

    /**
     * The actual sync operation.
     *
     * @param actualSyncers Syncers that will be executed for the given authority
     * @param keeper        Timer loader that records the time of a successful synchronization
     * @return The result of the composition process.
     */
    private Result synchronize(Composable[] actualSyncers, TimerLoader keeper) {
        //Execute
        Result result = new SocialCloudComposer(actualSyncers).compose();

        //Record time
        if (result.isOk()) {
            // The time is persisted only on success, so a failed run keeps the previous time and
            // does not restart the waiting period.
            long time = System.currentTimeMillis();
            keeper.persistTime(time);
        }
        return result;
    }

    /**
     * Asynchronously informs UI of the sync status.
     *
     * @param authority    Service authority to identify the synchronization status.
     * @param syncStarting true if syncing is starting, false if stopped.
     */
    private void notifySyncStatus(final String authority, final boolean syncStarting) {
        // Posted rather than called directly, so the worker thread never waits for UI listeners.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                SyncStatus.INSTANCE.notifySyncStatus(authority, syncStarting);
            }
        });
    }

    /**
     * Started-only service; binding is refused by returning null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //No binding
        return null;
    }

}
