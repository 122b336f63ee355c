package com.sonyericsson.album.faceeditor.view;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Base of the face editor dialogs: holds the callback told of the answer. A dialog recreated by
 * the system has no callback, so its buttons only close it.
 */
public class DialogFragmentBase extends DialogFragment {

    /**
     * Told of the answer; may be null.
     */
    protected DialogFragmentCallback mCallback;

    /**
     * Sets the callback.
     *
     * @param callback the callback.
     */
    public void setCallback(final DialogFragmentCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancel();
        }
    }
}
