/*
 * Lists rows from a GtmAdapter. A tap on any row asks AlbumGtm to refresh its container and then
 * shows a short toast.
 */
package com.sonyericsson.album.debug.gtm;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.tracker.AlbumGtm;

/**
 * Fragment listing GTM Containers.
 */
public class GtmFragment extends ListFragment {

    private GtmAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new GtmAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The tapped position and id are not used, so every row triggers the same refresh.
        super.onListItemClick(listView, view, position, id);
        Activity activity = getActivity();
        AlbumGtm.refreshContainer();
        Toast.makeText(activity, "Gtm Container refreshed", Toast.LENGTH_SHORT).show();
    }
}
