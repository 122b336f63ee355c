/*
 * Hosts ProjectFragment for the project URI carried as the launching intent's data. It names the
 * screen for event reporting and records the camera as the launch source when started with the
 * project action. It finishes without adding the fragment when the intent has no URI. On each
 * resume it checks the signatures of the named package and closes when the check fails. Its
 * options menu offers a return to the top screen.
 */
package com.velnenor.album.cinema.ui.project;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.TopActivity;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.PackageUtils;

import java.util.Objects;

public class ProjectActivity extends BaseActivity {

    /** The action to open the Cinema Project Screen. */
    public static final String ACTION_VIEW_CINEMA_PROJECT =
            "com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.CLIP_LIST);
        if (ACTION_VIEW_CINEMA_PROJECT.equals(getIntent().getAction())) {
            getIddScreenEventDelegate().setLaunchedFrom(IddScreenName.CAMERA);
        }
        setContentView(R.layout.activity_project);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The action bar was set on the line above, so the null check only guards that call.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        Toolbar actionBarLayout = (Toolbar) findViewById(R.id.action_bar);
        // A second toolbar is handed to the base activity for action mode.
        setActionModeBar(actionBarLayout);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The toolbars are already set up at this point, but the activity closes before any
        // fragment is added.
        if (uri == null) {
            finish();
            return;
        }

        // On recreation the fragment manager restores the existing fragment, so it is added only
        // on first creation. commitNow applies the change before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_project, ProjectFragment.newInstance(uri))
                    .commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only at creation, so the check repeats each time the screen
        // returns to the foreground.
        if (!PackageUtils.validateSignatures(getApplicationContext(),
                "com.velnenor.cinemapro", Constants.SOMC_CERT_FINGERPRINTS)) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_project, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_go_to_top) {
            startGoToTopAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to the top screen and closes this one.
     */
    private void startGoToTopAction() {
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        // CLEAR_TOP reuses a top screen already in the task and removes the activities above it.
        // The extra names this screen as the source.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_FROM",
                IddScreenName.CLIP_LIST.name());
        startActivity(intent);
        finish();
    }
}
