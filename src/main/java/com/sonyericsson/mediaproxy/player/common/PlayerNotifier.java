package com.sonyericsson.mediaproxy.player.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.IPlayer.OnAutoPausedListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnAutoStartedListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnBufferingUpdateListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnCompletionListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnDurationChangedListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnErrorListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnInfoListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnPreparedListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnSeekCompleteListener;
import com.sonyericsson.mediaproxy.player.IPlayer.OnVideoSizeChangedListener;

/**
 * Notifier that delivers all the done callbacks through it's EventHandler.
 */
public class PlayerNotifier {

    /**
     * These codes are the Message.what values this notifier sends, and the only ones its handler's
     * switch recognises. A new event needs a constant, a notify method and a matching case.
     */
    private static final int EVENT_ERROR = 0;
    private static final int EVENT_COMPLETION = 1;
    private static final int EVENT_VIDEO_SIZE_CHANGED = 2;
    private static final int EVENT_SEEK_COMPLETE = 3;
    private static final int EVENT_BUFFERING_UPDATE = 4;
    private static final int EVENT_INFO = 5;
    private static final int EVENT_PREPARED = 6;
    private static final int EVENT_STARTED = 7;
    private static final int EVENT_PAUSED = 8;
    private static final int EVENT_DURATION_CHANGED = 9;

    /**
     * Listener fields are read when a message is handled, not when it is sent. The listener set at
     * delivery time receives the event, and a listener cleared in the meantime receives nothing.
     */
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnInfoListener mOnInfoListener;
    private OnPreparedListener mOnPreparedListener;
    private OnAutoStartedListener mOnAutoStartedListener;
    private OnAutoPausedListener mOnAutoPausedListener;
    private OnDurationChangedListener mOnDurationChangedListener;
    /**
     * Null when no looper was available. Every notify method and postRunnable checks for this and
     * then does nothing.
     */
    private final EventHandler mEventHandler;

    /**
     * PlayerNotifier.
     * @param player Valid IPlayer instance
     */
    public PlayerNotifier(IPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("player parameter cannot be null!");
        }

