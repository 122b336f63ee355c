/*
 * Feeds a list view with collection names and filters them by a case-insensitive substring of the
 * name. mList holds the full content and mFilteredList holds the entries shown. Every count, item
 * and view lookup reads mFilteredList, which starts as the full list and is replaced each time a
 * filter pass publishes. Changes reach the owner through one java.util.Observer given to
 * setObserver, not through DataSetObserver registration. The selected entry is fixed once, at
 * construction, from a collection id.
 */
package com.sonyericsson.album.online.playmemories.collections;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.picker.ListItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class CollectionAdapter implements ListAdapter {

    static class ViewHolder {
        protected TextView titleView;
    }

    private final TagFilter mFilter = new TagFilter();

    private final Context mContext;

    private final List<CollectionData> mList;

    /**
     * Same list as mList until the first filter result arrives; it is null when the adapter was
     * built with null content.
     */
    private List<CollectionData> mFilteredList;

    /**
     * First entry whose id matches the constructor's collection id ignoring case; stays null when
     * none matches.
     */
    private CollectionData mSelectedItem;

    private Observer mObserver;

    private class TagFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<CollectionData> filteredList = new ArrayList<CollectionData>();
            for (CollectionData tag : mList) {
                if (tag.getName().toLowerCase().contains(((String)constraint).toLowerCase())) {
                    filteredList.add(tag);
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
            // Swaps in the new list whole and then notifies, so the owner sees the filtered count
            // on its next read.
            List<CollectionData> newList = (List<CollectionData>)results.values;
            mFilteredList = newList;
            notifyObserver();
        }

    };

    public CollectionAdapter(Context context, List<CollectionData> content,
            String collectionId) {
        mContext = context;
        mList = content;
        mFilteredList = mList;
        if (content != null) {
            setSelectedItem(collectionId);
        }
    }

    /**
     * A null or empty id leaves no selection; the first case-insensitive match wins and the loop
     * stops there.
     */
    private void setSelectedItem(String collectionId) {
        if (collectionId != null && collectionId.length() > 0) {
            for (CollectionData item : mList) {
                if (collectionId.equalsIgnoreCase(item.getId())) {
                    mSelectedItem = item;
                    return;
                }
            }
        }
    }

    public CollectionData getCollectionData(int position) {
        return (mFilteredList != null) ? mFilteredList.get(position) : null;
    }

    public String getSelectedCollectionId() {
        return (mSelectedItem != null) ? mSelectedItem.getId() : null;
    }

    /**
     * Registered observers are not kept, so change notices go only to the Observer given to
     * setObserver.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    public void setObserver(Observer observer) {
        mObserver = observer;
    }

    private void notifyObserver() {
        mObserver.update(null, null);
    }

    @Override
    public int getCount() {
        return (mFilteredList != null) ? mFilteredList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mFilteredList != null) ? mFilteredList.get(position) : null;
    }

    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (mFilteredList != null && position >= 0 && position < mFilteredList.size()) {
            ListItemView listItemView = new ListItemView(mContext);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)listItemView.findViewById(R.id.title);
            CollectionData collection = mFilteredList.get(position);
            viewHolder.titleView.setText(collection.getName());
            listItemView.setTag(viewHolder);
            view = listItemView;
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return (mFilteredList == null) || (mFilteredList.size() == 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mFilteredList != null && position >= 0 && position < mFilteredList.size();
    }

}
