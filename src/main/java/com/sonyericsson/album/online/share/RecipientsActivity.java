/*
 * Hosts a RecipientsFragment built from three intent extras, passes back presses on to it, and
 * closes when the permission rationale is either continued or canceled.
 */
package com.sonyericsson.album.online.share;

import android.os.Bundle;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.sonyericsson.album.util.permission.PostRationaleDialogFragment;

/**
 * Activity that handles share collection to a list of recipients.
 */
public class RecipientsActivity extends AlbumActivity
        implements PostRationaleDialogFragment.PostRationaleListener {

    private RecipientsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipients_activity);

        // A missing count or local id falls back to 0, and a missing online id stays null.
        final int nbrOfRecipients = getIntent().getIntExtra("nbr_of_recipients", 0);
        final String albumOnlineId = getIntent().getStringExtra("online_collection_id");
        final long albumId = getIntent().getLongExtra("collection_id", 0);

        mFragment = RecipientsFragment.newInstance(nbrOfRecipients, albumOnlineId, albumId);
        FragmentHandler.replaceFragment(
                getFragmentManager(), R.id.recipients_container, mFragment,
                RecipientsFragment.FRAGMENT_ID, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlbumGaHelper.startTrackingScreen(Screen.SHARE_ALBUM);
    }

    /**
     * Chooses the light or dark action bar background style from the app theme.
     */
    @Override
    public void setTheme(IThemeManager.AppTheme appTheme) {
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar_Background);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar_Background);
        }
    }

    /**
     * The base back handling is not called, so leaving the screen is left to the fragment.
     */
    @Override
    public void onBackPressed() {
        mFragment.onBackPressed();
    }

    /**
     * Left empty so that the base layout adjustment is skipped for this screen.
     */
    @Override
    protected void adjustLayout() {
        // Doing nothing by design
    }

    /**
     * Continuing and canceling the rationale both end the activity.
     */
    @Override
    public void onPostRationaleContinued() {
        finish();
    }

    @Override
    public void onPostRationaleCanceled(String[] permissions) {
        finish();
    }
}
