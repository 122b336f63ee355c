/*
 * Hosts a video player controller inside a background service, exposes it to clients through an
 * AIDL binder, and keeps a notification, a media session and a play-on manager in step with
 * playback. Binder calls such as attach, detach, create and release, and release requests raised
 * by playback callbacks, are wrapped as PlayerServiceTask objects and queued on a task handler
 * built on a dedicated HandlerThread's looper. Controller callbacks arrive through
 * mPlayerControllerListener, which caches duration and position, shows or hides the notification
 * and pushes state to MediaPlaybackController. When the player is released while no client is
 * bound, the service stops itself. onDestroy hands the holder and the handler thread to a final
 * destroy task.
 */
package com.sonyericsson.album.video.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.ImageResource;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;

/**
 * The {@code VideoPlayerService} is a service that hosts the video player controller
 * and keeps playback, notification and media session state in the background.
 */
public class VideoPlayerService extends Service {

    /**
     * Created once in onCreate; its looper drives mTaskHandler. Both fields are nulled in
     * onDestroy right after the destroy task is queued.
     */
    private HandlerThread mHandlerThread;
    /**
     * Null before onCreate and after onDestroy, so every binder call and sendReleaseTask checks it
     * and drops the request when it is null.
     */
    private VideoPlayerServiceTaskHandler mTaskHandler;

    /**
     * The create task that is still pending, guarded by the mBinder lock. A new create cancels it,
     * and the completion callback clears it.
     */
    private PlayerServiceTask.CreateTask mCreateTask;

    /**
     * Shared with every queued task and with MediaPlaybackController. getPlayerController can
     * return null before a create finishes or after a release, so each reader here checks for
     * null.
     */
    private VideoPlayerControllerHolder mVideoPlayerControllerHolder;
    /**
     * Collects the service listeners that tasks attach and detach; isAttached asks it whether any
     * client listener is still registered.
     */
    private VideoPlayerServiceListenerNotifier mServiceListenerNotifier =
            new VideoPlayerServiceListenerNotifier();
    /**
     * Non-null only when the current media's frames can be retrieved, as decided in
     * prepareVideoFrameThumbnailLoader. Both the notification and the media session metadata
     * receive it.
     */
    private VideoFrameThumbnailLoader mThumbnailLoader;
    private BitmapManager mBitmapManager;
    private MediaPlaybackController mMediaPlaybackController;

    /**
     * Playlist seeds stored under the int id that save returns; cleared in onDestroy.
     */
    private final PlaylistSeedHolder mPlaylistSeedHolder = new PlaylistSeedHolder();

    /**
     * True from onBind or onRebind until onUnbind. It decides whether a released player also stops
     * the service.
     */
    private boolean mIsBind;

    private NotificationController mNotificationController;

    /**
     * Set only after startForeground in onStartCommand, so stopForegroundIfNeeded calls
     * stopForeground at most once for each time the service enters the foreground.
     */
    private boolean mIsForeground;
    /**
     * Taken from onPlaybackReady and reused for the notification and the media session metadata.
     */
    private int mDuration;
    /**
     * Last known playback position, taken from progress updates or a finished seek and reset to 0
     * on a track change.
     */
    private int mCurrentPosition;
    /**
     * The member variables for PlayOnManager.
     */
    private PlayOnManagerInterface mPlayOnManager;
    /**
     * Read and written only while holding the service's own lock. The flag pairs each connect
     * after a finished create with a single disconnect after release.
     */
    private boolean mPlayOnManagerConnected;

    private final PlayerServiceTask.CreateTask.CallbackListener mCallback =
            new PlayerServiceTask.CreateTask.CallbackListener() {
                // Runs when a CreateTask finishes executing.
                @Override
                public void onExecuteDone() {
                    // Cleared under the same mBinder lock that create() uses to cancel and replace
                    // the field.
                    synchronized (mBinder) {
                        mCreateTask = null;
                    }
                    synchronized (VideoPlayerService.this) {
                        // The flag stops a repeated connect when create runs again before any
                        // release.
                        if (!mPlayOnManagerConnected && null != mPlayOnManager) {
                            mPlayOnManager.connect();
                            mPlayOnManagerConnected = true;
                        }
                    }
                }
            };

