/*
 * Defines the units of work that the video player service runs: each task does its work in
 * execute(), whose boolean result reports whether the task completed, and onPostExecute() is where
 * it delivers callbacks. The service-level tasks manage the one VideoPlayerController kept in a
 * VideoPlayerControllerHolder and the service listeners kept in a
 * VideoPlayerServiceListenerNotifier. Without force, a controller is released only once no service
 * listener remains attached and the player is not playing. The tasks that extend
 * PlayerControllerTask skip their work once their controller is released; most of them just post a
 * message to the MediaPlayerHandler, and play requests first ask the AudioFocusController for
 * focus. CreateTask blocks the thread that runs execute() on a latch until the new controller
 * reports ready or an error, or until cancel() is called.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.VideoPerformanceReporter;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.AudioFocusController;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.MediaPlayerHandler;
import com.sonyericsson.album.video.player.controller.SetDisplaySafeCaller;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.album.video.player.engine.states.State;
import com.sonyericsson.mediaproxy.player.IPlayer;

import java.util.concurrent.CountDownLatch;

/**
 * Base type of every task here. execute() does the work and reports completion, and
 * onPostExecute() then delivers results, so state that execute() gathers into fields is read again
 * in onPostExecute(). The shared helpers below hold the release rule that the detach, release and
 * destroy tasks use.
 */
abstract class PlayerServiceTask {

    /**
     * Executes the task and returns {@code true} if task was completed.
     * @return {@code true} if completed, otherwise {@code false}.
     */
    abstract boolean execute();

    /**
     * Called after task has been completed. Good place to deliver callbacks etc.
     */
    abstract void onPostExecute();

    /**
     * Returns true only when a controller was given and then released. A forced call releases it
     * whatever the player is doing. An unforced call first asks isPlaying() and keeps a playing
     * controller: with isForce false and the player playing, this returns false and the controller
     * stays alive. A null controller also gives false.
     */
    private static boolean releasePlayer(VideoPlayerController controller, boolean isForce) {
        boolean playerReleased = false;
        if (controller != null) {
            boolean ableToReleaseVideoPlayer = true;
            // if isForce is {@code true}, don't care playing state.
            // Otherwise, check playing state of video player.
            if (!isForce) {
                // The flag starts as true, so if the isPlaying() query throws, the catch below
                // leaves the flag unchanged and the release still goes ahead.
                try {
                    ableToReleaseVideoPlayer = !controller.isPlaying();
                } catch (RemoteException e) {
                    // A failed query is only logged, and the controller is then released as if it
                    // were not playing.
                    Logger.e("isPlaying() is failed. " + e.getMessage());
                }
            }
            if (ableToReleaseVideoPlayer) {
                controller.release();
                playerReleased = true;
            }
        }
        return playerReleased;
    }

    /**
     * Check if any listener is attached or not.
     * @param listenerNotifier VideoPlayerServiceListenerNotifier
     * @return {@code true} if one or more listeners are added.
     */
    static boolean isAttached(VideoPlayerServiceListenerNotifier listenerNotifier) {
        // Gives true when the notifier holds at least one listener, which is the same as the
        // negation of isListenerEmpty(). The detach and release tasks call it after their own
        // listener changes, so it tells them whether anyone else still uses the player.
        return listenerNotifier.isListenerEmpty() ? false : true;
    }

    /**
     * Task to create a player controller and notify callback with player controller.
     */
    static class CreateTask extends PlayerServiceTask {

        /**
         * Interface of callback invoked after CreateTask has been executed.
         * No matter what the result was, this callback is notified.
         */
        interface CallbackListener {
            /**
             * Notified when execution of CreateTask has been completed.
             */
            void onExecuteDone();
        }

