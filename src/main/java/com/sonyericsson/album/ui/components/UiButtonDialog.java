package com.sonyericsson.album.ui.components;

import android.view.KeyEvent;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Displays a dialog focusing only on one button available.
 */
public class UiButtonDialog extends UiDialog {

    private UiButton mButton;
    private final int mMargin;

    /**
     * Creates a modal dialog with one button. Only interaction with the button
     * will be possible.
     *
     * @param defaultStuff {@link DefaultStuff} for setup.
     * @param titleId String id for the title of the dialog. Optional set to 0.
     * @param title String for dialog title if {@code titleId} is 0.
     * @param textButton String to show in button label.
     */
    public UiButtonDialog(DefaultStuff defaultStuff, int titleId, String title, String textButton) {
        super(defaultStuff, titleId, title);
        int width = defaultStuff.mAndroidContext.getResources()
                .getDimensionPixelSize(R.dimen.scenic_button_width);
        int height = defaultStuff.mAndroidContext.getResources()
                .getDimensionPixelSize(R.dimen.scenic_button_height);
        mMargin = defaultStuff.mAndroidContext.getResources().getDimensionPixelSize(
                R.dimen.scenic_button_margin);
        // The button is placed at x 0 and shifted by the negative margin on y; the same position
        // is reapplied on each surface change.
        mButton = new UiButton(0, -mMargin, width, height, defaultStuff,
                textButton);
        // The button's node joins the dialog's scene, and the button also becomes a child
        // component. destroy() undoes the node link.
        mRoot.addChild(mButton.getRoot());
        addChild(mButton);
    }

    @Override
    public void destroy() {
        super.destroy();
        mRoot.removeChild(mButton.getRoot());
        mButton.destroy();
        // After destroy the button is gone, so no other method may be called on this dialog.
        mButton = null;
    }

    @Override
    public void onSurfaceChanged() {
        super.onSurfaceChanged();
        // The position is reset before the button rebuilds its geometry, because UiButton applies
        // its position only then.
        mButton.setPosition(0, -mMargin);
        mButton.onSurfaceChanged();
    }

    @Override
    public void addOnClickListener(UiComponent.OnClickListener listener) {
        // Click listeners go to the button, not the dialog itself.
        mButton.addOnClickListener(listener);
    }

    @Override
    public void removeOnClickListener(UiComponent.OnClickListener listener) {
        mButton.removeOnClickListener(listener);
    }

    @Override
    public void onFocusChanged(boolean focus) {
        super.onFocusChanged(focus);
        mButton.onFocusChanged(focus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog handles keys first; only keys it does not handle reach the button.
        boolean handled = super.onKeyDown(keyCode, event);
        if (handled) {
            return handled;
        }
        return mButton.onKeyDown(keyCode, event);
    }
}
