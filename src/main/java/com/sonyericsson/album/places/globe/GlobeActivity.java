/*
 * Hosts the 3D globe view and ties it to the activity lifecycle. The globe view is built lazily on
 * resume, and only once the globe's runtime permissions are held; a denied request finishes the
 * activity. Pause, stop and destroy are passed on to the view, and destroy also detaches it. The
 * up button and back key first try to remove a fragment tagged "gallery" and clear billboard
 * marks. Up finishes the activity when no such fragment was removed.
 */
package com.sonyericsson.album.places.globe;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;

/**
 * The main Activity used in Globe.
 */
public class GlobeActivity extends Activity {

    /**
     * The view that renders the 3D globe.
     */
    private GlobeScenicView mGlobeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.globe);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.album_top_level_header_globe_txt);
        BidiHelper.setHomeAsUpIndicator(this, actionBar, R.drawable.ic_ab_back);

        getWindow().getAttributes().windowAnimations = R.style.ActivityTransitionAnim;

        ColorRecentUtils.applyColorToRecentView(this);

        // The window paints no background of its own, so only what the layout and the globe view
        // draw is shown.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when permissions were never granted, since the view is only created in
        // initGlobeView.
        if (mGlobeView != null) {
            ((ViewGroup) mGlobeView.getParent()).removeView(mGlobeView);
            // Detached from its parent before destroy, so the layout no longer holds a destroyed
            // view.
            mGlobeView.destroy();
            mGlobeView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Request code 1 is the globe permissions request.
        final PermissionsRequest request = AlbumRuntimePermissions.getRequest(1);
        // While permissions are missing nothing is set up here, and the answer arrives in
        // onRequestPermissionsResult.
        if (AlbumPermissions.isRequestRequired(this, request)) {
            AlbumPermissions.requestPermissions(this, request);
        } else {
            initGlobeView();
            SomcMediaStoreWrapper.init(getApplicationContext());
            IddScreenTracker.startTrackingScreen(Screen.GLOBE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IddScreenTracker.activityStart();
    }

    private void initGlobeView() {
        // The view is reused across resumes, so it is created and added once per activity
        // instance. Added at index 0, it is drawn behind the other children of globe_layout.
        if (mGlobeView == null) {
            mGlobeView = new GlobeScenicView(this);
            ((ViewGroup) findViewById(R.id.globe_layout)).addView(mGlobeView, 0);
        }
        mGlobeView.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AlbumPermissions.onRequestPermissionsResult(this, permissions);
        PermissionsRequestResult requestResult = new PermissionsRequestResult(requestCode,
                permissions, grantResults);
        // Results for any other request code go to the default handling.
        if (requestResult.getRequestCode() != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // When everything is granted nothing more happens here, and setup is left to onResume.
        if (!requestResult.hasDeniedPermissions()) {
            return;
        }

        // Any denied permission closes the activity.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGlobeView != null) {
            mGlobeView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGlobeView != null) {
            mGlobeView.onStop();
        }
        IddScreenTracker.activityStop();
    }

    private boolean hideGalleryFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        return fragmentManager != null && FragmentHandler
                .removeFragmentByTag(fragmentManager, "gallery", true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Unmarking runs whether or not a gallery fragment was removed, but the activity
            // finishes only when none was.
            boolean gallerBackPressHandled = hideGalleryFragment();
            BillboardManager billboardManager = mGlobeView.getBillboardManager();
            if (billboardManager != null) {
                billboardManager.unmarkBillboards();
            }
            if (!gallerBackPressHandled) {
                finish();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean backHandledByGallery = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backHandledByGallery = hideGalleryFragment();
            if (backHandledByGallery) {
                BillboardManager billboardManager = mGlobeView.getBillboardManager();
                if (billboardManager != null) {
                    billboardManager.unmarkBillboards();
                }
            }
        }
        // Back is consumed only when it removed the gallery fragment; otherwise the default key
        // handling runs.
        return backHandledByGallery ? true : super.onKeyUp(keyCode, event);
    }
}