    private final OnPlayerReleasedListener mOnPlayerReleasedListener = new OnPlayerReleasedListener() {
        // Runs after a release task has released the player.
        @Override
        public void onReleased() {
            synchronized (VideoPlayerService.this) {
                if (mPlayOnManagerConnected && null != mPlayOnManager) {
                    mPlayOnManager.disconnect();
                    mPlayOnManagerConnected = false;
                }
            }
            clearNotification(mNotificationController);
            // While a client is still bound, the service stays alive so that it can create a
            // player again. Otherwise it stops.
            if (!mIsBind) {
                stopSelf();
            }
        }
    };

    /**
     * These methods run on binder threads and mostly just enqueue tasks. The seed methods below
     * work directly on the holder.
     */
    private final IVideoPlayerService.Stub mBinder = new IVideoPlayerService.Stub() {
        @Override
        public void attach(VideoPlayerServiceListener listener) throws RemoteException {
            // Null after onDestroy, in which case the attach request is silently dropped.
            if (mTaskHandler != null) {
                mTaskHandler.sendTask(new PlayerServiceTask.AttachTask(mVideoPlayerControllerHolder,
                        listener, mServiceListenerNotifier));
            }
        }

        @Override
        public void detach(VideoPlayerServiceListener listener) throws RemoteException {
            if (mTaskHandler != null) {
                mTaskHandler.sendTask(new PlayerServiceTask.DetachTask(mVideoPlayerControllerHolder,
                        listener, mServiceListenerNotifier, mOnPlayerReleasedListener));
            }
        }

        @Override
        public void create(PlaylistSeed playlistSeed, VideoConfig videoConfig,
                boolean isAutoPlay, boolean isContinueVideo, MediaButtonControl mediaButtonControl,
                VideoPlayerControllerListener playerControllerListener,
                VideoPlayerServiceListener serviceListener, SurfaceHolderWrapper surfaceHolder,
                Capability capability, Intent intent) throws RemoteException {

            // Cancels any create that has not finished yet, so a quick series of create calls
            // leaves only the latest one to build a controller.
            synchronized (mBinder) {
                if (null != mCreateTask) {
                    mCreateTask.cancel();
                    mCreateTask = null;
                }
            }

            if (mTaskHandler != null) {
                // Unwraps the parcelable wrapper; stays null when the client passed no surface.
                SurfaceHolder holder = null;
                if (surfaceHolder != null) {
                    holder = surfaceHolder.getSurfaceHolder();
                }
                synchronized (mBinder) {
                    mCreateTask = new PlayerServiceTask.CreateTask(VideoPlayerService.this,
                            mVideoPlayerControllerHolder,
                            mTaskHandler, playlistSeed, videoConfig,
                            playerControllerListener,
                            serviceListener, mServiceListenerNotifier,
                            isAutoPlay, isContinueVideo,
                            mediaButtonControl, capability,
                            mNotificationController, mMediaPlaybackController,
                            holder, mCallback, intent);
                    // Queued inside the lock so that mCreateTask is always the task just queued
                    // when the completion callback clears it.
                    mTaskHandler.sendTask(mCreateTask);
                }
            }
        }

        @Override
        public void release() throws RemoteException {
            // true asks the release task to update the resume point. The internal releases from
            // unbind and playback callbacks pass false.
            sendReleaseTask(true);
        }

        @Override
        public int savePlaylistSeed() throws RemoteException {
            // Returns -1 when there is no controller. Otherwise it returns the id under which the
            // controller's current seed was stored.
            VideoPlayerController controller =
                    mVideoPlayerControllerHolder.getPlayerController();
            if (controller == null) {
                return -1;
            }
            PlaylistSeed seed = controller.getPlaylistSeed();
            return mPlaylistSeedHolder.save(controller.getPlayerControllerId(), seed);
        }

        @Override
        public PlaylistSeed getSavedPlaylistSeed(int id) throws RemoteException {
            // Takes an id returned by savePlaylistSeed; the seed stays stored until
            // removeSavedPlaylistSeed or onDestroy.
            return mPlaylistSeedHolder.get(id);
        }

        @Override
        public void removeSavedPlaylistSeed(int id) throws RemoteException {
            mPlaylistSeedHolder.remove(id);
        }
    };

