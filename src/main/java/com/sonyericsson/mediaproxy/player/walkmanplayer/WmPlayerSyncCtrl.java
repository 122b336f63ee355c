/*
 * Wraps the Walkman media service's callback-driven player in blocking calls. init() binds to the
 * service and connects a player from a private HandlerThread. Each control method then issues a
 * request, takes the task id it returns and blocks in TaskResultQueue until onUpdated reports that
 * id or a later one as completed, or onError reports a failure. The IPlayerListener callbacks
 * store the latest PlayInfo, feed the result queue and forward events to the owner's Listener.
 * Call init() first, then open() or openAsync(), before any playback command; release() tears
 * everything down, and seeks are tracked by id so onUpdated can raise onSeekCompleted.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.draratro.walkman.media.AudioEffectSetting;
import com.draratro.walkman.media.IAudioStreamInfo;
import com.draratro.walkman.media.IMetaDataContainer;
import com.draratro.walkman.media.IPlaybackController;
import com.draratro.walkman.media.IPlayer;
import com.draratro.walkman.media.IPlayerListener;
import com.draratro.walkman.media.IRepeater;
import com.draratro.walkman.media.ISubtitleInfo;
import com.draratro.walkman.media.MediaError;
import com.draratro.walkman.media.MediaException;
import com.draratro.walkman.media.MediaFatalException;
import com.draratro.walkman.media.MediaService;
import com.draratro.walkman.media.PlayInfo;
import com.draratro.walkman.media.PlayListSelectionInfo;
import com.draratro.walkman.media.PlaySpeed;
import com.draratro.walkman.media.PlayerConfig;
import com.draratro.walkman.media.SubtitleSurfaceOutput;
import com.draratro.walkman.media.VideoSurfaceOutput;
import com.sonyericsson.mediaproxy.player.StreamInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WmPlayerSyncCtrl implements IPlayerListener {

    private static final String LOG_TAG = "MediaProxyPlayer";
    private static final String INTERNAL_PLAYER_NAME = "WmPlayerSyncCtrl";
    private static final String KLAZZ_LOG_TAG = INTERNAL_PLAYER_NAME + " ";
    /**
     * Speed that play() uses when the caller passes null.
     */
    private static final PlaySpeed NORMAL_PLAY = new PlaySpeed(1, 1);
    /**
     * Timeouts in milliseconds: two seconds each for binding the service, connecting the player
     * and the openAsync wait, and thirty seconds for each poll inside waitForResult.
     */
    private static final int CONNECTSERVICE_TIMEOUT = 2000;
    private static final int CONNECTPLAYER_TIMEOUT = 2000;
    private static final int WAITING_QUEUE_TIMEOUT = 30000;
    private static final int ON_OPEN_TIMEOUT = 2000;

    private Context mContext;
    private MediaService mMediaService = null;
    /**
     * Set by onConnected during init(); stays null until then, which makes
     * checkPlayerInstanceExists throw.
     */
    private IPlayer mIPlayer;
    /**
     * Set by onOpen after an open request; checkPlayerControllerExists guards every playback
     * command with it.
     */
    private IPlaybackController mPlaybackController;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Counted down by onConnected; init() waits on it after posting connectPlayer.
     */
    private CountDownLatch mConnectionLatch;
    private TaskResultQueue mResultQueue;
    private boolean mInitialized = false;
    /**
     * Ids of seeks issued but not yet reported complete, in issue order; changed only while
     * holding mSeekIdListLock.
     */
    private List<Integer> mSeekIdList;
    private final Object mSeekIdListLock;
    /**
     * Non-null only while openAsync waits for onOpen; onOpen counts it down when present.
     */
    private CountDownLatch mOnOpenWaitLatch;

    private StreamInfo[] mSubtitleInfo;
    private StreamInfo[] mAudioStreamInfo;
    /**
     * Snapshot of the opened track's PlayInfo, built after open completes; null before that and
     * after release().
     */
    private TrackInfo mTrackInfo;
    /**
     * Latest PlayInfo from onUpdated or onError; read and written under this object's monitor.
     */
    private PlayInfo mPlayInfo;
    private Listener mListener;

    /**
     * Only stores the context and listener; no service connection exists until init() is called.
     */
    WmPlayerSyncCtrl(final Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mSeekIdList = new CopyOnWriteArrayList<Integer>();
        mSeekIdListLock = new Object();
        mOnOpenWaitLatch = null;
    }

    boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Initialize Connection with Walkman Media Service
     **/
    void init() {
        // Repeated calls after a successful init() do nothing.
        if (!mInitialized) {
            final CountDownLatch cl = new CountDownLatch(1);
            // onConnected stores the service and releases the local latch; onDisconnected is
            // forwarded to the owner's listener.
            MediaService.connect(mContext, new MediaService.IMediaServiceListener() {

                @Override
                public void onDisconnected() {
                    mListener.onDisconnected();
                }

                @Override
                public void onConnected(MediaService service) {
                    mMediaService = service;
                    cl.countDown();
                }
            });

            try {
                // The await result is ignored; a timeout or interrupt is detected below by the
                // service still being null.
                cl.await(CONNECTSERVICE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                //do nop
            }
            if (mMediaService == null) {
                // verbose logging for debugging.
                Log.e(LOG_TAG, KLAZZ_LOG_TAG + "failed to bind! may be timed out?");
                throw new IllegalStateException("failed to bind!");
            }

            // connectPlayer runs on this dedicated thread rather than on the caller's, while the
            // caller blocks on mConnectionLatch.
            mThread = new HandlerThread(INTERNAL_PLAYER_NAME);
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            // The latch and result queue are created before connectPlayer is posted, so
            // onConnected and later callbacks never meet a null field.
            mConnectionLatch = new CountDownLatch(1);
            mResultQueue = new TaskResultQueue();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mMediaService.connectPlayer(INTERNAL_PLAYER_NAME, WmPlayerSyncCtrl.this);
                }
            });

            boolean connected = false;
            try {
                connected = mConnectionLatch.await(CONNECTPLAYER_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                // no opt
            }
            // release() unbinds the service and stops the handler thread before the exception is
            // thrown, leaving mInitialized false.
            if (!connected) {
                // verbose logging for debugging.
                release();
                Log.e(LOG_TAG, KLAZZ_LOG_TAG + "failed to connect player! may be timed out?");
                throw new IllegalStateException("Walkman Media Service creation failed.");
            }

            // Audio focus handling and pausing on headphone removal are switched off; if the
            // config call fails it is only logged and init still succeeds.
            PlayerConfig cfg = new PlayerConfig();
            cfg.setHandlingAudioFocusOn(false);
            cfg.setPauseOnHeadPhoneRemoval(false);
            try {
                mIPlayer.getPreferenceControllerIf().setConfig(cfg);
            } catch (MediaException ex) {
                Log.e(LOG_TAG, KLAZZ_LOG_TAG + "failed to set configuration. just continue..");
            }
            // Set only after every step above has passed, so a thrown init leaves the object
            // uninitialized.
            mInitialized = true;
        }
    }

    /**
     * Each step is skipped when its object is null, which lets it run after a partial init, as
     * init() itself does on a connection timeout. Cached stream and track data are dropped, the
     * controller is closed synchronously, the service is disconnected, and the handler thread is
     * stopped and joined.
     */
    void release() {
        mSubtitleInfo = null;
        mAudioStreamInfo = null;
        synchronized (this) {
            mPlayInfo = null;
        }
        mTrackInfo = null;
        if (mPlaybackController != null) {
            mPlaybackController.closeSync();
            mPlaybackController = null;
        }
        if (mIPlayer != null) {
            mIPlayer = null;
        }
        if (mMediaService != null) {
            mMediaService.disconnect();
            mMediaService = null;
        }
        if (mThread != null) {
            // quit() stops the looper without running messages still queued, and join() waits for
            // the thread to end.
            mThread.quit();
            try {
                mThread.join();
            } catch (InterruptedException ex) {
                // no opt
            }
        }
        mInitialized = false;
    }

    /**
     * Open media with media id. Column names are applied only when all of them are set.
     *
     * @param uri Uri media to open
     * @param idstr Column name of Media id
     * @param datastr Column name of the media data
     * @param mimetypestr MIME type of the media. can be null.
     */
    MediaError open(Uri uri, String idstr, String datastr, String mimetypestr)
            throws MediaException, MediaFatalException {

        checkPlayerInstanceExists();

        // Only the uri is given here; the three column names are applied below only when all of
        // them are non-null.
        PlayListSelectionInfo psi = new PlayListSelectionInfo(uri, null, null, null);

        if (idstr != null && datastr != null && mimetypestr != null) {
            psi.setColumnName(idstr, datastr, mimetypestr);
        }
        // remove all previous op results;
        mResultQueue.clear();
        // The returned task id is what waitForResult compares against; onOpen stores the new
        // playback controller.
        int id = mIPlayer.openPlaybackController(psi);

        MediaError ret = mResultQueue.waitForResult(id);
        // A real error closes the controller. Success or a cancel builds TrackInfo from the latest
        // PlayInfo, which throws IllegalArgumentException if no PlayInfo has arrived yet.
        if (ret.isError() && !ret.isCancel()) {
            close();
        } else {
            mTrackInfo = new TrackInfo(getPlaybackInfo());
        }
        return ret;
    }

    /**
     * Async version of {@link WmPlayerSyncCtrl#open(Uri, String, String, String)}
     */
    MediaError openAsync(Uri uri, String idstr, String datastr, String mimetypestr,
            final OnOpenedListener listener) throws MediaException, MediaFatalException {

        if (listener == null) {
            throw new IllegalArgumentException("OnOpenListener cannot be null!");
        }
        checkPlayerInstanceExists();

        PlayListSelectionInfo psi = new PlayListSelectionInfo(uri, null, null, null);

        if (idstr != null && datastr != null && mimetypestr != null) {
            psi.setColumnName(idstr, datastr, mimetypestr);
        }
        // The latch must exist before the request is sent so an early onOpen still counts it down.
        mOnOpenWaitLatch = new CountDownLatch(1);
        // remove all previous op results;
        mResultQueue.clear();
        int id = mIPlayer.openPlaybackController(psi);
        // If the completion for this id is already queued, the runnable runs at once on this
        // thread; otherwise addCompletedTasks runs it later from onUpdated. A queued error
        // discards it.
        mResultQueue.setAsyncTaskId(id, new Runnable() {

            @Override
            public void run() {
                mTrackInfo = new TrackInfo(getPlaybackInfo());
                listener.onOpened();
            }
        });

        MediaError ret = null;
        try {
            // Success means only that onOpen arrived within two seconds; the runnable and
            // listener.onOpened may still be pending. On timeout the async task stays registered.
            if (mOnOpenWaitLatch.await(ON_OPEN_TIMEOUT, TimeUnit.MILLISECONDS)) {
                ret = MediaError.Success;
            } else {
                ret = MediaError.Error_TimedOut;
            }
        } catch (InterruptedException ex) {
            // no opt
            ret = MediaError.Error_Invalid;
        }
        // Cleared so onOpen from a later open() does not count down a stale latch.
        mOnOpenWaitLatch = null;
        return ret;
    }

    /**
     * Pending async open work is cancelled first so its runnable cannot run for a playback that is
     * being closed. The controller is then closed synchronously.
     */
    void close() throws MediaException,
            MediaFatalException {

        // first, if there is an pending async task, cancel it.
        synchronized (this) {
            mResultQueue.cancelAsyncTask();
        }

        if (mPlaybackController != null) {
            mPlaybackController.closeSync();
        }
    }

    /**
     * Like every blocking command below, this checks for a controller, clears stale results, sends
     * the request and waits for its id, a later id, the first error, or thirty seconds with no
     * result. Example: waiting for id 10 while completions 8 then 11 arrive, 8 is skipped and 11
     * returns Success.
     */
    MediaError play(PlaySpeed ps, boolean isMute)
            throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        // A null speed falls back to NORMAL_PLAY.
        PlaySpeed speed = (ps == null ? NORMAL_PLAY : ps);
        mResultQueue.clear();
        int id = mPlaybackController.play(speed, isMute);
        return mResultQueue.waitForResult(id);
    }

    MediaError pause()
            throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.pause();
        return mResultQueue.waitForResult(id);
    }

    MediaError nextTrack() throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.nextTrack();
        return mResultQueue.waitForResult(id);
    }

    MediaError previousTrack()
            throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.previousTrack(-1);
        return mResultQueue.waitForResult(id);
    }

    /**
     * seek with chapter index.
     *
     * @param chapterIdx
     * @throws MediaException
     * @throws MediaFatalException
     */
    MediaError seekChapter(int chapterIdx)
            throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.seekChapter(chapterIdx);
        return mResultQueue.waitForResult(id);

    }

    /**
     * go to previous chapter.
     *
     * @param thresh
     * @throws MediaException
     * @throws MediaFatalException
     */
    MediaError previousChapter(int thresh)
            throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        // thresh is passed to the controller unchanged.
        int id = mPlaybackController.previousChapter(thresh);
        return mResultQueue.waitForResult(id);
    }

    /**
     * Wind playback position.
     *
     * @throws MediaException
     * @throws MediaFatalException
     */

    MediaError flash(int span) throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        // span is passed to the controller unchanged and the call blocks like the other commands.
        int id = mPlaybackController.flash(span);
        return mResultQueue.waitForResult(id);
    }

    /**
     * Seek to speficied position. Completion is notified through
     * {@link Listener#onSeekCompleted()}.
     *
     * @param origin Origin of position to seek
     * @param position position to seek
     * @throws MediaException
     * @throws MediaFatalException
     */
    MediaError seek(int position,
            IPlaybackController.SeekOrigin origin) throws MediaException, MediaFatalException {

        // Unlike the other commands, this neither clears the queue nor waits. It records the seek
        // id and returns Success at once. Completion comes later through notifyIfSeekComplete and
        // Listener.onSeekCompleted.
        checkPlayerControllerExists();

        int id = mPlaybackController.seek(position, origin);
        // The lock keeps this add from interleaving with the check-and-remove loop in
        // notifyIfSeekComplete.
        synchronized (mSeekIdListLock) {
            mSeekIdList.add(id);
        }
        return MediaError.Success;
    }

    /**
     * Select playing track from a playlist opened by {@link IPlayer} .
     *
     * @param position
     * @throws MediaException
     * @throws MediaFatalException
     */
    MediaError seekTrack(int position)
            throws MediaException, MediaFatalException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.seekTrack(position);
        return mResultQueue.waitForResult(id);
    }

    /**
     * get media player audio session id.
     *
     * @return player audio session id
     */
    int getAudioSessionId() throws MediaException, MediaFatalException {

        // Needs only the player from init(), not an open playback controller.
        checkPlayerInstanceExists();

        int audioSessionId = mIPlayer.getPreferenceControllerIf().getAudioSessionId();
        return audioSessionId;
    }

    /**
     * Set surface for video rendering.
     */
    void setSurface(Surface surface, Rect rcSurface, Rect rcOutput, int orientation,
            int dispWidth, int dispHeight, int aspectWidth, int aspectHeight)
            throws MediaException, MediaFatalException {

        checkPlayerInstanceExists();

        // The rectangles, orientation, display size and aspect values are passed to the service
        // unchanged.
        VideoSurfaceOutput vso = new VideoSurfaceOutput(
                surface, rcSurface, rcOutput,
                orientation, dispWidth, dispHeight,
                aspectWidth, aspectHeight);
        mIPlayer.setVideoOutput(vso);

    }

    /**
     * Set surface for subtitle rendering.
     */
    void setSubtitleSurface(Surface surface, Rect rcSurface, Rect rcOutput, int orientation,
            int dispWidth, int dispHeight, int aspectWidth, int aspectHeight)
            throws MediaException, MediaFatalException {

        checkPlayerInstanceExists();

        SubtitleSurfaceOutput sso = new SubtitleSurfaceOutput(
                surface, rcSurface, rcOutput,
                orientation, dispWidth, dispHeight,
                aspectWidth, aspectHeight);

        // The subtitle output goes through the same setVideoOutput call as the video output.
        mIPlayer.setVideoOutput(sso);
    }

    /**
     * This method must invokes after {@link WmPlayerSyncCtrl#open(Uri, String, String, String)}
     *
     * @return number of chapers.
     */
    int getNumOfChapter() {
        // mTrackInfo is null until an open succeeds, so calling this earlier throws
        // NullPointerException.
        return mTrackInfo.getNumOfChapter();
    }

    /**
     * Synchronized so mPlayInfo is read under the same monitor that the callbacks write it under.
     * With no data, or with one chapter or fewer, it reports index 0 of 1. Example: 5 chapters
     * with PlayInfo chapter index 2 gives index 2, count 5.
     */
    synchronized ChapterInfo getChapterInfo() {
        ChapterInfo info = null;
        if (mPlayInfo == null || mTrackInfo == null) {
            info = new ChapterInfo(0, 1);
        } else {
            int numOfChapter = mTrackInfo.getNumOfChapter();
            int chapterIndex = mPlayInfo.getChapterIdx();
            if (numOfChapter <= 1) {
                info = new ChapterInfo(0, 1);
            } else {
                info = new ChapterInfo(chapterIndex, numOfChapter);
            }
        }
        return info;
    }

    /**
     * get total playback time.
     *
     * @return playback time. if could not get Object, returns 0.
     */
    int getDuration() {
        // Returns 0 before open and after release().
        return (mTrackInfo == null ? 0 : mTrackInfo.getDuration());
    }

    /**
     * Set Repeat mode: {@link IRepeater}
     */
    void setRepeatMode(IRepeater.RepeatMode rm) {
        // Relies on mIPlayer from a completed init(); unlike the other player calls it has no
        // existence check.
        mIPlayer.getPreferenceControllerIf().setRepeatMode(rm);
    }

    /**
     * Null until onMetaData delivers subtitle info, when the stream count is zero, and after
     * release().
     */
    StreamInfo[] getSubtitleStreamInfo() {
        return mSubtitleInfo;
    }

    StreamInfo[] getAudioStreamInfo() {
        return mAudioStreamInfo;
    }

    MediaError selectSubtitleStream(int index)
            throws MediaException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.selectSubtitleStreamIndex(index);
        return mResultQueue.waitForResult(id);

    }

    MediaError selectAudioStream(int index)
            throws MediaException {

        checkPlayerControllerExists();

        mResultQueue.clear();
        int id = mPlaybackController.selectAudioStreamIndex(index);
        return mResultQueue.waitForResult(id);
    }

    /**
     * Throws MediaException with Error_RemoteException when init() has not connected a player.
     */
    private void checkPlayerInstanceExists() throws MediaException {
        if (mIPlayer == null) {
            MediaException e = new MediaException(
                    MediaError.Error_RemoteException, "Player interface is not initialized.");
            throw e;
        }
    }

    /**
     * Throws MediaException with Error_RemoteException until onOpen has supplied a controller.
     */
    private void checkPlayerControllerExists() throws MediaException {
        if (mPlaybackController == null) {
            MediaException e = new MediaException(
                    MediaError.Error_RemoteException, "Playback interface is not initialized.");
            throw e;
        }
    }

    @Override
    public void onAudioOutputEffectChanged(AudioEffectSetting setting) {
    }

    @Override
    public void onBufferingUpdate(int start, int end, boolean isBuffering) {
        int duration = 0;
        if (mTrackInfo != null) {
            duration = mTrackInfo.getDuration();
        }
        mListener.onBufferingUpdate(start, end, duration, isBuffering);
    }

    @Override
    public void onClosed(int arg0) {
    }

    @Override
    public void onConnected(IPlayer iplayer, IPlaybackController pc, PlayInfo pi) {
        mIPlayer = iplayer;
        if (pc != null) {
            pc.closeSync();
        }
        mConnectionLatch.countDown();
    }

    @Override
    public void onDisconnected() {
        mListener.onDisconnected();
    }

    @Override
    public void onError(PlayInfo pi, MediaError err) {
        synchronized (this) {
            mPlayInfo = pi;
        }
        mResultQueue.addError(err);
        if (mListener != null) {
            mListener.onError(err, pi.getTrackIndexInList());
        }
    }

    @Override
    public void onFlash(int arg0, int arg1) {
    }

    @Override
    public void onInqured(IPlaybackController arg0, PlayInfo arg1) {
    }

    @Override
    public void onMetaData(int tid, int tidx, String key, boolean hasData,
            IMetaDataContainer container) {

        if (hasData) {
            if ("subtitle-info".equals(key)) {
                ISubtitleInfo subtitleInfo = (ISubtitleInfo) container.asMetaInterface();
                mSubtitleInfo = buildSubitleInfo(subtitleInfo);
            } else if ("audio-stream-info".equals(key)) {
                IAudioStreamInfo audioStreamInfo = (IAudioStreamInfo) container.asMetaInterface();
                mAudioStreamInfo = buildAudioStreamInfo(audioStreamInfo);
            }
        }
    }

    @Override
    public void onNextChapter(int arg0, int arg1, int arg2) {
    }

    @Override
    public void onNextTrack(int arg0, int arg1, int arg2) {
    }

    @Override
    public void onOpen(IPlaybackController pc, int arg1) {
        mPlaybackController = pc;
        // if async open is launched, receiving onOpen()..
        CountDownLatch latch = mOnOpenWaitLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onPause(int id) {
    }

    @Override
    public void onPlay(int id, PlaySpeed speed, boolean paUpdated) {
    }

    @Override
    public void onPlayAudioStreamChanged(int streamIndex) {
    }

    @Override
    public void onPrevChapter(int i, int i1, int i2) {
    }

    @Override
    public void onPreviousTrack(int i, int i1, int i2) {

    }

    @Override
    public void onSeek(int i, int i1) {
    }

    @Override
    public void onSeekChapter(int i, int i1, int i2) {
    }

    @Override
    public void onSeekTrack(int i, int i1, int i2) {
    }

    @Override
    public void onSequenceBegin(PlayInfo pi) {
        // The listener is told only of a sequence's end.
    }

    @Override
    public void onSequenceEnd(PlayInfo pi) {
        if (mListener != null) {
            mListener.onSequenceEnd();
        }
    }

    @Override
    public void onTrackChanged(PlayInfo pi) {
        if (mListener != null) {
            mListener.onTrackChanged(pi.getTrackIndexInList(), pi.getDuration());
        }

    }

    @Override
    public void onUpdated(PlayInfo pi, Collection<Integer> idlist) {
        synchronized (this) {
            mPlayInfo = pi;
        }
        if (idlist != null) {
            mResultQueue.addCompletedTasks(idlist);
            notifyIfSeekComplete(idlist);
        }
    }

    @Override
    public void onVideoFrameChanged(int width, int height, int pixelWidth, int pixelHeight,
            Rect ro) {
        mListener.onVideoSizeChanged(width, height, pixelWidth, pixelHeight, ro);

    }

    synchronized PlayInfo getPlaybackInfo() {
        return mPlayInfo;
    }

    /**
     * mTrackInfo must be set by a completed open, or this throws NullPointerException.
     */
    boolean isSeekable() {
        return mTrackInfo.isSeekable();
    }

    /**
     * Needs a completed open. It asks for subtitle metadata when at least one subtitle stream
     * exists and for audio metadata only when there is more than one audio stream. Each request
     * blocks, and the data arrives through onMetaData.
     */
    void prepareMetadata() {
        if (mTrackInfo.getNumOfSubtitleStream() > 0) {
            requestMetadataIf("subtitle-info");
        }
        if (mTrackInfo.getNumOfAudioStream() > 1) {
            requestMetadataIf("audio-stream-info");
        }
    }

    /**
     * Relies on seek ids rising in issue order. Example: pending seeks 5, 8, 12 and updated id 9
     * remove 5 and 8, keep 12 and raise one onSeekCompleted. The listener is called after the lock
     * is released.
     */
    private void notifyIfSeekComplete(Collection<Integer> idListChanged) {
        boolean isNotify = false;
        synchronized (mSeekIdListLock) {
            if (mSeekIdList.isEmpty()) {
                return;
            }
            // remove leading seek ids that are not greater than an updated id
            // and notify seek complete if any has been removed.
            for (Integer id : idListChanged) {
                while (!mSeekIdList.isEmpty()) {
                    int seekId = mSeekIdList.get(0);
                    if (seekId <= id) {
                        mSeekIdList.remove(0);
                        isNotify = true;
                    } else {
                        break;
                    }
                }
            }
        }
        // Raised at most once per update, however many seeks were removed.
        if (isNotify) {
            mListener.onSeekCompleted();
        }
    }

    /**
     * Blocks until the inquiry's task id is reported complete, fails or times out. The outcome is
     * not returned, and exceptions are only logged.
     */
    void refreshPlayInfo() {
        if (mIPlayer != null) {
            mResultQueue.clear();
            try {
                int id = mIPlayer.inquire();
                mResultQueue.waitForResult(id);
            } catch (MediaException ex) {
                Log.e(LOG_TAG, KLAZZ_LOG_TAG + ex.getMessage());
            } catch (MediaFatalException ex) {
                Log.e(LOG_TAG, KLAZZ_LOG_TAG + ex.getMessage());
            }
        }
    }

    @Override
    public void onApplyPlayRange(int id, int startPos, int endPos, boolean withFade) {
    }

    @Override
    public void onClearPlayRange(int id) {
    }

    @Override
    public void onFadeEnd() {
    }

    @Override
    public void onPlaySubtitleStreamChanged(int streamIndex) {
    }

    @Override
    public void onStartFade(int id, int startPos, int endPos) {
    }

    @Override
    public void onTrackBegin(PlayInfo arg0) {
    }

    @Override
    public void onTrackEnd(PlayInfo arg0) {
    }

    /**
     * Once release() has stopped the thread, the runnable is dropped without running.
     */
    void doOnListenerThread(Runnable r) {
        if (mThread.isAlive()) {
            mHandler.post(r);
        }
    }

    /**
     * An exception from the existence check or the request is turned into its MediaError, so
     * callers such as prepareMetadata get a value instead of an exception.
     */
    private MediaError requestMetadataIf(String key) {

        MediaError error;
        try {
            checkPlayerInstanceExists();

            mResultQueue.clear();
            int id = mIPlayer.inquireMeta(key);
            error = mResultQueue.waitForResult(id);
        } catch (MediaException ex) {
            error = ex.getError();
        }
        return error;

    }

    /**
     * Returns null when the stream count is zero. Each language code keeps at most its first three
     * characters; a five-character array becomes three, and shorter ones are kept as they are.
     */
    private StreamInfo[] buildSubitleInfo(ISubtitleInfo subtitleInfo) {
        StreamInfo[] infos = null;
        int num = subtitleInfo.getNumOfStream();
        if (num > 0) {
            infos = new StreamInfo[num];
            int index = 0;
            for (index = 0; index < num; index++) {
                char[] codeRaw = subtitleInfo.getLanguageCode(index);
                if (codeRaw.length > 3) {
                    codeRaw = Arrays.copyOfRange(codeRaw, 0, 3);
                }
                String languageCode = new String(codeRaw);
                infos[index] = new StreamInfo(languageCode);
            }
        }
        return infos;
    }

    /**
     * Same shape as buildSubitleInfo: null for zero streams, one entry per stream, codes cut to at
     * most three characters.
     */
    private StreamInfo[] buildAudioStreamInfo(IAudioStreamInfo audioStreamInfo) {
        StreamInfo[] infos = null;
        int num = audioStreamInfo.getNumOfStream();
        if (num > 0) {
            infos = new StreamInfo[num];
            int index = 0;
            for (index = 0; index < num; index++) {
                char[] codeRaw = audioStreamInfo.getStreamLanguage(index);
                if (codeRaw.length > 3) {
                    codeRaw = Arrays.copyOfRange(codeRaw, 0, 3);
                }
                String languageCode = new String(codeRaw);
                infos[index] = new StreamInfo(languageCode);
            }
        }
        return infos;
    }

    /**
     * interface informs event on media playback.
     */
    public interface Listener {

        public void onBufferingUpdate(int timePosMs, int totalBufferedBytes, int totalFileBytes,
                boolean milliSec);

        public void onSeekCompleted();

        public void onVideoSizeChanged(
                int wdispX,
                int hdispY,
                int wpanaX,
                int hpanaY,
                Rect rcZoom);

        public void onError(MediaError errObj, int trackId);

        public void onSequenceEnd();

        public void onTrackChanged(int trackIndex, int duration);

        public void onDisconnected();
    }

    /**
     * Either a completion for a task id, with Success, or an error, with id -1.
     */
    private static class MediaServerResult {

        private final int mId;
        private final MediaError mError;

        MediaServerResult(int id) {
            mId = id;
            mError = MediaError.Success;
        }

        MediaServerResult(MediaError err) {
            mId = -1;
            mError = err;
        }

        boolean isError() {
            return !MediaError.Success.equals(mError);
        }

        int getId() {
            return mId;
        }

        MediaError getError() {
            return mError;
        }
    }

    /**
     * Immutable snapshot of one track's PlayInfo; a null PlayInfo is rejected with
     * IllegalArgumentException.
     */
    private static class TrackInfo {

        private final int mDuration;
        private final int mNumOfSubtitleStream;
        private final int mNumOfAudioStream;
        private final int mNumOfChapters;
        private final boolean mIsSeekable;

        TrackInfo(PlayInfo pi) {
            if (pi == null) {
                throw new IllegalArgumentException("pi cannot be null!");
            }
            mDuration = pi.getDuration();
            mNumOfSubtitleStream = pi.getSubtitleStreamCount();
            mNumOfAudioStream = pi.getAudioStreamCount();
            mNumOfChapters = pi.getNumOfChapter();
            mIsSeekable = pi.isSeekable();
        }

        int getNumOfAudioStream() {
            return mNumOfAudioStream;
        }

        int getNumOfSubtitleStream() {
            return mNumOfSubtitleStream;
        }

        int getDuration() {
            return mDuration;
        }

        int getNumOfChapter() {
            return mNumOfChapters;
        }

        boolean isSeekable() {
            return mIsSeekable;
        }
    }

    /**
     * Holds completions and errors from the callbacks for waitForResult, plus at most one async
     * task, where an id of -1 means none is registered. The mutating methods synchronize on the
     * queue object.
     */
    private static class TaskResultQueue {

        private final BlockingQueue<MediaServerResult> mQueue;
        private int mAsyncTaskId;
        private Runnable mRunnableOnAsyncTaskCompletion;

        TaskResultQueue() {
            mQueue = new LinkedBlockingQueue<MediaServerResult>();
            mAsyncTaskId = -1;
            mRunnableOnAsyncTaskCompletion = null;
        }

        /**
         * Drains any queued results first. An error drops the task, and a completion with an id at
         * or above the given id runs the runnable now. Otherwise the id is registered. Example:
         * for id 7 with queued ids 5 and 7, 5 is skipped and 7 runs it; with only 5 queued, the
         * task waits for onUpdated. Drained results are removed from the queue.
         */
        synchronized void setAsyncTaskId(int id, Runnable runnableOnCompletion) {
            if (mAsyncTaskId != -1) {
                throw new IllegalStateException("Already set an async task!");
            }
            // if an async task is finished before setting async task id.
            // invoke task completion runnable right now
            List<MediaServerResult> tempList = new ArrayList<MediaServerResult>();
            mQueue.drainTo(tempList);
            for (MediaServerResult e : tempList) {
                if (e.isError()) {
                    // discard async task completion if operation has been failed.
                    return;
                } // todo: still not consider about case that open is failed and MediaErrorEvent is issued to Listener
                if (e.getId() >= id) {
                    runnableOnCompletion.run();
                    // already completed, so no need to wait for it again.
                    return;
                }
            }

            mAsyncTaskId = id;
            mRunnableOnAsyncTaskCompletion = runnableOnCompletion;
        }

        /**
         * Empties only the results; a registered async task is kept.
         */
        synchronized void clear() {
            mQueue.clear();
        }

        synchronized void cancelAsyncTask() {
            clearAsyncTaskSetting();
        }

        /**
         * Every id is queued for waitForResult. The registered task runs at the first id at or
         * above its own and is then cleared, so it runs once, while this lock is held.
         */
        synchronized void addCompletedTasks(Collection<Integer> ids) {
            if (ids != null) {
                for (Integer id : ids) {
                    mQueue.add(new MediaServerResult(id));
                    if (mAsyncTaskId != -1) {
                        if (mAsyncTaskId <= id) {
                            mRunnableOnAsyncTaskCompletion.run();
                            clearAsyncTaskSetting();
                        }
                    }
                }
            }
        }

        /**
         * Queuing the error also drops any registered async task, so its runnable will not run.
         */
        synchronized void addError(MediaError err) {
            mQueue.add(new MediaServerResult(err));
            clearAsyncTaskSetting();
        }

        /**
         * Not synchronized, so callbacks can still add results under the queue's lock while this
         * thread blocks in poll. Completions for earlier ids are skipped, and any queued error
         * ends the wait whichever task caused it. Each poll restarts the thirty-second timeout.
         */
        MediaError waitForResult(int id) {
            MediaError ret;
            while (true) {
                try {
                    MediaServerResult result = mQueue.poll(WAITING_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
                    if (result == null) {
                        ret = MediaError.Error_TimedOut;
                        break;
                    }
                    if (result.isError()) {
                        ret = result.getError();
                        break;
                    } else if (result.getId() >= id) {
                        ret = MediaError.Success;
                        break;
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait with Error_Invalid.
                    ret = MediaError.Error_Invalid;
                    break;
                }
            }
            return ret;
        }

        /**
         * Callers hold the queue's lock when calling this.
         */
        private void clearAsyncTaskSetting() {
            mAsyncTaskId = -1;
            mRunnableOnAsyncTaskCompletion = null;
        }
    }

    /**
     * Zero-based chapter index and chapter count as built by getChapterInfo.
     */
    static class ChapterInfo {

        final int index;
        final int count;

        ChapterInfo(int idx, int cnt) {
            index = idx;
            count = cnt;
        }
    }

    /**
     * Called once per openAsync, either on the openAsync caller's thread when the completion was
     * already queued, or later from the onUpdated callback.
     */
    public static interface OnOpenedListener {

        void onOpened();
    }

}
