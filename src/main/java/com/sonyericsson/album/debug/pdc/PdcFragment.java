/*
 * Hosts the debug list backed by PdcAdapter and writes the user's changes to the default shared
 * preferences. A tap on the boolean row flips its stored flag and redraws at once. A tap on a
 * position row opens a dialog whose OK button parses the typed text as a float and stores it under
 * the row's key. Any dismissal of that dialog triggers a redraw, so the row shows what was saved.
 */
package com.sonyericsson.album.debug.pdc;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sonyericsson.album.debug.pdc.PdcAdapter.Action;
import com.sonyericsson.album.debug.pdc.PdcAdapter.ViewType;

public class PdcFragment extends ListFragment {
    private PdcAdapter mAdapter;

    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reads the same default preferences this fragment writes, which is how edits
        // become visible after notifyDataSetChanged.
        mAdapter = new PdcAdapter(getActivity());
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Action action = mAdapter.getItem(position);
        switch (mAdapter.getItem(position)) {
            case FORCE_PREDICTIVE_CAPTURE_NODE:
                boolean value = mSharedPreferences.getBoolean(action.mText, false);
                // apply updates the in-memory preferences at once and saves to disk later, so the
                // redraw on the next line already reads the flipped value.
                mSharedPreferences.edit().putBoolean(action.mText, !value).apply();
                mAdapter.notifyDataSetChanged();
                break;
            case REMARK_POSITION_X:
            case REMARK_POSITION_Y:
                showEditDialog(action, "Valid value is [-1.0 ~ 1.0]");
                break;
            default:
                throw new IllegalArgumentException("Did not recognize the clicked item");
        }
    }

    private void showEditDialog(final Action action, String description) {
        final ViewType viewType = action.mViewType;
        final EditText editView = new EditText(getActivity());
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input leaves the stored value as it was.
                if (!TextUtils.isEmpty(editView.getText())) {
                    if (ViewType.EDIT_FLOAT_VIEW.equals(viewType)) {
                        try {
                            // For example "0.5" stores 0.5f, while "abc" throws and the catch
                            // below ignores it.
                            float value = Float.parseFloat(editView.getText().toString());
                            mSharedPreferences.edit().putFloat(action.mText, value).apply();
                        } catch (NumberFormatException e) {
                            // Input that is not a number leaves the stored value untouched.
                        }
                    }
                }
            }
        };
        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };
        // Runs after the OK listener and also on Cancel or back, so the row redraws with whatever
        // value is stored.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mAdapter.notifyDataSetChanged();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(action.mText)
                .setView(editView)
                .setPositiveButton("OK", positiveButtonListener)
                .setNegativeButton("Cancel", negativeButtonListener)
                .setOnDismissListener(dismissListener);
        if (!TextUtils.isEmpty(description)) {
            builder.setMessage(description);
        }
        builder.show();
    }
}
