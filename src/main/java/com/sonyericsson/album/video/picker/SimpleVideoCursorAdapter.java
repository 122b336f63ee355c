/*
 * Binds each MediaStore video row to a list item showing name, modification date, size, folder and
 * thumbnail. newView inflates a row and stores a ViewHolder in its tag, so bindView fills the
 * widgets without looking them up again. Thumbnails come from a ThumbnailCache: on a miss the row
 * shows the default icon and a request is posted to the cache's background queue, which later sets
 * the image only if the view still carries the same id. onDestroy must be called when the list is
 * torn down to stop that worker.
 */
package com.sonyericsson.album.video.picker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.album.common.util.StoragePathUtil;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.StringConverter;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Class to handle videos cursor.
 */
public class SimpleVideoCursorAdapter extends SimpleCursorAdapter {
    /**
     * LruCache counts entries here, so up to 40 thumbnails stay in memory; ThumbnailCache uses
     * half of this, 20, as its request queue capacity.
     */
    private static final int MAX_CACHE_SIZE = 40;
    private ThumbnailCache mCache = null;
    private final DateFormat mDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.SHORT, Locale.getDefault());
    private BitmapDrawable mLoadingVideoIcon;

    public SimpleVideoCursorAdapter(Context context) {
        // No column mapping or cursor: all binding happens in bindView, and rows arrive later
        // through swapCursor.
        super(context, 0, null, new String[]{}, new int[]{}, 0);
        mCache = new ThumbnailCache(MAX_CACHE_SIZE, context.getApplicationContext());

        mLoadingVideoIcon = (BitmapDrawable)
                context.getResources().getDrawable(R.drawable.video_default_thumbnail);
        // This one placeholder drawable is shared by every row still waiting for its thumbnail.
        mLoadingVideoIcon.setFilterBitmap(false);
        mLoadingVideoIcon.setDither(false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int size = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
        // SIZE is in bytes; StringConverter turns it into display text.
        final long fileSize = cursor.getLong(size);
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.file_name.setText(cursor.getString(
                cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
        holder.file_date.setText(getHumanReadableDate(cursor.getLong(
                cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED))));
        holder.file_size.setText(StringConverter.convertSize(context, fileSize));
        // Index 1 is DATA, by the order of the picker's projection.
        holder.folder_name.setText(getReadableLocation(context, cursor.getString(1)));
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        // The id tag is what the cache worker compares, before and after decoding, so a reused row
        // never receives another video's thumbnail.
        holder.image.setTag(id);
        Bitmap bitmap = mCache.get(id);
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageDrawable(mLoadingVideoIcon);
            mCache.post(new ThumbnailMessage(id, holder.image));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return getListItemView(context, parent);
    }

    private View getListItemView(Context c, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.picker_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        holder.file_name = (TextView)view.findViewById(R.id.file_name);
        holder.folder_name = (TextView)view.findViewById(R.id.folder_name);
        holder.file_date = (TextView)view.findViewById(R.id.file_date);
        holder.file_size = (TextView)view.findViewById(R.id.file_size);
        holder.image = (ImageView)view.findViewById(R.id.image);
        return view;
    }

    private String getHumanReadableDate(long seconds) {
        // DATE_MODIFIED is in seconds; times 1000 gives milliseconds, e.g. 1700000000 becomes
        // 1700000000000, computed as long so it cannot overflow.
        return mDateTimeFormat.format(new Date(seconds * 1000));
    }

    private String getReadableLocation(Context c, String dataPath) {
        String folder = "";
        // For volume /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera/a.mp4, the split
        // gives "" and /DCIM/Camera/a.mp4, and the substring yields DCIM/Camera/ with a trailing
        // slash. A null path or a path on no listed volume gives an empty string.
        if (dataPath != null) {
            for (String volume : StoragePathUtil.getVolumeList(c)) {
                if (dataPath.startsWith(volume)) {
                    String[] path = dataPath.split(volume);
                    if (path != null && path.length > 0) {
                        folder = path[1].substring(1, path[1].lastIndexOf("/") + 1);
                    }
                    break;
                }
            }
        }
        return folder;
    }

    /**
     * Stored in each row view's tag by getListItemView.
     */
    static class ViewHolder {
        public TextView file_name;
        public TextView file_date;
        public TextView file_size;
        public TextView folder_name;
        public ImageView image;
    }

    /**
     * mCache is null afterwards, so bindView must not run again on this adapter.
     */
    public void onDestroy() {
        mCache.shutdown();
        mCache = null;
    }
}