        /**
         * Runs first on both paths of onPostExecute(), before the service listener hears about
         * success or failure.
         */
        private final CallbackListener mCallback;
        /**
         * Created with a count of one. The first of onPlaybackReady, onPlaybackError or cancel()
         * to count it down wakes execute(); later countDowns have no further effect.
         */
        private final CountDownLatch mCountDownLatch;
        private final Context mContext;
        /**
         * Not final: execute() assigns the new controller and sets it back to null when creation
         * fails.
         */
        private VideoPlayerController mController;
        private final VideoPlayerControllerHolder mControllerHolder;
        private final VideoPlayerServiceTaskHandler mTaskHandler;
        private final PlaylistSeed mPlaylistSeed;
        private final VideoConfig mVideoConfig;
        /**
         * Private listener handed to init(). It records the ready data or the error into fields of
         * this task and releases the latch; onPostExecute() reads those fields, and on success it
         * removes this listener from the controller again.
         */
        private final VideoPlayerControllerListener mListener = new VideoPlayerControllerListenerWrapper() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onPlaybackReady(VideoMetadata videoMetadata, boolean hasSubtitle,
                    boolean hasClosedCaption, int audioSessionId, int duration) {
                // All values are stored before countDown(). CountDownLatch orders these writes
                // before the return from await(), so the waiting thread in execute() sees them.
                mVideoMetadata = videoMetadata;
                mHasSubtitle = hasSubtitle;
                mHasClosedCaption = hasClosedCaption;
                mAudioSessionId = audioSessionId;
                mDuration = duration;
                mCountDownLatch.countDown();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onPlaybackError(Bundle errorInfo) {
                // The error info is kept for notifyOnCreateError(). It stays null when the failure
                // came from an interrupt or from cancel() rather than from this callback.
                mIsCreateError = true;
                mPlaybackErrorInfo = errorInfo;
                mCountDownLatch.countDown();
            }
        };
        /**
         * These two values, like the metadata and flags further down, are only filled by
         * onPlaybackReady and are replayed to the client listener in notifyOnPlaybackReady().
         */
        private int mAudioSessionId;
        private int mDuration;
        /**
         * The constructor does not check this one for null; it is passed on unchanged to
         * notifyOnCreated().
         */
        private final VideoPlayerControllerListener mControllerListener;
        private final VideoPlayerServiceListener mServiceListener;
        private final VideoPlayerServiceListenerNotifier mServiceListenerNotifier;
        private final boolean mIsPlayingOnDevice;
        private final boolean mIsPauseBeforeSeek;
        /**
         * Volatile because the listener callback and the interrupt handler may write it on
         * different threads, while execute() and onPostExecute() read it.
         */
        private volatile boolean mIsCreateError;
        private Bundle mPlaybackErrorInfo;
        private boolean mHasSubtitle;
        private boolean mHasClosedCaption;
        /**
         * Written by cancel() from a thread other than the one blocked in execute().
         */
        private volatile boolean mCanceled;
        private VideoMetadata mVideoMetadata;
        private final MediaButtonControl mMediaButtonControl;
        private final Capability mCapability;
        private final NotificationController mNotificationController;
        private final MediaPlaybackController mMediaPlaybackController;
        private final SetDisplaySafeCaller mSetDisplaySafeCaller;
        private final Intent mIntent;

