package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.video.R;

/**
 * The class that holds intent to startup PlayerActivity.
 */
public class IntentParameterHolder {

    private final Context mContext;
    private Intent mIntent;

    /**
     * Constructor.
     *
     * @param context A context.
     */
    public IntentParameterHolder(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Params is null");
        }
        mContext = context;
    }

    /**
     * Clear the intent.
     */
    public void clear() {
        mIntent = null;
    }

    /**
     * Set the intent that will be hold internally.
     *
     * @param initIntent The intent to startup PlayerActivity.
     */
    public void setInitParameter(final Intent initIntent) {
        if (initIntent == null) {
            throw new IllegalArgumentException("Params is null");
        }

        // The copy keeps putExtra and removeExtra from changing the caller's intent. The class
        // loader lets this app's parcelable extras be read back.
        mIntent = new Intent(initIntent);
        mIntent.setExtrasClassLoader(getClass().getClassLoader());

        // With neither a playlist seed nor a data URI there is nothing to play, so an error toast
        // is shown. The intent is still stored.
        if (!mIntent.hasExtra("playlist_seed")
                && null == initIntent.getData()) {
            showToast(R.string.video_playback_error_generic_failure_txt);
        }
    }

    /**
     * Set extra attribute that will be hold internally. The attributes from the original
     * intent will be kept. This attribute is set to only the intent.
     * The original intent is not modified.
     *
     * @param name The name of the extra attribute.
     * @param value The value of the extra attribute.
     *
     * @return A new intent for overriding original one.
     */
    public Intent putExtra(final String name, final boolean value) {
        if (mIntent == null) {
            throw new IllegalStateException("Not call init");
        }
        // Empty names are rejected as well as null ones.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Params is null");
        }

        // Returns the held intent itself, changed in place, so getIntent sees the new extra.
        return mIntent.putExtra(name, value);
    }

    /**
     * Remove the extra attribute of the intent
     *
     * @param name The name of the extra attribute.
     */
    public void removeExtra(final String name) {
        if (mIntent == null) {
            throw new IllegalStateException("Not call init");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Params is null");
        }
        mIntent.removeExtra(name);
    }

    private void showToast(final int messageId) {
        String message = mContext.getResources().getString(messageId);
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Get the intent.
     *
     * @return The intent.
     */
    public Intent getIntent() {
        return mIntent;
    }
}
