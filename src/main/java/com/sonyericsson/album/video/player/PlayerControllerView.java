/*
 * A RelativeLayout that shows the video playback controls: play/pause button, seek bar with
 * progress text, title and date-taken text, buffering icon, flash feedback and an expandable panel
 * of extra buttons. init registers mMediaPlayerListener on the player wrapper, inflates the
 * layout, builds the seek bar, feedback and expand helpers, and restores duration and position
 * from resume params; destroy undoes this. Player callbacks come in through mMediaPlayerListener
 * and become UI updates. Touches and clicks go out as events to IPlayerControllerViewListener.
 * mIsInitialized gates most callbacks and public methods, and mIsSceneSearchStarted, set by
 * startSceneSearch and cleared by stopSceneSearch, keeps the play button hidden and the flash
 * buttons untouched during scene search.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.MediaPlaybackController;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListener;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListenerWrapper;
import com.sonyericsson.album.video.widget.ExpandController;

/**
 * This class represents a controller panel of video playback.
 */
public class PlayerControllerView extends RelativeLayout {

    /**
     * Capability flags: isEnableSecFlash decides whether a FeedbackController is created and
     * isEnableBuffering whether the buffering icon is used; the object is also handed to the seek
     * bar and expand panel helpers.
     */
    private Capability mCapability;
    /**
     * Player that this view both drives (play, pause, seekTo) and listens to; assigned in init and
     * nulled in destroy.
     */
    private VideoPlayerControllerWrapper mController;
    private IPlayerControllerViewListener mListener;
    private SeekBarController mSeekBarController;
    private FeedbackController mFeedbackController;
    private PlayerControllerTitleInfo mTitleInfo;
    /**
     * Panel of extra buttons (scene search, play mode, manual rotate, flash) found in the inflated
     * layout; null when the layout has no such view, and most uses check for that.
     */
    private PlayerControllerExpandView mExpandViewContoller;
    /**
     * Animated play/pause control for normal content; stays null for live content, where
     * changePlayState swaps the icon of an ImageButton instead.
     */
    private PlayPauseButton mPlayPauseButton;
    private ProgressBar mBufferingIcon;
    /**
     * Whichever play control is in use, the PlayPauseButton or the live stop button, so focus,
     * click and visibility code works for both kinds of content.
     */
    private View mPlayButton;
    private ImageView mExpandButton;
    /**
     * Touch and focus target placed over the expand icon; it takes part in the D-pad focus chain
     * built by setExpandButtonNextFocus.
     */
    private View mExpandButtonSelector;
    private IntentExtraMetadata mExtraMetadata;
    private VideoMetadata mVideoMetadata;
    private Toast mToast;
    private TextView mTimingInfoView;
    private TextView mProgressText;
    private ExpandController mExpandController;

    private View mVideoOverlayBackground;
    private TextView mVideoTitle;
    private TextView mCinemaDateTaken;
    /**
     * True from the end of a successful init until destroy; player callbacks and the input methods
     * return early while it is false.
     */
    private boolean mIsInitialized;
    private View mTitleAreaView;
    /**
     * While true, setPlayPauseButtonVisibility always hides the play button and
     * setFlashButtonEnabled does nothing.
     */
    private boolean mIsSceneSearchStarted;
    /**
     * Layout resource currently inflated into this view; -1 means none yet, which lets
     * inflateChildView skip a repeat inflation of the same layout.
     */
    private int mInflatedViewId = -1;
    /**
     * When set, onPlaybackFinished shows the paused state and seeks back to position 0.
     */
    private boolean mNeedRewindOnPlaybackEnd;
    /**
     * Tracks the player's winding state from onStartWinding and onStopWinding; a pause while it is
     * true stops winding on the player.
     */
    private boolean mWinding;

