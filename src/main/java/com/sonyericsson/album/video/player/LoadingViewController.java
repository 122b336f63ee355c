package com.sonyericsson.album.video.player;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.album.video.R;

/**
 * Shows and hides the "loading" indicator of the player (a delayed loading layout with a text)
 * and remembers whether it is requested, so that the state survives a rebuild of the controller
 * views.
 */
class LoadingViewController {

    private final View mLoadingView;
    private final TextView mTextView;
    private boolean mIsShown;

    /**
     * Constructor.
     * @param rootView The root view of the player fragment holding the loading layout
     * @param isShown true to start with the indicator shown
     */
    LoadingViewController(ViewGroup rootView, boolean isShown) {
        mLoadingView = rootView.findViewById(R.id.loading_videos);
        mTextView = (TextView) rootView.findViewById(R.id.loading_videos_text);
        if (mTextView != null && TextUtils.isEmpty(mTextView.getText())) {
            mTextView.setText(R.string.video_player_loading_txt);
        }
        if (isShown) {
            showLoadingIndicator();
        } else {
            hideLoadingIndicator();
        }
    }

    /**
     * Shows the loading indicator (the layout appears after its own delay).
     */
    void showLoadingIndicator() {
        mIsShown = true;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the loading indicator at once.
     */
    void hideLoadingIndicator() {
        mIsShown = false;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * @return true while the loading indicator is requested to be shown
     */
    boolean isShownLoadingIndicator() {
        return mIsShown;
    }

    /**
     * @return The loading text, or null when there is no text view
     */
    String getText() {
        if (mTextView == null || mTextView.getText() == null) {
            return null;
        }
        return mTextView.getText().toString();
    }

    /**
     * @param text The loading text to show
     */
    void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }
}
