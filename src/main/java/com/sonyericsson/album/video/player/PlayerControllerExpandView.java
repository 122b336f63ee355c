/*
 * Builds and manages a row-based strip of player buttons: ten-second skip back and forward, scene
 * search, play mode and manual rotation. Each button is inflated from one item layout and placed
 * under the view with id controller_expand_grid_layout. init must run first: it stores the
 * collaborators, creates each enabled button into mViewMap, then lays the map's views out in rows.
 * Clicks and touches go out through IPlayerControllerExpandViewListener, and the skip buttons also
 * seek through VideoPlayerControllerWrapper, guarded by SeekBarController's seeking and buffering
 * state. A user-setting listener keeps the play-mode icon in step with the saved preference, and
 * destroy unregisters it and drops the buttons.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PlayerControllerExpandView extends LinearLayout {

    /**
     * Alpha values setButtonEnabled applies to a button image; a disabled button stays visible at
     * half opacity.
     */
    private static final float BUTTON_ENABLE_ALPHA = 1.0f;
    private static final float BUTTON_DISABLE_ALPHA = 0.5f;
    /**
     * Skip step passed to flashForward and flashRewind, and also the minimum duration for showing
     * the skip buttons and the look-ahead for buffering checks. It is compared directly with
     * getDuration and getCurrentProgress values, so it shares their unit.
     */
    private static final int FLASH_TIME = 10000;
    private Capability mCapability;

    /**
     * Keys for mViewMap; their declaration order is also the order getActiveView uses to place
     * buttons into rows.
     */
    enum ButtonType {
        FlashBackward,
        FlashFoward,
        SceneSearch,
        PlayMode,
        ManualRotate,
    }

    /**
     * Holds only buttons that were created, and a missing key makes visibility and enable calls
     * for that type do nothing. Presence in the map is separate from whether the view is currently
     * VISIBLE or GONE.
     */
    private final Map<ButtonType, View> mViewMap = new HashMap<ButtonType, View>();
    /**
     * Row layouts built by initLayout, cleared again in destroy.
     */
    private final List<LinearLayout> mLinearLayoutList = new ArrayList<LinearLayout>();

    /**
     * Replaced by init's argument; in portrait the stretch and shrink checks answer false without
     * asking PlayerViewsController.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    private VideoMetadata mVideoMetadata;
    private IPlayerControllerExpandViewListener mListener;
    private SeekBarController mSeekBarController;
    private VideoPlayerControllerWrapper mController;
    private PlayerViewsController mPlayerViewsController;

    /**
     * click listener
     */
    private final OnClickListener mOnClickListenerManualRotation = new OnClickListener() {
        @Override
        public void onClick(View v) {
            callListener(ButtonType.ManualRotate);
        }
    };

    private final OnClickListener mOnClickListenerPlayModeButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            callListener(ButtonType.PlayMode);
        }
    };

    private final OnClickListener mOnClickListenerSceneSearchButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            callListener(ButtonType.SceneSearch);
        }
    };

    /**
     * Requests the seek before notifying the listener; startFlash may skip the seek, but the
     * listener is told about the click either way.
     */
    private final OnClickListener mOnClickListenerFlashForwardButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startFlash(true);
            callListener(ButtonType.FlashFoward);
        }
    };

    private final OnClickListener mOnClickListenerFlashRewindButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startFlash(false);
            callListener(ButtonType.FlashBackward);
        }
    };

    /**
     * listener
     */
    private final UserSetting.UserSettingListener mUserSettingListener = new UserSetting.UserSettingListener() {
        // Only the play-mode preference key triggers a refresh; every other key is ignored.
        @Override
        public void onSharedPreferenceChanged(String key) {
            if ("play_mode_prefs".equals(key)) {
                updatePlayModeButton();
            }
        }
    };

    /**
     * Passes every touch on a button image or row scroller to the listener and returns false, so
     * the event is not consumed and normal click handling still runs.
     */
    private final OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mListener.onTouch(event);
            return false;
        }
    };

    /**
     * Re-links the seek bar's down-focus each time this view is shown or hidden; before init the
     * seek bar controller is null and the relink returns early.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        setFocusHandlingFromSeekbar();
    }

    interface IPlayerControllerExpandViewListener {
        void onTouch(MotionEvent ev);

        void onClick(ButtonType type);
    }

    public PlayerControllerExpandView(Context context) {
        super(context);
    }

    public PlayerControllerExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerControllerExpandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rejects a null collaborator with IllegalArgumentException. Fields are stored before any
     * button is built because the setup methods read mCapability, mVideoMetadata and mController.
     * With usePlayMarkButton true no rotate button is created, so later rotate visibility calls
     * find nothing and do nothing.
     */
    void init(VideoMetadata videoMetadata, Capability capability,
            IPlayerControllerExpandViewListener listener, SeekBarController seekBarController,
            VideoPlayerControllerWrapper controller,
            PlayerViewsController playerViewsController, int orientaion,
            boolean manualRotatebuttonState, boolean usePlayMarkButton) {
        if (videoMetadata == null
                || capability == null
                || listener == null
                || seekBarController == null
                || controller == null
                || playerViewsController == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }

        mVideoMetadata = videoMetadata;
        mCapability = capability;
        mListener = listener;
        mSeekBarController = seekBarController;
        mController = controller;
        mPlayerViewsController = playerViewsController;
        mOrientation = orientaion;

        if (usePlayMarkButton == false) {
            setupManualRotateButton();
        }

        // These calls fill mViewMap before initLayout reads it; row order comes from ButtonType,
        // not from the order of these calls.
        setupSecFlashButtons();
        setupSceneSearchButton();
        setupPlayModeButton();
        // Applies the caller's rotate state on top of the default chosen in
        // setupManualRotateButton.
        updateButtonLayout(manualRotatebuttonState);
        // Runs after the buttons exist because the focus link depends on isExpandable.
        setFocusHandlingFromSeekbar();

        UserSetting us = UserSetting.getInstance(getContext());
        // Registered here and removed in destroy, so the shared UserSetting instance stops calling
        // into this view once it is torn down.
        us.addListener(mUserSettingListener);

        List<View> viewList = getActiveView();
        initLayout(viewList);
    }

    /**
     * Showing a button also hides its text label. Hiding uses GONE, so the slot collapses within
     * its row. Types absent from mViewMap are ignored.
     */
    void setButtonVisibility(ButtonType type, boolean enable) {
        View view = mViewMap.get(type);
        if (view != null) {
            if (enable) {
                showButtonLayout(view, false);
            } else {
                hideButtonLayout(view);
            }
        }
    }

    /**
     * After this runs, mViewMap is empty, so visibility and enable calls do nothing. The nulled
     * controllers make startFlash and the focus relink return early. mListener and mCapability are
     * kept.
     */
    void destroy() {
        UserSetting.getInstance(getContext()).removeListener(mUserSettingListener);

        // Each map entry is the inflated item layout, while the click listener lives on its
        // item_button_image child, so both are cleared.
        for (View view : mViewMap.values()) {
            view.setOnClickListener(null);
            View button = view.findViewById(R.id.item_button_image);
            if (button != null) {
                button.setOnClickListener(null);
            }
        }
        mViewMap.clear();
        mLinearLayoutList.clear();

        mSeekBarController = null;
        mController = null;
    }

    /**
     * A null argument keeps the previous metadata, and button visibility is not recomputed here.
     */
    void updateMetadata(VideoMetadata videoMetadata) {
        if (videoMetadata == null) {
            return;
        }
        mVideoMetadata = videoMetadata;
    }

    /**
     * True when at least one created button is VISIBLE. GONE buttons don't count, so a strip whose
     * buttons are all hidden reports false even though its rows exist.
     */
    boolean isExpandable() {

        for (View view : mViewMap.values()) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows both skip buttons only when the capability allows it, the content is not live, and the
     * duration is at least FLASH_TIME: a duration of 9999 hides them and 10000 shows them. Relies
     * on the controller and metadata stored by init.
     */
    void updateFlashButtonsVisibility() {
        final boolean isDisplayed = mCapability.isEnableSecFlash()
                && !mVideoMetadata.isLiveContent()
                && mController.getDuration() >= FLASH_TIME;
        setButtonVisibility(ButtonType.FlashBackward, isDisplayed);
        setButtonVisibility(ButtonType.FlashFoward, isDisplayed);
    }

    /**
     * Reads the saved play mode and swaps the icon and accessibility description. Only
     * sequential-repeat shows the text label, which it sets to the "all" string. An unrecognised
     * mode is logged and leaves the button as it was.
     */
    private void updatePlayModeButton() {
        final View view = mViewMap.get(ButtonType.PlayMode);
        if (view == null) {
            return;
        }

        UserSetting.PlayMode mode = UserSetting.getInstance(getContext())
                .getPlayMode();

        // Each case that reaches the image update overwrites these; the default branch returns
        // before they are used.
        int playModeImageResId = R.drawable.mvp_playmode_sequence_icn;
        int playModeDescriptionResId = R.string.mvp_playmode_sequence_txt;

        switch (mode) {
            case PLAY_MODE_SEQUENTIAL:
                playModeImageResId = R.drawable.mvp_playmode_sequence_icn;
                playModeDescriptionResId = R.string.mvp_playmode_sequence_txt;
                break;

            case PLAY_MODE_SEQUENTIAL_REPEAT:
                playModeImageResId = R.drawable.mvp_playmode_sequence_repeat_icn;
                playModeDescriptionResId = R.string.mvp_playmode_sequence_repeat_txt;
                setupButtonText(view, R.string.mvp_playmode_all_txt);
                break;

            case PLAY_MODE_ONE:
                playModeImageResId = R.drawable.mvp_playmode_one_icn;
                playModeDescriptionResId = R.string.mvp_playmode_one_txt;
                break;

            case PLAY_MODE_ONE_REPEAT:
                playModeImageResId = R.drawable.mvp_playmode_one_repeat_icn;
                playModeDescriptionResId = R.string.mvp_playmode_one_repeat_txt;
                break;

            default:
                Logger.e("Illegal play mode is set!");
                return;
        }

        setButtonImageResource(view, playModeImageResId, playModeDescriptionResId);
        showButtonLayout(view, mode == UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL_REPEAT);
    }

    /**
     * Collects the created buttons in ButtonType order: back, forward, scene search, play mode,
     * rotate. Hidden buttons are included, so they keep their slot and reappear in place.
     */
    private List<View> getActiveView() {
        List<View> viewList = new ArrayList<View>();
        for (ButtonType type : ButtonType.values()) {
            View view = mViewMap.get(type);
            if (view != null) {
                viewList.add(view);
            }
        }

        return viewList;
    }

    /**
     * Fills rows left to right up to the column limit, opening a new row until the row limit is
     * reached; any remaining buttons are left out. For example, with 3 columns and 2 rows, five
     * buttons give rows of 3 and 2, while seven buttons give 3 and 3 and the seventh is never
     * added.
     */
    private void initLayout(List<View> viewList) {

        int col = this.getResources().getInteger(R.integer.player_controller_expand_view_max_column);
        int row = this.getResources().getInteger(R.integer.player_controller_expand_view_max_row);

        int colIndex = 0;
        // Counts the row already created just below, so it starts at 1 rather than 0.
        int rowIndex = 1;
        LinearLayout baseLayout = createLinearLayout();
        mLinearLayoutList.add(baseLayout);

        // add views with checking max number limited by attr
        for (View view : viewList) {
            if (colIndex >= col) {
                if (rowIndex < row) {
                    baseLayout = createLinearLayout();
                    mLinearLayoutList.add(baseLayout);

                    rowIndex++;
                    colIndex = 0;
                } else {
                    break;
                }
            }

            baseLayout.addView(view);
            colIndex++;
        }
        setupBaseLinearLayout(mLinearLayoutList);
    }

    /**
     * Clearing the base container first keeps a second call from stacking duplicate rows. A
     * positive scroll spec wraps each row in its own HorizontalScrollView, whose touches are also
     * forwarded to the listener. Zero or a negative value adds the rows directly.
     */
    private void setupBaseLinearLayout(List<LinearLayout> linearLayoutList) {
        LinearLayout base = (LinearLayout) findViewById(R.id.controller_expand_grid_layout);
        base.removeAllViews();

        int scrollSpec = this.getResources().getInteger(
                R.integer.player_controller_expand_view_column_num_scroll_spec);

        boolean needScrollable = scrollSpec > 0 ? true : false;

        for (LinearLayout layout : linearLayoutList) {
            if (needScrollable) {
                HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                scrollView.setLayoutParams(params);
                scrollView.addView(layout);
                scrollView.setOnTouchListener(mOnTouchListener);

                base.addView(scrollView);
            } else {
                base.addView(layout);
            }
        }
    }

    private LinearLayout createLinearLayout() {
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layout.setOrientation(HORIZONTAL);
        layout.setLayoutParams(layoutParams);

        return layout;
    }

    private void setupSceneSearchButton() {
        if (isSceneSearchEnable()) {
            setupButtonLayout(ButtonType.SceneSearch,
                    mOnClickListenerSceneSearchButton,
                    R.drawable.mvp_scene_search_icn,
                    R.string.mvp_accessibility_scene_select_txt);
        }
    }

    /**
     * Needs scene information in the metadata as well as the capability flag.
     */
    private boolean isSceneSearchEnable() {
        return mCapability != null
                && mCapability.isEnableSceneSearch()
                && mVideoMetadata.getSceneInfo() != null;
    }

    /**
     * The one-mode icon is only a starting image; updatePlayModeButton replaces it with the saved
     * mode right after.
     */
    private void setupPlayModeButton() {
        if (mCapability.isEnablePlayMode()) {
            setupButtonLayout(ButtonType.PlayMode,
                    mOnClickListenerPlayModeButton,
                    R.drawable.mvp_playmode_one_icn,
                    R.string.mvp_playmode_one_txt);
            updatePlayModeButton();
        }
    }

    /**
     * A description id of -1 gives an empty description. Unlike setupButtonImage, this leaves the
     * listeners and scale type untouched.
     */
    private void setButtonImageResource(View layout, int resId, int contentDescriptionResId) {
        if (layout == null) {
            return;
        }

        ImageView button = (ImageView) layout.findViewById(R.id.item_button_image);
        if (button == null) {
            return;
        }

        button.setBackgroundResource(resId);
        String contentDescription = contentDescriptionResId != -1
                ? getContext().getString(contentDescriptionResId) : "";
        button.setContentDescription(contentDescription);
    }

    private boolean isStretchEnable() {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }

        return mPlayerViewsController.isStreachable();
    }

    private boolean isShrinkEnable() {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }

        return mPlayerViewsController.isShrinkable();
    }

    private void callListener(ButtonType type) {
        if (mListener != null) {
            mListener.onClick(type);
        }
    }

    /**
     * Inflates with no parent so initLayout can later add the view to a row. Putting a type that
     * is already in the map replaces the earlier view.
     */
    private void setupButtonLayout(ButtonType type, View.OnClickListener listener,
            int imageId, int description) {
        // Create view
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.player_item_button_layout, null);

        setupButtonImage(view, listener, imageId, description);

        mViewMap.put(type, view);
        // default set as visible without text
        showButtonLayout(view, false);
    }

    /**
     * The click and touch listeners go on the image child, not on the inflated root, which is why
     * destroy clears both.
     */
    private void setupButtonImage(View layout, View.OnClickListener listener, int resId,
            int contentDescriptionResId) {
        ImageView button = (ImageView) layout.findViewById(R.id.item_button_image);
        if (button == null) {
            return;
        }

        button.setOnClickListener(listener);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackgroundResource(resId);
        button.setOnTouchListener(mOnTouchListener);
        String contentDescription = contentDescriptionResId != -1
                ? getContext().getString(contentDescriptionResId) : "";
        button.setContentDescription(contentDescription);
    }

    private void setupButtonText(View layout, int resId) {
        TextView text = (TextView) layout.findViewById(R.id.item_button_text);
        if (text == null) {
            return;
        }

        text.setText(resId);
    }

    /**
     * Toggles only the label's visibility; its text stays as it was last set.
     */
    private void showButtonLayout(View view, boolean isShowText) {
        if (view == null) {
            return;
        }

        view.setVisibility(View.VISIBLE);

        TextView text = (TextView) view.findViewById(R.id.item_button_text);
        if (text != null) {
            text.setVisibility(isShowText ? View.VISIBLE : View.GONE);
        }
    }

    private void hideButtonLayout(View view) {
        if (view == null) {
            return;
        }

        view.setVisibility(View.GONE);
    }

    /**
     * A true state hides the rotate button and false shows it. Skipped when
     * hasRotationButtonInNavBar is true, so the button stays hidden there.
     */
    public void updateButtonLayout(boolean manualRotatebuttonState) {
        if (!hasRotationButtonInNavBar()) {
            // self rotation button state should be dynamic depends on the rotatable setting state
            setButtonVisibility(ButtonType.ManualRotate, !manualRotatebuttonState);
        }
    }

    /**
     * Created even when it starts hidden, so the type exists in the map for later visibility
     * changes.
     */
    private void setupManualRotateButton() {
        setupButtonLayout(ButtonType.ManualRotate,
                mOnClickListenerManualRotation,
                R.drawable.mvp_playmode_screenfit,
                R.string.mvp_accessibility_screen_rotation_txt);
        if (hasRotationButtonInNavBar()) {
            // If the device has the rotating button in NavigationBar, don't show this button
            setButtonVisibility(ButtonType.ManualRotate, false);
        } else {
            setButtonVisibility(ButtonType.ManualRotate, true);
        }
    }

    private void setupSecFlashButtons() {
        setupButtonLayout(ButtonType.FlashFoward, mOnClickListenerFlashForwardButton,
                R.drawable.mvp_flash_forward_10sec_icn,
                R.string.mvp_accessibility_flash_forward_10_txt);
        setupButtonLayout(ButtonType.FlashBackward, mOnClickListenerFlashRewindButton,
                R.drawable.mvp_flash_backward_10sec_icn,
                R.string.mvp_accessibility_flash_backward_10_txt);
        updateFlashButtonsVisibility();
    }

    /**
     * Does nothing while the seek bar is being dragged or after destroy. A forward skip during
     * buffering proceeds only if the target lies within the buffered range: at progress 5000 it
     * checks 15000. Rewind has no buffering check.
     */
    private void startFlash(boolean forward) {
        if (mSeekBarController == null) {
            return;
        }
        if (mSeekBarController.isSeeking()) {
            return;
        }
        if (mController != null) {
            if (forward) {
                if (!mSeekBarController.isBuffering()
                        || mSeekBarController
                                .isInBufferingRange(getCurrentProgress() + FLASH_TIME)) {
                    mController.flashForward(FLASH_TIME);
                }
            } else {
                mController.flashRewind(FLASH_TIME);
            }
        }
    }

    private int getCurrentProgress() {
        return mSeekBarController != null ? mSeekBarController.getCurrentProgress() : 0;
    }

    /**
     * Disabling keeps the button visible but dims it to half opacity, and stops it from taking
     * clicks or focus.
     */
    private void setButtonEnabled(ButtonType type, boolean buttonState) {
        if (mViewMap.isEmpty()) {
            return;
        }

        View view = mViewMap.get(type);
        if (view == null) {
            return;
        }

        ImageView button = (ImageView) view.findViewById(R.id.item_button_image);
        if (button == null) {
            return;
        }

        if (buttonState) {
            button.setEnabled(true);
            button.setClickable(true);
            button.setFocusable(true);
            button.setAlpha(BUTTON_ENABLE_ALPHA);
        } else {
            button.setEnabled(false);
            button.setClickable(false);
            button.setFocusable(false);
            button.setAlpha(BUTTON_DISABLE_ALPHA);
        }
    }

    /**
     * While buffering, tests the point FLASH_TIME ahead; otherwise it tests the current point. For
     * example, buffering at 20000 with a 25000 duration tests 30000, which is past the duration,
     * so the result is false. Also false after destroy.
     */
    boolean isFlashForwardButtonEnabled() {
        if (mSeekBarController == null || mController == null) {
            return false;
        }

        int midProgress = getCurrentProgress();
        if (mSeekBarController.isBuffering()) {
            midProgress += FLASH_TIME;
        }

        return mSeekBarController.isInBufferingRange(midProgress)
                && mController.getDuration() > midProgress;
    }

    /**
     * Any progress past zero allows rewind; after destroy the progress reads 0, so the result is
     * false.
     */
    boolean isFlashBackwardButtonEnabled() {
        return getCurrentProgress() > 0;
    }

    void setFlashButtonEnabled(boolean needsBackward, boolean needsForward) {
        setButtonEnabled(ButtonType.FlashBackward, needsBackward);
        setButtonEnabled(ButtonType.FlashFoward, needsForward);
    }

    /**
     * Points D-pad down from the seek bar at the id that every button image shares, but only while
     * this view is VISIBLE and has a visible button. Otherwise it clears the link so focus doesn't
     * move into hidden controls.
     */
    private void setFocusHandlingFromSeekbar() {
        if (mSeekBarController == null) {
            return;
        }

        View seekbar = mSeekBarController.getSeekBar();
        if (seekbar == null) {
            return;
        }

        if (getVisibility() == View.VISIBLE && isExpandable()) {
            seekbar.setNextFocusDownId(R.id.item_button_image);
        } else {
            seekbar.setNextFocusDownId(View.NO_ID);
        }
    }

    /**
     * True on API level P or later; the code then treats the navigation bar as providing rotation
     * and keeps its own rotate button hidden.
     */
    private boolean hasRotationButtonInNavBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