    private final UserSetting.UserSettingListener mUserSettingListener = new UserSetting.UserSettingListener() {
        @Override
        public void onSharedPreferenceChanged(String key) {
            // Only the background-play preference matters; changes to any other key are ignored.
            if (!"is_background_play_prefs".equals(key)) {
                return;
            }

            VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
            // When background play is turned off, a playing controller is paused and the
            // notification removed. When it is turned on while playing, the notification is shown
            // and the session metadata is refreshed.
            if (!UserSetting.getInstance(VideoPlayerService.this).isBackgroundPlay()) {
                try {
                    if (controller != null && controller.isPlaying()) {
                        controller.pause();
                    }
                } catch (RemoteException e) {
                    Logger.e("failed to execute isPlaying() or pause()!! " + e.getMessage());
                }
                clearNotification(mNotificationController);
            } else {
                try {
                    if (controller != null && controller.isPlaying()) {
                        // Passes isPlaying false to the notification even though the controller is
                        // playing; onMetadataUpdated passes true.
                        showNotification(mNotificationController, getVideoMetadata(), false);
                        if (null != mMediaPlaybackController) {
                            ImageResource imageResource = getThumbnailImageResource(controller);
                            mMediaPlaybackController.updateMetadata(getApplicationContext(), getVideoMetadata(), getPlaylistSeed(),
                                    mCurrentPosition, mDuration, imageResource, mThumbnailLoader);
                        }
                    }
                } catch (RemoteException e) {
                    Logger.e("failed to execute isPlaying()!! " + e.getMessage());
                }
            }
        }
    };

