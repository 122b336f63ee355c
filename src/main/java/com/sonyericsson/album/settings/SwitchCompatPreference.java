package com.sonyericsson.album.settings;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.sonyericsson.album.R;

/**
 * Implements a SwitchCompat preference  that will be displayed as a check box with a "switch" widget.
 */
public class SwitchCompatPreference extends Preference implements
        CompoundButton.OnCheckedChangeListener {
    /**
     * Null until onCreateView runs; until then setChecked only stores the value in mChecked.
     */
    private SwitchCompat mSwitch;
    private CompoundButton.OnCheckedChangeListener mListener;

    private boolean mChecked;

    public SwitchCompatPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each constructor sets this layout because onCreateView expects R.id.switch_view in it to
        // be a SwitchCompat.
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    public SwitchCompatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    public SwitchCompatPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.switch_compat);
    }

    /**
     * Returns status of SwitchCompat preference.
     *
     * @return SwitchCompat preference.
     */
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Sets SwitchCompat preference checked.
     *
     * @param checked to be set.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        if (mSwitch != null) {
            mSwitch.setChecked(checked);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        mSwitch = (SwitchCompat) view.findViewById(R.id.switch_view);
        // The stored state is applied before the listener is attached, so it reports no change.
        mSwitch.setChecked(mChecked);
        mSwitch.setOnCheckedChangeListener(this);
        mSwitch.setFocusable(false); // sets focusable to false to use the View as a CheckBox.
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference change listener is notified first, then mListener. mListener must be set
        // before the switch first reports a change.
        callChangeListener(isChecked);
        mListener.onCheckedChanged(buttonView, isChecked);
        mChecked = isChecked;
    }

    /**
     * Sets Listener for switch compat preference.
     *
     * @param listener to be set.
     */
    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