    /**
     * Turns expand-panel button clicks into listener events. Scene search passes the current seek
     * bar progress as its position, and the other types pass -1. Every click, known type or not,
     * is then followed by EVENT_SHOW_CONTROLLER.
     */
    private final PlayerControllerExpandView.IPlayerControllerExpandViewListener mExpandViewListener =
            new PlayerControllerExpandView.IPlayerControllerExpandViewListener() {
                @Override
                public void onClick(PlayerControllerExpandView.ButtonType type) {
                    if (mListener == null) {
                        return;
                    }

                    if (PlayerControllerExpandView.ButtonType.SceneSearch.equals(type)) {
                        mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_START_SCENE_SEARCH,
                                getCurrentProgress(), true);
                    } else if (PlayerControllerExpandView.ButtonType.PlayMode.equals(type)) {
                        mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_PLAY_MODE, -1, true);
                    } else if (PlayerControllerExpandView.ButtonType.ManualRotate.equals(type)) {
                        mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_MANUAL_ROTATE, -1, true);
                    }

                    mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
                }

                @Override
                public void onTouch(MotionEvent event) {
                    // Down and up touches on the panel keep the controller showing or show it
                    // again, through showController.
                    showController(event);
                }
            };

    /**
     * Toggles playback on a click. The listener is told the target state, the inverse of
     * isPlaying, before play or pause is called, so both branches read the state from before the
     * toggle. The flash buttons are then evaluated again.
     */
    private View.OnClickListener mOnClickListenerPlayButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onTogglePlayPause(!mController.isPlaying());
            }
            if (!mController.isPlaying()) {
                mController.play();
            } else {
                mController.pause();
            }
            setFlashButtonEnabled();
        }
    };

    /**
     * Applies player events to the UI. Started, paused, progress, buffering, duration, playable
     * range, release and track-change callbacks return with a log line when the view is not
     * initialized. The winding, flash, control-action and finish callbacks carry no such check.
     */
    private final VideoPlayerControllerListener mMediaPlayerListener =
            new VideoPlayerControllerListenerWrapper() {

        @Override
        public void onPlaybackStarted() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            // Show playing state
            changePlayState(true, true);
            setFlashButtonEnabled();
            setBufferingIconVisibility(false);
        }

        @Override
        public void onPlaybackPaused() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            // A pause that arrives during fast winding ends the winding on the player before the
            // paused icon is shown.
            if (mWinding) {
                mController.stopWinding();
            }
            // Show paused state
            changePlayState(false, true);
            setFlashButtonEnabled();
            setBufferingIconVisibility(false);
        }

        @Override
        public void onProgressUpdated(int progress) {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            if (mSeekBarController != null) {
                mSeekBarController.onProgressUpdated(progress);
            }
        }

        @Override
        public void onBuffering() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            setBufferingIconVisibility(true);
        }

        @Override
        public void onDurationChange(int duration) {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            if (mSeekBarController != null) {
                // A new duration resets the seek bar range, and the expand panel then re-evaluates
                // which flash buttons it shows.
                mSeekBarController.setDuration(duration);
            }
            if (mExpandViewContoller != null) {
                mExpandViewContoller.updateFlashButtonsVisibility();
            }
        }

        @Override
        public void onPlayableRangeUpdated(int playableRangePercentage) {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
        }

        @Override
        public void onRelease() {
            if (!mIsInitialized) {
                Logger.e("already destroyed");
                return;
            }
            setBufferingIconVisibility(false);
        }

        @Override
        public void onStartWinding(float speedFactor, boolean isFlashTriggered) {
            // Records winding and reports EVENT_START_WIND with position 0 and finger-down false,
            // because the player side started it rather than a touch.
            mWinding = true;
            if (mListener != null) {
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_START_WIND, 0, false);
            }
        }

        @Override
        public void onStopWinding() {
            mWinding = false;
            if (mListener != null) {
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_STOP_WIND, 0, false);
            }
        }

        @Override
        public void onWinding() {
            // Each winding tick hides the buffering icon and shows the playing state, animated.
            setBufferingIconVisibility(false);
            changePlayState(true, true);
        }

        @Override
        public void onFlashCompleted(int flashStep, boolean isFlashForward) {
            // A negative step means there is nothing to show, so feedback and button states stay
            // unchanged.
            if (flashStep < 0) {
                return;
            }

            if (mFeedbackController != null) {
                mFeedbackController.showFlashFeedback(flashStep, isFlashForward);

                if (mExpandViewContoller != null) {
                    // The button of the other direction is enabled, since the position has just
                    // moved away from that end; the used one is worked out again from the position.
                    if (isFlashForward) {
                        mExpandViewContoller.setFlashButtonEnabled(true,
                                mExpandViewContoller.isFlashForwardButtonEnabled());
                    } else {
                        mExpandViewContoller.setFlashButtonEnabled(
                                mExpandViewContoller.isFlashBackwardButtonEnabled(), true);
                    }
                }
            }
        }

        @Override
        public void onMediaPlaybackControlAction(int controlId) {
            // Pause, fast forward, rewind and skip actions from outside control of the playback
            // service bring the controller into view; any other control id is ignored.
            switch (controlId) {
                case MediaPlaybackController.STATE_PAUSED:
                case MediaPlaybackController.STATE_FAST_FORWARDING:
                case MediaPlaybackController.STATE_REWINDING:
                case MediaPlaybackController.STATE_SKIPPING_TO_PREVIOUS:
                case MediaPlaybackController.STATE_SKIPPING_TO_NEXT:
                    if (mListener != null) {
                        mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, 0, false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTrackChangeStarted() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            hideCenterButtons();
        }

        @Override
        public void onPlaybackFinished() {
            // Reuses the paused handler to switch the icon and flash buttons to the paused state,
            // then rewinds to the start so a replay begins at 0.
            if (mNeedRewindOnPlaybackEnd) {
                onPlaybackPaused();
                mController.seekTo(0);
            }
        }
    };

    /**
     * Keeps the centre play button and the flash buttons in step with the feedback overlay, which
     * takes the same central space.
     */
    private final FeedbackController.IFeedbackControllerListener mFeedbackControllerListener =
            new FeedbackController.IFeedbackControllerListener() {

        @Override
        public void onHideFeedback() {
            // The play button comes back only when no seek is in progress, because a seek keeps it
            // hidden until STOP_SEEK.
            if (mSeekBarController != null && !mSeekBarController.isSeeking()) {
                setPlayPauseButtonVisibility(true);
            }
            setFlashButtonEnabled();
        }

        @Override
        public void onShowFeedback() {
            setPlayPauseButtonVisibility(false);
        }

        @Override
        public void onChangeFeedbackType(FeedbackController.FeedbackType type) {
            // For flash feedback the flash buttons keep the state onFlashCompleted gave them;
            // every other feedback type evaluates them again.
            if (!FeedbackController.FeedbackType.FlashBackwardFeedback.equals(type)
                    && !FeedbackController.FeedbackType.FlashForwardFeedback.equals(type)) {
                setFlashButtonEnabled();
            }
        }
    };

    /**
     * changePlayState turns off the title and date marquee before animating, and this listener
     * turns it back on once the animation ends, but only while this view is visible.
     */
    private final PlayPauseButton.OnAnimationListener mOnAnimationListener =
            new PlayPauseButton.OnAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    if (mVideoTitle != null && getVisibility() == View.VISIBLE) {
                        mVideoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    }
                    if (mCinemaDateTaken != null && getVisibility() == View.VISIBLE) {
                        mCinemaDateTaken.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    }
                }
            };

    /**
     * Mirrors seek bar gestures in the UI and forwards each one to mListener as the matching event
     * with the same progress and finger flag. START_SEEK shows the progress text, hides the play
     * button and feedback, and enables both flash buttons. STOP_SEEK hides the text and restores
     * the play button. These branches use mListener and mProgressText, which init assigns.
     */
    private final SeekBarController.SeekBarControllerListener mSeekBarControllerListener =
            new SeekBarController.SeekBarControllerListener() {
        @Override
        public void onEvent(SeekBarController.SeekBarControllerListener.Event event, int progress,
                boolean isFingerDown) {
            switch (event) {
                case START_SEEK:
                    mProgressText.setVisibility(VISIBLE);
                    setPlayPauseButtonVisibility(false);
                    hideFeedback();
                    mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_START_SEEK, progress, isFingerDown);

                    if (mExpandViewContoller != null) {
                        mExpandViewContoller.setFlashButtonEnabled(true, true);
                    }
                    break;

                case PROGRESS_CHANGE:
                    updateProgress(progress, isFingerDown);
                    mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_PROGRESS_CHANGE, progress,
                            isFingerDown);
                    break;

                case STOP_SEEK:
                    mProgressText.setVisibility(INVISIBLE);
                    setPlayPauseButtonVisibility(true);
                    mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_STOP_SEEK, progress, isFingerDown);
                    break;

                case START_SCENE_SEARCH:
                    mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_START_SCENE_SEARCH,
                            progress, isFingerDown);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Constructor of this class.
     * @param context The Context the view is running in.
     */
    public PlayerControllerView(Context context) {
        super(context);
    }

    /**
     * Constructor of this class.
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PlayerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor of this class.
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *            reference to a style resource.
     */
    public PlayerControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initializes this view.
     * @param controller video player controller
     * @param capability A class represents capabilities for triple play
     *            application.
     * @param listener listener for operation in this class
     * @param videoMetadata video metadata
     * @param seekable True if seekable button is enabled
     * @param hasSecondaryTitle True if secondary title is enable
     * @param extra Extras received from Intent
     * @param params params to resume player state
     * @param isFirstStart True if playback starts first time
     * @param viewsController ViewsController
     * @param actionBarHeight action bar height
     * @param seekBar seekBar in MediaPlayerControllerView
     * @param hasFlashFeedback whether flash feedback is enabled.
     * @param hasPlayMode whether playmode button is enabled.
     * @param hasManualRotate whether manual rotate button is enabled.
     * @param needRewindOnPlaybackEnd whether to rewind when playback finishes.
     */
    public void init(VideoPlayerControllerWrapper controller, Capability capability, IPlayerControllerViewListener listener,
            VideoMetadata videoMetadata, boolean seekable, boolean hasSecondaryTitle, IntentExtraMetadata extra,
            PlayerResumeParams params, boolean isFirstStart, PlayerViewsController viewsController, int actionBarHeight,
            SeekBar seekBar, boolean hasFlashFeedback, boolean hasPlayMode, boolean hasManualRotate,
            boolean needRewindOnPlaybackEnd) {
        // Only controller, capability, listener and extra must be non-null. videoMetadata, params,
        // viewsController and seekBar may be null, and the setup steps that need them are skipped.
        if (controller == null || capability == null || listener == null
                || extra == null) {
            throw new IllegalArgumentException("No arguments can be null");
        }

        // A second init without destroy in between is ignored, so the first wiring stays in place.
        if (mIsInitialized) {
            Logger.w("already initialized");
            return;
        }

        mController = controller;
        // The listener is registered before the views exist. Callbacks that arrive during the rest
        // of init return early because mIsInitialized is still false.
        mController.addListener(mMediaPlayerListener);
        mCapability = capability;
        mExtraMetadata = extra;
        mVideoMetadata = videoMetadata;
        mTitleInfo = new PlayerControllerTitleInfo(getContext(), hasSecondaryTitle);
        mNeedRewindOnPlaybackEnd = needRewindOnPlaybackEnd;

        // Must run before setupViews, which looks up every child view by id in the inflated
        // layout.
        inflateChildView();

        mListener = listener;

        setupViews(mVideoMetadata, viewsController, actionBarHeight, seekBar, seekable,
                hasFlashFeedback, hasPlayMode, hasManualRotate);

        // Restores the seek bar from resume params, setting the duration before the position so
        // the position falls inside the range. For example, a duration of 120000 and a position of
        // 30000 leave the bar a quarter of the way along. Buffering that was in progress is shown
        // again.
        if (mSeekBarController != null && params != null) {
            mSeekBarController.setDuration(params.getDuration());
            mSeekBarController.onProgressUpdated(params.getPlayPosition());
            if (params.isBuffering()) {
                setBufferingIconVisibility(true);
            }
        }

        // On first start the playing icon is shown at once, without animation; on a resume it
        // mirrors what the controller reports.
        if (isFirstStart) {
            changePlayState(true, false);
        } else {
            changePlayState(mController.isPlaying(), false);
        }

        // Runs after setupViews so that the title and date views and the seek bar controller exist
        // when the text and the live-content adjustments are applied.
        prepare(mVideoMetadata, mExtraMetadata);
        setExpandEnabled();
        setFlashButtonEnabled();

        // The progress text is looked up in the whole inflated layout; it is shown only during
        // seeks.
        mProgressText = (TextView) findViewById(R.id.progress_text);

        // Only from here on are player callbacks and input methods acted on.
        mIsInitialized = true;
    }

    /**
     * Destroy listeners
     */
    public void destroy() {
        // Does nothing unless init completed, so repeated calls are harmless.
        if (!mIsInitialized) {
            return;
        }

        if (mPlayPauseButton != null) {
            // Stops any running play/pause animation before the reference is dropped, so
            // mOnAnimationListener does not fire for a detached button.
            mPlayPauseButton.clearButtonAnimation();
            mPlayPauseButton = null;
        }

        if (mController != null) {
            // Unregistered before the reference is cleared, so no further player callbacks reach
            // this view.
            mController.removeListener(mMediaPlayerListener);
            mController = null;
        }

        if (mExpandViewContoller != null) {
            // The panel's touch listener is removed so it no longer reaches this view's listener.
            mExpandViewContoller.setOnTouchListener(null);
            mExpandViewContoller.destroy();
            mExpandViewContoller = null;
        }

        if (mExpandController != null) {
            mExpandController.destroy();
            mExpandController = null;
        }

        // Must come before mIsInitialized is cleared, because disableUserInput returns early when
        // the view is not initialized.
        disableUserInput();
        mExtraMetadata = null;
        mSeekBarController = null;
        mFeedbackController = null;
        mIsInitialized = false;
        mToast = null;
    }

    /**
     * Enable listeners
     */
    public void enableUserInput() {
        // Restores the click handler, enabled state and focusability of the play button, and
        // re-enables the seek bar and expand panel; undone by disableUserInput.
        if (!mIsInitialized) {
            Logger.w("already destroyed");
            return;
        }
        mPlayButton.setOnClickListener(mOnClickListenerPlayButton);
        mPlayButton.setEnabled(true);
        mPlayButton.setFocusable(true);

        if (mSeekBarController != null) {
            mSeekBarController.enable();
        }

        if (mExpandViewContoller != null) {
            mExpandViewContoller.setEnabled(true);
        }
    }

    /**
     * Remove listeners
     */
    public void disableUserInput() {
        if (!mIsInitialized) {
            Logger.w("already destroyed");
            return;
        }
        mPlayButton.setOnClickListener(null);
        mPlayButton.setEnabled(false);
        mPlayButton.setFocusable(false);

        if (mSeekBarController != null) {
            mSeekBarController.disable();
        }

        if (mExpandViewContoller != null) {
            mExpandViewContoller.setEnabled(false);
        }
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Applies the minimum height to the overlay background instead of to this layout; the
        // background is looked up in setupViews, so this needs a completed init.
        mVideoOverlayBackground.setMinimumHeight(minHeight);
    }

    /**
     * Request to get focus for play button
     */
    public void playButtonRequestFocus() {
        if (!mIsInitialized) {
            return;
        }
        mPlayButton.requestFocus();
    }

    /**
     * set next focus for some views
     * @param next
     */
    public void setNextFocus(View next) {
        if (!mIsInitialized) {
            return;
        }
        // Links the play button and the given view both ways for D-pad navigation: left or right
        // from the play button goes to next, and up or down from next returns to the play button.
        mPlayButton.setNextFocusLeftId(next.getId());
        mPlayButton.setNextFocusRightId(next.getId());
        next.setNextFocusUpId(mPlayButton.getId());
        next.setNextFocusDownId(mPlayButton.getId());
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // A hidden controller gets no ellipsize so the marquee stops scrolling; a visible one gets
        // MARQUEE again. The date view gets the same treatment below.
        if (mVideoTitle != null) {
            if (getVisibility() != View.VISIBLE) {
                mVideoTitle.setEllipsize(null);
            } else {
                mVideoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        }

        if (mCinemaDateTaken != null) {
            if (getVisibility() != VISIBLE) {
                mCinemaDateTaken.setEllipsize(null);
            } else {
                mCinemaDateTaken.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        }

    }

    /**
     * @return true if user is winding
     */
    public boolean isWinding() {
        return mWinding;
    }

    /**
     * @return true if user is seeking
     */
    public boolean isSeeking() {
        if (mSeekBarController != null) {
            return mSeekBarController.isSeeking();
        }
        return false;
    }

    /**
     * @return true if video is playing
     */
    public boolean isPlaying() {
        if (mController != null) {
            return mController.isPlaying();
        }
        return false;
    }

    /**
     * Used during scene search: the seek bar switches to its no-seek mode and the overlay
     * background is removed from layout; resetDontSeekMode reverses both in the opposite order.
     */
    private void setDontSeekMode() {
        if (mSeekBarController != null) {
            mSeekBarController.setDontSeekMode();
        }
        if (mVideoOverlayBackground != null) {
            mVideoOverlayBackground.setVisibility(GONE);
        }
    }

    private void resetDontSeekMode() {
        if (mVideoOverlayBackground != null) {
            mVideoOverlayBackground.setVisibility(VISIBLE);
        }
        if (mSeekBarController != null) {
            mSeekBarController.resetSeekMode();
        }
    }

    void progressUpdatedDuringSceneSearch(int progress) {
        if (mSeekBarController != null) {
            mSeekBarController.onProgressUpdated(progress);
        }
    }

    int getCurrentProgress() {
        // Returns 0 when no seek bar controller was created, for example when no SeekBar could be
        // found.
        return mSeekBarController != null ? mSeekBarController.getCurrentProgress() : 0;
    }

    private void inflateChildView() {
        final int layoutId = R.layout.video_controller;
        // Re-inflating the same layout would add a second copy of its children, so the layout id
        // is compared first. A different layout replaces any existing children.
        if (mInflatedViewId != layoutId) {
            if (getChildCount() > 0) {
                removeAllViews();
            }
            inflate(getContext(), layoutId, this);
            mInflatedViewId = layoutId;
        }
    }

    private void prepare(VideoMetadata metadata, IntentExtraMetadata extra) {
        if (mTitleInfo != null) {
            String title = mTitleInfo.getTitle(metadata, extra);
            // An empty title leaves the layout's text unchanged instead of blanking it.
            if (mVideoTitle != null && !TextUtils.isEmpty(title)) {
                mVideoTitle.setText(title);
            }
        }
        setCinemaDateTakenText(metadata);

        // Live content has no meaningful position, so the seek bar and duration are hidden. The
        // expand button's bottom margin is then set to 0 to take the space the duration text would
        // have used.
        if (metadata != null && metadata.isLiveContent()) {
            if (mSeekBarController != null) {
                mSeekBarController.hide();
                mSeekBarController.hideDuration();
            }
            /** Compensate for labels missing for duration "text area" */
            if (mExpandButton != null) {
                MarginLayoutParams marginParams = (MarginLayoutParams) mExpandButton.getLayoutParams();
                marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 0);
                mExpandButton.setLayoutParams(marginParams);
            }
        }
    }

    private float getTextViewHeight(TextView textView) {
        Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();

        // Line height from font metrics: top and ascent are negative, so min picks the taller of
        // the two. For example, top -30, ascent -28, bottom 8 and leading 2 give 8 - (-30) + 2 =
        // 40 pixels.
        return fontMetrics.bottom - Math.min(fontMetrics.top, fontMetrics.ascent) + fontMetrics.leading;
    }

    private void showButton(ImageView button) {
        if (button != null) {
            button.setVisibility(VISIBLE);
        }
    }

    /**
     * The title area is set up first because it creates the seek bar controller and expand panel
     * used by the later steps. Live content uses the separate stop button, and mPlayPauseButton
     * stays null.
     */
    private void setupViews(VideoMetadata metadata, PlayerViewsController viewsController, int actionBarHeight,
            SeekBar seekBar, boolean seekable, boolean isEnableFlash, boolean hasPlayMode, boolean hasManualRotate) {
        /** Setup title area */
        setupTitleArea(metadata, seekBar, seekable, actionBarHeight, viewsController, hasPlayMode, hasManualRotate);
        if (metadata != null && metadata.isLiveContent()) {
            /** Live streaming assets get a slightly different view */
            View live = findViewById(R.id.video_play_stop_button);
            mPlayButton = live;
            mPlayPauseButton = null;
        } else {
            mPlayPauseButton = (PlayPauseButton) findViewById(R.id.video_play_button);
            mPlayPauseButton.setOnAnimationListener(mOnAnimationListener);
            mPlayButton = mPlayPauseButton;
        }

        mPlayButton.setVisibility(VISIBLE);
        mVideoOverlayBackground = findViewById(R.id.video_overlay_background);
        // The overlay background is kept out of focus navigation so D-pad focus goes only to the
        // controls.
        mVideoOverlayBackground.setFocusable(false);

        if (mCapability.isEnableSecFlash()) {
            createFeedbackController();
        }
    }

    private void changePlayState(boolean isPlaying, boolean animate) {
        // With the animated button, animation first turns off the title and date marquee;
        // mOnAnimationListener turns it back on when the animation ends.
        if (mPlayPauseButton != null) {
            if (animate) {
                if (mVideoTitle != null) {
                    mVideoTitle.setEllipsize(null);
                }
                if (mCinemaDateTaken != null) {
                    mCinemaDateTaken.setEllipsize(null);
                }
            }
            mPlayPauseButton.setPlaying(isPlaying, animate);
        } else {
            // Live content has no PlayPauseButton, so the ImageButton switches between the stop
            // icon while playing and the play icon while stopped.
            int newIcon = (isPlaying ? R.drawable.movie_playview_stop
                                     : R.drawable.movie_playview_play);
            ((ImageButton) mPlayButton).setImageResource(newIcon);
            mPlayButton.animate().start();
        }

        // The accessibility description names what a tap will do: pause while playing, play while
        // paused.
        if (isPlaying) {
            mPlayButton.setContentDescription(getContext().getString(R.string.mvp_accessibility_pause_txt));
        } else {
            mPlayButton.setContentDescription(getContext().getString(R.string.mvp_accessibility_play_txt));
        }
    }

    /**
     * @return true if this view is initialized
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    private void updateTitle(String title) {
        if (mVideoTitle != null) {
            mVideoTitle.setText(title);
        }
    }

    private void setTitleVisibility(boolean show) {
        if (mVideoTitle != null) {
            if (show) {
                mVideoTitle.setVisibility(VISIBLE);
            } else {
                mVideoTitle.setVisibility(GONE);
            }
        }
    }

    private void setCinemaDateTakenText(VideoMetadata metadata) {
        if (metadata != null) {
            long dateTaken = metadata.getDateTaken();
            // Dates of 0 or below are treated as unknown and the text is left unchanged;
            // mCinemaDateTaken is non-null only for cinema clips.
            if (mCinemaDateTaken != null && dateTaken > 0) {
                mCinemaDateTaken.setText(getContext().getString(R.string.cine_arch_dnt_clip_taken_date_format_txt, dateTaken));
            }
        }
    }

    private void setCinemaDateTakenVisibility(boolean show) {
        if (mCinemaDateTaken != null) {
            if (show) {
                mCinemaDateTaken.setVisibility(VISIBLE);
            } else {
                mCinemaDateTaken.setVisibility(GONE);
            }
        }
    }

    private void setPlayPauseButtonVisibility(boolean show) {
        if (mPlayButton != null) {
            // During scene search the button stays GONE even when show is requested, so feedback
            // and seek callbacks cannot bring it back.
            if (show && !mIsSceneSearchStarted) {
                mPlayButton.setVisibility(VISIBLE);
            } else {
                mPlayButton.setVisibility(GONE);
            }
        }
    }

    void setBufferingIconVisibility(boolean visible) {
        if (mBufferingIcon != null) {
            if (visible) {
                mBufferingIcon.setVisibility(VISIBLE);
            } else {
                mBufferingIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Update the metadata information
     * @param videoMetadata The new video metadata.
     */
    public void updateMetadata(VideoMetadata videoMetadata) {
        // A null argument is ignored and the previous metadata and title stay in place.
        if (videoMetadata == null) {
            return;
        }
        mVideoMetadata = videoMetadata;
        if (mTitleInfo != null) {
            // The title is taken from the new metadata together with the intent extras stored at
            // init.
            updateTitle(mTitleInfo.getTitle(mVideoMetadata, mExtraMetadata));
        }
        setCinemaDateTakenText(mVideoMetadata);
        if (mExpandViewContoller != null) {
            mExpandViewContoller.updateMetadata(mVideoMetadata);
        }
    }

    private void setFlashButtonEnabled() {
        // Skipped during scene search, where showSeekBarOnly disabled both buttons. While playing,
        // both directions are enabled. While paused, each direction keeps the result of the expand
        // panel's own enabled query for it.
        if (mExpandViewContoller != null && !mIsSceneSearchStarted) {

            if (mController.isPlaying()) {
                mExpandViewContoller.setFlashButtonEnabled(true, true);
            } else {
                boolean isEnabledBackward = mExpandViewContoller.isFlashBackwardButtonEnabled();
                boolean isEnabledForward = mExpandViewContoller.isFlashForwardButtonEnabled();
                mExpandViewContoller.setFlashButtonEnabled(isEnabledBackward, isEnabledForward);
            }
        }
    }

    private void setExpandEnabled() {
        if (mExpandController == null || mExpandViewContoller == null) {
            return;
        }

        // Whether the panel can expand comes from the panel itself, and whether it starts open
        // comes from the saved user setting, so the open state carries over between sessions.
        boolean enable = mExpandViewContoller.isExpandable();
        mExpandController.setEnable(enable);
        mExpandController.expand(UserSetting.getInstance(getContext()).isOpenPlayerControllerExpand());
        setExpandButtonNextFocus(enable);
    }

    private void setExpandButtonNextFocus(boolean enable) {
        View seekBar = null;

        if (mSeekBarController != null) {
            seekBar = mSeekBarController.getSeekBar();
        }

        // Nothing is changed unless the play button, expand selector and seek bar all exist.
        if (mPlayButton == null || mExpandButtonSelector == null || seekBar == null) {
            return;
        }

        // When enabled, focus moves down from the play button to the expand selector and on to the
        // seek bar if it is visible; -1 removes a link. When disabled, the links between the play
        // button and the seek bar are cleared.
        if (enable) {
            mPlayButton.setNextFocusDownId(mExpandButtonSelector.getId());
            mExpandButtonSelector.setNextFocusUpId(mPlayButton.getId());

            if (seekBar.getVisibility() == VISIBLE) {
                mExpandButtonSelector.setNextFocusDownId(seekBar.getId());
                seekBar.setNextFocusUpId(mExpandButtonSelector.getId());
            } else {
                mExpandButtonSelector.setNextFocusDownId(-1);
            }
        } else {
            mPlayButton.setNextFocusDownId(-1);
            seekBar.setNextFocusUpId(-1);
        }
    }

    private void setExpandControllerEnable(boolean enabled) {
        if (mExpandController != null) {
            mExpandController.setEnable(enabled);
            setExpandButtonNextFocus(enabled);
        }
    }

    private void hideFeedback() {
        if (mFeedbackController != null) {
            mFeedbackController.hideFeedback();
        }
    }

    void startSceneSearch() {
        // The seek-bar-only state is set up before the flag is raised;
        // setPlayPauseButtonVisibility(false) hides the button either way.
        setDontSeekMode();
        showSeekBarOnly();
        mIsSceneSearchStarted = true;
    }

    void stopSceneSearch() {
        // The flag is cleared first so that showAllController can show the play button again and
        // setFlashButtonEnabled is not skipped. The panel is then expanded.
        mIsSceneSearchStarted = false;
        resetDontSeekMode();
        showAllController();
        updateExpand(true);
    }

    private void setUpExpandButton(View titleView, VideoMetadata metadata, int actionBarHeight,
            PlayerViewsController viewsController, boolean hasPlayMode, boolean hasManualRotate) {
        mExpandViewContoller = (PlayerControllerExpandView) findViewById(R.id.player_controller_expand_view);

        // The panel is initialised only with metadata, a seek bar controller and a views
        // controller, so setupSeekBar must already have run.
        if (mExpandViewContoller != null && metadata != null && mSeekBarController != null && viewsController != null) {
            mExpandViewContoller.init(metadata, mCapability,
                    mExpandViewListener, mSeekBarController, mController,
                    viewsController, actionBarHeight, hasPlayMode, hasManualRotate);

            // Consumes every touch on the panel so none passes through to views behind it; a
            // finger down also asks the listener to show the controller.
            mExpandViewContoller.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (mListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                        mListener
                                .onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
                    }
                    return true;
                }
            });
        }

        mExpandButton = (ImageView) titleView.findViewById(R.id.player_expand_icon);
        mExpandButtonSelector = titleView.findViewById(R.id.player_expand_icon_selector);
        View mControllerPanel = findViewById(R.id.video_controller_panel);

        if (mExpandViewContoller == null || mExpandButton == null || mExpandButtonSelector == null
                || mControllerPanel == null) {
            return;
        }

        // Returns false so the selector still receives the touch for its own click handling after
        // the controller is kept showing.
        mExpandButtonSelector.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showController(event);
                return false;
            }
        });

        // Only expansions made by the user request the controller and save the new open state;
        // programmatic expand calls leave the saved preference alone.
        ExpandController.OnExpandListener expandListener = new ExpandController.OnExpandListener() {
            @Override
            public void onExpand(boolean isExpand, boolean fromUser) {
                if (fromUser) {
                    if (mListener != null) {
                        mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
                    }
                    UserSetting.getInstance(getContext()).writeAsync(
                            "is_open_player_controller_expand_prefs", isExpand);
                }
            }
        };

        // The ExpandController is built only when the panel, icon, selector and controller panel
        // were all found, and it starts in the saved open state.
        boolean isOpenExpand = UserSetting.getInstance(getContext()).isOpenPlayerControllerExpand();
        mExpandController = new ExpandController(getContext(), ExpandController.ExpandType.SCROLL,
                mExpandButton, mExpandViewContoller, mControllerPanel, mExpandButtonSelector,
                R.drawable.mvp_controller_less_icn, R.string.mvp_accessibility_less_txt,
                R.drawable.mvp_controller_more_icn, R.string.mvp_accessibility_more_txt,
                expandListener, isOpenExpand);
    }

    /**
     * update player controller expaned view button's layout.
     * @param isLandscape current orientation
     */
    public void updateButtonLayout(boolean isLandscape) {
        if (mExpandViewContoller != null) {
            mExpandViewContoller.updateButtonLayout(isLandscape);
        }
    }

    private void showController(MotionEvent event) {
        if (mListener == null) {
            return;
        }

        // A finger down asks to keep the controller showing while it is held, and lifting it asks
        // to show it again. Moves and other actions are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_KEEP_SHOWING_CONTROLLER,
                        -1, true);
                break;
            case MotionEvent.ACTION_UP:
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER,
                        -1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Hides title, date, play button and feedback, disables both flash buttons, and turns off
     * expansion when metadata exists, leaving the seek bar as the only control.
     */
    void showSeekBarOnly() {
        setTitleVisibility(false);
        setCinemaDateTakenVisibility(false);

        if (mVideoMetadata != null) {
            setExpandControllerEnable(false);
        }
        if (mExpandViewContoller != null) {
            mExpandViewContoller.setFlashButtonEnabled(false, false);
        }

        setPlayPauseButtonVisibility(false);
        hideFeedback();

    }

    void showAllController() {
        setTitleVisibility(true);
        setCinemaDateTakenVisibility(true);

        if (mVideoMetadata != null && mExpandViewContoller != null) {
            // Expansion is re-enabled only when the panel reports itself expandable, which is the
            // same rule setExpandEnabled uses at init.
            setExpandControllerEnable(mExpandViewContoller.isExpandable());
        }

        setFlashButtonEnabled();
        setPlayPauseButtonVisibility(true);
    }

    void updateExpand(boolean expand) {
        // Has no effect without metadata or an ExpandController.
        if (mVideoMetadata != null && mExpandController != null) {
            mExpandController.expand(expand);
        }
    }

    /**
     * Calls mExpandViewContoller.isExpandable after the standard setup, so it relies on the expand
     * panel having been found there.
     */
    private void setupTitleArea(VideoMetadata metadata, SeekBar seekBar, boolean seekable,
            int actionBarHeight, PlayerViewsController viewsController, boolean hasPlayMode, boolean hasManualRotate) {
        /** Setup standard title area */
        setupTitleAreaWithStandard(metadata, seekBar, seekable, actionBarHeight, viewsController, hasPlayMode, hasManualRotate);

        if (mExpandViewContoller.isExpandable()) {
            /** Align title bottom edge with duration text in case of expandable */
            alignTitleBottomEdge(mTitleAreaView, R.id.title_view_group,
                    R.id.timing_view_group);
        }

        /** Use WRAP_CONTENT for the timing label width */
        setTimingViewGroupWidth(mTitleAreaView);
    }

    private void setupTitleAreaWithStandard(VideoMetadata metadata, SeekBar seekBar,
            boolean seekable, int actionBarHeight, PlayerViewsController viewsController, boolean hasPlayMode,
            boolean hasManualRotate) {
        // A layout that already contains the title area is used as it is; otherwise the area is
        // inflated and added.
        mTitleAreaView = findViewById(R.id.video_controller_title_area);

        /** Inflate the title area if the layout does not contain it */
        if (mTitleAreaView == null) {
            mTitleAreaView = addTitleAreaView(R.layout.video_controller_title_area);
        }

        if (mTitleAreaView != null) {
            mTitleAreaView.setVisibility(VISIBLE);
            // Order matters: setUpExpandButton needs the seek bar controller that setupSeekBar
            // creates.
            setupBuffering(mTitleAreaView, R.id.player_buffering_icon);
            setupSeekBar(mTitleAreaView, R.id.video_timing_info, seekBar, seekable);
            setUpExpandButton(mTitleAreaView, metadata, actionBarHeight, viewsController, hasPlayMode, hasManualRotate);
            setupTitle(mTitleAreaView, R.id.video_title);
            setupCinemaDateTaken(metadata, mTitleAreaView, R.id.cinema_datetaken);

            if (metadata != null && metadata.isLiveContent()) {
                // Live content gets its own bottom padding from resources, in place of the space
                // the hidden timing row would take.
                int paddingBottomWithFlash =
                        getResources().getDimensionPixelSize(R.dimen.player_live_streaming_title_padding_bottom);
                mTitleAreaView.setPadding(mTitleAreaView.getPaddingLeft(), mTitleAreaView.getPaddingTop(),
                        mTitleAreaView.getPaddingRight(), paddingBottomWithFlash);
            }
        }
    }

    private View addTitleAreaView(int layoutId) {
        ViewGroup upperGroup = (ViewGroup) findViewById(R.id.player_controller_upper);
        // Returns null when there is no upper group to hold the area, and the caller then skips
        // the whole title area setup.
        if (upperGroup == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated without a parent and then inserted at index 0, so it becomes the first child of
        // the upper group.
        View rootView = inflater.inflate(layoutId, null, false);
        if (rootView != null) {
            upperGroup.addView(rootView, 0);
        }

        return rootView;
    }

    private void setupTitle(View parent, int videoTitle) {
        mVideoTitle = (TextView) parent.findViewById(videoTitle);
        if (mVideoTitle != null) {
            mVideoTitle.setVisibility(VISIBLE);
            // Selection is set because a TextView marquee scrolls only while the view is selected.
            mVideoTitle.setSelected(true);
        }
    }

    private void setupCinemaDateTaken(VideoMetadata metadata, View parent, int cinemaDateTakenId) {
        // The date view is looked up only for cinema clips. For other clips mCinemaDateTaken stays
        // null, so every date method does nothing.
        boolean isCinema = Utils.isCinemaClip(metadata);
        if (isCinema) {
            mCinemaDateTaken = (TextView) parent.findViewById(cinemaDateTakenId);
            if (mCinemaDateTaken != null) {
                mCinemaDateTaken.setVisibility(VISIBLE);
                mCinemaDateTaken.setSelected(true);
            }
        }
    }

    private void alignTitleBottomEdge(View controllerView, int titleViewGroupId, int timigViewGroupId) {
        // The rule set below belongs to RelativeLayout.LayoutParams, so a container of any other
        // type is left unchanged.
        if (controllerView == null || (!(controllerView instanceof RelativeLayout))) {
            return;
        }

        View titleAreaView = controllerView.findViewById(titleViewGroupId);
        View timingView = controllerView.findViewById(timigViewGroupId);
        if (titleAreaView == null || timingView == null) {
            return;
        }

        if (mExpandViewContoller == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleAreaView.getLayoutParams();
        if (params == null) {
            return;
        }

        // The rule references the timing group's id, so both groups must be siblings in the same
        // RelativeLayout.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, timigViewGroupId);
        titleAreaView.setLayoutParams(params);
    }

    private void setTimingViewGroupWidth(View controllerView) {
        View timingViewGroup = controllerView.findViewById(R.id.timing_view_group);
        if (timingViewGroup == null || timingViewGroup.getLayoutParams() == null) {
            return;
        }

        ViewGroup.LayoutParams params = timingViewGroup.getLayoutParams();
        // WRAP_CONTENT lets the timing label take only the width of its text.
        params.width = LayoutParams.WRAP_CONTENT;
        timingViewGroup.setLayoutParams(params);
    }

    private void setupSeekBar(View controllerView, int timingInfoViewId, SeekBar seekBar,
            boolean seekable) {

        // A seek bar passed in from outside takes precedence over one in this layout. When neither
        // exists, no SeekBarController is created and every seek-bar-dependent path checks for
        // null and does nothing.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.video_seekbar);

            if (seekBar == null) {
                return;
            }
        }

        mTimingInfoView = (TextView) controllerView.findViewById(timingInfoViewId);
        mSeekBarController = new SeekBarController(getContext(),
                mController, seekable, mCapability, seekBar, mTimingInfoView,
                mSeekBarControllerListener);
    }

    private void setupBuffering(View controllerView, int bufferingIconId) {
        // Without buffering capability mBufferingIcon stays null and setBufferingIconVisibility
        // does nothing.
        if (!mCapability.isEnableBuffering()) {
            return;
        }
        mBufferingIcon = (ProgressBar) controllerView.findViewById(bufferingIconId);
        // The icon starts hidden until onBuffering or the resume params show it.
        setBufferingIconVisibility(false);
    }

    private void setVisibility(int visibility, int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void createFeedbackController() {
        // Returns early when a controller already exists, so calling this again keeps the first
        // controller.
        if (mFeedbackController != null) {
            return;
        }

        mFeedbackController = new FeedbackController(getContext(), findViewById(R.id.feedback_with_icon_layout),
                (TextView) findViewById(R.id.feed_back_text), (ImageView) findViewById(R.id.feedback_icon),
                mFeedbackControllerListener);
    }

    private void updateProgress(int progress, boolean isFingerDown) {
        // Progress is in milliseconds and is divided by 1000 with integer division, so 75500
        // becomes 75 seconds. The format is chosen by whether the total duration is under one
        // hour.
        String time = Utils.formatDuration(progress / 1000, Utils.isLessThanOneHour(mController.getDuration()));
        mProgressText.setText(time);
    }

    private void hideCenterButtons() {
        // Called when a track change starts: the centre play button and any feedback are hidden
        // until later callbacks show them again.
        setPlayPauseButtonVisibility(false);
        hideFeedback();
    }
}
