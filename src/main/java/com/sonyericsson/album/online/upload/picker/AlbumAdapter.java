/*
 * Adapts a list of AlbumData for the album picker list view, showing each album's name as a row
 * and letting a text constraint narrow the rows. The full list stays in mList, while every
 * position-based method reads mFilteredList. That list starts as the same list and is replaced by
 * each filter result. The constructor preselects the album whose id matches a given id, and
 * getSelectedAlbumId exposes it. Filter results are announced through the java.util.Observer given
 * to setObserver rather than through DataSetObserver, so setObserver has to be called before the
 * filter first publishes.
 */
package com.sonyericsson.album.online.upload.picker;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.model.AlbumData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

/**
 * Creates the album list for the album picker.
 */
public class AlbumAdapter implements ListAdapter {

    private final List<AlbumData> mList;
    /**
     * Positions shown to the user index into this list, which after filtering is a new list
     * holding only the matching albums.
     */
    private List<AlbumData> mFilteredList;
    private final Context mContext;
    private Observer mObserver;
    private final TagFilter mFilter = new TagFilter();
    /**
     * Stays null unless the constructor found a matching id; nothing else in this class changes
     * it.
     */
    private AlbumData mSelectedItem;

    /**
     * Constructor
     *
     * @param context Activity Context
     * @param content will contain the content of the AlbumData.
     * @param defaultAlbumId is the pre selecting album, if nothing is selected it is set to null
     */
    public AlbumAdapter(Context context, List<AlbumData> content, String defaultAlbumId) {
        mContext = context;
        mList = content;
        mFilteredList = mList;
        // With a null content list there is nothing to search, so no album is preselected and the
        // count methods report zero.
        if (mList != null) {
            setSelectedItem(defaultAlbumId);
        }
    }

    private void setSelectedItem(String defaultAlbumId) {
        // Set selected item
        boolean isFound = false;
        // The match is case-insensitive and stops at the first hit, so a default id "ab12" selects
        // an album whose id is "AB12". A null or empty id leaves no selection.
        if (defaultAlbumId != null && defaultAlbumId.length() > 0) {
            for (Iterator<AlbumData> iterator = mList.iterator(); iterator.hasNext() && isFound
                    == false;) {
                AlbumData albumData = iterator.next();
                if (defaultAlbumId.equalsIgnoreCase(albumData.getId())) {
                    mSelectedItem = albumData;
                    isFound = true;
                }
            }
        }
    }

    /**
     * Returns the album at the given position in the filtered list.
     *
     * @param position is the current position in the list the user can currently see.
     */
    public AlbumData getAlbumData(int position) {
        AlbumData albumData = null;
        if (mFilteredList != null) {
            // The position is in filtered order, so after filtering position 0 is the first
            // matching album, not the first album overall.
            albumData = mFilteredList.get(position);
        }
        return albumData;
    }

    /**
     * Get the Album Id which is choosen for uploading images or videos
     *
     * @return The selected album id, or null if no album is selected
     */
    public String getSelectedAlbumId() {
        String id = null;

        if (mSelectedItem != null) {
            id = mSelectedItem.getId();
        }
        return id;
    }

    /**
     * Left empty because changes are reported through the Observer set with setObserver.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    public void setObserver(Observer obs) {
        mObserver = obs;
    }

    private void notifyObserver() {
        // Called from publishResults, so mObserver must have been set by then.
        mObserver.update(null, null);
    }

    @Override
    public int getCount() {

        int size = 0;
        if (mFilteredList != null) {
            size = mFilteredList.size();
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        boolean isEmpty = mFilteredList == null || mFilteredList.size() == 0;
        return isEmpty;
    }

    @Override
    public Object getItem(int position) {
        AlbumData albumData = null;
        if (mFilteredList != null) {
            albumData = mFilteredList.get(position);
        }
        return albumData;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, which shifts when the filter changes the list; this matches
        // hasStableIds returning false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView rowView = null;
        if (mFilteredList != null && position >= 0 && position < mFilteredList.size()) {

            // A new ListItemView is built on every call and convertView is not reused; positions
            // outside the filtered list return null.
            rowView = new ListItemView(this.mContext.getApplicationContext());
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.title);
            viewHolder.titleView.setText(mFilteredList.get(position).getName());
            rowView.setTag(viewHolder);
        }
        return rowView;
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    static class ViewHolder {
        protected TextView titleView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only positions inside the filtered list are enabled, which is why areAllItemsEnabled
        // reports false.
        if (mFilteredList != null && position >= 0 && position < mFilteredList.size()) {
            return true;
        } else {
            return false;
        }
    }

    private class TagFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread and scans the full list, not the current filtered
            // one, so widening the constraint brings albums back. Matching is a case-insensitive
            // substring test, so "trip" keeps "Summer Trip".
            ArrayList<AlbumData> filteredList = new ArrayList<AlbumData>();

            for (AlbumData album : mList) {
                if (album.getName().toLowerCase().contains(((String)constraint).toLowerCase())) {
                    filteredList.add(album);
                }
            }
            FilterResults result = new FilterResults();
            result.values = filteredList;
            result.count = filteredList.size();

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after filtering; the list reference is swapped first so the
            // observer sees the new rows when notified.
            mFilteredList = (List<AlbumData>)results.values;
            notifyObserver();
        }
    }

    public Filter getFilter() {
        return mFilter;
    }

}