        CreateTask(Context context, VideoPlayerControllerHolder controllerHolder,
                VideoPlayerServiceTaskHandler taskHandler, PlaylistSeed playlistSeed, VideoConfig videoConfig,
                VideoPlayerControllerListener listener, VideoPlayerServiceListener serviceListener,
                VideoPlayerServiceListenerNotifier serviceListenerNotifier, boolean isPlayingOnDevice,
                boolean isPauseBeforeSeek,
                MediaButtonControl mediaButtonControl, Capability capability,
                NotificationController notificationController, MediaPlaybackController mediaPlaybackController,
                SurfaceHolder holder, CallbackListener callback, Intent intent) {
            // Fails fast on missing collaborators. listener, capability and holder are not part of
            // this check and may be null.
            if (context == null ||
                    controllerHolder == null ||
                    taskHandler == null ||
                    playlistSeed == null ||
                    videoConfig == null ||
                    serviceListener == null ||
                    serviceListenerNotifier == null ||
                    mediaButtonControl == null ||
                    notificationController == null ||
                    mediaPlaybackController == null ||
                    callback == null ||
                    intent == null) {
                throw new IllegalArgumentException("Input parameters should not be null.");
            }
            mContext = context;
            mControllerHolder = controllerHolder;
            mTaskHandler = taskHandler;
            mPlaylistSeed = playlistSeed;
            mVideoConfig = videoConfig;
            mControllerListener = listener;
            mServiceListener = serviceListener;
            mServiceListenerNotifier = serviceListenerNotifier;
            mIsPlayingOnDevice = isPlayingOnDevice;
            mIsPauseBeforeSeek = isPauseBeforeSeek;
            mMediaButtonControl = mediaButtonControl;
            // A fresh latch with a count of one per task. The latch cannot be reset once it
            // reaches zero, so a CreateTask instance is good for a single execute().
            mCountDownLatch = new CountDownLatch(1);
            mCapability = capability;
            mNotificationController = notificationController;
            mMediaPlaybackController = mediaPlaybackController;
            // Wraps the surface holder so that the controller's init() can set the display through
            // it.
            mSetDisplaySafeCaller = new SetDisplaySafeCaller(holder);
            mCallback = callback;
            mIntent = intent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            // Records a timing trace point for the start of creation.
            VideoPerformanceReporter.printElapsedTime(VideoPerformanceReporter.Trace.CREATE_TASK);
            // A controller still held from an earlier creation is released first, the holder is
            // cleared and its notification is hidden. After that the holder never points at a
            // released controller while the new one is built.
            VideoPlayerController checkController = mControllerHolder.getPlayerController();
            if (checkController != null) {
                // Release a controller that is still held from an earlier creation.
                checkController.release();
                mControllerHolder.setPlayerController(null);
                mNotificationController.hideNotification();
            }
            // The new controller is given the service task handler.
            mController = new VideoPlayerController(mTaskHandler);
            // mListener is the listener passed here, so the outcome of initialisation comes back
            // through its callbacks and counts down the latch.
            mController.init(mContext, mPlaylistSeed, mVideoConfig, mListener,
                    mIsPlayingOnDevice, mIsPauseBeforeSeek,
                    mMediaButtonControl, mSetDisplaySafeCaller, mCapability, mMediaPlaybackController,
                    mIntent);
            try {
                // Blocks the current thread until onPlaybackReady, onPlaybackError or cancel()
                // counts the latch down. There is no timeout.
                mCountDownLatch.await();
            } catch (InterruptedException e) {
                // Treat an interrupted wait as a creation error.
                mIsCreateError = true;
            }
            // A cancel turns the result into an error even when onPlaybackReady had already
            // arrived, so a cancelled creation is always torn down.
            if (mCanceled) {
                mIsCreateError = true;
            }
            // The service listener is registered on both paths, so it can receive either the
            // created or the create-error notification in onPostExecute().
            mServiceListenerNotifier.addListener(mServiceListener);
            // On failure the new controller is released and dropped. The holder is not set, so it
            // stays empty after the clearing above. The task still reports completion.
            if (mIsCreateError) {
                mController.release();
                mController = null;
                return true;
            }
            // Only a controller that reported ready and was not cancelled becomes the shared
            // controller.
            mControllerHolder.setPlayerController(mController);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute() {
            // Error path: the completion callback runs first, then the service listener gets the
            // error bundle, which is null unless onPlaybackError supplied one.
            if (mIsCreateError == true) {
                mCallback.onExecuteDone();
                mServiceListenerNotifier.notifyOnCreateError(
                        mServiceListener, mPlaybackErrorInfo);
            } else {
                // Remove the listener passed to init() so that it is not notified any more.
                try {
                    // A failure to remove the internal listener is ignored; creation still counts
                    // as a success.
                    mController.removeListener(mListener);
                } catch (RemoteException e) {
                    // Ignored.
                }
                // The order is completion callback, created, changed, then the replayed
                // playback-ready data. The client therefore has the controller before it hears
                // that playback is ready.
                mCallback.onExecuteDone();
                mServiceListenerNotifier.notifyOnCreated(
                        mServiceListener, mController, mControllerListener);
                mServiceListenerNotifier.notifyOnChanged(
                        mServiceListener, mController);
                notifyOnPlaybackReady();
            }
        }

        /**
         * Send the onPlaybackReady callback to the client.
         */
        private void notifyOnPlaybackReady() {
            // Sends the ready data captured by mListener to the listener the holder currently
            // keeps for the client. A RemoteException from the client is logged and not passed on.
            VideoPlayerControllerListener clientListener =
                        mControllerHolder.getPlayerControllerListener();
            try {
                clientListener.onPlaybackReady(mVideoMetadata, mHasSubtitle,
                        mHasClosedCaption, mAudioSessionId, mDuration);
            } catch (RemoteException e) {
                Logger.e("onPlaybackReady: " + e);
            }
        }

        /**
         * Cancels execution of this task.
         */
        void cancel() {
            // The flag is set before the countdown. execute() then reads it after await() returns
            // and treats the creation as an error.
            mCanceled = true;
            mCountDownLatch.countDown();
        }
    }

    /**
     * Task to unregister a listener to notifier and destroy player controller
     * if no listeners are found.
     */
    static class DetachTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mControllerHolder;
        private final VideoPlayerServiceListener mServiceListener;
        private final VideoPlayerServiceListenerNotifier mListenerNotifier;
        private final OnPlayerReleasedListener mPlayerReleasedListener;
        /**
         * Set in execute() and read in onPostExecute(); it is true only when this task released
         * the controller.
         */
        private boolean mPlayerReleased = false;

