package com.sonyericsson.album.debug.dependencies;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.album.common.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.dependency.DependencyNegationSet;

/**
 * Fragment listing all dependencies with their availability. A click negates the result of the
 * dependency (or undoes the negation), so features can be tried without it.
 */
public class DependenciesFragment extends ListFragment {

    private DependenciesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new DependenciesAdapter(getActivity());
        // Logs the cached state of every listed dependency.
        DependencyManager.dump(mAdapter.getDependencies());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Dependency dependency = mAdapter.getItem(position);
        DependencyNegationSet.toggle(dependency);
        mAdapter.notifyDataSetChanged();
    }
}
