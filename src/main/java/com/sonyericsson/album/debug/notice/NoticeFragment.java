/*
 * Shows the notice debug list and turns clicks into preference changes: the checkbox row flips its
 * stored boolean, the reset row restores the notice values through NoticeDebugValueHelper, and the
 * value rows open an edit dialog. Writes go to the default shared preferences under each action's
 * text key, and each path ends with notifyDataSetChanged, either directly or from the dialog's
 * dismiss listener, so NoticeAdapter re-reads and redraws the rows. apply() updates the in-memory
 * preferences at once, which is why a refresh right after it already sees the new values.
 */
package com.sonyericsson.album.debug.notice;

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

/**
 * The view for the notice functionality debug view.
 */
public class NoticeFragment extends ListFragment {

    private NoticeAdapter mAdapter;
    private SharedPreferences mSharedPreferences;
    private NoticeDebugValueHelper mNoticeDebugValueHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper and the fragment share the same default preferences file, so values reset by
        // the helper are the ones the adapter shows.
        mNoticeDebugValueHelper = new NoticeDebugValueHelper(getActivity());
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mAdapter = new NoticeAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    /**
     * Handle callbacks when a item in the notice debug view is clicked.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        NoticeAdapter.Action action = mAdapter.getItem(position);
        switch (action) {
            case ENABLE_NOTICE_DEBUG:
                // Reads and inverts in one step; with no stored value the first click stores true.
                boolean isEnabled = mSharedPreferences.getBoolean(action.mText, false);
                mSharedPreferences.edit().putBoolean(action.mText, !isEnabled).apply();
                mAdapter.notifyDataSetChanged();
                break;

            case RESET_NOTICE_DEBUG:
                // Reset also writes the app update notice keys, which no row of this list
                // displays.
                mNoticeDebugValueHelper.reset();
                mAdapter.notifyDataSetChanged();
                break;

            default:
                NoticeAdapter.ViewType viewType = action.mViewType;

                // Only editable types open a dialog, so an action with a TEXT_VIEW or
                // CHECKED_TEXT_VIEW type and no case of its own does nothing on click.
                if (NoticeAdapter.ViewType.EDIT_STRING_VIEW.equals(viewType)
                        || NoticeAdapter.ViewType.EDIT_LONG_VIEW.equals(viewType)
                        || NoticeAdapter.ViewType.EDIT_INT_VIEW.equals(viewType)) {
                    showEditDialog(action, viewType);
                }

                break;
        }
    }

    private void showEditDialog(final NoticeAdapter.Action action, final NoticeAdapter.ViewType viewType) {
        final EditText editView = new EditText(getActivity());
        if (NoticeAdapter.ViewType.EDIT_LONG_VIEW.equals(viewType)
                || NoticeAdapter.ViewType.EDIT_INT_VIEW.equals(viewType)) {
            // Numeric keyboard for long and int fields; the parsing below still rejects values
            // that do not fit the type.
            editView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        DialogInterface.OnClickListener onClickOK = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty input keeps the previous value rather than storing an empty string or
                // failing to parse.
                if (TextUtils.isEmpty(editView.getText())) {
                    return;
                }

                // The put method must match the type the adapter later reads with, e.g.
                // GENERIC_INFO_VERSION is stored with putLong because the adapter reads it with
                // getLong.
                if (NoticeAdapter.ViewType.EDIT_STRING_VIEW.equals(viewType)) {
                    mSharedPreferences.edit().putString(action.mText,
                            editView.getText().toString()).apply();
                } else if (NoticeAdapter.ViewType.EDIT_LONG_VIEW.equals(viewType)) {
                    try {
                        long value = Long.parseLong(editView.getText().toString());
                        mSharedPreferences.edit().putLong(action.mText, value).apply();
                    } catch (NumberFormatException e) {
                        // Out of range input leaves the stored value untouched.
                    }
                } else if (NoticeAdapter.ViewType.EDIT_INT_VIEW.equals(viewType)) {
                    try {
                        int value = Integer.parseInt(editView.getText().toString());
                        mSharedPreferences.edit().putInt(action.mText, value).apply();
                    } catch (NumberFormatException e) {
                        // Out of range input leaves the stored value untouched.
                    }
                }
            }
        };

        DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // canceled, do nothing
            }
        };

        DialogInterface.OnDismissListener onDismissListener
                = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after OK or Cancel alike, so the list is refreshed even when nothing was
                // written; the OK handler's apply() has already run by then.
                mAdapter.notifyDataSetChanged();
            }
        };

            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(action.mText)
                    .setView(editView)
                    .setPositiveButton("OK", onClickOK)
                    .setNegativeButton("Cancel", onClickCancel)
                    .setOnDismissListener(onDismissListener)
                    .show();
    }
}
