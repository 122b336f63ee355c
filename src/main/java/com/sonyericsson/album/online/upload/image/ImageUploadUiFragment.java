/*
 * Hosts the image grid for the upload activity: onCreate builds the image loader and the grid
 * once, the first onActivityCreated after that fills the grid with the activity's image uris, and
 * every onCreateView returns that same grid. Deletions in the grid are passed on to the activity,
 * and the loader is stopped when the fragment is destroyed.
 */
package com.sonyericsson.album.online.upload.image;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.album.online.upload.UploadActivity;
import com.sonyericsson.album.online.upload.util.ImageLoader;

/**
 * The Ui fragment for the image upload activity
 *
 */
public class ImageUploadUiFragment extends Fragment implements ImageUploadLayout.ImageDeletedListener {

    private ImageUploadLayout mLayout;
    private ImageLoader mImageLoader;
    private boolean mIsNewInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is created on the thread running onCreate and bound to its looper.
        mImageLoader = new ImageLoader(getActivity().getContentResolver(),
                new Handler());

        mLayout = new ImageUploadLayout(getActivity().getApplicationContext(), mImageLoader);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayout.setLayoutParams(params);
        mLayout.setDeleteListener(this);
        mIsNewInstance = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Guards the single call, because setImageList appends to the layout's list rather than
        // replacing it.
        if (mIsNewInstance) {
            mLayout.setImageList(((UploadActivity) getActivity()).getImageUris());
            mIsNewInstance = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Returns the layout built in onCreate instead of inflating a new view.
        return mLayout;
    }

    @Override
    public void onDestroy() {
        mImageLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onImageDeleted(Uri image) {
        ((UploadActivity) getActivity()).removeImageUri(image);
    }
}
