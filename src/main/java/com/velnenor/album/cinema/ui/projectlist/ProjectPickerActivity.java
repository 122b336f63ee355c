/*
 * Hosts the project picker screen. It sets up the toolbar without an up button and tags the screen
 * for event reporting. On every resume it closes itself if a signature check on another package
 * fails.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.PackageUtils;

import java.util.Objects;

/**
 * Activity for showing list of projects which entry is to be selected.
 * If project isn't selected activity shoud return result RESULT_CANCELED.
 */
public class ProjectPickerActivity extends BaseActivity {

    /**
     * Key under which the chosen project name is returned in the result intent.
     */
    public static final String EXTRA_PROJECT_NAME = "com.velnenor.album.cinema.intent.extra.PROJECT_NAME";
    public static final String ACTION_PICK_CINEMA_PROJECT = "com.velnenor.album.cinema.intent.action.PICK_CINEMA_PROJECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_picker);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);

        getIddScreenEventDelegate().setScreenName(IddScreenName.PROJECT_PICKER);
        // Only a fresh launch with the pick action is recorded as coming from the camera screen;
        // recreation from saved state skips it.
        if (savedInstanceState == null && ACTION_PICK_CINEMA_PROJECT.equals(getIntent().getAction())) {
            getIddScreenEventDelegate().setLaunchedFrom(IddScreenName.CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the check is repeated each time the screen comes back.
        // Finishing without setting a result returns RESULT_CANCELED to the caller.
        if (!PackageUtils.validateSignatures(getApplicationContext(), "com.velnenor.cinemapro", Constants.SOMC_CERT_FINGERPRINTS)) {
            finish();
        }
    }
}
