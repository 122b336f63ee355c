/*
 * Shows every entry in the default shared preferences and lets the user delete one after
 * confirming in a dialog. It registers itself as a change listener in onCreate and unregisters in
 * onDestroy. Each change, including a deletion made from the dialog, closes any open dialog and
 * reloads the whole map into the adapter.
 */
package com.sonyericsson.album.debug.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

/**
 * Fragment to view/debug all available preferences.
 */
public class DebugPrefsFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private DebugPrefsAdapter mAdapter;
    private SharedPreferences mPrefs;
    /**
     * Holds only the most recently shown dialog, which is the one closeDialog dismisses.
     */
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        mAdapter = new DebugPrefsAdapter(activity);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        mAdapter.setPrefs(mPrefs.getAll());
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        closeDialog();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DebugPrefsAdapter.Pref item = mAdapter.getItem(position);
        final String prefsKey = item.getKey();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // apply() updates the in-memory preferences at once and triggers
                    // onSharedPreferenceChanged, which rebuilds the list; the No button only lets
                    // the dialog close.
                    mPrefs.edit().remove(prefsKey).apply();
                }
            }
        };
        mDialog = new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to remove: " + prefsKey + "?")
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .show();
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Dismisses an open confirmation, since the list under it is about to be rebuilt.
        closeDialog();
        mPrefs = sharedPreferences;
        mAdapter.setPrefs(mPrefs.getAll());
        // setPrefs does not notify by itself, so this call is what redraws the list.
        mAdapter.notifyDataSetChanged();
    }

    private void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
