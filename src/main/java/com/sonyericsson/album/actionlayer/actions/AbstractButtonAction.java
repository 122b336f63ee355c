package com.sonyericsson.album.actionlayer.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.actionlayer.KeyguardHelper;

/**
 * Abstract action using a button.
 */
abstract class AbstractButtonAction extends AbstractAction {
    private final int mButtonResId;

    private Button mButton;

    /**
     * Creates a new button action with the specified button resource id.
     *
     * @param buttonResId The button resource id.
     */
    protected AbstractButtonAction(int buttonResId) {
        super();
        mButtonResId = buttonResId;
    }

    @Override
    public void onCreate(LayoutInflater inflater, final View container) {
        // The container must hold a Button with this id. onCreate must run before onDestroy, which
        // uses mButton.
        mButton = (Button)container.findViewById(mButtonResId);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                KeyguardHelper helper = getKeyguardHelper();
                // Without a helper, or when the keyguard is not needed, the click runs at once.
                if (helper != null && helper.isKeyguardNeeded()) {
                    helper.showKeyguard(new KeyguardDismissCallbackListener() {
                        @Override
                        public void onDismissSucceeded() {
                            // The click is replayed with the original view only after the keyguard
                            // is dismissed. Cancel and error drop it.
                            AbstractButtonAction.this.onClick(v);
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
                    AbstractButtonAction.this.onClick(v);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops clicks from reaching the action after destroy.
        mButton.setVisibility(View.GONE);
        mButton.setOnClickListener(null);
    }

    /**
     * Called when the action is clicked.
     *
     * @param view The clicked view.
     */
    public abstract void onClick(View view);
}
