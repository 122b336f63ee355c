package com.sonyericsson.album.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the drawer items.
 * It handles the different views of a header and a collection item. Implements asynchronous image
 * load of the item images. Bitmaps are cached in {@link #sIconMap}.
 *
 * @see android.widget.BaseAdapter
 */
public class DrawerAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Cache for icon Bitmaps.
     */
    static final Map<String, Bitmap> sIconMap = new HashMap<>();

    /**
     * How many view types do we have?
     * (Base implementation for the count of view types in the adapter.)
     */
    private static final int VIEW_TYPES_LENGTH = DrawerViewType.values().length;

    /**
     * List of drawer items.
     */
    private DrawerItem[] mItems;

    /**
     * Used to inflate the representations of the collection items.
     */
    private final LayoutInflater mLayoutInflater;

    private OnMenuButtonClickListener mOnMenuButtonClickListener;

    /**
     * The containing activity (used by Context into decode task).
     */
    private final WeakReference<Activity> mWeakActivity;

    /**
     * Instantiating the adapter.
     *
     * @param inflater Can inflate the different desirable views
     *                 (header, separators, collection item, etc.)
     * @param activity A valid activity. For the {@link ImageResourceDecodeTask} we need a valid
     *                 context. To avoid the leak, we wrap to a weak one. If the weak become
     *                 collected, we throw an exception in {@link #getView(int, View, ViewGroup)}.
     */
    public DrawerAdapter(LayoutInflater inflater, Activity activity) {
        mLayoutInflater = inflater;
        mWeakActivity = new WeakReference<>(activity);
        mItems = new DrawerItem[0];
    }

    public void setOnMenuButtonClickListener(OnMenuButtonClickListener onMenuButtonClickListener) {
        mOnMenuButtonClickListener = onMenuButtonClickListener;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DrawerItem getItem(int position) {
        return mItems[position];
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_LENGTH;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems[position].getViewType().getId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        DrawerViewType viewType = mItems[position].getViewType();
        return !(viewType == DrawerViewType.SEPARATOR_HEADER
                || viewType == DrawerViewType.SEPARATOR_LIST);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItem item = mItems[position];
        ViewHolder holder;
        View view = convertView;
        Activity activity = mWeakActivity.get();
        if (activity == null) {
            throw new IllegalStateException("Already the activity is destroyed");
        }

        // General way to handle creation of the right view by view type.
        switch (item.getViewType()) {
            case SEPARATOR_HEADER:
                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.drawer_separator_for_header, parent,
                            false);
                }
                break;
            case SEPARATOR_LIST:
                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.drawer_separator_for_list, parent,
                            false);
                }
                break;
            case HEADER:
                holder = view == null ? null : (ViewHolder) view.getTag();
                if (view == null) {
                    holder = new ViewHolder();
                    view = mLayoutInflater.inflate(R.layout.drawer_list_header_item, parent, false);
                    view.setPadding(0, BarUtils.getStatusBarHeight(activity), 0, 0);
                    holder.text = (TextView) view.findViewById(R.id.itemText);
                    holder.subText = (TextView) view.findViewById(R.id.itemSubText);
                    holder.icon = (ImageView) view.findViewById(R.id.itemIcon);
                    view.setTag(holder);
                }
                prepareHolder(activity.getApplicationContext(), holder, item, true);
                break;
            case ONE_ROW:
                holder = (ViewHolder) (view == null ? null : view.getTag());
                if (view == null) {
                    holder = new ViewHolder();
                    view = mLayoutInflater.inflate(R.layout.drawer_list_item, parent, false);
                    holder.text = (TextView) view.findViewById(R.id.itemText);
                    holder.icon = (ImageView) view.findViewById(R.id.itemIcon);
                    holder.subIcon = (ImageView) view.findViewById(R.id.itemSubIcon);
                    holder.menuButton = (ImageButton) view.findViewById(
                            R.id.context_menu_button);
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnMenuButtonClickListener != null) {
                                int position = (int) ((View) v.getParent())
                                        .getTag(R.id.view_tag_drawer_adapter_position);
                                mOnMenuButtonClickListener.onMenuButtonClick(v, mItems[position]);
                            }
                        }
                    });
                    view.setTag(holder);
                }
                prepareHolder(activity.getApplicationContext(), holder, item, false);
                break;
            case TWO_ROW:
                holder = (ViewHolder) (view == null ? null : view.getTag());
                if (view == null) {
                    holder = new ViewHolder();
                    view = mLayoutInflater.inflate(R.layout.drawer_list_two_row_item, parent, false);
                    holder.text = (TextView) view.findViewById(R.id.itemText);
                    holder.subText = (TextView) view.findViewById(R.id.itemSubText);
                    holder.icon = (ImageView) view.findViewById(R.id.itemIcon);
                    holder.subIcon = (ImageView) view.findViewById(R.id.itemSubIcon);
                    holder.menuButton = (ImageButton) view.findViewById(
                            R.id.context_menu_button);
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnMenuButtonClickListener != null) {
                                int position = (int) ((View) v.getParent())
                                        .getTag(R.id.view_tag_drawer_adapter_position);
                                mOnMenuButtonClickListener.onMenuButtonClick(v, mItems[position]);
                            }
                        }
                    });
                    view.setTag(holder);
                }
                prepareHolder(activity.getApplicationContext(), holder, item, true);
                break;
            default:
                break;
        }

        // In case the menu button handles the click event we will know which item under index
        // we should work with.
        view.setTag(R.id.view_tag_drawer_adapter_position, position);
        return view;
    }

    /**
     * Set the data to the adapter.
     *
     * @param items List of drawer items.
     */
    public void setData(DrawerItem[] items) {
        mItems = items.clone();
    }

    /**
     * Check for header item at the included drawer items.
     *
     * @return {@code true} If the adapter has an item with header view type, {@code false}
     *                      otherwise
     */
    public boolean hasHeaderItem() {
        for (DrawerItem item : mItems) {
            if (item.getViewType() == DrawerViewType.HEADER) {
                return true;
            }
        }
        return false;
    }

    private void prepareHolder(Context context, ViewHolder holder, DrawerItem item,
                               boolean hasSubText) {

        if (holder.task != null) {
            holder.task.cancel(false);
        }

        // Update text views.
        int titleRes = item.getTitleRes();
        if (titleRes != 0) {
            holder.text.setText(titleRes);
        } else {
            holder.text.setText(item.getTitle());
        }
        if (holder.menuButton != null) {
            holder.menuButton.setVisibility((item.hasContextMenu() ? View.VISIBLE : View.GONE));
        }

        // Update icon ids and uri, then renew icons.
        holder.iconRes = item.getIconRes();
        holder.iconUri = item.getIconUri();
        holder.subIconRes = item.getSubIconRes();
        setIcon(context, holder, item);
        setSubIcon(context, holder);

        // Make sub text visible is there is one.
        if (hasSubText) {
            int subtitleRes = item.getSubtitleRes();
            if (subtitleRes != 0) {
                holder.subText.setText(subtitleRes);
                holder.subText.setVisibility(View.VISIBLE);
            } else {
                String subtitle = item.getSubtitle();
                if (!TextUtils.isEmpty(subtitle)) {
                    holder.subText.setText(subtitle);
                    holder.subText.setVisibility(View.VISIBLE);
                } else {
                    holder.subText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setIcon(Context context, ViewHolder holder, DrawerItem item) {
        if (item.getIconDrawable() != null) {
            holder.icon.setImageDrawable(item.getIconDrawable());
            holder.icon.setVisibility(View.VISIBLE);
            return;
        }

        String iconKey = holder.iconRes != 0 ? String.valueOf(holder.iconRes)
                : holder.iconUri;
        if (sIconMap.containsKey(iconKey)) {
            holder.icon.setImageBitmap(sIconMap.get(iconKey));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // Meanwhile we wait for the bitmap, hide the icon.
            holder.icon.setVisibility(View.INVISIBLE);

            // Make sure we use images from the resource ids or our own content provider.
            if (holder.iconRes != 0) {
                holder.task = new ImageResourceDecodeTask(context).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new ViewHolder(holder));
            } else {
                holder.task = new ImageUriDecodeTask(context).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new ViewHolder(holder));
            }
        }
    }

    private void setSubIcon(Context context, ViewHolder holder) {
        if (holder.subIcon == null) {
            // The current layout doesn't support sub icon
            return;
        }

        holder.subIcon.setVisibility(View.INVISIBLE);
        if (holder.subIconRes == 0) {
            // This item doesn't use sub icon.
            return;
        }

        Bitmap iconBitmap;
        String iconKey = String.valueOf(holder.subIconRes);
        if (sIconMap.containsKey(iconKey)) {
            iconBitmap = sIconMap.get(iconKey);
        } else {
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), holder.subIconRes);
        }
        holder.subIcon.setImageBitmap(iconBitmap);
        holder.subIcon.setVisibility(View.VISIBLE);
        holder.subIcon.invalidate();
    }

    /**
     * Task class to decode image from resource file.
     */
    private static class ImageResourceDecodeTask
            extends AsyncTaskWrapper<ViewHolder, Void, Bitmap> {

        private final Context mContext;
        private ViewHolder mHolder;

        /**
         * Instantiate the task only with a context.
         *
         * @param context Must be a valid context
         */
        ImageResourceDecodeTask(@NonNull Context context) {
            mContext = context;
        }

        @Override
        protected Bitmap doInBackground(ViewHolder... params) {
            mHolder = params[0];
            return BitmapFactory.decodeResource(mContext.getResources(), mHolder.iconRes);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mHolder.icon.setImageBitmap(bitmap);
            mHolder.icon.setVisibility(View.VISIBLE);
            sIconMap.put(String.valueOf(mHolder.iconRes), bitmap);
        }
    }

    /**
     * Task class to decode image from our own content provider uri.
     */
    private static class ImageUriDecodeTask
            extends AsyncTaskWrapper<ViewHolder, Void, Bitmap> {

        private final Context mContext;
        private ViewHolder mHolder;

        /**
         * Instantiate the task only with a context.
         *
         * @param context Must be a valid context
         */
        ImageUriDecodeTask(@NonNull Context context) {
            mContext = context;
        }

        @Override
        protected Bitmap doInBackground(ViewHolder... params) {
            mHolder = params[0];
            Bitmap bm = null;

            InputStream is = null;
            try {
                Uri uri = Uri.parse(mHolder.iconUri);
                is = mContext.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                Logger.e("Could not find icon uri", e);
            }
            if (is != null) {
                try {
                    bm = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.e("Could not close input stream", e);
                    }
                }
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mHolder.icon.setImageBitmap(bitmap);
            mHolder.icon.setVisibility(View.VISIBLE);
            sIconMap.put(mHolder.iconUri, bitmap);
        }
    }

    /**
     * This class will hold all of the views for the implemented {@link DrawerViewType}s.
     */
    static class ViewHolder {
        TextView text;
        TextView subText;
        ImageView icon;
        int iconRes;
        String iconUri;
        AsyncTaskWrapper<?, ?, ?> task;
        int subIconRes;
        ImageView subIcon;
        ImageButton menuButton;

        ViewHolder() {
        }

        ViewHolder(ViewHolder holder) {
            text = holder.text;
            subText = holder.subText;
            icon = holder.icon;
            iconRes = holder.iconRes;
            iconUri = holder.iconUri;
            task = holder.task;
            subIconRes = holder.subIconRes;
        }
    }
}
