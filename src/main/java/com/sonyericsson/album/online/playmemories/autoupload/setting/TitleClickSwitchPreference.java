package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.content.Context;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.sonyericsson.album.R;

/**
 * A {@link TwoStatePreference} with a switch which overrides default behavior.<br>
 * Follows requirements:
 * 1. The title can be clicked.
 */
public class TitleClickSwitchPreference extends TwoStatePreference implements CompoundButton.OnCheckedChangeListener {

    /**
     * This is the state isChecked() reports. setChecked keeps it, the superclass state and the
     * bound switch in step.
     */
    private boolean mChecked;
    private Switch mSwitch;

    /**
     * Constructor of this class.
     * @param context passed to super.
     * @param attrs passed to super.
     * @param defStyle passed to super.
     */
    public TitleClickSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSwitch(context);
    }

    /**
     * Constructor of this class.
     * @param context passed to super.
     * @param attrs passed to super.
     */
    public TitleClickSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwitch(context);
    }

    /**
     * Constructor of this class.
     * @param context passed to super.
     */
    public TitleClickSwitchPreference(Context context) {
        super(context);
        initSwitch(context);
    }

    /**
     * The layout must contain R.id.switchWidget as a Switch and R.id.all_sync_settings, or
     * onBindView fails when it uses them.
     */
    private void initSwitch(Context context) {
        setLayoutResource(R.layout.prefs_all_sync);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        mChecked = checked;
        // The switch exists only after the first onBindView, so before binding only the stored
        // state changes.
        if (mSwitch != null) {
            mSwitch.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // initialize the switch button
        mSwitch = (Switch) view.findViewById(R.id.switchWidget);
        // The state is restored before the listener is attached, so binding never fires
        // onCheckedChanged or the change listener.
        mSwitch.setChecked(mChecked);
        mSwitch.setOnCheckedChangeListener(this);

        // Override the default click behavior
        View title = view.findViewById(R.id.all_sync_settings);
        // A title click goes only to the preference click listener and does not toggle the switch,
        // because onClick() does nothing.
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Call the onPreferenceClickListener in the activity.
                Preference.OnPreferenceClickListener clickListener = getOnPreferenceClickListener();
                if (clickListener != null) {
                    clickListener.onPreferenceClick(TitleClickSwitchPreference.this);
                }
            }
        });
    }

    /**
     * mChecked is not updated here, and the result of callChangeListener is ignored. The change
     * handler must call setChecked for isChecked() to follow the switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Notify the change listener of the new checked state.
        callChangeListener(isChecked);
        // keep focus on the switch
        mSwitch.requestFocus();
    }

    /**
     * Tapping the row outside the title and switch therefore changes nothing.
     */
    @Override
    protected void onClick() {
        // Override the default behavior - do nothing.
    }
}
