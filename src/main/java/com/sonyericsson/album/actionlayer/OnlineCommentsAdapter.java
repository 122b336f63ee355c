package com.sonyericsson.album.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.Comment;
import com.sonyericsson.album.online.OnlineImageCache;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter that shows comments.
 */
public class OnlineCommentsAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Null until setComments; counted as zero comments.
     */
    private List<Comment> mComments = null;

    private final DateFormat mFormatter;

    private final OnlineImageCache mImageDownloader;

    private final LayoutInflater mLayoutInflater;

    /**
     * Constructs a new OnlineCommentsAdapter.
     *
     * @param layoutInflater the layout inflater.
     * @param formatter the time and date formatter.
     * @param imageDownloader online image downloader.
     */
    public OnlineCommentsAdapter(LayoutInflater layoutInflater, DateFormat formatter,
            OnlineImageCache imageDownloader) {
        mFormatter = formatter;
        mImageDownloader = imageDownloader;
        mLayoutInflater = layoutInflater;
    }

    /**
     * Gets image comment at index.
     *
     * @param position Position of the comment to get
     * @return Comment at specified index, or <code>null</code> if not available.
     */
    public Comment getComment(int position) {
        // Returns null when there is no list or the position is at or past its end.
        return mComments != null && position < mComments.size() ? mComments.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {
            view = mLayoutInflater.inflate(R.layout.listitem_image_two_textlines,
                    parent, false);
        }

        Comment comment = getComment(position);
        if (comment != null) {
            TextView nameTextView = (TextView) view.findViewById(R.id.comment_list_text_name);
            nameTextView.setText(comment.getName());
            TextView commentTextView = (TextView) view
                    .findViewById(R.id.comment_list_text_comment);
            commentTextView.setText(comment.getText());
            TextView dateCommentedTextView = (TextView) view
                    .findViewById(R.id.comment_list_text_published_date);
            dateCommentedTextView.setText(mFormatter.format(new Date(
                    comment.getDatePublished())));
            ImageView img = (ImageView) view.findViewById(R.id.comment_list_image);
            // The cache loads the picture from its URL into this image view.
            mImageDownloader.download(img, comment.getPictureUrl());
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Updates this Adapter with new data.
     *
     * @param comments Comments to update this Adapter with
     */
    public void setComments(List<Comment> comments) {
        // Stores the list as given. Nothing here calls notifyDataSetChanged.
        mComments = comments;
    }

    @Override
    public int getCount() {
        return mComments != null ? mComments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }
}
