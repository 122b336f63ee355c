/*
 * Drives the scenic debug settings list, with one row per Action constant in declaration order,
 * each drawn by the view kind its Action names. Every getView call reads the current stored value
 * through a fresh ScenicDebugValueHelper, so the rows reflect the preferences whenever the list
 * redraws. Checkbox rows and the suspend time row only display values. The fps period slider
 * forwards its events to the listener passed in, with the progress shifted into the 1 to 5 range.
 */
package com.sonyericsson.album.debug.scenic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the scenic debug settings list.
 */
public class ScenicAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    private final List<Action> mList;
    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * Receives the period slider's events; onProgressChanged gets the 1-based period, not the raw
     * seek bar progress.
     */
    private final SeekBar.OnSeekBarChangeListener mPeriodListener;
    /**
     * Bounds of the fps period shown under the slider; the seek bar itself runs from 0 to
     * MAX_FREQUENCY - MIN_FREQUENCY.
     */
    private static final int MIN_FREQUENCY = 1;
    private static final int MAX_FREQUENCY = 5;

    private enum ViewType {
        CHECKED_TEXT_VIEW(0),
        SLIDER(1),
        EDIT_LONG_VIEW(2);

        /**
         * Returned by getItemViewType, so the values must stay distinct and within 0 to
         * getViewTypeCount() - 1, here 0 to 2; a list only hands back a convertView of the same
         * type.
         */
        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }

    /**
     * Declaration order sets the row order, and getView needs a case for each constant or it
     * throws.
     */
    protected enum Action {
        LOG_FPS_TO_FILE("Log fps to file.", ViewType.CHECKED_TEXT_VIEW),
        LOG_FPS_TO_LOGCAT("Log fps to logcat.", ViewType.CHECKED_TEXT_VIEW),
        LOG_FPS_PERIOD("Log fps period (seconds per print):", ViewType.SLIDER),
        LOG_SCENE_GRAPH("Log scene graph.", ViewType.CHECKED_TEXT_VIEW),
        LOG_SCENE_NODE_DETAIL("Log scene node detail.", ViewType.CHECKED_TEXT_VIEW),
        FRAME_UPDATE_SUSPEND("Frame update suspend.", ViewType.CHECKED_TEXT_VIEW),
        FRAME_UPDATE_SUSPEND_TIME("Frame update suspend time. (ms)", ViewType.EDIT_LONG_VIEW),
        FRAME_UPDATE_SUSPEND_SHOW_TOAST_LIFECYCLE("Show toast for lifecycle of frame update suspend.",
                ViewType.CHECKED_TEXT_VIEW),;

        private final String mText;
        private final ViewType mViewType;

        /**
         * @param text     - Text to appear at each action
         * @param viewType - View type of the option (based on which view is inflated)
         */
        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }

        String getText() {
            return mText;
        }

        ViewType getViewType() {
            return mViewType;
        }


    }

    /**
     * Creates new instance of {@link ScenicAdapter}.
     *
     * @param context  Context that is used
     * @param prefs    Default SharedPreferences to use
     * @param listener Listener for the period slider
     */
    public ScenicAdapter(Context context, SharedPreferences prefs,
            SeekBar.OnSeekBarChangeListener listener) {
        mPeriodListener = listener;
        mContext = context;
        mList = new ArrayList<>();
        // Adds constants in declaration order, so position n holds the Action with ordinal n.
        for (Action action : Action.values()) {
            mList.add(action);
        }

        mPrefs = prefs;
        // Cached inflater used by createTextView; the other row builders look up the service again
        // each time.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Action getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).mViewType.mType;
    }

    @Override
    public int getViewTypeCount() {
        // Three types, one per ViewType constant, so each row kind recycles only views of its own
        // layout.
        return ViewType.values().length;
    }

    @SuppressLint("CutPasteId")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Action action = mList.get(position);

        // Created on each call so each row shows the value stored at draw time rather than a
        // cached one.
        ScenicDebugValueHelper scenicDebugValueHelper = new ScenicDebugValueHelper(mContext);

        View view;
        switch (action) {
            case LOG_FPS_TO_LOGCAT:
                view = createCheckedTextView(convertView, parent,
                        action.getText(), scenicDebugValueHelper.isLogFpsToLogcat());
                break;
            case LOG_FPS_TO_FILE:
                view = createCheckedTextView(convertView, parent,
                        action.getText(), scenicDebugValueHelper.isLogFpsToFile());
                break;
            case LOG_FPS_PERIOD:
                // isLogFpsPeriod returns the stored period, or 1 when nothing is stored, and that
                // value seeds the slider.
                view = createSliderView(convertView, parent,
                        action.getText(), scenicDebugValueHelper.isLogFpsPeriod());
                break;
            case LOG_SCENE_GRAPH:
                view = createCheckedTextView(convertView, parent,
                        action.getText(), scenicDebugValueHelper.isLogSceneGraph());
                break;
            case LOG_SCENE_NODE_DETAIL:
                view = createCheckedTextView(convertView, parent,
                        action.getText(), scenicDebugValueHelper.isLogSceneNodeDetail());
                break;
            case FRAME_UPDATE_SUSPEND:
                view = createCheckedTextView(convertView, parent,
                        action.getText(), scenicDebugValueHelper.isFrameUpdateSuspend());
                break;
            case FRAME_UPDATE_SUSPEND_TIME:
                view = createTextView(convertView, parent, action.getText(),
                        scenicDebugValueHelper.getFrameUpdateSuspendTime());
                break;
            case FRAME_UPDATE_SUSPEND_SHOW_TOAST_LIFECYCLE:
                view = createCheckedTextView(convertView, parent, action.getText(),
                        scenicDebugValueHelper.isFrameUpdateSuspendShowToastLifecycle());
                break;
            // Only reachable if an Action constant is added without a matching case.
            default:
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return view;
    }

    private View createCheckedTextView(View convertView, ViewGroup parent, String text,
            boolean isChecked) {
        View row = convertView;
        // A non-null convertView can be used as a details row because getItemViewType keeps
        // checkbox rows apart from the slider and text rows.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_debug_details_row,
                    parent,
                    false);
        }
        CheckedTextView checkedTextView = (CheckedTextView) row.findViewById(R.id.list_item_row_title);
        checkedTextView.setText(text);
        checkedTextView.setChecked(isChecked);
        return checkedTextView;
    }

    /**
     * Fills the slider row: the end labels show 1 and 5, and the value label and seek bar start
     * from initialValue. Example: a stored period of 3 sets progress 2 of max 4, and the label
     * reads 3.
     */
    private View createSliderView(View convertView, ViewGroup parent, String text, int initialValue) {
        View sliderViewContainer = convertView;
        if (sliderViewContainer == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sliderViewContainer = inflater.inflate(
                    R.layout.list_item_debug_slider_row,
                    parent,
                    false);
        }
        TextView maxText = (TextView) sliderViewContainer.findViewById(R.id.list_item_debug_slider_value_max);
        maxText.setText(Integer.toString(MAX_FREQUENCY));
        TextView minText = (TextView) sliderViewContainer.findViewById(R.id.list_item_debug_slider_value_min);
        minText.setText(Integer.toString(MIN_FREQUENCY));
        final TextView valueText = (TextView) sliderViewContainer.findViewById(R.id.list_item_debug_slider_value);
        valueText.setText(Integer.toString(initialValue));
        SeekBar seekBar = (SeekBar) sliderViewContainer.findViewById(R.id.debug_fps_frequency_seek_bar);
        // The listener is attached before setMax and setProgress, so when setProgress changes the
        // value it already fires onProgressChanged with fromUser false, updating the label and
        // forwarding to mPeriodListener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPeriodListener.onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mPeriodListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the 0-based progress to the period, e.g. progress 0 becomes 1 and
                // progress 4 becomes 5, matching MIN_FREQUENCY to MAX_FREQUENCY.
                int newProgress = progress + 1;
                valueText.setText(Integer.toString(newProgress));

                mPeriodListener.onProgressChanged(seekBar, newProgress, fromUser);
            }
        });
        seekBar.setMax(MAX_FREQUENCY - MIN_FREQUENCY);
        // The -1 undoes the shift applied in onProgressChanged; SeekBar keeps progress within 0 to
        // max, so a stored value outside 1 to 5 is pulled into that range.
        seekBar.setProgress(initialValue - 1);

        TextView sliderTitleText = (TextView) sliderViewContainer.findViewById(R.id.list_item_debug_slider_title);
        sliderTitleText.setText(text);

        return sliderViewContainer;
    }

    /**
     * Renders the suspend time as two lines, title then number, e.g. "Frame update suspend time.
     * (ms)" above "100" when the stored default applies.
     */
    private View createTextView(View convertView, ViewGroup parent, String text, long value) {
        View editView = convertView;
        if (editView == null) {
            editView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        final TextView menuItemText = (TextView) editView.findViewById(android.R.id.text1);
        // Single-line mode is turned off so the newline in the text below breaks the row into two
        // lines.
        menuItemText.setSingleLine(false);
        menuItemText.setText(text + "\n" + String.valueOf(value));

        return editView;
    }
}
