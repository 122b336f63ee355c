package com.sonyericsson.album.video.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Utils;

/**
 * Controller of SeekBar.
 * Main role of this class is to have the functionalities of the SeekBar but will hide those low level code.
 */
final class SeekBarController {

    private static final int INVALID_SEEK_POSITION = -1;

    // 10 seconds.
    private static final int DEFAULT_SEEKBAR_KEY_PROGRESS_INCREMENT = 10000;
    private static final int SEEKBAR_KEY_PROGRESS_INCREMENT_ACCELERATOR = 5;
    private static final String SPACE = " ";

    private final Context mContext;
    private final VideoPlayerControllerWrapper mController;

    private final SeekBarControllerListener mSeekBarControllerListener;

    private static enum SeekMode {
        /**
         * Seek when every position of slider move.
         */
        ON_EVERY_DRAG,

        /**
         * Seek only when seek is done.
         */
        ON_STOP_SEEKING,

        /**
         * Don't seek even video is seek completed.
         */
        DONT_SEEK
    }

    private SeekMode mSeekMode;
    private final boolean mIsDisableSeekEveryDragInPlaying;
    private SeekMode mPreviousSeekMode;
    private int mPositionToBeSeeked = INVALID_SEEK_POSITION;
    private final SeekBar mSeekBar;
    private final TextView mTimingInfo;
    private boolean mSeeking;

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            stopSeeking();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startSeeking();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (!isInBufferingRange(progress)) {
                    // A drag past the buffered end snaps the slider back to the buffered position.
                    // It returns before any seek, time update or event. If the value changes, this
                    // programmatic setProgress re-enters the listener with fromUser false, which
                    // updates the time and sends PROGRESS_CHANGE.
                    seekBar.setProgress(getBufferingProgress(mDuration, mProgressPercent));
                    return;
                }
                switch (mSeekMode) {
                    case ON_EVERY_DRAG:
                        mController.seekTo(progress);
                        break;
                    case ON_STOP_SEEKING:
                        // Only the last dragged position is kept. stopSeeking seeks there once.
                        mPositionToBeSeeked = progress;
                        break;
                    case DONT_SEEK:
                        // Do nothing.
                        break;
                }
            }
            updateTime(progress);

            mSeekBarControllerListener.onEvent(SeekBarControllerListener.Event.PROGRESS_CHANGE, progress, fromUser);
        }
    };

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // For ACTION_DOWN the SeekBar handles the event here, and a true result stops normal
            // dispatch from running onTouchEvent again. Other actions return false and follow the
            // normal path.
            if (v == mSeekBar && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                return mSeekBar.onTouchEvent(event);
            }
            return false;
        }
    };
    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Any focus change during a seek ends it and restores the default key step, so
            // mSeeking cannot stay true.
            if (mSeeking) {
                mSeekBar.setKeyProgressIncrement(DEFAULT_SEEKBAR_KEY_PROGRESS_INCREMENT);
                stopSeeking();
            }
        }
    };
    private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Accelerate seeking speed when focus in seek bar and press DPAD left or right.
            if (v == mSeekBar && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        //add according the press time
                        int progressIncrement = ((event.getRepeatCount() / SEEKBAR_KEY_PROGRESS_INCREMENT_ACCELERATOR) + 1)
                                * DEFAULT_SEEKBAR_KEY_PROGRESS_INCREMENT;
                        mSeekBar.setKeyProgressIncrement(progressIncrement);
                        // This runs on every ACTION_DOWN, including repeats. So startSeek and
                        // START_SEEK fire again and again while the key is held.
                        startSeeking();
                        break;
                    case KeyEvent.ACTION_UP:
                        // In DONT_SEEK mode mSeeking never becomes true, so key release does
                        // nothing there.
                        if (mSeeking) {
                            mSeekBar.setKeyProgressIncrement(DEFAULT_SEEKBAR_KEY_PROGRESS_INCREMENT);
                            stopSeeking();
                        }
                        break;
                }

            }
            // Returning false lets the SeekBar handle the key itself, so it moves by the increment
            // just set.
            return false;
        }
    };

    private String mElapsedTime;
    private String mTotalTime;

    /**
     * -1 means not yet set. Buffering checks are skipped until both this and mProgressPercent are
     * known.
     */
    private int mDuration = -1;
    private int mProgressPercent = -1;

    /**
     * Call back listening the change of SeekBarController.
     * The event means change event(Ex. start/stop seek, progress change etc.)
     */
    interface SeekBarControllerListener {
        enum Event {
            PROGRESS_CHANGE,
            START_SCENE_SEARCH,
            START_SEEK,
            STOP_SEEK
        }

        /**
         * The event is happened.
         *
         * @param event    {@link Event}
         * @param position the current progress of the SeekBar.
         * @param fromUser <code>true</code> means that the user made this change,
         *                 <code>false</code> means that this was a programmatic change.
         */
        void onEvent(Event event, int position, boolean fromUser);
    }

    /**
     * Creating SeekBarController.
     *
     * @param context                    context
     * @param controller                 VideoPlayerControllerWrapper
     * @param disableSeekCondition       if <code>false</code>, seeking is disabled when the capability
     *                                   disables seeking inside the video.
     * @param capability                 the capability to be supported.
     * @param seekBarControllerListener  callback to listen the event of SeekBarController.
     * @throws IllegalArgumentException if context, controller, seekBar or seekBarControllerListener is null.
     */
    SeekBarController(Context context, VideoPlayerControllerWrapper controller,
                      boolean disableSeekCondition, Capability capability, SeekBar seekBar,
                      TextView timingInfo, SeekBarControllerListener seekBarControllerListener) {
        if ((null == context) || (null == controller) || (null == seekBar) || (null == seekBarControllerListener)) {
            throw new IllegalArgumentException("no arguments can be null!");
        }

        mContext = context;
        mController = controller;
        // DONT_SEEK takes priority over seek-every-drag. Capability must not be null, since it is
        // dereferenced without a check.
        if (!disableSeekCondition && capability.isDisableSeekInside()) {
            mSeekMode = SeekMode.DONT_SEEK;
        } else if (capability.isSeekEveryDrag()) {
            mSeekMode = SeekMode.ON_EVERY_DRAG;
        } else {
            mSeekMode = SeekMode.ON_STOP_SEEKING;
        }
        // The playing-state switch only applies when starting in ON_EVERY_DRAG. Otherwise it stays
        // false and startSeeking never changes the mode.
        if (SeekMode.ON_EVERY_DRAG == mSeekMode) {
            mIsDisableSeekEveryDragInPlaying = capability.isDisableSeekEveryDragInPlaying();
        } else {
            mIsDisableSeekEveryDragInPlaying = false;
        }
        mSeekBarControllerListener = seekBarControllerListener;
        mSeekBar = seekBar;
        mTimingInfo = timingInfo;
        if (null != mTimingInfo) {
            mTimingInfo.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        mElapsedTime = mContext.getString(R.string.time_default);
        mTotalTime = mContext.getString(R.string.time_default);

        if (null == mSeekBar) {
            throw new IllegalArgumentException("Required views are not existing in root view!");
        }

        // It stays disabled until enable() attaches the listeners.
        mSeekBar.setEnabled(false);
        // Horizontal padding is zeroed and vertical padding kept.
        mSeekBar.setPadding(0, mSeekBar.getPaddingTop(), 0, mSeekBar.getPaddingBottom());
        setSplitTrack(false);
    }

    /**
     * Enable SeekBar.
     */
    void enable() {
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSeekBar.setOnTouchListener(mOnTouchListener);
        mSeekBar.setOnFocusChangeListener(mOnFocusChangeListener);
        mSeekBar.setEnabled(true);
        mSeekBar.setOnKeyListener(mOnKeyListener);
    }

    /**
     * Disable SeekBar.
     */
    void disable() {
        mSeekBar.setOnTouchListener(null);
        mSeekBar.setOnSeekBarChangeListener(null);
        mSeekBar.setOnFocusChangeListener(null);
        mSeekBar.setEnabled(false);
        mSeekBar.setOnKeyListener(null);
    }

    /**
     * Only the change and touch listeners are removed. The focus and key listeners stay attached.
     */
    void hide() {
        mSeekBar.setVisibility(View.GONE);
        mSeekBar.setOnSeekBarChangeListener(null);
        mSeekBar.setOnTouchListener(null);
    }

    /**
     * Call back listener when VideoPlayer's progress is updated.
     * Will update SeekBar's progress within this method, unless seeking does not finish.
     *
     * @param position position value to be set. Only works when it is not seeking the video.
     */
    void onProgressUpdated(int position) {
        // During a seek, playback updates leave the slider under the user's control. The time text
        // still follows the playback position.
        if (!mSeeking) {
            mSeekBar.setProgress(position);
        }
        updateTime(position);
    }

    /**
     * Set duration of the video. The value will be update to TotalTime text view.
     *
     * @param duration duration of video.
     */
    void setDuration(int duration) {
        mDuration = duration;
        // Milliseconds to seconds, for example 95500 gives 95.
        String totalDuration = Utils.formatDuration(duration / 1000, true);
        mTotalTime = mContext.getString(R.string.total_time).replace("%1$d", totalDuration);
        // The slider max equals the duration, so progress values are milliseconds.
        mSeekBar.setMax(duration);
        // setMax can recompute the key increment, so the 10 s step is set again afterwards.
        mSeekBar.setKeyProgressIncrement(DEFAULT_SEEKBAR_KEY_PROGRESS_INCREMENT);
        setTimingInfo(getTimingInfoString());
        updateSecondaryProgress();
    }

    /**
     * @param progressPercent percent value of buffering status. Negative values are ignored.
     */
    void setSecondaryProgress(int progressPercent) {
        // Once a valid percent is stored it cannot be reset to unknown.
        if (progressPercent >= 0) {
            mProgressPercent = progressPercent;
            updateSecondaryProgress();
        }
    }

    /**
     * Handle start seeking behavior.
     * It will handle SEEK or SCENE-DETECT process, depends on the seek mode.
     */
    private void startSeeking() {
        // In DONT_SEEK mSeeking stays false, no seek starts, and only START_SCENE_SEARCH is sent.
        if (SeekMode.DONT_SEEK.equals(mSeekMode)) {
            mSeekBarControllerListener.onEvent(SeekBarControllerListener.Event.START_SCENE_SEARCH,
                    mSeekBar.getProgress(), false);
        } else {
            // The mode is re-chosen at every start of seeking. Playing means seek on release,
            // paused means seek on every drag.
            if (mIsDisableSeekEveryDragInPlaying) {
                // Only seek on every drag while not playing.
                if (mController.isPlaying()) {
                    mSeekMode = SeekMode.ON_STOP_SEEKING;
                } else {
                    mSeekMode = SeekMode.ON_EVERY_DRAG;
                }
            }
            mSeeking = true;
            mController.startSeek();
            mSeekBarControllerListener.onEvent(SeekBarControllerListener.Event.START_SEEK,
                    mSeekBar.getProgress(), false);
        }
    }

    /**
     * Handle stop seeking behavior.
     * It will handle SEEK or SCENE-DETECT process, depends on the seek mode.
     */
    private void stopSeeking() {
        if (SeekMode.DONT_SEEK.equals(mSeekMode)) {
            mPositionToBeSeeked = INVALID_SEEK_POSITION;
        } else {
            // A seek happens only if a user progress change was recorded during this drag.
            if (SeekMode.ON_STOP_SEEKING.equals(mSeekMode) && INVALID_SEEK_POSITION != mPositionToBeSeeked) {
                mController.seekTo(mPositionToBeSeeked);
            }
            // Cleared in both branches so that a stale position never carries over into the next
            // seek.
            mPositionToBeSeeked = INVALID_SEEK_POSITION;

            mSeeking = false;

            mController.stopSeek();
            mSeekBarControllerListener.onEvent(SeekBarControllerListener.Event.STOP_SEEK,
                    mSeekBar.getProgress(), false);
        }
    }

    /**
     * Update the elapsed time to time info text view.
     *
     * @param position the new time will be updated.
     */
    private void updateTime(int position) {
        // Milliseconds to seconds, for example 61000 gives 61.
        mElapsedTime = Utils.formatDuration(position / 1000, Utils.isLessThanOneHour(mDuration));
        setTimingInfo(getTimingInfoString());
    }

    /**
     * Update the buffer progress to SeekBar.
     */
    private void updateSecondaryProgress() {
        if (mDuration != -1 && mProgressPercent != -1) {
            int secondProgress = getBufferingProgress(mDuration, mProgressPercent);
            mSeekBar.setSecondaryProgress(secondProgress);
        }
    }

    /**
     * Calculate the buffer's progress
     *
     * @param duration        video's duration
     * @param progressPercent The percent of buffer's length in relation to whole duration.
     * @return buffering's progress.
     */
    private int getBufferingProgress(int duration, int progressPercent) {
        // The long cast keeps the product from overflowing int. For example, 30,000,000 ms × 100
        // is above Integer.MAX_VALUE. Worked case: 120000 ms at 25 percent gives 30000.
        return (int) ((long) duration * progressPercent / 100);
    }

    /**
     * Tell if it is buffering.
     *
     * @return <code>true</code> means it is buffering, otherwise <code>false</code>.
     */
    boolean isBuffering() {
        if (mDuration != -1 && mProgressPercent != -1) {
            // 100 percent or more counts as fully buffered.
            return (mProgressPercent < 100) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Tell if seekable in the buffer. Called before seek is done.
     * If this returns <code>false</code>, the slider is moved back to the buffered position.
     *
     * @param position the position to seek to.
     * @return <code>true</code> means it can seek, otherwise <code>false</code>.
     */
    boolean isInBufferingRange(int position) {
        if (mDuration != -1 && mProgressPercent != -1) {
            int bufferingProgress = getBufferingProgress(mDuration, mProgressPercent);
            // A position exactly at the buffered end is allowed.
            return bufferingProgress < position ? false : true;
        } else {
            return true;
        }
    }

    private String getTimingInfoString() {
        return new StringBuffer(mElapsedTime)
                .append(SPACE)
                .append(mContext.getString(R.string.mv_track_position_duration_divider))
                .append(SPACE)
                .append(mTotalTime).toString();
    }

    void hideDuration() {
        if (mTimingInfo != null) {
            mTimingInfo.setVisibility(View.GONE);
        }
    }

    boolean isSeeking() {
        return mSeeking;
    }

    /**
     * This is not nested: a second call saves DONT_SEEK as the previous mode.
     */
    void setDontSeekMode() {
        mPreviousSeekMode = mSeekMode;
        mSeekMode = SeekMode.DONT_SEEK;
    }

    void resetSeekMode() {
        // Without an earlier setDontSeekMode the mode is left unchanged.
        if (mPreviousSeekMode != null) {
            mSeekMode = mPreviousSeekMode;
        }
    }

    int getCurrentProgress() {
        return mSeekBar.getProgress();
    }

    View getSeekBar() {
        return mSeekBar;
    }

    private void setTimingInfo(String info) {
        if (mTimingInfo != null) {
            CharSequence text = mTimingInfo.getText();
            mTimingInfo.setText(info);
            // Layout is only requested when the text length changes.
            if (text != null && info != null && text.length() != info.length()) {
                // The text length changed, so the width of the view may change.
                mTimingInfo.requestLayout();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSplitTrack(boolean split) {
        // setSplitTrack exists only from Lollipop on.
        if (DeviceProperty.isLollipopOrLater()) {
            mSeekBar.setSplitTrack(split);
        }
    }

    void setFinishProgress() {
        onProgressUpdated(mDuration);
    }
}