        // Callbacks are delivered on the looper of the thread that constructs the notifier. If
        // that thread has no looper, the main thread's looper is used.
        Looper looper;
        looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        if (looper != null) {
            mEventHandler = new EventHandler(player, looper);
        } else {
            mEventHandler = null;
        }
    }

    /**
     * Clear all listeners and remove any pending message delivery from the handler.
     */
    public void clear() {
        mOnErrorListener = null;
        mOnCompletionListener = null;
        mOnVideoSizeChangedListener = null;
        mOnSeekCompleteListener = null;
        mOnBufferingUpdateListener = null;
        mOnInfoListener = null;
        mOnPreparedListener = null;
        mOnAutoStartedListener = null;
        mOnAutoPausedListener = null;
        mOnDurationChangedListener = null;
        if (mEventHandler != null) {
            // Passing null removes every pending notification and every Runnable queued through
            // postRunnable that has not run yet.
            mEventHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Set OnErrorListener.
     * @param listener OnErrorListener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Set OnCompletionListener.
     * @param listener OnCompletionListener
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Set OnVideoSizeChangedListener.
     * @param listener OnVideoSizeChangedListener
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Set OnSeekCompleteListener.
     * @param listener OnSeekCompleteListener
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Set OnBufferingUpdateListener.
     * @param listener OnBufferingUpdateListener
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Set OnInfoListener.
     * @param listener OnInfoListener
     */
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Set OnPreparedListener.
     * @param listener OnPreparedListener
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Set OnAutoStartedListener.
     * @param listener OnAutoStartedListener
     */
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        mOnAutoStartedListener = listener;
    }

    /**
     * Set OnAutoPausedListener.
     * @param listener OnAutoPausedListener
     */
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        mOnAutoPausedListener = listener;
    }

    /**
     * Set OnDurationChangedListener.
     * @param listener OnDurationChangedListener
     */
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        mOnDurationChangedListener = listener;
    }

    /**
     * Notify OnInfoListeners with the args info (what) and extra (extra)
     * @param info ID of Info message.
     * @param extra Extra data.
     */
    public void notifyInfo(int info, int extra) {
        if (mEventHandler != null) {
            // arg1 carries info and arg2 carries extra; the handler passes them to onInfo in that
            // order.
            Message info2 = mEventHandler.obtainMessage(EVENT_INFO, info, extra);
            mEventHandler.sendMessage(info2);
        }
    }

    /**
     * Notify OnBufferingUpdateListener with the args (percent).
     * @param percent The percentage of the content that has been buffered or played thus far.
     */
    public void notifyBufferingUpdate(int percent) {
        if (mEventHandler != null) {
            // Only arg1 is read for this event; arg2 is always 0.
            Message bufferingUpdate2 = mEventHandler.obtainMessage(EVENT_BUFFERING_UPDATE, percent, 0);
            mEventHandler.sendMessage(bufferingUpdate2);
        }
    }

    /**
     * Notify OnSeekCompleteListeners that the seek call has completed.
     */
    public void notifySeekComplete() {
        if (mEventHandler != null) {
            Message seekComplete2 = mEventHandler.obtainMessage(EVENT_SEEK_COMPLETE);
            mEventHandler.sendMessage(seekComplete2);
        }
    }

    /**
     * Notify OnVideoSizeChangedListeners with the args (width, height).
     * @param width Video width
     * @param height Video height
     */
    public void notifyVideoSizeChanged(int width, int height) {
        if (mEventHandler != null) {
            // Width travels in arg1 and height in arg2, matching the argument order of
            // onVideoSizeChanged.
            Message videoSizeChanged2 = mEventHandler.obtainMessage(EVENT_VIDEO_SIZE_CHANGED, width, height);
            mEventHandler.sendMessage(videoSizeChanged2);
        }
    }

    /**
     * Notify OnCompletionListeners that the completion has completed.
     */
    public void notifyCompletion() {
        notifyCompletion(null);
    }

    /**
     * Notify OnCompletionListeners that the completion has completed with args.
     * @param args Parcelable arguments to associate with the event.
     */
    public void notifyCompletion(Bundle args) {
        if (mEventHandler != null) {
            Message completion2 = mEventHandler.obtainMessage(EVENT_COMPLETION);
            // Without args the message carries no Bundle. Message.getData() in the handler then
            // creates an empty one, so the listener gets an empty Bundle rather than null.
            if (args != null) {
                completion2.setData(args);
            }
            mEventHandler.sendMessage(completion2);
        }
    }

    /**
     * Notify OnErrorListeners with the args (info) and extra (extra)
     * @param info ID of error message.
     * @param extra Extra data.
     */
    public void notifyError(int info, int extra) {
        if (mEventHandler != null) {
            Message error2 = mEventHandler.obtainMessage(EVENT_ERROR, info, extra);
            mEventHandler.sendMessage(error2);
        }
    }

    /**
     * Notify OnPreparedListeners that the prepare has completed.
     */
    public void notifyPrepared() {
        if (mEventHandler != null) {
            Message prepared2 = mEventHandler.obtainMessage(EVENT_PREPARED);
            mEventHandler.sendMessage(prepared2);
        }
    }

    /**
     * Notify OnAutoStartedListeners that the player has automatically started playing.
     */
    public void notifyStarted() {
        if (mEventHandler != null) {
            mEventHandler.sendEmptyMessage(EVENT_STARTED);
        }
    }

    /**
     * Notify OnAutoPausedListeners that the player has automatically paused playing.
     */
    public void notifyPaused() {
        if (mEventHandler != null) {
            mEventHandler.sendEmptyMessage(EVENT_PAUSED);
        }
    }

    /**
     * Add Runnable to the handler that will run on the handlers looper.
     * @param runnable The Runnable to add to the message queue
     */
    public void postRunnable(Runnable runnable) {
        if(mEventHandler != null) {
            // The Runnable runs on the handler's looper, in order with queued notifications, and
            // clear() discards it if it has not run yet. It is dispatched directly and never
            // reaches handleMessage.
            mEventHandler.post(runnable);
        }
    }

    /**
     * Notify OnDurationChanged listeners with duration that contains the duration in milliseconds of
     * the data source.
     * @param duration The duration in milliseconds
     */
    public void notifyDurationChanged(int duration) {
        if (mEventHandler != null) {
            // The duration is boxed into msg.obj, and the handler casts obj back to Integer, so
            // both sides must keep that type.
            Message durationChanged2 = mEventHandler.obtainMessage(EVENT_DURATION_CHANGED, duration);
            mEventHandler.sendMessage(durationChanged2);
        }
    }

    /**
     * The EventHandler that will handle all messages and deliver the notifications through the
     * right callback.
     */
    private class EventHandler extends Handler {

        /**
         * Passed as the source player to every callback.
         */
        private final IPlayer mIp;

        private EventHandler(IPlayer player, Looper l) {
            super(l);
            mIp = player;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case reads its listener field once into a local. A setter or clear() running on
            // another thread between the null check and the call therefore cannot make the call
            // hit null.
            switch (msg.what) {
                case EVENT_ERROR:
                    OnErrorListener onErrorListener = mOnErrorListener;
                    if (onErrorListener != null) {
                        onErrorListener.onError(mIp, msg.arg1, msg.arg2);
                    }
                    break;
                case EVENT_COMPLETION:
                    OnCompletionListener onCompletionListener = mOnCompletionListener;
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(mIp, msg.getData());
                    }
                    break;
                case EVENT_VIDEO_SIZE_CHANGED:
                    OnVideoSizeChangedListener onVideoSizeChangedListener = mOnVideoSizeChangedListener;
                    if (onVideoSizeChangedListener != null) {
                        onVideoSizeChangedListener.onVideoSizeChanged(mIp, msg.arg1, msg.arg2);
                    }
                    break;
                case EVENT_SEEK_COMPLETE:
                    OnSeekCompleteListener onSeekCompleteListener = mOnSeekCompleteListener;
                    if (onSeekCompleteListener != null) {
                        onSeekCompleteListener.onSeekComplete(mIp);
                    }
                    break;
                case EVENT_BUFFERING_UPDATE:
                    OnBufferingUpdateListener onBufferingUpdateListener = mOnBufferingUpdateListener;
                    if (onBufferingUpdateListener != null) {
                        onBufferingUpdateListener.onBufferingUpdate(mIp, msg.arg1);
                    }
                    break;
                case EVENT_INFO:
                    OnInfoListener onInfoListener = mOnInfoListener;
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(mIp, msg.arg1, msg.arg2);
                    }
                    break;
                case EVENT_PREPARED:
                    OnPreparedListener onPreparedListener = mOnPreparedListener;
                    if (onPreparedListener != null) {
                        // The second argument of onPrepared is always null from this notifier.
                        onPreparedListener.onPrepared(mIp, null);
                    }
                    break;
                case EVENT_STARTED:
                    OnAutoStartedListener onStarted = mOnAutoStartedListener;
                    if (onStarted != null) {
                        onStarted.onAutoStarted(mIp);
                    }
                    break;
                case EVENT_PAUSED:
                    OnAutoPausedListener onPaused = mOnAutoPausedListener;
                    if (onPaused != null) {
                        onPaused.onAutoPaused(mIp);
                    }
                    break;
                case EVENT_DURATION_CHANGED:
                    OnDurationChangedListener onDurationChanged = mOnDurationChangedListener;
                    if (onDurationChanged != null) {
                        onDurationChanged.onDurationChanged(mIp, (Integer)msg.obj);
                    }
                    break;
                // Unknown codes are only logged and dropped.
                default:
                    Log.e("MediaProxyPlayer", PlayerNotifier.class.getSimpleName() + " Unknown message type " +
                            msg.what);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
