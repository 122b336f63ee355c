/*
 * Lists the debug popup actions and performs the clicked one; the only action writes true under
 * the prefs_cast_first_time key in the default shared preferences and shows a short toast. The
 * context, preferences and adapter are all obtained from the activity in onCreate, so list clicks
 * depend on onCreate having run.
 */
package com.sonyericsson.album.debug.popup;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.R;

/**
 * Fragment for debug popup window.
 */
public class PopupWindowFragment extends ListFragment {

    private PopupWindowAdapter mAdapter;
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAdapter = new PopupWindowAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PopupWindowAdapter.Action action = mAdapter.getItem(position);
        // Any action without a case here is ignored by the default branch.
        switch (action) {
            case CLEAR_CAST_POPUP_SHOWN_FLAG:
                String key = mContext.getString(R.string.prefs_cast_first_time);
                mSharedPreferences.edit().putBoolean(key, true).apply();
                Toast.makeText(mContext, "Clear cast popup shown flag.", Toast.LENGTH_SHORT).show();
                break;
            default:
                // do nothing
        }
    }

}
