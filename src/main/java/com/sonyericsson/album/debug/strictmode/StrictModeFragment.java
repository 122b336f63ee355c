/*
 * Debug list where tapping a row applies that Penalty through StrictMode.setPenalty. The fragment
 * listens on the default shared preferences from onCreate until onDestroy and redraws the list on
 * each change. The checkmarks are therefore refreshed by preference changes, not by the tap
 * itself.
 */
package com.sonyericsson.album.debug.strictmode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.util.StrictMode;
import com.sonyericsson.album.util.StrictMode.Penalty;

public class StrictModeFragment extends ListFragment implements OnSharedPreferenceChangeListener {

    private StrictModeAdapter mAdapter;
    private AlertDialog mDialog;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        mAdapter = new StrictModeAdapter(activity);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate; without it the listener
        // would stay registered after the fragment is destroyed.
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        closeDialog();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Penalty penalty = mAdapter.getItem(position);
        Activity activity = getActivity();
        // The warning toast for DEATH is shown before the penalty is set, and any other penalty is
        // applied without a message.
        if (penalty == Penalty.DEATH) {
            Toast.makeText(activity,
                    "You have choosen wisely. Please note that if you get a strict mode " +
                    "warning while the app is being destroyed, you might not " +
                    "get a crash (but the process will be killed)",
                    Toast.LENGTH_LONG)
                    .show();
        }
        StrictMode.setPenalty(activity, penalty);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        closeDialog();
        mPrefs = sharedPreferences;
        mAdapter.notifyDataSetChanged();
    }

    private void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
