/*
 * Lists the debug actions from RecoveryDebugAdapter and, when the recovery row is tapped, starts
 * the recovery screen through IntentHelper; the adapter is built in onCreate from the hosting
 * activity, so it is in place before any click arrives.
 */
package com.sonyericsson.album.debug.recovery;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.IntentHelper;

/**
 * List fragment for the Find and fix problems debug activity.
 */
public class RecoveryDebugFragment extends ListFragment {
    private static final String TAG = RecoveryDebugFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new RecoveryDebugAdapter(getActivity()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RecoveryDebugAdapter.Action action = (RecoveryDebugAdapter.Action) getListAdapter().getItem(position);
        // A null entry is logged and ignored, while a constant with no case below throws.
        if (action == null) {
            Logger.d(TAG, "action is null.");
            return;
        }
        switch (action) {
            case RECOVERY_DEBUG:
                IntentHelper.startRecoveryActivity(getActivity());
                break;
            default:
                throw new IllegalArgumentException("Did not recognize the clicked item");
        }
    }
}