    private VideoPlayerControllerListener mPlayerControllerListener = new VideoPlayerControllerListenerWrapper() {

        @Override
        public void onPlaybackReady(VideoMetadata metadata,
                boolean isSeekable, boolean canAdTime, int duration, int btvService) {
            mDuration = duration;
            getVideoConfig();
            // The thumbnail loader is rebuilt only when metadata is present; otherwise the
            // previous loader stays in place.
            if (null != metadata) {
                prepareVideoFrameThumbnailLoader(metadata);
            }
        }

        @Override
        public void onPlaybackStarted() {
            UserSetting userSetting = UserSetting.getInstance(VideoPlayerService.this);
            if (userSetting.isBackgroundPlay()) {
                // The notification appears only with background play enabled. The media session
                // below is updated either way.
                showNotification(mNotificationController, getVideoMetadata(), false);
            }
            if (null != mMediaPlaybackController) {
                // A null argument makes getThumbnailImageResource look up the controller itself.
                ImageResource imageResource = getThumbnailImageResource(null);
                mMediaPlaybackController.updateMetadata(getApplicationContext(), getVideoMetadata(), getPlaylistSeed(),
                        mCurrentPosition, mDuration, imageResource, mThumbnailLoader);
            }
        }

        @Override
        public void onPlaybackPaused() {
            clearNotification(mNotificationController);
            if (null != mMediaPlaybackController) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_PAUSED, mCurrentPosition, getPlaySpeed());
            }
            // Releases the player when no client listener is attached or the service is unbound.
            // If the controller reports isPlayOnAudioFocus, the player is kept instead of being
            // released.
            if (!isAttached() || !mIsBind) {
                VideoPlayerController controller =
                            mVideoPlayerControllerHolder.getPlayerController();
                if (controller == null || !controller.isPlayOnAudioFocus()) {
                    sendReleaseTask(false);
                }
            }
        }

        @Override
        public void onPlaybackError(Bundle extra) {
            clearNotification(mNotificationController);
            if (null != mMediaPlaybackController) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_STOPPED, mCurrentPosition, getPlaySpeed());
            }
            // Unlike a pause, an error always releases the player when no client is attached or
            // bound.
            if (!isAttached() || !mIsBind) {
                sendReleaseTask(false);
            }
        }

        @Override
        public void onPlaybackFinished() {
            clearNotification(mNotificationController);
            if (null != mMediaPlaybackController) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_STOPPED, mCurrentPosition, getPlaySpeed());
            }
            if (!isAttached() || !mIsBind) {
                sendReleaseTask(false);
            }
        }

        @Override
        public void onTrackChanged(VideoMetadata metadata) {
            clearNotification(mNotificationController);
            VideoPlayerController controller =
                    mVideoPlayerControllerHolder.getPlayerController();
            // A negative track number is skipped. Otherwise the stored seed for this controller id
            // is updated, so a saved seed follows the track now playing.
            if (controller != null && metadata != null && metadata.getTrackNumber() >= 0) {
                Uri uri = metadata.getUri();
                String uriString = null == uri ? null : uri.toString();
                mPlaylistSeedHolder.update(controller.getPlayerControllerId(),
                        metadata.getTrackNumber(), metadata.getDatabaseId(),
                        uriString);
            }
            if (null != mMediaPlaybackController) {
                // The session is told PAUSED at the old position before the cache is reset to 0
                // below.
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_PAUSED, mCurrentPosition, getPlaySpeed());
            }
            mCurrentPosition = 0;
        }

        @Override
        public void onMetadataUpdated(VideoMetadata metadata) {
            VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
            if (null != controller) {
                UserSetting userSetting = UserSetting.getInstance(VideoPlayerService.this);
                // Refreshes the notification and session only when background play is on and the
                // controller is actually playing.
                if (userSetting.isBackgroundPlay()) {
                    try {
                        if (controller.isPlaying()) {
                            showNotification(mNotificationController, metadata, true);
                            if (null != mMediaPlaybackController) {
                                ImageResource imageResource = getThumbnailImageResource(controller);
                                mMediaPlaybackController.updateMetadata(getApplicationContext(), getVideoMetadata(), getPlaylistSeed(),
                                        mCurrentPosition, mDuration, imageResource, mThumbnailLoader);
                            }
                        }
                    } catch (RemoteException e) {
                        Logger.e("Fail to get Play Status! " + e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onStartWinding(float skip, boolean isForward) {
            if (null == mMediaPlaybackController) {
                return;
            }
            // getPlaySpeed falls back to 1.0 when there is no controller or the call fails.
            if (isForward) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_FAST_FORWARDING, mCurrentPosition, getPlaySpeed());
            } else {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_REWINDING, mCurrentPosition, getPlaySpeed());
            }
        }

        @Override
        public void onStopWinding() {
            VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
            if (null == controller || null == mMediaPlaybackController) {
                return;
            }
            try {
                // After winding ends, the session returns to PLAYING or PAUSED according to the
                // controller's real state, not the state before winding.
                if (controller.isPlaying()) {
                    mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_PLAYING, mCurrentPosition, getPlaySpeed());
                } else {
                    mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_PAUSED, mCurrentPosition, getPlaySpeed());
                }
            } catch (RemoteException e) {
               Logger.e("Fail to get Play Status! " + e.getMessage());
            }
        }

        @Override
        public void onProgressUpdated(int progress) {
            // The notification receives the new progress first. The value is then cached and
            // forwarded to the media session.
            updateNotificationProgress(mNotificationController, progress);
            mCurrentPosition = progress;
            if (null != mMediaPlaybackController) {
                mMediaPlaybackController.setCurrentPosition(mCurrentPosition);
            }
        }

        @Override
        public void onStopSeek(int seekTime) {
            // The seek target becomes the current position at once, without waiting for the next
            // progress update.
            mCurrentPosition = seekTime;
            if (null != mMediaPlaybackController) {
                mMediaPlaybackController.setCurrentPosition(mCurrentPosition);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The holder must exist first because MediaPlaybackController.getController receives it.
        mVideoPlayerControllerHolder = new VideoPlayerControllerHolder(mPlayerControllerListener);
        mMediaPlaybackController = MediaPlaybackController.getController(this, mVideoPlayerControllerHolder);
        PlayOnManagerInterface playOnManager = ((PlayOnManagerFactoryInterface) getApplication())
                .getPlayOnManager();
        // A media session is registered with the play-on manager when one exists; otherwise the
        // remote control client is, if any.
        if (null != mMediaPlaybackController.getMediaSession()) {
            playOnManager.setMediaSessionCompat(mMediaPlaybackController.getMediaSession());
        } else if (null != mMediaPlaybackController.getRemoteControlClient()) {
            playOnManager.setRemoteControlClient(mMediaPlaybackController.getRemoteControlClient());
        }

        // The handler thread and task handler are created once, and every binder call relies on
        // them.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("VideoPlayerServiceHandlerThread");
            mHandlerThread.start();
            mTaskHandler = new VideoPlayerServiceTaskHandler(this, mHandlerThread.getLooper());
        }

        Context context = getApplicationContext();
        mBitmapManager = BitmapManager.getInstance();
        mBitmapManager.open(context);

        mNotificationController = new NotificationController(context);

        // Removed again in onDestroy so that the singleton settings object does not keep calling a
        // destroyed service.
        UserSetting.getInstance(this).addListener(mUserSettingListener);
        // Done under the service lock that the create and release callbacks also use. The
        // connection itself is deferred until the first create finishes.
        synchronized (this) {
            mPlayOnManager = ((PlayOnManagerFactoryInterface) getApplication())
                    .getPlayOnManager();
            mPlayOnManagerConnected = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the media session or remote control client from PlayOnManager.
        synchronized (this) {
            if (null != mPlayOnManager && null != mMediaPlaybackController) {
                // Mirrors the registration in onCreate, clearing whichever of the session or the
                // remote control client was set.
                if (null != mMediaPlaybackController.getMediaSession()) {
                    mPlayOnManager.clearMediaSession();
                } else if (null != mMediaPlaybackController.getRemoteControlClient()) {
                    mPlayOnManager.clearRemoteControlClient();
                }
            }
            mPlayOnManager = null;
            mPlayOnManagerConnected = false;
        }
        if (mNotificationController != null) {
            mNotificationController.hideNotification();
            // The foreground state is dropped together with the notification.
            stopForegroundIfNeeded();
            mNotificationController = null;
        }

        UserSetting.getInstance(this).removeListener(mUserSettingListener);

        if (mBitmapManager != null) {
            mBitmapManager.close();
            mBitmapManager = null;
        }

        // Destroy VideoPlayerController or VideoPlayerServiceListeners.
        mServiceListenerNotifier.clearListeners();
        // The destroy task gets the holder and the handler thread. Nulling mTaskHandler afterwards
        // makes later binder calls and release requests no-ops.
        mTaskHandler.sendTask(new PlayerServiceTask.DestroyTask(mVideoPlayerControllerHolder, mHandlerThread));
        mTaskHandler = null;
        mHandlerThread = null;
        // Saved seeds do not outlive the service instance.
        mPlaylistSeedHolder.clear();
        if (null != mMediaPlaybackController) {
            mMediaPlaybackController.release();
            mMediaPlaybackController = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder stub for every bind.
        mIsBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsBind = false;
        // Unbinding releases the player without updating the resume point. Because mIsBind is now
        // false, the release listener then stops the service.
        sendReleaseTask(false);
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        mIsBind = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context applicationContext = getApplicationContext();
        // The notification channel has to exist before startForeground can post the player
        // notification on API 26 and later.
        if (!NotificationUtil.existNotificationChannels(applicationContext)) {
            NotificationUtil.createNotificationChannel(applicationContext, false,
                    DependencyManager.isAvailable(applicationContext, CommonDependency.CINEMA_PRO));
        }
        // Enters the foreground only when background play is enabled, and records this so that it
        // can be undone later.
        if (UserSetting.getInstance(this).isBackgroundPlay()) {
            startForeground(NotificationController.NOTIFICATION_ID_PLAYER,
                    mNotificationController.createNotification());
            mIsForeground = true;
        }
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            // Each known action maps to one controller call. Empty or unknown actions, and a
            // missing controller, are ignored.
            if (!TextUtils.isEmpty(action)) {
                VideoPlayerController controller =
                        mVideoPlayerControllerHolder.getPlayerController();
                if (controller != null) {
                    try {
                        if ("com.sonyericsson.album.video.player.service.ACTION_PLAY".equals(action)) {
                            controller.play();
                        } else if ("com.sonyericsson.album.video.player.service.ACTION_PAUSE".equals(action)) {
                            controller.pause();
                        } else if ("com.sonyericsson.album.video.player.service.ACTION_NEXT_TRACK".equals(action)) {
                            controller.nextTrack();
                        } else if ("com.sonyericsson.album.video.player.service.ACTION_PREV_TRACK".equals(action)) {
                            controller.prevTrack();
                        }
                    } catch (RemoteException e) {
                        Logger.e("Requested command is failed! : " + e.getMessage());
                    }
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void stopForegroundIfNeeded() {
        // Calling stopForeground only when the flag is set keeps repeated calls from
        // clearNotification, onDestroy and onTaskRemoved harmless.
        if (mIsForeground) {
            stopForeground(true);
            mIsForeground = false;
        }
    }

    private void sendReleaseTask(boolean updateResumePoint) {
        // updateResumePoint is passed through unchanged; the task calls mOnPlayerReleasedListener
        // once the player has been released.
        if (mTaskHandler != null) {
            mTaskHandler.sendTask(new PlayerServiceTask.ReleaseTask(mVideoPlayerControllerHolder,
                    updateResumePoint, mOnPlayerReleasedListener, mServiceListenerNotifier));
        }
    }

    private void showNotification(NotificationController notificationController, VideoMetadata metadata, boolean isPlaying) {
        // Null after onDestroy, so late callbacks show nothing.
        if (notificationController == null) {
            return;
        }
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null != controller) {
            // NotificationParams.create may return null, in which case no notification is shown.
            NotificationParams params = NotificationParams.create(metadata, getApplication(), mDuration, isPlaying, controller.getNowPlayingIntent());
            if (params != null) {
                notificationController.showNotification(params, mThumbnailLoader);
            }
        }
    }

    private void updateNotificationProgress(NotificationController notificationController,
            int position) {
        // Null after onDestroy, so late progress updates are skipped.
        if (notificationController != null) {
            notificationController.updateNotificationProgress(position);
        }
    }

    private void clearNotification(NotificationController notificationController) {
        // Hiding the notification always drops the foreground state too, so the service never
        // stays in the foreground without its notification.
        if (notificationController != null) {
            notificationController.hideNotification();
            stopForegroundIfNeeded();
        }
    }

    /**
     * Returns null when there is no controller or the binder call fails; callers pass that null on
     * to the notification and session code.
     */
    private VideoMetadata getVideoMetadata() {
        VideoMetadata metadata = null;
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null != controller) {
            try {
                metadata = controller.getVideoMetadata();
            } catch (RemoteException e) {
                Logger.e("Cannot get VideoMetadata! " + e.getMessage());
            }
        }
        return metadata;
    }
    private boolean isAttached() {
        // True when the notifier still holds at least one client listener, as judged by
        // PlayerServiceTask.
        return PlayerServiceTask.isAttached(mServiceListenerNotifier);
    }

    /**
     * Returns 1.0, normal speed, when no controller exists or the call throws.
     */
    private float getPlaySpeed() {
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null != controller) {
            try {
                return controller.getPlaySpeed();
            } catch (RemoteException e) {
                Logger.e("Fail to get Play Speed " + e.getMessage());
            }
        }
        return 1.0f;
    }

    /**
     * Null when there is no controller or the binder call fails.
     */
    private PlaylistSeed getPlaylistSeed() {
        PlaylistSeed seed = null;
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null != controller) {
            try {
                seed = controller.getPlaylistSeed();
            } catch (RemoteException e) {
                Logger.e("Cannot get playlistSeed! " + e.getMessage());
            }
        }
        return seed;
    }

    /**
     * Null when there is no controller or the binder call fails.
     */
    private VideoConfig getVideoConfig() {
        VideoConfig config = null;
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null != controller) {
            try {
                config = controller.getVideoConfig();
            } catch (RemoteException e) {
                Logger.e("Cannot get videoConfig! " + e.getMessage());
            }
        }
        return config;
    }

    private Capability getCapability() {
        // Null when no controller exists yet.
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null != controller) {
            return controller.getCapability();
        }
        return null;
    }

    /**
     * When the app's task is removed, the notification and foreground state are dropped and the
     * service stops, even if a client is still bound.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (mNotificationController != null) {
            mNotificationController.hideNotification();
            stopForegroundIfNeeded();
        }
        stopSelf();
    }

    /**
     * Decided anew for each media item. When frames cannot be retrieved, any previous loader
     * reference is dropped.
     */
    private void prepareVideoFrameThumbnailLoader(VideoMetadata metadata) {
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (null == controller) {
            return;
        }
        Intent intent = controller.getIntent();
        // Frame retrieval depends on the media's URI and MIME type together with the intent that
        // started the controller.
        boolean enable = VideoTypeChecker.isVideoFrameRetrievableStreamingContent(
                getApplicationContext(), metadata.getUri(), metadata.getMimeType(), intent);
        if (enable) {
            mThumbnailLoader = new VideoFrameThumbnailLoader();
            mThumbnailLoader.start(metadata, getApplicationContext());
        } else {
            mThumbnailLoader = null;
        }
    }

    /**
     * Reads a parcelable extra from the controller's intent. It returns null when there is no
     * controller, no intent, or no such extra.
     */
    private ImageResource getThumbnailImageResource(VideoPlayerController controller) {
        if (controller == null) {
            controller = mVideoPlayerControllerHolder.getPlayerController();
        }
        if (null == controller) {
            return null;
        }
        Intent intent = controller.getIntent();
        if (null == intent) {
            return null;
        }
        return intent.getParcelableExtra("key_thumbnail_image_resource");
    }
}
