/*
 * Hosts one SharingWithFragment. It copies the shared flag, online album id and local album id
 * from the launching intent into the fragment's arguments and installs the fragment in the
 * container. It reports a page view on each resume and hands every back press to the fragment
 * instead of the default handling.
 */
package com.sonyericsson.album.online.share;

import android.os.Bundle;

import com.sonyericsson.album.R;
import com.sonyericsson.album.tracker.TrackedActivity;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.util.fragment.FragmentHandler;

public class SharingWithActivity extends TrackedActivity {
    private SharingWithFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_with_activity);

        boolean isAlbumShared = getIntent().getBooleanExtra(SharingWithFragment.EXTRA_IS_ALBUM_SHARED, false);
        String albumOnlineId = getIntent().getStringExtra(SharingWithFragment.EXTRA_ALBUM_ONLINE_ID);
        // A missing album id extra falls back to 0, which is the same default the fragment uses.
        long albumId = getIntent().getLongExtra(SharingWithFragment.EXTRA_ALBUM_ID, 0);

        mFragment = SharingWithFragment.newInstance(isAlbumShared, albumOnlineId, albumId);

        FragmentHandler.replaceFragment(
                getFragmentManager(),
                R.id.sharing_with_container,
                mFragment,
                SharingWithFragment.FRAGMENT_ID,
                true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picker launched by the fragment pauses this activity, so coming back from it counts
        // as another page view.
        TrackingUtil.trackPage("SHARE_ALBUM");
    }

    @Override
    public void onBackPressed() {
        mFragment.onBackPressed();
    }
}
