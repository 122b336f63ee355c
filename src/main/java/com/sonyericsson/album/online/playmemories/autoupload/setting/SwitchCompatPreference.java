package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.sonyericsson.album.R;

/**
 * A Preference showing an android.support.v7.widget.SwitchCompat as its widget
 * instead of android.widget.Switch, so the switch can be styled.
 */
public class SwitchCompatPreference extends Preference implements CompoundButton.OnCheckedChangeListener {

    /**
     * mChecked holds the state. mSwitch is null until onCreateView runs, so setters must tolerate
     * that.
     */
    private boolean mChecked;
    private SwitchCompat mSwitch;
    private CompoundButton.OnCheckedChangeListener mListener;
    /**
     * Constructor for SwitchCompatPreference
     * @param context from constructor
     * @param attrs Attributes
     * @param defStyle style to use
     */
    public SwitchCompatPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The widget layout must contain a SwitchCompat with id switch_view, because onCreateView
        // casts it.
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    /**
     * Constructor for SwitchCompatPreference
     * @param context from constructor
     * @param attrs Attributes
     */
    public SwitchCompatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    /**
     * Constructor for SwitchCompatPreference
     * @param context from constructor
     */
    public SwitchCompatPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    /**
     * Check if the widget is checked.
     * @return true if checked
     */
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Set the state of the preference.
     * @param checked the checked state
     */
    public void setChecked(boolean checked) {
        // Not persisted. When the switch exists and its state differs, CompoundButton calls
        // onCheckedChanged, so listeners also fire for changes made in code.
        mChecked = checked;
        if (mSwitch != null) {
            mSwitch.setChecked(checked);
        }
    }

    /**
     * Return the view for this Preference, inflating it using the specified layout resource ID if necessary.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        mSwitch = (SwitchCompat) view.findViewById(R.id.switch_view);
        // The state is restored before the listener is attached, so a new view reports no change.
        mSwitch.setChecked(mChecked);
        mSwitch.setOnCheckedChangeListener(this);
        // Kept non-focusable so focus and clicks go to the preference row.
        mSwitch.setFocusable(false);
        return view;
    }

    /**
     * Called when checked has changed
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // mListener is called whatever callChangeListener returns.
        callChangeListener(isChecked);
        if (mListener != null) {
            mListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * Set the listener for checked changed events of the switch.
     * @param listener the listener
     */
    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        // Holds a single listener. A later call replaces it, and null removes it.
        mListener = listener;
    }
}