        /**
         * Rejects null arguments, so each field is non-null afterwards.
         */
        DetachTask(VideoPlayerControllerHolder controllerHolder,
                VideoPlayerServiceListener serviceListener,
                VideoPlayerServiceListenerNotifier listenerNotifier,
                OnPlayerReleasedListener playerReleasedListener) {
            if (controllerHolder == null ||
                    serviceListener == null ||
                    listenerNotifier == null ||
                    playerReleasedListener == null) {
                throw new IllegalArgumentException("Input parameters should not be null.");
            }
            mControllerHolder = controllerHolder;
            mServiceListener = serviceListener;
            mListenerNotifier = listenerNotifier;
            mPlayerReleasedListener = playerReleasedListener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            // This listener is removed first, so the isAttached() check below sees only the
            // listeners that remain.
            mListenerNotifier.removeListener(mServiceListener);
            VideoPlayerController controller = mControllerHolder.getPlayerController();
            // With no controller there is nothing to release, and the detach counts as complete.
            if (controller == null) {
                return true;
            }
            // Only the last detaching listener triggers an unforced release. A controller that is
            // still playing is kept and the task returns false. If other listeners remain, the
            // task also returns false and the controller stays.
            if (isAttached(mListenerNotifier) == false) {
                if (releasePlayer(controller, false)) {
                    mPlayerReleased = true;
                    // The holder is cleared only after a real release, so it never holds a
                    // released controller from this path.
                    mControllerHolder.setPlayerController(null);
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute() {
            // The released callback fires only when execute() actually released the controller,
            // not when there was no controller to begin with.
            if (mPlayerReleased && mPlayerReleasedListener != null) {
                mPlayerReleasedListener.onReleased();
            }
        }
    }

    /**
     * Task to register a listener to notifier and notify player controller.
     * If no player exists, an attach error is notified.
     */
    static class AttachTask extends PlayerServiceTask {

        /**
         * A snapshot of the holder's controller taken in execute(); onPostExecute() decides
         * success or error on it.
         */
        private VideoPlayerController mController;
        private final VideoPlayerControllerHolder mControllerHolder;
        private final VideoPlayerServiceListener mServiceListener;
        private final VideoPlayerServiceListenerNotifier mListenerNotifier;

        AttachTask(VideoPlayerControllerHolder controllerHolder,
                VideoPlayerServiceListener serviceListener,
                VideoPlayerServiceListenerNotifier listenerNotifier) {
            if (controllerHolder == null ||
                    serviceListener == null ||
                    listenerNotifier == null) {
                throw new IllegalArgumentException("Input parameters should not be null.");
            }
            mControllerHolder = controllerHolder;
            mServiceListener = serviceListener;
            mListenerNotifier = listenerNotifier;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            mController = mControllerHolder.getPlayerController();
            // The listener is added even when there is no controller; the error branch of
            // onPostExecute() takes it out again.
            mListenerNotifier.addListener(mServiceListener);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute() {
            // With no controller, the listener first receives the attach error and is then
            // removed, so it does not stay registered for a player that does not exist.
            if (mController == null) {
                mListenerNotifier.notifyOnAttachError(mServiceListener);
                mListenerNotifier.removeListener(mServiceListener);
            } else {
                // On success the listener stays registered and receives the controller it is
                // attached to.
                mListenerNotifier.notifyOnAttached(mServiceListener, mController);
            }
        }
    }

    /**
     * Shuts the service side down: execute() force-releases any held controller and clears the
     * holder, and onPostExecute() then ends the handler thread.
     */
    static class DestroyTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mControllerHolder;
        private final HandlerThread mHandlerThread;

        /**
         * Unlike the other service tasks, this constructor does not check its arguments for null.
         */
        DestroyTask(VideoPlayerControllerHolder controllerHolder, HandlerThread handlerThread) {
            mControllerHolder = controllerHolder;
            mHandlerThread = handlerThread;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            VideoPlayerController controller = mControllerHolder.getPlayerController();
            if (controller != null) {
                // Forced, so releasePlayer() skips the playing check and returns true for any
                // non-null controller; the holder is then cleared.
                boolean forceRelease = true;
                if (releasePlayer(controller, forceRelease)) {
                    mControllerHolder.setPlayerController(null);
                }
            }
            // Reports completion whether or not a controller existed.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void onPostExecute() {
            // HandlerThread.quit() stops its Looper, and messages still pending in its queue are
            // dropped rather than run.
            mHandlerThread.quit();
        }
    }

    /**
     * Registers a controller listener on the controller's notifier and reports back through a
     * callback. The callback runs inside execute() itself, because PlayerControllerTask has an
     * empty onPostExecute().
     */
    static class AddListenerTask extends PlayerControllerTask {

        /**
         * Callback invoked right after the listener has been added.
         */
        interface AddListenerCallback {
            void onAddListenerCallback();
        };

        private final VideoPlayerControllerListenerNotifier mNotifier;
        private final VideoPlayerControllerListener mListener;
        private final AddListenerCallback mCallback;

        AddListenerTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                VideoPlayerControllerListenerNotifier notifier,
                VideoPlayerControllerListener listener, AddListenerCallback callback) {
            super(controller, videoPlayerHandler, audioFocusController);
            mNotifier = notifier;
            mListener = listener;
            mCallback = callback;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // Both steps are skipped when the controller is already released, since
            // PlayerControllerTask.execute() guards this method; in that case the callback never
            // fires.
            mNotifier.addListener(mListener);
            mCallback.onAddListenerCallback();

        }

    }

    /**
     * Removes a controller listener from the notifier, as long as the controller has not been
     * released.
     */
    static class RemoveListenerTask extends PlayerControllerTask {
        private final VideoPlayerControllerListenerNotifier mNotifier;
        private final VideoPlayerControllerListener mListener;

        RemoveListenerTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                VideoPlayerControllerListenerNotifier notifier,
                VideoPlayerControllerListener listener) {
            super(controller, videoPlayerHandler, audioFocusController);
            mNotifier = notifier;
            mListener = listener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            mNotifier.removeListener(mListener);
        }

    }

