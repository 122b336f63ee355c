/*
 * Hosts the image upload screen. It builds one ImageUriManager from the launching intent, or from
 * the bundle saved by onSaveInstanceState after recreation, and adds an image fragment and an
 * upload fragment under fixed tags. Through the ImageUriHolder methods the hosted fragments read
 * the URI list, remove entries and get the upload service intent, all handled by that one manager,
 * so removals carry over when the activity is recreated.
 */
package com.sonyericsson.album.online.upload;

import android.support.v7.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.image.ImageUploadUiFragment;
import com.sonyericsson.album.online.upload.ui.UploadUiFragment;
import com.sonyericsson.album.tracker.TrackedActivity;
import com.sonyericsson.album.tracker.TrackingUtil;

import java.util.List;

/**
 * Upload activity. Fragment hosting for PMO images.
 */
public class UploadActivity extends TrackedActivity implements ImageUriHolder {
    private static final String CONTENT_FRAGMENT_TAG = "ContentFragment";
    private static final String UPLOAD_FRAGMENT_TAG = "UploadFragment";
    /**
     * Bundle key for the parceled URI list and mime type, written in onSaveInstanceState and read
     * back in onCreate.
     */
    public static final String IMAGE_URI_DATA = "image_uri_data";

    private Fragment mContentFragment;
    private UploadUiFragment mUploadUiFragment;
    private ImageUriManager mImageUriManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent so that URIs removed since launch stay removed; the
        // intent constructor throws IllegalArgumentException when the action is neither upload
        // action or no URI is present.
        if (savedInstanceState != null) {
            mImageUriManager =
                    new ImageUriManager((ImageUriManager.ParcelableData)
                            savedInstanceState.getParcelable(IMAGE_URI_DATA));
        } else {
            mImageUriManager = new ImageUriManager(getIntent());
        }

        setContentView(R.layout.upload_activity);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            // After recreation the fragment manager has already restored tagged fragments, so they
            // are looked up first; adding them again would put duplicates in the containers.
            mContentFragment = fm.findFragmentByTag(CONTENT_FRAGMENT_TAG);
            if (mContentFragment == null) {
                mContentFragment = new ImageUploadUiFragment();
                mContentFragment.setRetainInstance(false);
                transaction.add(
                        R.id.image_fragment_container, mContentFragment, CONTENT_FRAGMENT_TAG);
            }

            mUploadUiFragment = (UploadUiFragment)fm.findFragmentByTag(UPLOAD_FRAGMENT_TAG);
            if (mUploadUiFragment == null) {
                mUploadUiFragment =
                        UploadUiFragment.newInstance(getIntent());
                // The upload fragment survives configuration changes, while the image fragment is
                // recreated each time.
                mUploadUiFragment.setRetainInstance(true);
                transaction.add(
                        R.id.share_fragment_container, mUploadUiFragment, UPLOAD_FRAGMENT_TAG);
            }

            // Commits only when at least one fragment was added, which is the case on first
            // creation.
            if (!transaction.isEmpty()) {
                transaction.commit();
            }
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.album_msg_add_to_pmo_title_txt);
        } else {
            Log.e("Album", "ERROR: Could not create factory [" + getIntent() + "]");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtil.trackPage("UPLOAD_ACTIVITY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current list, including removals, for the restore branch of onCreate.
        outState.putParcelable(IMAGE_URI_DATA, mImageUriManager.toParcelable());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void removeImageUri(Uri uri) {
        // getImageUris returns an unmodifiable view of this same list, so entries can only be
        // removed through this method, and the view shows the change at once.
        mImageUriManager.removeUri(uri);
    }

    @Override
    public List<Uri> getImageUris() {
        return mImageUriManager.getUris();
    }

    @Override
    public Intent getUploadImageIntent(Context context, String albumId, String albumName) {
        return mImageUriManager.getUploadIntent(context, albumId, albumName);
    }
}
