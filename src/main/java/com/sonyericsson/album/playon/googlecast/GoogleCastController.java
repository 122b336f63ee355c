/*
 * Sends album photos and videos to a Google Cast receiver and relays playback control and state.
 * handleSetup starts the built-in HTTP server and records its address, which becomes the host of
 * every local-content URL. It then opens the cast connection, launches the receiver and attaches a
 * RemoteMediaPlayer. Each open, play, pause or seek first checks the connection and then blocks on
 * the Cast result. Player status callbacks pass through StateHolder, which folds Cast player
 * states into controller states and reports only real changes; handleRelease tears everything down
 * and resets the cipher.
 */
package com.sonyericsson.album.playon.googlecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.idd.IddCastEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.share.AlbumOnlineContract;
import com.sonyericsson.album.playon.CastController;
import com.sonyericsson.album.playon.PlayOnErrorCode;
import com.sonyericsson.album.playon.cast.CastPrefs;
import com.sonyericsson.album.playon.googlecast.httpserver.CastCipher;
import com.sonyericsson.album.playon.googlecast.httpserver.HttpServer;
import com.sonyericsson.album.util.ContentTypeUtils;
import com.sonyericsson.album.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

/**
 * Listens both to the connection's errors and to the remote player's status, so Cast-side failures
 * and state changes arrive through onError and onStatusUpdated.
 */
