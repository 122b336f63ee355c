package com.sonyericsson.album.debug.dependencies;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.dependency.DependencyNegationSet;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.video.dependency.VideoPlayerDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the adapter returning the views and function for the custom list view that display all needed dependencies
 * and their values.
 */
class DependenciesAdapter extends BaseAdapter {
    private final Context mContext;

    private final List<Dependency> mDependencies;

    /**
     * This creates the DebugDetails adapter that display all the values and information stored
     * or retrieved from all the dependencies used in the application.
     * @param context a context
     */
    /* package */DependenciesAdapter(Context context) {
        mContext = context;
        mDependencies = new ArrayList<Dependency>();
        // Rows follow this order: album, then common, then video player dependencies, each in enum
        // declaration order. Positions and item ids depend on it.
        mDependencies.addAll(Arrays.asList(AlbumDependency.values()));
        mDependencies.addAll(Arrays.asList(CommonDependency.values()));
        mDependencies.addAll(Arrays.asList(VideoPlayerDependency.values()));
    }

    @Override
    public int getCount() {
        return mDependencies.size();
    }

    @Override
    public Dependency getItem(int position) {
        return mDependencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Dependency dependency = getItem(position);

        final View view;
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching gives the row the parent's layout
            // params; the list attaches it itself.
            view = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        } else {
            view = convertView;
        }

        final CheckedTextView checkedTextView = (CheckedTextView)view.findViewById(R.id
                .list_item_row_title);
        checkedTextView.setText(dependency.toString());
        // Availability is checked again on every bind, so the row shows the current state after a
        // refresh.
        checkedTextView.setChecked(DependencyManager.isAvailable(mContext, dependency));
        // Dependencies in the negation set are shown in red.
        if (DependencyNegationSet.contains(dependency)) {
            checkedTextView.setTextColor(Color.RED);
        } else {
            // Setting black explicitly stops a recycled row from keeping the red color.
            checkedTextView.setTextColor(Color.BLACK);
        }
        return view;
    }

    /**
     * Get the dependencies shown in this adapter.
     * @return a set containing all dependencies
     */
    public Set<Dependency> getDependencies() {
        // Callers get a separate set, so changing it leaves the adapter's list unchanged.
        // Duplicate entries collapse into one.
        return new HashSet<Dependency>(mDependencies);
    }
}
