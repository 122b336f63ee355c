/*
 * Adapts a MediaPlayer-style IPlayer interface onto a WmPlayerSyncCtrl playback controller and
 * mirrors the controller's progress in its own State machine. Each public call first checks mState
 * with State.isValid for its Method, then calls the controller and turns MediaException or
 * MediaFatalException into a MediaError; on success it moves the state through changeState, and on
 * a non-cancel error it posts an error report to the controller's listener thread. The caller must
 * call setDataSource first and then prepare or prepareAsync. Preparing stores the URI as a single
 * row in a content provider and opens that provider through the controller, which later calls back
 * into this object for seek completion, buffering, end of sequence and video size. The seek
 * bookkeeping is shared between caller and callback threads under mSeekParamsLock, while mState is
 * only written through the synchronized changeState.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Metadata;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.draratro.walkman.media.IPlaybackController;
import com.draratro.walkman.media.IRepeater;
import com.draratro.walkman.media.MediaError;
import com.draratro.walkman.media.MediaException;
import com.draratro.walkman.media.MediaFatalException;
import com.draratro.walkman.media.PlayInfo;
import com.draratro.walkman.media.PlaySpeed;
import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.StreamInfo;
import com.sonyericsson.mediaproxy.player.common.AndroidMetadataBuilder;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;
import com.sonyericsson.mediaproxy.player.common.State;

import java.io.IOException;

/**
 * Serves two roles: callers drive it through IPlayer, and it is also the WmPlayerSyncCtrl.Listener
 * passed to the controller's constructor, so controller events arrive in the callback methods near
 * the end of the class.
 */
public class WalkmanPlayer implements IPlayer ,WmPlayerSyncCtrl.Listener{

    /**
     * A float speed becomes a fraction with this denominator, so 1.5f becomes 1500/1000 and digits
     * beyond thousandths are dropped by the int cast.
     */
    private static final int SPEED_RESOLUTION = 1000;

    private static final PlaySpeed PLAY_SPEED_NORMAL = new PlaySpeed(1, 1);

    /**
     * A play speed of zero is issued after opening and before seeks made from Paused or
     * PlaybackCompleted, putting the controller into play without advancing the position.
     */
    private static final PlaySpeed PLAY_SPEED_ZERO = new PlaySpeed(0, 1);

    private static final String KLAZZ_LOG = "WalkmanPlayer";

    /**
     * Passed unchanged to previousChapter when the current chapter is not the first; what it means
     * is left to the controller.
     */
    private static final int THRESHOLD_FOR_PREVCHAPTER = 2000;

    /**
     * The provider holds at most one row for this player: each prepare deletes and then inserts,
     * and reset and release delete it.
     */
    private static final String WALKMANMEDIA_PROVIDER_NAME =
            "content://com.draratro.walkman.media.util.temporaryProvider/mediaproxy";

    private Context mContext;

    private WmPlayerSyncCtrl mSyncPlayer;

    private boolean mScreenOnWhilePlaying;

    private SurfaceHolder mSurfaceHolder;

    /**
     * Guards mIsSeeking, mDelayedSeekPos and mCurrentSeekPos, which seekTo and getCurrentPosition
     * use on the caller's thread and onSeekCompleted uses on the controller's callback thread.
     */
    private Object mSeekParamsLock;

    /**
     * Is -1 when nothing is pending; otherwise it holds the latest position requested while a seek
     * was already running.
     */
    private int mDelayedSeekPos;

    /**
     * Is true from the moment a seek is issued until onSeekCompleted finds nothing pending or a
     * seek call fails.
     */
    private boolean mIsSeeking;

    /**
     * Holds the target of the seek that is currently running, and is reported by
     * getCurrentPosition while no newer request is pending.
     */
    private int mCurrentSeekPos;

    /**
     * Is kept even while the controller cannot take a repeat mode yet, and updateLoopMode applies
     * it again once media is open.
     */
    private boolean mIsLooping;

    private boolean mIsMute;


    /**
     * Stores the width after pixel aspect ratio correction by updateVideoSize, and is reset to 0
     * by clearParamsOnReset.
     */
    private int mLastVideoWidth;

    private int mLastVideoHeight;

    private final WmPlayerSyncCtrl.OnOpenedListener mOnOpenedListener;

    private Uri mUri;

    /**
     * Holds the last buffering flag seen, so that buffering start and end info is sent only when
     * the flag changes.
     */
    private boolean mIsBuffering;

    private State mState;

    private final PlayerNotifier mNotifier;

    /**
     * Is true only between a start and a stop, pause, reset, release or end of sequence; the
     * screen stays on only while this and mScreenOnWhilePlaying are both true.
     */
    private boolean mStayAwake;

    /**
     * Records whether a speed-zero play has already been issued since the player last entered
     * Paused; changeState sets it back to NotPlayback on every entry.
     */
    private SubState mPauseSubState;

    /**
     * Plays the same role as mPauseSubState, but for the PlaybackCompleted state.
     */
    private SubState mPlaybackCompletedSubState;

    private PlaySpeed mPlaySpeed;

    /**
     * Is built by buildMetadata after a successful open, and is null before that and after a
     * reset.
     */
    private Metadata mMetadata;