public class GoogleCastController extends CastController implements
        GoogleCastConnection.OnErrorListener,
        RemoteMediaPlayer.OnStatusUpdatedListener {

    /**
     * Matched in upper case and in lower case against the route description in internalOpen to set
     * the flag passed to event tracking.
     */
    private static final String CHECK_CONNECT_DESTINATION_BRAVIA = "BRAVIA";
    private static final boolean VERBOSE = false;

    /**
     * Holds the one resource id used by every unsupported-file error reported here.
     */
    private interface ErrMsgResId {
        int UNSUPPORTED_FILE = R.string.mv_dialog_body_unsupported_file_txt;
    }

    /**
     * Route description given at construction; only read to set the tracking flag in internalOpen.
     */
    private String mDescription;
    /**
     * Created lazily by initialize and torn down in handleRelease; its API client backs every
     * player call.
     */
    private GoogleCastConnection mGoogleCastConnection;
    /**
     * Null until setupPlayer registers it and a first status request succeeds; handleRelease sets
     * it back to null.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Last known Cast player state, written by status callbacks and read by isPlaying.
     */
    private StateHolder mState = new StateHolder();
    private HttpServer mHttpServer;
    private String mHttpServerAddress;
    /**
     * Set by handleSetup and cleared by handleRelease; while null, validateCastConnection fails
     * and nothing is sent.
     */
    private MediaRouter.RouteInfo mRouteInfo;
    /**
     * Uri of the content last loaded on the receiver, reported on a successful open and cleared by
     * release.
     */
    private Uri mContentUri = null;

    /**
     * Constructor
     *
     * @param context The current context.
     * @param description The description of current MediaRouter.
     */
    public GoogleCastController(Context context, String description) {
        super(context);
        mDescription = description;
    }

    @Override
    protected void handleSetup(MediaRouter.RouteInfo routeInfo) {
        // Stored first because initialize reads the Cast device from this route's extras.
        mRouteInfo = routeInfo;
        // Player setup needs the connection and API client made in initialize, so it is skipped
        // when initialize fails.
        if (!initialize()) {
            return;
        }
        if (!setupPlayer()) {
            return;
        }
    }

    @Override
    protected void handleOpen(Bundle data, int startPoint, boolean playNow) {
        Logger.d(LogCat.PLAY_ON, "handleOpen(Bundle)");
        // Thread.interrupted also clears the flag; an interrupted request is dropped before any
        // work is done.
        if (Thread.interrupted()) {
            return;
        }

        // Create Throwable uri.
        AlbumItem item = AlbumItem.fromBundle(data);
        // If the resulting uri is not a media, online-album or file uri, the branch below is
        // skipped and nothing is opened or reported.
        Uri uri = Utils.createThrowableUri(item);
        Logger.d(LogCat.PLAY_ON, "throwableUri=" + uri);

        // Figure out how to handle the input.
        if (canHandleLocalServer(uri)) {

            // Prefers the MIME type found for the image uri and falls back to the one stored in
            // the item.
            String mimeType = CastUtils.getImageMimeType(getContext(), uri);
            if (mimeType == null) {
                mimeType = item.getMimeType();
            }

            if (mimeType == null) {
                Logger.d(LogCat.PLAY_ON, "handleOpen(Bundle): fails to get MIME-type.");
                notifyError(PlayOnErrorCode.ERROR_UNSUPPORTED_FILE, null, getContext().getResources()
                        .getString(ErrMsgResId.UNSUPPORTED_FILE));
                return;
            }

            // Bundle items are sent as photos here, so isVideo is false and a local file may get a
            // rotation parameter.
            String url = createUrlForLocalServer(uri, mimeType, false);
            MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
            MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(meta).build();

            // The item's content uri, not the derived uri, is what gets reported as opened.
            internalOpen(mediaInfo, playNow, startPoint, item.getContentUri());
        }
    }

    @Override
    protected void handleOpen(@NonNull Uri uri, String mimeType, int startPoint, boolean playNow) {
        Logger.d(LogCat.PLAY_ON, "handleOpen: uri=" + uri + ", type=" + mimeType);

        if (Thread.interrupted()) {
            return;
        }

        // When the caller gives no type, only a video type lookup is tried.
        if (mimeType == null) {
            mimeType = CastUtils.getVideoMimeType(getContext(), uri);
        }

        if (mimeType == null) {
            notifyError(PlayOnErrorCode.ERROR_UNSUPPORTED_FILE, null, getContext().getResources()
                    .getString(ErrMsgResId.UNSUPPORTED_FILE));
            return;
        }

        MediaInfo mediaInfo = null;
        boolean isVideo = ContentTypeUtils.isVideo(mimeType);

        // Check whether it can actually be shown on the Chromecast.
        if (isVideo && Utils.isHttpScheme(uri.toString())) {
            // An http video is played by the receiver straight from its own URL, bypassing the
            // built-in server.
            MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaInfo = new MediaInfo.Builder(uri.toString()).setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(meta).build();
        } else if (canHandleLocalServer(uri)) {
            // Other supported uris go through the built-in server; if neither branch applies,
            // mediaInfo stays null and internalOpen reports the unsupported-file error.
            String url = createUrlForLocalServer(uri, mimeType, isVideo);
            MediaMetadata meta = new MediaMetadata(isVideo ? MediaMetadata.MEDIA_TYPE_MOVIE
                    : MediaMetadata.MEDIA_TYPE_PHOTO);
            mediaInfo = new MediaInfo.Builder(url).setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(meta).build();
        }

        // Videos other than MP4 and WebM are rejected here even when a MediaInfo was built; images
        // pass whatever their type.
        if (handleErrorFormat(mimeType, isVideo)) {
            return;
        }

        internalOpen(mediaInfo, playNow, startPoint, uri);
    }

    @Override
    public void playVideo(ItemInterface item) {
    }

    /**
     * Returns true after reporting the error, so the caller must stop.
     */
    private boolean handleErrorFormat(String mimeType, boolean isVideo) {
        if (isVideo && !isSupportedVideoType(mimeType)) {
            notifyError(PlayOnErrorCode.ERROR_UNSUPPORTED_FILE, null, getContext().getResources()
                    .getString(ErrMsgResId.UNSUPPORTED_FILE));
            return true;
        }
        return false;
    }

    /**
     * Example: "video/mp4" and "video/webm" give true, while "video/x-matroska" or a null type
     * give false.
     */
    private boolean isSupportedVideoType(String mimeType) {
        boolean ret = false;
        if ("video/mp4".equals(mimeType) || "video/webm".equals(mimeType)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Shared end of both open paths: it validates the connection, loads the media on the receiver,
     * reports the outcome and tracks the event, blocking the calling thread until the load result
     * arrives.
     */
    private void internalOpen(MediaInfo mediaInfo, boolean playNow, long startPoint, Uri uri) {
        Logger.d(LogCat.PLAY_ON, "internalOpen");
        if (Thread.interrupted()) {
            return;
        }

        if (mediaInfo == null) {
            Logger.d(LogCat.PLAY_ON, "internalOpen: no MediaInfo.");
            notifyError(PlayOnErrorCode.ERROR_UNSUPPORTED_FILE, null, getContext().getResources()
                    .getString(ErrMsgResId.UNSUPPORTED_FILE));
            return;
        }

        if (!validateCastConnection()) {
            return;
        }

        // Negative start points are clamped, e.g. -1 becomes 0 while 5000 stays 5000.
        long startingPosition = startPoint < 0 ? 0 : startPoint;

        // Keep the content uri will be casted.
        mContentUri = uri;

        Status status = mRemoteMediaPlayer.load(mGoogleCastConnection.getApiClient(),
                mediaInfo, playNow, startingPosition).await().getStatus();

        Logger.d(LogCat.PLAY_ON, "onResult: load success=" + status.isSuccess());
        // An interrupted or cancelled load returns silently, with no error, duration update or
        // tracking event.
        if (status.isInterrupted() || status.isCanceled()) {
            return;
        }

        if (status.isSuccess()) {
            notifyHandleOpened(mContentUri);
        } else {
            notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, getContext().getResources()
                    .getString(R.string.cast_error_fail_msg_txt));
        }

        // Sent after a failed load too; getDuration gives -1 when the stream duration can't be
        // read.
        notifyDurationChanged(getDuration());

        // Example: a description "BRAVIA TV" or "bravia tv" sets the flag, while "Bravia" matches
        // neither check.
        boolean isBravia = false;
        if (null != mDescription
                && (mDescription.contains(CHECK_CONNECT_DESTINATION_BRAVIA) || mDescription
                        .contains(CHECK_CONNECT_DESTINATION_BRAVIA.toLowerCase()))) {
            isBravia = true;
        }
        IddCastEvent.trackEvent(IddCastEvent.CastType.GOOGLE, mediaInfo.getContentType(), isBravia);
    }

    /**
     * Checks whether could handle to open the uri which is targeted by the built-in server.
     *
     * @param uri Target uri to open.
     * @return True if the uri could be used by the built-in server, otherwise false.
     */
    private boolean canHandleLocalServer(Uri uri) {
        if (uri == null) {
            return false;
        } else if ("media".equals(uri.getAuthority())) {
            // Media store uri.
            return true;
        } else if (AlbumOnlineContract.AUTHORITY.equals(uri.getAuthority())) {
            // Online album uri.
            return true;
        } else if ("file".equals(uri.getScheme())) {
            // Local file uri.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Encodes the source kind as a digit prefix plus a path, percent-encodes and encrypts it, and
     * uses the result as the path of an http URL on the built-in server. Returns null for a uri
     * that fits none of the three kinds.
     */
    private String createUrlForLocalServer(Uri uri, String mimeType, boolean isVideo) {
        String identifier = null;
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        Logger.d(LogCat.PLAY_ON, "authority=" + authority + ", path=" + path);

        // Only local image files get a rotation; every other source keeps 0, so its URL has no
        // rotate parameter.
        int rotation = 0;
        if (AlbumOnlineContract.AUTHORITY.equals(authority)) {
            // Online album paths use prefix "1".
            identifier = CastCipher.getInstance().encrypt(
                    Uri.encode("1" + uri.getPath()));
        } else if ("file".equals(scheme)) {
            // File uris use prefix "3" for a video and "2" for an image.
            identifier = CastCipher.getInstance().encrypt(
                    Uri.encode((isVideo ? "3" : "2") + uri.getPath()));
            if (!isVideo) {
                rotation = CastUtils.getRotate(getContext(), uri, mimeType);
            }
        } else if ("media".equals(authority)) {
            // The server looks up a media store image's file itself; a video is sent by its file.
            identifier = CastCipher.getInstance().encrypt(Uri.encode(isVideo
                    ? "3" + CastUtils.createFileUri(getContext(), uri).getPath()
                    : "0" + uri.getPath()));
        }

        // The URL combines the server address and the encrypted identifier; "isOrig=true" is added
        // unless image performance is preferred, and "rotate" is added for a nonzero rotation such
        // as 90.
        if (identifier != null) {
            Uri.Builder builder = new Uri.Builder().scheme("http")
                    .encodedAuthority(mHttpServerAddress).encodedPath(identifier);
            if (!CastPrefs.isImagePerformancePreferred(getContext())) {
                builder.appendQueryParameter("isOrig", Boolean.TRUE.toString());
            }
            if (rotation != 0) {
                builder.appendQueryParameter("rotate", String.valueOf(rotation));
            }

            Logger.d(LogCat.PLAY_ON, "GoogleCastController: url=" + builder.toString());

            return builder.toString();
        } else {
            return null;
        }
    }

    @Override
    protected void handlePause() {
        Logger.d(LogCat.PLAY_ON, "handlePause");
        if (Thread.interrupted()) {
            return;
        }

        if (!validateCastConnection()) {
            return;
        }

        // Pause is sent only while StateHolder reports playing, which includes buffering.
        if (!isPlaying()) {
            Logger.d(LogCat.PLAY_ON, "ignore pause");
            return;
        }

        Status status = mRemoteMediaPlayer.pause(mGoogleCastConnection.getApiClient())
                .await().getStatus();

        Logger.d(LogCat.PLAY_ON, "onResult: pause success=" + status.isSuccess());

        // Interruption or cancellation is not treated as a failure; only a real failure is
        // reported.
        if (!status.isSuccess() && !status.isInterrupted() && !status.isCanceled()) {
            notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, getContext().getResources()
                    .getString(R.string.cast_error_fail_msg_txt));
        }
    }

    @Override
    protected void handleStart() {
        Logger.d(LogCat.PLAY_ON, "handleStart");
        if (Thread.interrupted()) {
            return;
        }

        if (!validateCastConnection()) {
            return;
        }

        Status status = mRemoteMediaPlayer.play(mGoogleCastConnection.getApiClient())
                .await().getStatus();

        Logger.d(LogCat.PLAY_ON, "onResult: play success=" + status.isSuccess());

        // Same rule as pause: only a failure that was neither interrupted nor cancelled is
        // reported.
        if (!status.isSuccess() && !status.isInterrupted() && !status.isCanceled()) {
            notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, getContext().getResources()
                    .getString(R.string.cast_error_fail_msg_txt));
        }
    }

    @Override
    protected void handleSeekTo(int position) {
        Logger.d(LogCat.PLAY_ON, "handleSeekTo: msec=" + position);
        if (Thread.interrupted()) {
            return;
        }

        if (!validateCastConnection()) {
            return;
        }

        Status status = mRemoteMediaPlayer
                .seek(mGoogleCastConnection.getApiClient(), position).await()
                .getStatus();

        Logger.d(LogCat.PLAY_ON, "onResult: seek success=" + status.isSuccess());

        // Only an interrupted or cancelled seek skips the completion notice; a failed seek still
        // notifies it.
        if (status.isInterrupted() || status.isCanceled()) {
            return;
        }

        notifySeekComplete();
    }

    @Override
    public int getDuration() {
        // -1 stands for unknown: no player yet, or the player call throws.
        int duration = -1;
        try {
            if (mRemoteMediaPlayer != null) {
                // The long duration from the player is narrowed to int.
                duration = (int)mRemoteMediaPlayer.getStreamDuration();
            }
        } catch (Exception ex) {
        }

        Logger.d(LogCat.PLAY_ON, "getDuration: " + duration);
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        // -1 is returned when there is no player or the position can't be read.
        int pos = -1;
        try {
            if (mRemoteMediaPlayer != null) {
                pos = (int)mRemoteMediaPlayer.getApproximateStreamPosition();
            }
        } catch (Exception ex) {
            // Suppress any exceptions and just return -1
        }

        return pos;
    }

    @Override
    public boolean isPlaying() {
        // Reflects the last status callback, not a fresh query of the receiver.
        return mState.isPlaying();
    }

    /**
     * Requires route info, a connection whose API client is connected, and a running receiver
     * application with the same ID literal used by GoogleCastSelector. Any failed check returns
     * false without reporting an error, so callers simply stop.
     */
    private boolean validateCastConnection() {
        if (mRouteInfo == null) {
            Logger.d(LogCat.PLAY_ON, "validateCastConnection: No route info.");
            return false;
        }

        if (mGoogleCastConnection == null) {
            Logger.d(LogCat.PLAY_ON, "validateCastConnection: No cast connection.");
            return false;
        }

        GoogleApiClient apiClient = mGoogleCastConnection.getApiClient();

        if (apiClient != null && apiClient.isConnected()) {
            ApplicationMetadata applicationMetadata = Cast.CastApi
                    .getApplicationMetadata(apiClient);

            if (applicationMetadata == null || !"YOUR_CAST_APPLICATION_ID".equals(
                    applicationMetadata.getApplicationId())) {
                Logger.d(LogCat.PLAY_ON, "validateCastConnection: Invalid application ID.");
                return false;
            }
            // double check passed.
            return true;
        } else {
            Logger.d(LogCat.PLAY_ON, "validateCastConnection: The cast connection is disconnected.");
            return false;
        }
    }

    /**
     * Creates the remote player once, registers it for its message namespace and requests the
     * current status; on failure the field goes back to null so a later setup tries again. Returns
     * true when a player already exists.
     */
    private boolean setupPlayer() {
        Logger.d(LogCat.PLAY_ON, "setupPlayer");
        boolean loadSuccess = true;

        if (mRemoteMediaPlayer == null) {

            GoogleApiClient apiClient = mGoogleCastConnection.getApiClient();
            mRemoteMediaPlayer = new RemoteMediaPlayer();

            try {
                Cast.CastApi.setMessageReceivedCallbacks(mGoogleCastConnection.getApiClient(),
                        mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
            } catch (IOException e) {
                Logger.d(LogCat.PLAY_ON, "Failure registering callbacks: " + e);
                mRemoteMediaPlayer = null;
                return false;
            }

            // await blocks until the receiver answers; the status listener is attached only after
            // this first request succeeds.
            Status status = mRemoteMediaPlayer.requestStatus(apiClient).await().getStatus();
            loadSuccess = status.isSuccess();

            if (loadSuccess) {
                mRemoteMediaPlayer.setOnStatusUpdatedListener(this);
            } else {
                Logger.d(LogCat.PLAY_ON, "Failure loading" + mRemoteMediaPlayer);
                mRemoteMediaPlayer = null;
            }
        }

        return loadSuccess;
    }

    /**
     * Starts the built-in server if absent and records its address, creates the connection, and
     * launches the receiver app unless it is already running. Returns false when interrupted or
     * when the server has no address.
     */
    private boolean initialize() {
        Logger.d(LogCat.PLAY_ON, "initialize");
        if (Thread.interrupted()) {
            return false;
        }

        if (mHttpServer == null) {
            mHttpServer = HttpServer.getHttpServer(getContext());
            try {
                mHttpServer.startServer();
                InetAddress address = mHttpServer.getInetAddress();
                // Upper-casing with Locale.US keeps the address string independent of the device
                // locale.
                String addressStr = address != null ? address.getHostAddress().toUpperCase(
                        Locale.US) : null;
                if (addressStr == null) {
                    // A server without an address can't serve URLs, so it is stopped and the
                    // fields cleared so the next setup starts over.
                    mHttpServer.stopServer();
                    mHttpServer = null;
                    mHttpServerAddress = null;
                    return false;
                } else {
                    mHttpServerAddress = addressStr + ":" + mHttpServer.getPort();
                }
            } catch (IllegalStateException ex) {
                Logger.d(LogCat.PLAY_ON, "failure starting Http server: " + ex);
                mHttpServer = null;
                return false;
            }
        }

        // Checked again because starting the server may take time.
        if (Thread.interrupted()) {
            return false;
        }

        if (mGoogleCastConnection == null) {
            mGoogleCastConnection = new GoogleCastConnection(getContext());
            mGoogleCastConnection.setErrorListener(this);
        }

        if (!mGoogleCastConnection.isApplicationRunning()) {
            // The target device comes from the route stored by handleSetup.
            CastDevice device = CastDevice.getFromBundle(mRouteInfo.getExtras());
            // mCastListener is handed over here, so a receiver disconnect reaches
            // onApplicationDisconnected.
            return mGoogleCastConnection.launchReceiver(device, mCastListener);
        } else {
            return true;
        }
    }

    @Override
    public void release() {
        Logger.d(LogCat.PLAY_ON, "release");
        // Goes through the base class's interruptible release; mContentUri is cleared right away
        // on the caller's thread.
        super.releaseInterruptibly();
        mContentUri = null;
    }

    @Override
    protected void handleRelease() {
        Logger.d(LogCat.PLAY_ON, "handleRelease");

        if (mRemoteMediaPlayer != null) {
            mRemoteMediaPlayer = null;
        }
        if (mGoogleCastConnection != null) {
            // The connection is torn down before the server stops, and the cipher is reset after
            // both.
            mGoogleCastConnection.teardown();
            mGoogleCastConnection = null;
        }

        mRouteInfo = null;

        if (mHttpServer != null) {
            mHttpServer.stopServer();
            mHttpServer = null;
        }
        mHttpServerAddress = null;

        CastCipher.getInstance().reset();

        // The base class cleanup runs last, after all Cast resources are gone.
        super.handleRelease();
    }

    // Cast SDK callbacks
    private Cast.Listener mCastListener = new Cast.Listener() {
        @Override
        public void onApplicationStatusChanged() {
            Logger.d(LogCat.PLAY_ON, "onApplicationStatusChanged");
        }

        @Override
        public void onVolumeChanged() {
            Logger.d(LogCat.PLAY_ON, "onVolumeChanged");
        }

        @Override
        public void onApplicationMetadataChanged(ApplicationMetadata appMetadata) {
            Logger.d(LogCat.PLAY_ON, "onApplicationMetadataChanged: appMetadata=" + appMetadata);
        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.d(LogCat.PLAY_ON, "onApplicationDisconnected: statusCode=" + statusCode);
            // Reports the disconnect, switches the router back to its default route and releases
            // this controller.
            notifyError(PlayOnErrorCode.ERROR_CAST_DISCONNECTED, null, null);
            MediaRouter mediaRouter = MediaRouter.getInstance(getContext());
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            release();
        }
    };

    @Override
    public void onError() {
        Logger.d(LogCat.PLAY_ON, "onError");
        notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
    }

    // RemoteMediaPlayer callbacks
    @Override
    public void onStatusUpdated() {
        Logger.d(LogCat.PLAY_ON, "onStatusUpdated");

        // Updates are ignored once handleRelease has cleared the player.
        if (mRemoteMediaPlayer == null) {
            return;
        }

        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
        if (mediaStatus == null) {
            return;
        }

        // Only a change of the mapped controller state is forwarded to listeners.
        if (mState.update(mediaStatus.getPlayerState(), mediaStatus.getIdleReason())) {
            notifyStateChange(mState.getPlayOnControllerState());
        }
    }

    /**
     * Helper for transforming Cast player state and idle reason into a stable enum (PlayOn state)
     */
    private static class StateHolder {

        /**
         * Starts as UNKNOWN, which maps to STATE_IDLE.
         */
        private int mPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
        private int mIdleReason = MediaStatus.IDLE_REASON_NONE;

        /**
         * @param playerState one of:
         *            - {@link MediaStatus#PLAYER_STATE_UNKNOWN }
         *            - {@link MediaStatus#PLAYER_STATE_IDLE }
         *            - {@link MediaStatus#PLAYER_STATE_PLAYING }
         *            - {@link MediaStatus#PLAYER_STATE_PAUSED }
         *            - {@link MediaStatus#PLAYER_STATE_BUFFERING }
         * @param idleReason only valid if playerState == {@link MediaStatus#PLAYER_STATE_IDLE },
         *            otherwise the {@link MediaStatus#IDLE_REASON_NONE } should be passed. One of:
         *            - {@link MediaStatus#IDLE_REASON_NONE }
         *            - {@link MediaStatus#IDLE_REASON_FINISHED }
         *            - {@link MediaStatus#IDLE_REASON_CANCELED }
         *            - {@link MediaStatus#IDLE_REASON_INTERRUPTED }
         *            - {@link MediaStatus#IDLE_REASON_ERROR }
         */
        public synchronized boolean update(int playerState, int idleReason) {
            // A repeated player state is ignored even if only the idle reason differs: IDLE with
            // NONE followed by IDLE with FINISHED returns false and keeps NONE.
            if (mPlayerState == playerState) {
                return false;
            }
            Logger.d(LogCat.PLAY_ON,
                    "PlayerState: update: state=" + playerStateToString(playerState)
                            + ", idle_reason= " + convertIdleReasonToString(idleReason));
            // Example: BUFFERING to PLAYING stores the new state but returns false, since both map
            // to STATE_PLAYING; PLAYING to PAUSED returns true.
            boolean changed = convertToPlayOnControllerState(mPlayerState, mIdleReason)
                    != convertToPlayOnControllerState(playerState, idleReason);
            mPlayerState = playerState;
            mIdleReason = idleReason;
            return changed;
        }

        public synchronized int getPlayOnControllerState() {
            return convertToPlayOnControllerState(mPlayerState, mIdleReason);
        }

        @Override
        public synchronized String toString() {
            return playerStateToString(mPlayerState);
        }

        public synchronized boolean isPlaying() {
            // Buffering counts as playing, because both map to STATE_PLAYING.
            return convertToPlayOnControllerState(mPlayerState, mIdleReason) == STATE_PLAYING;
        }

        private String convertIdleReasonToString(int idleReason) {
            // Used for logging only; codes not listed give "(unknown)".
            String s = "(unknown)";
            switch (idleReason) {
                case MediaStatus.IDLE_REASON_CANCELED:
                    s = "IDLE_REASON_CANCELED";
                    break;
                case MediaStatus.IDLE_REASON_ERROR:
                    s = "IDLE_REASON_ERROR";
                    break;
                case MediaStatus.IDLE_REASON_FINISHED:
                    s = "IDLE_REASON_FINISHED";
                    break;
                case MediaStatus.IDLE_REASON_INTERRUPTED:
                    s = "IDLE_REASON_INTERRUPTED";
                    break;
                case MediaStatus.IDLE_REASON_NONE:
                    s = "IDLE_REASON_NONE";
                    break;
                default:
                    break;
            }
            return s;
        }

        private String playerStateToString(int playerState) {
            String s = "(unknown)";
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    s = "PLAYER_STATE_BUFFERING";
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    s = "PLAYER_STATE_IDLE";
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    s = "PLAYER_STATE_PAUSED";
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    s = "PLAYER_STATE_PLAYING";
                    break;
                case MediaStatus.PLAYER_STATE_UNKNOWN:
                    s = "PLAYER_STATE_UNKNOWN";
                    break;
                default:
                    break;
            }
            return s;
        }

        /**
         * @return the PlayOn controller state for the given Cast player state and idle reason.
         */
        public int convertToPlayOnControllerState(int playerState, int idleReason) {
            // IDLE maps to STATE_FINISHED only with the FINISHED reason, e.g. IDLE with ERROR
            // gives STATE_IDLE; UNKNOWN and any unlisted code also give STATE_IDLE.
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    if (MediaStatus.IDLE_REASON_FINISHED == idleReason) {
                        return STATE_FINISHED;
                    }
                    return STATE_IDLE;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_PLAYING:
                    return STATE_PLAYING;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    return STATE_PAUSED;
                case MediaStatus.PLAYER_STATE_UNKNOWN:
                default:
                    break;
            }
            return STATE_IDLE;
        }
    }
}
