package com.sonyericsson.album.actionlayer.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.actionlayer.KeyguardHelper;

/**
 * Abstract action using a image button.
 */
abstract class AbstractImageButtonAction extends AbstractAction {
    private final int mResId;

    private ImageButton mButton;

    /**
     * Creates a new image button action with the specified resource id.
     *
     * @param resId The resource id.
     */
    protected AbstractImageButtonAction(int resId) {
        super();
        mResId = resId;
    }

    @Override
    public void onCreate(LayoutInflater inflater, final View container) {
        // The container must hold an ImageButton with this id, and onCreate must run before any
        // other method that uses mButton.
        mButton = (ImageButton)container.findViewById(mResId);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                KeyguardHelper helper = getKeyguardHelper();
                // When unlocking is required, the click is deferred and replayed only on a
                // successful dismiss.
                if (helper != null && helper.isKeyguardNeeded()) {
                    helper.showKeyguard(new KeyguardDismissCallbackListener() {
                        @Override
                        public void onDismissSucceeded() {
                            AbstractImageButtonAction.this.onClick(v);
                        }

                        @Override
                        public void onDismissCancelled() {
                            // Nothing should happen on cancelled
                        }

                        @Override
                        public void onDismissError() {
                            // Nothing should happen on error
                        }
                    });
                } else {
                    AbstractImageButtonAction.this.onClick(v);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mButton.setVisibility(View.GONE);
        mButton.setOnClickListener(null);
    }

    protected ImageButton getButton() {
        // Null until onCreate has run.
        return mButton;
    }

    /**
     * Sets button visibility.
     *
     * @param visible true if button is visible and false if not.
     */
    protected void setButtonVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        mButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called when the action is clicked.
     *
     * @param view The clicked view.
     */
    public void onClick(View view) {
        // Do nothing
    }

    /**
     * Tracks the analytics event for this action.
     */
    protected void trackAnalyticsEvent() {
        // Do nothing
    }
}
