package com.sonyericsson.album.common.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.sonyericsson.album.common.R;

/**
 * A {@link CheckBoxPreference} that displays a checkbox with custom layout in Preferences UI.
 * <p>
 * If an icon has a transparent background of width/height attributes of the icon position,
 * you can use method {@link #setScaleIconEnabled(boolean isScaleIconEnabled, int desiredIconSize)}
 * to set the desired icon size.
 * </p>
 */
public class CheckBoxCompatPreference extends CheckBoxPreference
        implements CompoundButton.OnCheckedChangeListener {

    private AppCompatCheckBox mCheckBox;
    /**
     * Holds the checked state beside CheckBoxPreference's. setChecked below stores the value,
     * calls through to the superclass, which persists it, and updates the box.
     */
    private boolean mChecked;
    private CompoundButton.OnCheckedChangeListener mListener;

    private boolean mIsScaleIconEnabled;
    private int mDesiredIconSize;

    public CheckBoxCompatPreference(Context context) {
        super(context);

        // The widget layout must contain an AppCompatCheckBox with id check_box_view, or the cast
        // in onCreateView fails.
        setWidgetLayoutResource(R.layout.check_box_compat);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        super.setChecked(checked);

        if (mCheckBox != null) {
            mCheckBox.setChecked(mChecked);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        mCheckBox = (AppCompatCheckBox) view.findViewById(R.id.check_box_view);
        // The view can be created after setChecked, so the new box is synced with the stored
        // state.
        mCheckBox.setChecked(mChecked);
        mCheckBox.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Applied on every bind because a row view can be rebound, so the size must be set again
        // each time.
        if (mIsScaleIconEnabled) {
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            if (imageView != null) {
                imageView.setMinimumHeight(mDesiredIconSize);
                imageView.setMaxHeight(mDesiredIconSize);
                imageView.setMinimumWidth(mDesiredIconSize);
                imageView.setMaxWidth(mDesiredIconSize);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Nothing happens unless a listener is set. The result of callChangeListener is ignored,
        // so an OnPreferenceChangeListener cannot veto the change.
        if (mListener != null) {
            callChangeListener(isChecked);
            mListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * Sets the listener for checked state changes.
     *
     * @param listener The listener that will be called when the checked state of this preference
     * has changed.
     */
    public void setOnCheckedChangedListener(
            CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * If the width/height of the icon is set statically and the icon has variant width/height
     * transparent background, we need to set the real icon size for it to be shown in
     * the desired width/height.
     *
     * @param isScaleIconEnabled Desired the icon to be scaled to {@code desiredIconSize}.
     * @param desiredIconSize The desired icon size.
     */
    public void setScaleIconEnabled(boolean isScaleIconEnabled, int desiredIconSize) {
        // The size is used directly as the icon's min and max width and height, in pixels. It
        // takes effect on the next bind.
        mIsScaleIconEnabled = isScaleIconEnabled;
        mDesiredIconSize = desiredIconSize;
    }
}
