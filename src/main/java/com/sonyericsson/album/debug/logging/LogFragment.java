/*
 * Lists the logging categories through a LogAdapter and flips a category's state when its row is
 * tapped.
 */
package com.sonyericsson.album.debug.logging;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.album.util.Utils;

/**
 * Fragment listing logging categories.
 */
public class LogFragment extends ListFragment {

    private LogAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new LogAdapter(Utils.getApplicationContextWithActivityTheme(getActivity()));
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Toggle first and then notify, so the list rebinds its rows and getView reads the state
        // again.
        mAdapter.tooglePosition(position);
        mAdapter.notifyDataSetChanged();
    }

}
