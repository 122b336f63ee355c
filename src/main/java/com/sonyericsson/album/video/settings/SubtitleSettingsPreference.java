package com.sonyericsson.album.video.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import com.sonyericsson.album.video.R;

/**
 * A row of the subtitle settings that shows the current value of its setting, as a text or as a
 * colour swatch. The row hands its bound view to {@link #onViewBound(View)}, which fills in the
 * value; {@link #refresh()} binds the row again after the settings changed.
 */
class SubtitleSettingsPreference extends Preference {

    /**
     * Constructor.
     * @param context The context
     */
    SubtitleSettingsPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.subtitle_settings_preference_row);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onViewBound(view);
    }

    /**
     * Called each time the row's view is bound. Does nothing by default.
     * @param view The row's view
     */
    void onViewBound(View view) {
    }

    /**
     * Binds the row again so that it shows the current value.
     */
    void refresh() {
        notifyChanged();
    }
}