    /**
     * Extends PlayerServiceTask directly rather than PlayerControllerTask, so its result reflects
     * the controller state. execute() reports completion only while the controller is not
     * released, and onPostExecute() then sends the controller's current width and height to the
     * notifier.
     */
    static class RequestVideoSizeTask extends PlayerServiceTask {

        private final VideoPlayerController mController;
        private final VideoPlayerControllerListenerNotifier mNotifier;

        RequestVideoSizeTask(VideoPlayerController controller,
                VideoPlayerControllerListenerNotifier notifier) {
            mController = controller;
            mNotifier = notifier;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            return !mController.isReleased();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void onPostExecute() {
            // The dimensions are read at delivery time, not when execute() ran.
            mNotifier.notifyOnRequestVideoSize(mController.getWidth(), mController.getHeight());
        }
    }

    /**
     * Moves playback to another playlist entry by posting a message to the player handler.
     */
    static class SetPlaylistPositionTask extends PlayerControllerTask {

        private final int mPosition;
        private final SetDisplaySafeCaller mCaller;

        SetPlaylistPositionTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int position, SurfaceHolder holder) {
            super(controller, videoPlayerHandler, audioFocusController);
            mPosition = position;
            // A new safe caller wraps the surface holder, so the handler can set the display again
            // for the new entry.
            mCaller = new SetDisplaySafeCaller(holder);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The position travels in arg1 and the display caller in obj; arg2 is unused.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SET_PLAYLIST_POSITION, mPosition, 0, mCaller));
        }

    }

    /**
     * Starts playback, but only once the audio focus controller allows it.
     */
    static class PlayTask extends PlayerControllerTask {

        PlayTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // Three results lead to action. SET_OK marks the controller as playing and posts PLAY.
            // SET_FAILED posts PAUSE and shows an audio error toast. SET_DELAYED posts nothing: it
            // records that playback should start when focus arrives and starts a timeout for that
            // wait. Any other result does nothing.
            AudioFocusController.SetResult setResult = audioFocusController.setPlaying(true);
            if (setResult == AudioFocusController.SetResult.SET_OK) {
                // The playing flag is set before the PLAY message is posted, so the controller
                // reports playing before the handler has processed the message.
                controller.setIsPlaying(true);
                videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PLAY);
            } else if (setResult == AudioFocusController.SetResult.SET_FAILED) {
                videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
                controller.showAudioErrorToast();
            } else if (setResult == AudioFocusController.SetResult.SET_DELAYED) {
                controller.setPlayOnAudioFocus(true);
                controller.startAudioFocusDelayTimeout();
            }
        }
    }

    /**
     * Posts a pause request to the player handler; no audio focus step is involved.
     */
    static class PauseTask extends PlayerControllerTask {

        PauseTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
        }
    }

    /**
     * Releases the shared controller on request. Unlike DetachTask it removes no listener, and it
     * can skip the playing check through the force flag.
     */
    static class ReleaseTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mControllerHolder;
        private final boolean mIsForceRelease;
        private final OnPlayerReleasedListener mPlayerReleasedListener;
        private final VideoPlayerServiceListenerNotifier mListenerNotifier;
        private boolean mPlayerReleased = false;

        ReleaseTask(VideoPlayerControllerHolder controllerHolder,
                boolean isForceRelease,
                OnPlayerReleasedListener playerReleasedListener,
                VideoPlayerServiceListenerNotifier listenerNotifier) {
            // Rejects null arguments, so each field is non-null afterwards.
            if (controllerHolder == null || playerReleasedListener == null ||
                    listenerNotifier == null) {
                throw new IllegalArgumentException("OnReleaseListener should not be null.");
            }
            mControllerHolder = controllerHolder;
            mIsForceRelease = isForceRelease;
            mPlayerReleasedListener = playerReleasedListener;
            mListenerNotifier = listenerNotifier;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            VideoPlayerController controller = mControllerHolder.getPlayerController();
            if (controller == null) {
                return true;
            }
            // Attached listeners block the release even when it is forced. With isForceRelease
            // true and one listener still attached, nothing is released and the task returns
            // false.
            if (isAttached(mListenerNotifier) == false) {
                if (releasePlayer(controller, mIsForceRelease)) {
                    mPlayerReleased = true;
                    mControllerHolder.setPlayerController(null);
                    return true;
                }
            }
            // Reached when listeners remain, or when an unforced release found the player still
            // playing.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute() {
            // The released callback fires only when execute() released the controller itself.
            if (mPlayerReleased && mPlayerReleasedListener != null) {
                mPlayerReleasedListener.onReleased();
            }
        }
    }

    /**
     * Posts a next-track request to the player handler.
     */
    static class NextTrackTask extends PlayerControllerTask {

        NextTrackTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_NEXT_TRACK);
        }

    }

    /**
     * Posts a previous-track request to the player handler.
     */
    static class PrevTrackTask extends PlayerControllerTask {

        PrevTrackTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PREV_TRACK);
        }
    }

    /**
     * Posts a request to stop the current winding to the player handler.
     */
    static class StopWindingTask extends PlayerControllerTask {

        StopWindingTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_STOPWINDING);
        }
    }

    /**
     * Chooses pause or play from the handler's current state. The state is read again for each
     * comparison rather than once.
     */
    static class TogglePlayPauseTask extends PlayerControllerTask {

        TogglePlayPauseTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // Playing, rewinding and fast-forwarding all count as active, so a toggle in any of
            // them pauses.
            if (videoPlayerHandler.getCurrentState() == State.PLAYING ||
                    videoPlayerHandler.getCurrentState() == State.REWINDING ||
                    videoPlayerHandler.getCurrentState() == State.FASTFORWARDING) {
                videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
            } else if (videoPlayerHandler.getCurrentState() == State.PAUSED ||
                    videoPlayerHandler.getCurrentState() == State.PAUSEDREWINDING ||
                    videoPlayerHandler.getCurrentState() == State.PAUSEDFASTFORWARDING ||
                    videoPlayerHandler.getCurrentState() == State.PREPARED ||
                    videoPlayerHandler.getCurrentState() == State.RESETED_PAUSED) {
                // From a paused, paused-winding, prepared or reset-paused state, focus is
                // requested as in PlayTask, but on SET_OK this path does not call setIsPlaying().
                // A state outside both lists leads to no action.
                AudioFocusController.SetResult result = audioFocusController.setPlaying(true);
                if (result == AudioFocusController.SetResult.SET_OK) {
                    videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PLAY);
                } else if (result == AudioFocusController.SetResult.SET_FAILED) {
                    videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
                    controller.showAudioErrorToast();
                } else if (result == AudioFocusController.SetResult.SET_DELAYED) {
                    controller.setPlayOnAudioFocus(true);
                    controller.startAudioFocusDelayTimeout();
                }
            }
        }
    }

    /**
     * Posts a seek-start request to the player handler.
     */
    static class StartSeekTask extends PlayerControllerTask {

        StartSeekTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_START_SEEK);
        }
    }

    /**
     * Posts a seek-stop request to the player handler.
     */
    static class StopSeekTask extends PlayerControllerTask {

        StopSeekTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_STOP_SEEK);
        }
    }

    /**
     * Changes how often playback progress is refreshed, by posting the interval to the player
     * handler.
     */
    static class SetProgressRefreshIntervalTask extends PlayerControllerTask {

        private final int mInterval;

        SetProgressRefreshIntervalTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int interval) {
            super(controller, videoPlayerHandler, audioFocusController);
            mInterval = interval;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The interval goes in arg1; arg2 is zero.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_SET_PROGRESS_REFRESH_INTERVAL, mInterval, 0));
        }

    }

    /**
     * Asks the player handler for the current position. Nothing is returned here; only a message
     * is posted.
     */
    static class GetCurrentPositionTask extends PlayerControllerTask {

        GetCurrentPositionTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_GET_CURRENT_POSITION);
        }
    }

    /**
     * Hands a subtitle surface to the player handler.
     */
    static class SetSubtitleDisplayTask extends PlayerControllerTask {
        private final SurfaceHolder mHolder;

        SetSubtitleDisplayTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController, SurfaceHolder holder) {
            super(controller, videoPlayerHandler, audioFocusController);
            mHolder = holder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The raw SurfaceHolder is the message obj, unlike the video display task, which wraps
            // its holder in a SetDisplaySafeCaller.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SET_SUBTITLE_DISPLAY, mHolder));
        }
    }

    /**
     * Hands a closed-caption surface to the player handler, passing the raw SurfaceHolder as the
     * message obj.
     */
    static class SetClosedCaptionDisplayTask extends PlayerControllerTask {
        private final SurfaceHolder mHolder;

        SetClosedCaptionDisplayTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController, SurfaceHolder holder) {
            super(controller, videoPlayerHandler, audioFocusController);
            mHolder = holder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_CLOSED_CAPTION_DISPLAY, mHolder));
        }
    }

    /**
     * Turns closed captions on or off through the player handler.
     */
    static class EnableClosedCaptionTask extends PlayerControllerTask {
        private final boolean mEnable;

        EnableClosedCaptionTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController, boolean enable) {
            super(controller, videoPlayerHandler, audioFocusController);
            mEnable = enable;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The flag is autoboxed to a Boolean and sent as the message obj.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_CLOSED_CAPTION_ENABLE, mEnable));
        }
    }

    /**
     * Asks the player handler for the stream metadata.
     */
    static class RequestStreamMetadataTask extends PlayerControllerTask {

        RequestStreamMetadataTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController) {
            super(controller, videoPlayerHandler, audioFocusController);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendEmptyMessage(
                    MediaPlayerHandler.MSG_REQUEST_STREAMMETADATA);
        }
    }

    /**
     * Seeks to an absolute position in milliseconds.
     */
    static class SeekToTask extends PlayerControllerTask {

        private final int mMsec;

        SeekToTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int msec) {
            super(controller, videoPlayerHandler, audioFocusController);
            mMsec = msec;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The target time goes in arg1, so it must fit in an int.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SEEK_TO, mMsec, 0));
        }
    }

    /**
     * Switches the selected audio or subtitle stream through the player handler.
     */
    static class SelectStreamAndResetTask extends PlayerControllerTask {

        private final int mStreamTypeVal;
        private final int mIndex;

        SelectStreamAndResetTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int streamTypeVal, int index) {
            super(controller, videoPlayerHandler, audioFocusController);
            mStreamTypeVal = streamTypeVal;
            mIndex = index;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The index goes in arg1 and the converted stream type in obj. For example,
            // streamTypeVal 1 with index 2 posts arg1 = 2 with the Subtitle type, while
            // streamTypeVal 0 with index 2 selects audio stream 2.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SELECT_STREAM_INDEX,
                    mIndex, 0, convStreamType(mStreamTypeVal)));
        }

        private static IPlayer.StreamType convStreamType(int value) {
            IPlayer.StreamType streamType = IPlayer.StreamType.Audio;
            // 1 selects the subtitle stream, anything else the audio stream.
            if (value == 1) {
                streamType = IPlayer.StreamType.Subtitle;
            }
            return streamType;
        }

    }

    /**
     * Mutes or unmutes the player, but only when the audio focus controller accepts the change.
     */
    static class SetMuteTask extends PlayerControllerTask {

        private final boolean mEnable;

        SetMuteTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                boolean enable) {
            super(controller, videoPlayerHandler, audioFocusController);
            mEnable = enable;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // When setMute() returns false, no message is posted and the player's mute state is
            // left as it was.
            if (audioFocusController.setMute(mEnable)) {
                videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                        MediaPlayerHandler.MSG_ACTION_SET_MUTE, mEnable));
            }
        }

    }

    /**
     * Sets the video scaling mode by posting the mode in arg1 to the player handler.
     */
    static class SetScalingTask extends PlayerControllerTask {

        private final int mMode;

        SetScalingTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int mode) {
            super(controller, videoPlayerHandler, audioFocusController);
            mMode = mode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SET_VIDEO_SCALING_MODE, mMode, 0));

        }
    }

    /**
     * Attaches a new video surface through the player handler.
     */
    static class SetVideoDisplayTask extends PlayerControllerTask {

        private final SetDisplaySafeCaller mCaller;

        SetVideoDisplayTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                SurfaceHolder holder) {
            super(controller, videoPlayerHandler, audioFocusController);
            // The holder is wrapped in a SetDisplaySafeCaller, which the handler receives as the
            // message obj.
            mCaller = new SetDisplaySafeCaller(holder);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SET_VIDEO_DISPLAY, mCaller));
        }

    }

    /**
     * Forwards a media playback control action code to the player handler as arg1, without
     * interpreting it here.
     */
    static class MediaPlaybackControlActionTask extends PlayerControllerTask {
        private final int mAction;

        MediaPlaybackControlActionTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int action) {
            super(controller, videoPlayerHandler, audioFocusController);
            mAction = action;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_MEDIA_PLAYBACK_CONTROL_ACTION, mAction, 0));
        }

    }

    /**
     * Jumps forward by the given span, posted in arg1 to the player handler.
     */
    static class FlashForwardTask extends PlayerControllerTask {
        private final int mSpan;

        FlashForwardTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int span) {
            super(controller, videoPlayerHandler, audioFocusController);
            mSpan = span;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_FLASH_FORWARD, mSpan, 0));
        }

    }

    /**
     * Jumps back by the given span, posted in arg1 to the player handler.
     */
    static class FlashRewindTask extends PlayerControllerTask {
        private final int mSpan;

        FlashRewindTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                int span) {
            super(controller, videoPlayerHandler, audioFocusController);
            mSpan = span;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_FLASH_REWIND, mSpan, 0));
        }

    }

    /**
     * Task to change Subtitle visibility state
     */
    static class SetSubtitleVisibilityTask extends PlayerControllerTask {

        private final boolean mVisible;

        SetSubtitleVisibilityTask(VideoPlayerController controller,
                MediaPlayerHandler videoPlayerHandler, AudioFocusController audioFocusController,
                boolean visible) {
            super(controller, videoPlayerHandler, audioFocusController);
            mVisible = visible;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController) {
            // The visibility flag is autoboxed and sent as the message obj.
            videoPlayerHandler.sendMessage(videoPlayerHandler.obtainMessage(
                    MediaPlayerHandler.MSG_ACTION_SET_SUBTITLE_VISIBILITY, mVisible));
        }

    }

    /**
     * Base for tasks that act on one controller. It holds the controller, player handler and audio
     * focus controller given at construction, and passes them to the three-argument execute(),
     * which the subclasses implement.
     */
    static abstract class PlayerControllerTask extends PlayerServiceTask {

        /**
         * This fixed controller, not the holder's current one, is what the guard in execute()
         * checks. A task built for a replaced controller therefore does nothing once that
         * controller is released.
         */
        private final VideoPlayerController mController;
        private final AudioFocusController mAudioFocusController;
        private final MediaPlayerHandler mPlayerHandler;

        PlayerControllerTask(VideoPlayerController controller,
                MediaPlayerHandler playerHandler,
                AudioFocusController audioFocusController) {
            mController = controller;
            mAudioFocusController = audioFocusController;
            mPlayerHandler = playerHandler;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        boolean execute() {
            // The subclass work runs only while the controller is not released; otherwise the task
            // does nothing.
            if (!mController.isReleased()) {
                execute(mController, mPlayerHandler, mAudioFocusController);
            }
            // Always reports not completed, whether or not the work ran.
            return false;
        }

        /**
         * Executes the task unless the controller has been released.
         *
         * @param controller mController
         * @param videoPlayerHandler mPlayerHandler
         * @param audioFocusController mAudioFocusController
         */
        abstract void execute(VideoPlayerController controller, MediaPlayerHandler videoPlayerHandler,
                AudioFocusController audioFocusController);

        /**
         * {@inheritDoc}
         */
        @Override
        void onPostExecute() {
        }
    }
}
