/*
 * Shows a list of scenic debug settings backed by the default shared preferences and lets the user
 * change them. Tapping a row flips the matching boolean in the value helper, except the
 * suspend-time row, which opens a numeric input dialog and stores the parsed number when OK is
 * pressed. The fragment is also the seek bar listener handed to the adapter, and user drags on
 * that bar are saved as the FPS log period. Every change refreshes the adapter so the rows show
 * the stored values.
 */
package com.sonyericsson.album.debug.scenic;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Fragment for showing scenic debug values.
 */
public class ScenicFragment extends ListFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Builds the rows from the shared preferences, and gets this fragment as its seek bar
     * listener.
     */
    private ScenicAdapter mAdapter;

    /**
     * Reads and writes the debug values; it is built on the application context rather than the
     * activity.
     */
    private ScenicDebugValueHelper mValueHelper;

    /**
     * Receives the raw text from the number dialog once OK is pressed.
     */
    private interface EditDialogListener {
        public void onEdited(String value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAdapter = new ScenicAdapter(getActivity(), preferences, this);
        mValueHelper = new ScenicDebugValueHelper(getActivity().getApplicationContext());
        setListAdapter(mAdapter);
        // Warns that stored values are not applied while the process is running.
        Toast.makeText(getActivity(), "Please kill the process and restart the album when you want to apply the changes", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        final ScenicAdapter.Action action = mAdapter.getItem(position);
        switch (action) {
            case LOG_FPS_TO_LOGCAT:
                // Each toggle case reads the current value and writes its negation, so tapping the
                // same row twice restores it.
                mValueHelper.setLogFpsToLogcat(!mValueHelper.isLogFpsToLogcat());
                break;
            case LOG_FPS_TO_FILE:
                mValueHelper.setLogFpsToFile(!mValueHelper.isLogFpsToFile());
                break;
            case LOG_SCENE_GRAPH:
                mValueHelper.setLogSceneGraph(!mValueHelper.isLogSceneGraph());
                break;
            case LOG_SCENE_NODE_DETAIL:
                mValueHelper.setLogSceneNodeDetail(!mValueHelper.isLogSceneNodeDetail());
                break;
            case FRAME_UPDATE_SUSPEND:
                mValueHelper.setFrameUpdateSuspend(!mValueHelper.isFrameUpdateSuspend());
                break;
            case FRAME_UPDATE_SUSPEND_TIME:
                // The dialog is pre-filled with the current suspend time and titled with the row's
                // text.
                showNumberEditDialog(String.valueOf(mValueHelper.getFrameUpdateSuspendTime()), action.getText(), new EditDialogListener() {
                    @Override
                    public void onEdited(String value) {
                        // An empty field leaves the stored suspend time as it was.
                        if (TextUtils.isEmpty(value)) {
                            return;
                        }
                        try {
                            long interval = Long.parseLong(value);
                            mValueHelper.setFrameUpdateSuspendTime(interval);
                        } catch (NumberFormatException e) {
                            // Out of range input keeps the previous suspend time.
                        }
                    }
                });
                break;
            case FRAME_UPDATE_SUSPEND_SHOW_TOAST_LIFECYCLE:
                mValueHelper.setFrameUpdateSuspendShowToastLifecycle(!mValueHelper.isFrameUpdateSuspendShowToastLifecycle());
                break;
        }
        // Toggles need a refresh here. In the dialog case nothing has changed yet, so the OK
        // handler refreshes again. Actions without a case do nothing but still refresh.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is skipped, so only user drags store a period.
        if (!fromUser) {
            return;
        }
        mValueHelper.setLogFpsPeriod(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Shows an OK/Cancel dialog holding a number-only edit field. Cancel stores nothing and
     * doesn't call the listener.
     */
    private void showNumberEditDialog(String value, String text, final EditDialogListener listener) {
        final EditText editView = new EditText(getActivity());
        editView.setInputType(InputType.TYPE_CLASS_NUMBER);
        editView.setText(value);
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info).setTitle(text)
                .setView(editView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    String value = editView.getText().toString();
                    listener.onEdited(value);
                }
                // Refreshes even when no listener is given, so the rows always match the stored
                // values after OK.
                mAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

}
