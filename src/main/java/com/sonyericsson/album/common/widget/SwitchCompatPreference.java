package com.sonyericsson.album.common.widget;

import android.content.Context;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.sonyericsson.album.common.R;

/**
 * Preference to use in PreferenceActivities to manage switch with custom layout
 */
public class SwitchCompatPreference extends SwitchPreference
        implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mSwitch;
    /**
     * Holds the checked state in place of SwitchPreference's. setChecked below stores the
     * value, calls through to the superclass and updates the switch.
     */
    private boolean mChecked;
    private CompoundButton.OnCheckedChangeListener mListener;

    /**
     * Construct a new SwitchPreference with the given style options.
     *
     * @param context The Context that will style this preference
     * @param attrs Style attributes that differ from the default
     * @param defStyle Theme attribute defining the default style options
     */
    public SwitchCompatPreference(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {

        super(context, attrs, defStyle);

        // The widget layout must contain a SwitchCompat with id switch_view, or the cast in
        // onCreateView fails.
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    /**
     * Construct a new SwitchPreference with the given style options.
     *
     * @param context The Context that will style this preference
     * @param attrs Style attributes that differ from the default
     */
    public SwitchCompatPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.switch_compat);
    }

    /**
     * Construct a new SwitchPreference with default style options.
     *
     * @param context The Context that will style this preference
     */
    public SwitchCompatPreference(final Context context) {
        super(context);

        setWidgetLayoutResource(R.layout.switch_compat);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        super.setChecked(checked);

        if (mSwitch != null) {
            mSwitch.setChecked(mChecked);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        mSwitch = (SwitchCompat) view.findViewById(R.id.switch_view);
        // The state is synced before the listener is attached, so syncing does not report a
        // change.
        mSwitch.setChecked(mChecked);
        mSwitch.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A change made on the switch is stored, unless an OnPreferenceChangeListener vetoes it,
        // in which case the switch is put back.
        if (isChecked != mChecked) {
            if (!callChangeListener(isChecked)) {
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(mChecked);
                buttonView.setOnCheckedChangeListener(this);
                return;
            }
            setChecked(isChecked);
        }
        if (mListener != null) {
            mListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * Use setOnCheckedChangeListener, because OnPreferenceChangeListener.onPreferenceChange
     * is called before value is changed.
     *
     * @param listener The listener that will be called when the checked state of this preference
     * has changed.
     */
    public void setOnCheckedChangedListener(
            CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