    /**
     * Starts in Idle at normal speed with nothing pending. The opened callback does not prepare on
     * the thread that calls onOpened; it hands processOpenedEvent to the notifier's postRunnable.
     */
    WalkmanPlayer(Context context){
        mContext = context;
        mSyncPlayer = new WmPlayerSyncCtrl(context, this);
        mScreenOnWhilePlaying = false;
        mSeekParamsLock = new Object();
        mDelayedSeekPos = -1;
        mNotifier = new PlayerNotifier(this);
        mPlaySpeed = PLAY_SPEED_NORMAL;
        mState = State.Idle;
        mPauseSubState = SubState.NotPlayback;
        mPlaybackCompletedSubState = SubState.NotPlayback;
        mMetadata = null;
        mOnOpenedListener = new WmPlayerSyncCtrl.OnOpenedListener() {

            @Override
            public void onOpened() {
                mNotifier.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        processOpenedEvent();
                    }
                });
            }
        };

    }

    @Override
    public void start() {
        // When the state is invalid, the player moves to Error before throwing, so later calls are
        // also rejected until reset or release.
        if (!mState.isValid(Method.Start)) {
            changeState(State.Error);
            throw new IllegalStateException("start() is not valid in this state.");
        }

        // The keep-awake flag is set before play is attempted.
        stayAwake(true);
        // start to play.
        MediaError ret = MediaError.Success;

        try {
            // A zero speed on non-seekable content is refused here with Error_UnsupportOperation
            // rather than being sent to the controller.
            if (isPlaySpeedInRange(mSyncPlayer,mPlaySpeed)) {
                ret = mSyncPlayer.play(mPlaySpeed, mIsMute);
            } else {
                ret = MediaError.Error_UnsupportOperation;
            }
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        // A cancel result counts as success and still moves to Started. A real error is only
        // reported asynchronously and leaves the state unchanged.
        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer start result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        } else {
            changeState(State.Started);
        }
    }

    /**
     * Requests are merged: while one seek is running, later calls only overwrite mDelayedSeekPos,
     * and onSeekCompleted issues the last one. For example, seekTo(1000) followed by seekTo(2000)
     * and seekTo(3000) before completion seeks to 1000 and then 3000, and 2000 is never sent.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (!mState.isValid(Method.SeekTo)) {
            changeState(State.Error);
            throw new IllegalStateException("seekTo(...) is not valid in this state.");
        }

        synchronized (mSeekParamsLock) {
            if (mIsSeeking) {
                mDelayedSeekPos = msec;
                return;
            }
            mIsSeeking = true;
            mCurrentSeekPos = msec;
        }

        MediaError ret = MediaError.Success;
        // seek
        try {
            // From Paused or PlaybackCompleted, the controller first gets one speed-zero play
            // before the seek.
            ret = ensureSpeedZeroIfNecessary(mSyncPlayer);
            if (!ret.isError()) {
                ret = mSyncPlayer.seek(msec, IPlaybackController.SeekOrigin.BEGIN);
            }
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        // On failure mIsSeeking is cleared so the next seekTo is issued directly instead of
        // queued. On success it stays true, and the seek-complete notification comes later from
        // onSeekCompleted.
        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer seekTo result in " + ret.name());
            synchronized (mSeekParamsLock) {
                mIsSeeking = false;
            }
            notifyErrorOnListenerThread(ret);
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (!mState.isValid(Method.Stop)) {
            changeState(State.Error);
            throw new IllegalStateException("stop() is not valid in this state.");
        }
        // stop
        stayAwake(false);
        MediaError ret = MediaError.Success;
        try {
            ret = mSyncPlayer.pause();
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer stop result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        } else {
            changeState(State.Stopped);
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (!mState.isValid(Method.Pause)) {
            changeState(State.Error);
            throw new IllegalStateException("pause() is not valid in this state.");
        }

        stayAwake(false);
        // pause
        MediaError ret = MediaError.Success;
        try {
            // A successful pause makes changeState reset mPauseSubState, so the next seek, chapter
            // move or flash issues a fresh speed-zero play.
            ret = mSyncPlayer.pause();
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer pause result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        } else {
            changeState(State.Paused);
        }
    }

    @Override
    public void release() {
        stayAwake(false);

        mSyncPlayer.release();
        removeContentFromWalkmanMediaProvider(mContext);

        clearParamsOnReset();

        mNotifier.clear();

        changeState(State.End);
    }

    @Override
    public void reset() {
        // Unlike start, an invalid state throws without moving to Error.
        if (!mState.isValid(Method.Reset)) {
            throw new IllegalStateException("reset() is not valid in this state.");
        }

        stayAwake(false);
        // reset & close source
        MediaError ret = MediaError.Success;
        try {
            // Closing is attempted first, and the provider row is deleted whether or not close
            // succeeded.
            mSyncPlayer.close();
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }
        removeContentFromWalkmanMediaProvider(mContext);

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer release result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        }


        // The state still returns to Idle after a failed close, and changeState allows Idle even
        // from Error, so reset is the way out of Error.
        clearParamsOnReset();
        changeState(State.Idle);
    }

    /**
     * Clears only what belongs to the opened media; mIsLooping, mIsMute and mPlaySpeed carry over
     * to the next data source.
     */
    private void clearParamsOnReset() {
        mUri = null;
        mLastVideoWidth = 0;
        mLastVideoHeight = 0;
        mMetadata = null;

        synchronized (mSeekParamsLock) {
            mIsSeeking = false;
            mDelayedSeekPos = -1;
        }
    }

    /**
     * Does the whole open synchronously on the caller's thread. The stored URI is registered in
     * the provider, and the provider URI is opened with the column names under which the row was
     * inserted. When opening succeeds, a speed-zero play is issued if the content allows it,
     * metadata is prepared and the video size is cached.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        if (!mState.isValid(Method.Prepare)) {
            throw new IllegalStateException("prepare() is not valid in this state." + mState);
        }
        // prepare
        MediaError ret = MediaError.Success;
        // Returns null when no MIME type can be found for the URI, and that case is reported as
        // Error_NotSupported.
        Uri contentUri = insertContentToWalkmanMediaProvider(mContext, mUri);
        if (contentUri != null) {
            try {

                ret = mSyncPlayer
                        .open(contentUri, "_id", "_data", "mime_type");
                updateLoopMode(mIsLooping);
                if (!ret.isError()) {
                	// On non-seekable content the zero speed is out of range, so this play is
                	// skipped and preparing goes on.
                	if (isPlaySpeedInRange(mSyncPlayer,PLAY_SPEED_ZERO)) {
                    	ret = mSyncPlayer.play(PLAY_SPEED_ZERO, mIsMute);
                    }
                    mSyncPlayer.prepareMetadata();
                    buildMetadata();
                }
            } catch (MediaException e) {
                ret = e.getError();
            } catch (MediaFatalException e) {
                ret = e.getError();
            }
        } else {
            Log.e("MediaProxyPlayer", "WalkmanPlayer uri not supported! " + mUri.toString());
            ret = MediaError.Error_NotSupported;

        }

        // Size is read only after a successful open; otherwise the width and height stay 0.
        if (!ret.isError()) {
            PlayInfo pi = mSyncPlayer.getPlaybackInfo();
            if (pi != null) {
            	updateVideoSize(pi.getVideoFrameWidth(),pi.getVideoFrameHeight(),
            			pi.getVideoParWidth(), pi.getVideoParHeight());
            }
        }

        if (ret.isError() && !ret.isCancel()) {
            notifyErrorOnListenerThread(ret);
            changeState(State.Error);
        } else {
            changeState(State.Prepared);
            // The loop flag is applied again after entering Prepared, because updateLoopMode does
            // nothing while the state is still Initialized.
            updateLoopMode(mIsLooping);
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (!mState.isValid(Method.PrepareAsync)) {
            throw new IllegalStateException("prepareAsync() is not valid in this state.");
        }

        MediaError ret = MediaError.Success;
        Uri contentUri = insertContentToWalkmanMediaProvider(mContext, mUri);
        if (contentUri != null) {
            try {
                // Preparing is entered before openAsync, so a size change reported during opening
                // is cached without notifying, as onVideoSizeChanged requires.
                changeState(State.Preparing);
                ret = mSyncPlayer.openAsync(contentUri, "_id",
                        "_data", "mime_type", mOnOpenedListener);
            } catch (MediaException e) {
                ret = e.getError();
            } catch (MediaFatalException e) {
                ret = e.getError();
            }
        } else {
            Log.e("MediaProxyPlayer", "WalkmanPlayer uri not supported! " + mUri.toString());
            ret = MediaError.Error_NotSupported;
        }

        // Here even a cancel result moves to Error, though reportIfError then sends no error
        // notification for it.
        if (ret.isError()) {
            changeState(State.Error);
            notifyErrorOnListenerThread(ret);
        }
    }

    @Override
    public void nextChapter() throws IllegalStateException {
        // next chapter
        if (!mState.isValid(Method.NextChapter)) {
            throw new IllegalStateException("nextChapter() is not valid in this state.");
        }

        MediaError ret = MediaError.Success;
        WmPlayerSyncCtrl.ChapterInfo info = mSyncPlayer.getChapterInfo();
        int targetChapter = info.index + 1;

        try {
            ret = ensureSpeedZeroIfNecessary(mSyncPlayer);
            if (!ret.isError()) {
                if (targetChapter == info.count) {
                    ret = mSyncPlayer.seek(-1, IPlaybackController.SeekOrigin.END);
                } else {
                    ret = mSyncPlayer.seekChapter(targetChapter);
                }
            }
        } catch (MediaFatalException e) {
            ret = e.getError();
        } catch (MediaException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer nextChapter() result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        } else {
            // Seek completion is notified directly here once the controller returns, not through
            // onSeekCompleted, and mIsSeeking is left untouched.
            mNotifier.notifySeekComplete();
        }

    }

    @Override
    public void prevChapter() throws IllegalStateException {
        // prev chapter
        if (!mState.isValid(Method.PrevChapter)) {
            throw new IllegalStateException("prevChapter(...) is not valid in this state.");
        }

        MediaError ret = MediaError.Success;
        WmPlayerSyncCtrl.ChapterInfo info = mSyncPlayer.getChapterInfo();

        try {
            ret = ensureSpeedZeroIfNecessary(mSyncPlayer);
            if (!ret.isError()) {
                if (info.index == 0) {
                    ret = mSyncPlayer.seek(0, IPlaybackController.SeekOrigin.BEGIN);
                } else {
                    ret = mSyncPlayer.previousChapter(THRESHOLD_FOR_PREVCHAPTER);
                }
            }
        } catch (MediaFatalException e) {
            ret = e.getError();
        } catch (MediaException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer prevChapter() result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        } else {
            mNotifier.notifySeekComplete();
        }

    }

    @Override
    public int getCurrentChapter() throws IllegalStateException {
        if (!mState.isValid(Method.GetCurrentChapter)) {
            throw new IllegalStateException("getCurrentChapter(...) is not valid in this state.");
        }
        WmPlayerSyncCtrl.ChapterInfo info = mSyncPlayer.getChapterInfo();
        // Asks the controller each time instead of using a cached value.
        return info.index;
    }

    @Override
    public int getNumOfChapter() throws IllegalStateException {
        if (!mState.isValid(Method.GetNumOfChapter)) {
            throw new IllegalStateException("getNumOfChapter(...) is not valid in this state.");
        }
        WmPlayerSyncCtrl.ChapterInfo info = mSyncPlayer.getChapterInfo();
        return info.count;
    }

    @Override
    public void flash(int span) throws IllegalStateException {
        if (!mState.isValid(Method.Flash)) {
            throw new IllegalStateException("flash(...) is not valid in this state.");
        }

        MediaError ret = MediaError.Success;

        try {
            ret = ensureSpeedZeroIfNecessary(mSyncPlayer);
            if (!ret.isError()) {
                ret = mSyncPlayer.flash(span);
            }
        } catch (MediaFatalException e) {
            ret = e.getError();
        } catch (MediaException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer flash() result in " + ret.name());
            notifyErrorOnListenerThread(ret);
        } else {
            // notify seek complete
            mNotifier.notifySeekComplete();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (!mState.isValid(Method.SetDisplay)) {
            throw new IllegalStateException("setDisplay() is not valid in this state.");
        }

        mSurfaceHolder = sh;

        WindowManager wm =
                (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        MediaError ret = MediaError.Success;

        try {
            if (sh != null) {
                mSyncPlayer.setSurface(sh.getSurface(), sh.getSurfaceFrame(), null,
                        0, size.x, size.y, 1, 1);
            } else {
                mSyncPlayer.setSurface(null, null, null, 0, size.x, size.y, 1, 1);
            }
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }
        // Applies the current keep-screen-on flags to the new holder even when attaching the
        // surface failed.
        updateSurfaceScreenOn();

        if (ret.isError() && !ret.isCancel()) {
            notifyErrorOnListenerThread(ret);
        }

    }

    @Override
    public void setDataSource(Context c, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        if (!mState.isValid(Method.SetDataSource)) {
            throw new IllegalStateException("setDataSource(...) is not valid in this state.");
        }

        if (c == null) {
            throw new IllegalArgumentException("context must not be null!");
        }

        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null!");
        }

        mUri = uri;
        if(!mSyncPlayer.isInitialized()){
        	mSyncPlayer.init();
        	updateLoopMode(mIsLooping);
        }
        changeState(State.Initialized);
    }

    @Override
    public void setDataSourceDtcpIp(Context c, Uri uri, String host, int port, int duration,
            DtcpSeekType seekType, int position) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException, UnsupportedOperationException {
        // set data source dtcpip
        uri = buildDtcpIpUri(uri, host, port, duration, seekType, position);
        setDataSource(c, uri);
    }

    /**
     * Keeps the URI's other parts, replaces its scheme with dtcpip and appends the protection
     * parameters. A non-positive duration adds no DIS_DURATION; for example, host h, port 8000 and
     * duration 0 give four parameters. A null URI or host, or a port of 0 or less, throws
     * IllegalArgumentException.
     */
    private Uri buildDtcpIpUri(Uri uri, String host, int port, int duration, DtcpSeekType seekType,
            int position) {

        if (null == uri || null == host || port <= 0) {
            throw new IllegalArgumentException();
        }

        Uri.Builder builder = uri.buildUpon();
        builder.scheme("dtcpip");
        builder.appendQueryParameter("DIS_ADDITIONAL_INFO", "y");
        builder.appendQueryParameter("DTCP1HOST", host);
        builder.appendQueryParameter("DTCP1PORT", String.valueOf(port));
        builder.appendQueryParameter("CONTENTPROTECTIONTYPE", "DTCP1");

        if (duration > 0) {
            builder.appendQueryParameter("DIS_DURATION", String.valueOf(duration));
        }

        return builder.build();
    }

    @Override
    public void setPlaySpeed(float speed) throws IllegalStateException {
        if (!mState.isValid(Method.SetPlaySpeed)) {
            throw new IllegalStateException("setPlaySpeed(...) is not valid in this state.");
        }
        // For example, 0.5f becomes 500/1000 and 1.2345f becomes 1234/1000. The new speed is
        // always stored and is used by the next start.
        mPlaySpeed = new PlaySpeed((int) (speed * SPEED_RESOLUTION), SPEED_RESOLUTION);
        // Only a playing player is changed at once; in any other state the speed waits for start.
        if (State.Started.equals(mState)) {
            // Configure the player now when it is playing.
            MediaError ret = MediaError.Success;

            try {
                if (isPlaySpeedInRange(mSyncPlayer,mPlaySpeed)) {
                    ret = mSyncPlayer.play(mPlaySpeed, mIsMute);
                } else {
                    ret = MediaError.Error_UnsupportOperation;
                }
            } catch (MediaFatalException e) {
                ret = e.getError();
            } catch (MediaException e) {
                ret = e.getError();
            }

            if (ret.isError() && !ret.isCancel()) {
                Log.e("MediaProxyPlayer", "WalkmanPlayer setPlaySpeed() result in "
                        + ret.name());
                notifyErrorOnListenerThread(ret);
            }
        }
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        // Only the state is checked; the stream type is not applied.
        if (!mState.isValid(Method.SetAudioStreamType)) {
            throw new IllegalStateException("setAudioStreamType(...) is not valid in this state.");
        }

    }

    @Override
    public void setMute(boolean isMute) {
        // set mute
        if (!mState.isValid(Method.SetMute)) {
            throw new IllegalStateException("SetMute(...) is not valid in this state.");
        }

        // The mute flag reaches the controller only through play, so while Started, start()
        // replays with the current speed and the new flag; in other states it takes effect at the
        // next play.
        mIsMute = isMute;
        if (State.Started.equals(mState)) {
            start();
        }
    }

    @Override
    public int getDuration() {
        // Like start, an invalid state moves to Error before throwing.
        if (!mState.isValid(Method.GetDuration)) {
            changeState(State.Error);
            throw new IllegalStateException("getDuration() is not valid in this state.");
        }
        return mSyncPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        if (!mState.isValid(Method.GetCurrentPosition)) {
            throw new IllegalStateException("getCurrentPosition() is not valid in this state.");
        }

        // While a seek is running, the target is returned instead of the controller's time, so the
        // reported position jumps at once to the request. With 1000 running and 3000 queued, 3000
        // is returned.
        synchronized (mSeekParamsLock) {
            if (mIsSeeking) {
                return mDelayedSeekPos >= 0 ? mDelayedSeekPos : mCurrentSeekPos;
            }
        }

        // Play info is refreshed before being read, so the returned time is current.
        mSyncPlayer.refreshPlayInfo();
        return mSyncPlayer.getPlaybackInfo().getPlayTime();
    }

    @Override
    public int getVideoWidth() {
        // get the video width
        if (!mState.isValid(Method.GetVideoWidth)) {
            throw new IllegalStateException("getVideoWidth() is not valid in this state.");
        }
        // Returns the aspect-corrected width cached by updateVideoSize, not a fresh query to the
        // controller.
        return mLastVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        // get the video height
        if (!mState.isValid(Method.GetVideoHeight)) {
            throw new IllegalStateException("getVideoHeight() is not valid in this state.");
        }
        return mLastVideoHeight;
    }

    @Override
    public int getAudioSessionId() {
        // A failed query is reported asynchronously and 0 is returned.
        if (!mState.isValid(Method.GetAudioSessionId)) {
            throw new IllegalStateException("getAudioSessionId() is not valid in this state.");
        }


        MediaError ret = MediaError.Success;

        try {
            return mSyncPlayer.getAudioSessionId();
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            Log.e("MediaProxyPlayer", "WalkmanPlayer getAudioSessionId() result in "
                    + ret.name());
            notifyErrorOnListenerThread(ret);
        }

        return 0;
    }

    @Override
    public void setLooping(boolean looping) {
        // set looping
        if (!mState.isValid(Method.SetLooping)) {
            throw new IllegalStateException("setLooping() is not valid in this state.");
        }
        // The flag is always stored, and updateLoopMode applies it now only if media is open.
        mIsLooping = looping;
        updateLoopMode(mIsLooping);
    }

    /**
     * End, Idle, Initialized and Error are skipped because no media is open in them. In any other
     * state, looping selects ONE_REPEAT and otherwise ONE; prepare, processOpenedEvent and
     * setLooping call this.
     */
    private void updateLoopMode(boolean looping) {
        switch (mState) {
            case End:
            case Idle:
            case Initialized:
            case Error:
                break;
            default:
                if(looping){
                    mSyncPlayer.setRepeatMode(IRepeater.RepeatMode.ONE_REPEAT);
                }else{
                    mSyncPlayer.setRepeatMode(IRepeater.RepeatMode.ONE);
                }
        }
    }

    @Override
    public boolean isLooping() {
        // is looping
        if (!mState.isValid(Method.IsLooping)) {
            throw new IllegalStateException("isLooping() is not valid in this state.");
        }
        return mIsLooping;
    }

    @Override
    public boolean isPlaying() {
        // is playing
        if (!mState.isValid(Method.IsPlaying)) {
            throw new IllegalStateException("isPlaying() is not valid in this state.");
        }
        // True only in Started, so a paused player that has had a speed-zero play still reports
        // false.
        return State.Started.equals(mState);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // screen on while playing
        if (!mState.isValid(Method.SetScreenOnWhilePlaying)) {
            throw new IllegalStateException(
                    "setScreenOnWhilePlaying() is not valid in this state.");
        }

        // Takes effect only together with mStayAwake, through updateSurfaceScreenOn.
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    @Override
    public Object getMetadata(boolean update_only, boolean apply_filter) {
        if (!mState.isValid(Method.GetMetadata)) {
            throw new IllegalStateException("getMetadata(...) is not valid in this state.");
        }
        // Returns the object built by buildMetadata for the current media, whatever flags are
        // passed.
        return mMetadata;
    }

    @Override
    public boolean isMethodSupported(Method method) {
        boolean ret = false;
        switch (method) {
            case Start:
            case SeekTo:
            case Stop:
            case Pause:
            case Release:
            case Reset:
            case Prepare:
            case PrepareAsync:
            case SetDisplay:
            case SetDataSource:
            case SetPlaySpeed:
            case SetAudioStreamType:
            case SetMute:
            case GetDuration:
            case GetCurrentPosition:
            case GetVideoWidth:
            case GetVideoHeight:
            case GetAudioSessionId:
            case SetLooping:
            case IsLooping:
            case IsPlaying:
            case SetScreenOnWhilePlaying:
            case GetMetadata:
            case NextChapter:
            case PrevChapter:
            case GetCurrentChapter:
            case GetNumOfChapter:
            case Flash:
            case GetErrorDetail:
            case GetNumOfStreams:
            case GetStreamInfo:
            case GetSelectedIndex:
            case SelectStream:
            case SetSubtitleSurfaceHolder:
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    @Override
    public int getNumOfStreams(StreamType type) throws IllegalStateException {
        if (!mState.isValid(Method.GetNumOfStreams)) {
            throw new IllegalStateException("getNumOfStreams() is not valid in this state.");
        }
        StreamInfo[] infoArray = getStreamInfo(type);
        // A null array from the controller counts as zero streams.
        return (infoArray != null) ? infoArray.length : 0;
    }

    @Override
    public StreamInfo getStreamInfo(StreamType type, int index) throws IllegalStateException,
    IllegalArgumentException, IndexOutOfBoundsException {
        if (!mState.isValid(Method.GetStreamInfo)) {
            throw new IllegalStateException("getStreamInfo() is not valid in this state.");
        }

        StreamInfo[] infoArray = getStreamInfo(type);
        // The index is not checked here, so an index out of range throws
        // ArrayIndexOutOfBoundsException, which is a subclass of IndexOutOfBoundsException.
        return (infoArray == null) ? null : infoArray[index];
    }

    @Override
    public int getSelectedIndex(StreamType type) throws IllegalStateException {
        if (!mState.isValid(Method.GetSelectedIndex)) {
            throw new IllegalStateException("getSelectedIndex() is not valid in this state.");
        }

        if (type == null) {
            throw new IllegalArgumentException("type cannot be null!");
        }

        // Any type other than Subtitle or Audio returns -1. The index comes from the last playback
        // info, without calling refreshPlayInfo.
        int index = -1;
        switch (type) {
            case Subtitle:
                index = mSyncPlayer.getPlaybackInfo().getSubtitleStreamIndex();
                break;
            case Audio:
                index = mSyncPlayer.getPlaybackInfo().getAudioStreamIndex();
                break;
            default:
                break;
        }
        return index;
    }

    @Override
    public void selectStream(StreamType type, int index) throws IllegalStateException {
        if (!mState.isValid(Method.SelectStream)) {
            throw new IllegalStateException("selectStream() is not valid in this state.");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null!");
        }
        MediaError ret = MediaError.Success;
        try{
            // Any other type does nothing and is treated as success. Only MediaException is caught
            // around these calls.
            switch (type) {
                case Subtitle:
                    ret = mSyncPlayer.selectSubtitleStream(index);
                    break;
                case Audio:
                    ret = mSyncPlayer.selectAudioStream(index);
                    break;
                default:
                    break;
            }
        }catch(MediaException e){
            ret = e.getError();
        }
        if (ret.isError() && !ret.isCancel()) {
            notifyErrorOnListenerThread(ret);
        }
    }


    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder sh) {
        // setSubtitleSurfaceHolder
        if (!mState.isValid(Method.SetSubtitleSurfaceHolder)) {
            throw new IllegalStateException(
                    "setSubtitleSurfaceHolder() is not valid in this state.");
        }
        WindowManager wm =
                (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        MediaError ret = MediaError.Success;

        try {
            if (sh != null) {
                mSyncPlayer.setSubtitleSurface(sh.getSurface(), sh.getSurfaceFrame(), null,
                        0, size.x, size.y, 1, 1);
            } else {
                mSyncPlayer.setSubtitleSurface(null, null, null, 0, size.x, size.y, 1, 1);
            }
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        if (ret.isError() && !ret.isCancel()) {
            notifyErrorOnListenerThread(ret);
        }
    }

    @Override
    public ErrorDetail getErrorDetail() {
        if (!mState.isValid(Method.GetErrorDetail)) {
            throw new IllegalStateException("getErrorDetail() is not valid in this state.");
        }
        // Checks the state and then always returns null.
        return null;
    }

    /**
     * This setter and the other listener setters below store the listener in the notifier with no
     * state check, so they work in every state.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        // set on completion listener
        mNotifier.setOnCompletionListener(l);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        // set on buffering update listener
        mNotifier.setOnBufferingUpdateListener(l);
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        // set on info listener
        mNotifier.setOnInfoListener(l);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        // set on seek complete listener
        mNotifier.setOnSeekCompleteListener(l);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        // set on video size changed listener
        mNotifier.setOnVideoSizeChangedListener(l);
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        // set on error listener
        mNotifier.setOnErrorListener(l);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        // set on prepared listener
        mNotifier.setOnPreparedListener(l);
    }

    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        // this listener is not supported in Walkman
    }

    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        // this listener is not supported in Walkman
    }

    /**
     * Track changes are not acted on.
     */
    @Override
    public void onTrackChanged(int track, int duration) {
    }

    @Override
    public void onError(MediaError e, int index) {
        // Errors coming from the controller's callback move the player to Error only when
        // reportIfError actually reported them.
        if (reportIfError(e)) {
            changeState(State.Error);
        }
    }

    /**
     * Cancel results, Error_LostPlayingTrack and Error_EmptyPlaylist are dropped without
     * notification; any other error is mapped by ErrorConverter to an error code and an extra
     * code. The return value says whether anything was reported.
     */
    private boolean reportIfError(MediaError e) {
        boolean ret = false;
        if (e.isError() && !e.isCancel() && !MediaError.Error_LostPlayingTrack.equals(e)
                && !MediaError.Error_EmptyPlaylist.equals(e)) {
            mNotifier.notifyError(ErrorConverter.getErrorCode(e),
                    ErrorConverter.getExtraErrorCode(e));
            ret = true;
        }
        return ret;
    }

    private void stayAwake(boolean awake) {
        // Stores the flag and applies it to the current holder at once.
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        // With no holder attached, nothing happens; setDisplay applies the flags later when a
        // holder arrives.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(
                    mScreenOnWhilePlaying && mStayAwake);
        }
    }

    @Override
    public void onSequenceEnd() {
        // End of sequence counts only in Started. The state changes before listeners hear about
        // completion, so they already see PlaybackCompleted with its sub state reset.
        if (State.Started.equals(mState)) {
            changeState(State.PlaybackCompleted);
            mNotifier.notifyCompletion();
            stayAwake(false);
        }
    }

    @Override
    public void onVideoSizeChanged(int frameW, int frameH, int pixelW, int pixelH, Rect rect) {
        // The size is always cached, but the notice is held back during Preparing, because
        // processOpenedEvent sends one after notifyPrepared.
        updateVideoSize(frameW, frameH, pixelW, pixelH);
        if (!State.Preparing.equals(mState)) {
            mNotifier.notifyVideoSizeChanged(mLastVideoWidth, mLastVideoHeight);
        }
    }

    /**
     * A dtcpip URI gets a fixed MIME type, and other URIs get one from the converter based on the
     * string. A null MIME type inserts nothing and returns null. A file URI is stored as its path.
     * The old row is deleted before the insert so the table keeps one row, and the table URI
     * itself is returned for the controller to open.
     */
    private Uri insertContentToWalkmanMediaProvider(Context c, Uri uri) {
        // insert content to MediaProvider
        ContentResolver cr = c.getContentResolver();
        ContentValues cv = new ContentValues();
        String dataStr = uri.toString();
        Uri ret = null;
        String mimeStr = null;

        if (dataStr.startsWith("dtcpip://")) {
            mimeStr = "video/vnd.dlna.mpeg-tts";
        } else {
            mimeStr = ExtensionMimeConverter.getMimeType(dataStr);
        }

        if (dataStr != null && mimeStr != null) {
        	if (dataStr != null && dataStr.startsWith("file://")) {
        		dataStr = uri.getPath();
        	}
            cv.put("_data", dataStr);
            cv.put("mime_type", mimeStr);
            ret = Uri.parse(WALKMANMEDIA_PROVIDER_NAME);
            cr.delete(ret, null, null);
            cr.insert(ret, cv);
        }

        return ret;
    }

    private void removeContentFromWalkmanMediaProvider(Context c) {
        // remove content from WalkmanMediaProvider
        ContentResolver cr = c.getContentResolver();
        Uri ret = Uri.parse(WALKMANMEDIA_PROVIDER_NAME);

        // Deletes every row the provider holds at this URI, with no selection.
        cr.delete(ret, null, null);
    }

    /**
     * The finished seek is always reported first. A pending position of 0 or more means seekTo was
     * called again during the seek, so it is issued now and mIsSeeking stays true. -1 marks that
     * nothing is pending.
     */
    @Override
    public void onSeekCompleted() {
        mNotifier.notifySeekComplete();
        synchronized (mSeekParamsLock) {
            if (mDelayedSeekPos >= 0) {
                // In case of more than one seek request is received while seeking,
                // only keep the last request.
                MediaError ret = MediaError.Success;

                try {
                    // This seek runs while mSeekParamsLock is held, so a concurrent seekTo or
                    // getCurrentPosition waits until the call returns.
                    ret = mSyncPlayer.seek(mDelayedSeekPos, IPlaybackController.SeekOrigin.BEGIN);
                    mCurrentSeekPos = mDelayedSeekPos;
                    mDelayedSeekPos = -1;
                    // Only a failed re-seek clears mIsSeeking. After a successful one, the next
                    // onSeekCompleted either finds another pending position or ends the seek.
                    if (ret.isError() && !ret.isCancel()) {
                        mIsSeeking = false;
                    }
                } catch (MediaException e) {
                    ret = e.getError();
                    mIsSeeking = false;
                } catch (MediaFatalException e) {
                    ret = e.getError();
                    mIsSeeking = false;
                }

                if (ret.isError() && !ret.isCancel()) {
                    notifyErrorOnListenerThread(ret);
                }
            } else {
                mIsSeeking = false;
            }
        }
    }

    @Override
    public void onDisconnected() {
        // The disconnect becomes a server-died error with extra 0, and the state is left
        // unchanged.
        mNotifier.notifyError(IPlayer.MEDIA_ERROR_SERVER_DIED, 0);
    }
    @Override
    public void onBufferingUpdate(int pos, int buf, int len, boolean buffering) {

        // The flag is tracked in every state, but info is sent only while Started, and only when
        // the flag changes.
        if (buffering != mIsBuffering) {
            mIsBuffering = buffering;
            if (State.Started.equals(mState)) {
                // Only report these INFOs when the playback is still needed to go on after prepared.
                mNotifier.notifyInfo(mIsBuffering ? IPlayer.MEDIA_INFO_BUFFERING_START
                        : IPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
        }

        // The percentage is buf relative to len: buf 300 and len 1200 give 25. A len of 0 or less
        // reports 0 instead of dividing.
        int percentage = 0;
        if (len > 0) {
            percentage = (buf * 100) / len;
        }
        mNotifier.notifyBufferingUpdate(percentage);
    }

    /**
     * Runs through the notifier after an async open and does the same follow-up as prepare. On
     * success the order is loop mode, video size, Prepared, prepared notice and then the size
     * notice. A cancel result also counts as an error here and moves to Error without any
     * notification.
     */
    void processOpenedEvent() {
        MediaError ret = MediaError.Success;

        try {
        	if (isPlaySpeedInRange(mSyncPlayer,PLAY_SPEED_ZERO)) {
            	ret = mSyncPlayer.play(PLAY_SPEED_ZERO, mIsMute);
            }
            mSyncPlayer.prepareMetadata();
            buildMetadata();
        } catch (MediaException e) {
            ret = e.getError();
        } catch (MediaFatalException e) {
            ret = e.getError();
        }

        if (ret.isError()) {
            changeState(State.Error);
            notifyErrorOnListenerThread(ret);
        } else {
            updateLoopMode(mIsLooping);
            PlayInfo pi = mSyncPlayer.getPlaybackInfo();
            if (pi != null) {
                updateVideoSize(pi.getVideoFrameWidth(), pi.getVideoFrameHeight(),
                		pi.getVideoParWidth(), pi.getVideoParHeight());
            }

            changeState(State.Prepared);
            mNotifier.notifyPrepared();
            mNotifier.notifyVideoSizeChanged(mLastVideoWidth, mLastVideoHeight);
        }
    }

    /**
     * Errors from caller-invoked methods are delivered on the controller's listener thread and
     * filtered by reportIfError. This path never changes mState, so only callers that call
     * changeState(Error) themselves enter Error.
     */
    private void notifyErrorOnListenerThread(final MediaError e) {
    	mSyncPlayer.doOnListenerThread(new Runnable() {
			@Override
			public void run() {
				reportIfError(e);
			}
		});
    }

    private void buildMetadata() {
        // Seekability sets both pause and seek availability in the metadata.
        boolean seekable = mSyncPlayer.isSeekable();
        AndroidMetadataBuilder builder = new AndroidMetadataBuilder();
        builder.setPauseAvailability(seekable);
        builder.setSeekAvailability(seekable);
        mMetadata = builder.build();
    }

    /**
     * Error can be left only for End or Idle; any other target is silently ignored. For example,
     * after onError, a later successful pause stays in Error and the pause sub state is not reset.
     */
    private synchronized void changeState(State newState) {
        if (State.Error.equals(mState)) {
            switch (newState) {
                case End:
                case Idle:
                    break;
                default:
                    return;
            }
        }

        // Entering Paused or PlaybackCompleted resets the corresponding sub state.
        switch (newState) {
            case Paused:
                mPauseSubState = SubState.NotPlayback;
                break;
            case PlaybackCompleted:
                mPlaybackCompletedSubState = SubState.NotPlayback;
                break;
            default:
                break;
        }

        mState = newState;
    }

    /**
     * Synchronized on this, as changeState is. It does nothing on non-seekable content, where zero
     * speed is out of range, and outside Paused and PlaybackCompleted. The sub state becomes
     * PlayBySpeedZero once play returns, whatever error it returned, so a failed play is not
     * retried until that state is entered again. An exception leaves the sub state unchanged.
     */
    private synchronized MediaError ensureSpeedZeroIfNecessary(WmPlayerSyncCtrl ctrl)
            throws MediaException, MediaFatalException {
        MediaError ret = MediaError.Success;
        // While paused or completed, start playback at speed zero once before seeking.
        if (isPlaySpeedInRange(ctrl,PLAY_SPEED_ZERO)) {
            switch (mState) {
                case Paused:
                    if (SubState.NotPlayback.equals(mPauseSubState)) {
                        ret = ctrl.play(PLAY_SPEED_ZERO, mIsMute);
                        mPauseSubState = SubState.PlayBySpeedZero;
                    }
                    break;
                case PlaybackCompleted:
                    if (SubState.NotPlayback.equals(mPlaybackCompletedSubState)) {
                        ret = ctrl.play(PLAY_SPEED_ZERO, mIsMute);
                        mPlaybackCompletedSubState = SubState.PlayBySpeedZero;
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Stretches the frame along its shorter pixel aspect axis. Frame 720x480 with aspect 32:27
     * gives width 23040/27 = 853 (truncated) and height 480. Frame 720x576 with 8:9 keeps width
     * 720 and gives height 5184/8 = 648. A zero in either aspect term keeps the raw frame size.
     */
    private void updateVideoSize(int w, int h, int parW, int parH) {
        if (parW == 0 || parH == 0) {
            mLastVideoWidth = w;
            mLastVideoHeight = h;
        } else if (parW >= parH) {
            mLastVideoWidth = (w * parW) / parH;
            mLastVideoHeight = h;
        } else {
            mLastVideoWidth = w;
            mLastVideoHeight = (h * parH) / parW;
        }
    }

    /**
     * NotPlayback means no speed-zero play has been issued since the player entered the owning
     * state; PlayBySpeedZero means one has.
     */
    private enum SubState {
        NotPlayback,
        PlayBySpeedZero
    }

    /**
     * Seekable content accepts any speed, including zero. Otherwise a speed needs a non-zero
     * numerator and denominator, so PLAY_SPEED_ZERO fails, and a speed stored by setPlaySpeed(0)
     * is refused by start.
     */
    private boolean isPlaySpeedInRange(WmPlayerSyncCtrl ctrl, PlaySpeed playSpeed) {
        if (ctrl.isSeekable()) {
            return true;
        }
        // Not seekable: only non-zero play speeds are allowed.
        return playSpeed != null &&
                playSpeed.getDenominator() != 0 &&
                playSpeed.getNumerator() != 0;
    }

    /**
     * A null type throws IllegalArgumentException, even when called from getNumOfStreams or
     * getStreamInfo. A type other than Subtitle or Audio gives null, which those callers read as
     * no streams.
     */
    private StreamInfo[] getStreamInfo(StreamType type) {
        if (type == null) {
            throw new IllegalArgumentException("type must not be null!");
        }
        StreamInfo[] infoArray = null;
        switch (type) {
            case Subtitle:
                infoArray = mSyncPlayer.getSubtitleStreamInfo();
                break;
            case Audio:
                infoArray = mSyncPlayer.getAudioStreamInfo();
                break;
            default:
                infoArray = null;
                break;
        }
        return infoArray;
    }
}
