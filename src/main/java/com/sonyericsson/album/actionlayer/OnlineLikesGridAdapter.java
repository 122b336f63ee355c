package com.sonyericsson.album.actionlayer;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.Like;
import com.sonyericsson.album.online.LikesData;
import com.sonyericsson.album.online.OnlineImageCache;

import java.util.List;

/**
 * GridViewAdapter for displaying details on people who have liked the image that is shown
 */
public class OnlineLikesGridAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Resources mResources;
    private final OnlineImageCache mImageDownloader;
    private LikesData mLikesData;

    /**
     * Instantiates a new like grid adapter.
     * @param inflater LayoutInflater used for creating the individual grid views
     * @param res Resources used for getting static strings
     * @param imageDownloader Downloader for grid item profile image
     */
    public OnlineLikesGridAdapter(LayoutInflater inflater, Resources res, OnlineImageCache imageDownloader) {
        mInflater = inflater;
        mResources = res;
        mImageDownloader = imageDownloader;
    }

    /**
     * Every cell uses the same layout, so there is a single view type and getItemViewType always
     * returns 0.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Set the data
     * @param likesData contains the data
     */
    public void setLikesData(LikesData likesData) {
        mLikesData = likesData;
    }

    @Override
    public int getCount() {
        // Null data and a null list both count as an empty grid.
        if (mLikesData != null) {
            List<Like> likes = mLikesData.getLikes();
            if (likes != null) {
                return likes.size();
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return mLikesData.getLikes().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Like like = mLikesData.getLikes().get(position);
        String username = like.getName();
        // A recycled view already has the layout. Name and picture are rebound on every call, so a
        // reused cell never keeps the previous person's details.
        if (view == null) {
            // Create a new view holding the profile image and the username
            view = mInflater.inflate(R.layout.griditem_like, parent, false);
        }
        TextView textUserName = (TextView)view.findViewById(R.id.like_username);
        textUserName.setText(username);
        ImageView imageProfile = (ImageView) view.findViewById(R.id.like_profile_image);
        mImageDownloader.download(imageProfile, like.getPictureUrl());
        return view;
    }

    /**
     * Returns a divider string formatted according to liked by info
     * @return String containing liked by info
     */
    public String getDividerText() {
        String dividerText;
        if (mLikesData != null) {
            int likesCount = getCount();
            boolean isLikedByMe = mLikesData.isLikedByMe();
            if (likesCount == 1) {
                int stringId = R.string.album_fbi_like_by_one_txt;
                if (isLikedByMe) {
                    stringId = R.string.album_fbi_like_by_me_txt;
                }
                dividerText = mResources.getString(stringId);
            } else if (likesCount == 2 && isLikedByMe) {
                dividerText = mResources.getString(R.string.album_fbi_like_by_me_and_one_txt);
            } else if (likesCount >= 2) {
                int stringId = R.string.album_fbi_like_by_many_txt;
                if (isLikedByMe) {
                    stringId = R.string.album_fbi_like_by_me_and_many_txt;
                    // My own like is left out of the number shown. For example, 5 likes including
                    // mine gives me and 4.
                    likesCount--;
                }
                dividerText = mResources.getString(stringId, likesCount);
            } else {
                // no likes
                dividerText = mResources.getString(R.string.album_fbi_like_by_many_txt).replace("%1$d", "0");
            }
        } else {
            // With no data the divider reads as zero likes, the same as an empty list.
            dividerText = mResources.getString(R.string.album_fbi_like_by_many_txt).replace("%1$d", "0");
        }
        return dividerText;
    }
}
