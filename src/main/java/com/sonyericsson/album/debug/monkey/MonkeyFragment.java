/*
 * Shows the monkey settings under a text header and toggles one setting per tap. The adapter is
 * built in onViewCreated, where getListView is available for adding the header.
 */
package com.sonyericsson.album.debug.monkey;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.util.Utils;

/**
 * Fragment for Monkey tests.
 */
public class MonkeyFragment extends ListFragment {

    private MonkeyAdapter mAdapter = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context ctx = Utils.getApplicationContextWithActivityTheme(getActivity());
        TextView title = new TextView(ctx);
        title.setText("Check actions you what to disable :");
        // Adding the header shifts every list position by one relative to the adapter.
        getListView().addHeaderView(title);
        mAdapter = new MonkeyAdapter(ctx, MonkeyUtils.getMap());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position < 1) {
            // The header view was clicked
            return;
        }
        // Example: tapping list position 2 toggles adapter item 1, which is DELETE.
        mAdapter.tooglePosition(position - 1); // We add a header view so remove 1
        mAdapter.notifyDataSetChanged();
    }
}
