/*
 * Shows the home screen with two panels, one opening the cinema list and one the project list. On
 * every resume it starts one background task per panel, and each task's listener binds the
 * returned TopItem to that panel's thumbnail and count subtitle. A migration service client is
 * started in onStart and stopped in onStop, so it runs only while the screen is visible. On a
 * fresh launch whose intent carries the calling screen's name, a launch event task is also fired.
 */
package com.velnenor.album.cinema.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.idd.event.IddLaunchEventTask;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;
import com.velnenor.album.cinema.service.MarkInMigrationServiceClient;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListActivity;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.album.cinema.ui.projectlist.ProjectListActivity;

import java.util.Objects;

public class TopActivity extends BaseActivity implements View.OnClickListener {

    public static final int THUMBNAIL_SIZE = 768;

    private final MarkInMigrationServiceClient mServiceClient = new MarkInMigrationServiceClient(this);

    private TextView mCinemaListButtonText;
    private ImageView mCinemaListButtonImage;
    private TextView mProjectListButtonText;
    private ImageView mProjectListButtonImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cine_arch_window_background));
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.TOP);

        setContentView(R.layout.activity_top);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // requireNonNull fails fast if the toolbar did not become the action bar; the unchecked
        // call on the next line relies on that.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View cinemaListButton = findViewById(R.id.btn_cinema_list);
        cinemaListButton.setOnClickListener(this);
        ((TextView) cinemaListButton.findViewById(R.id.txt_title)).setText(
                R.string.cine_arch_panel_title_final_film_txt);
        // Both panels reuse one item layout, so the title, subtitle and thumbnail views are looked
        // up inside each button rather than in the whole activity.
        mCinemaListButtonText = (TextView) cinemaListButton.findViewById(R.id.txt_subtitle);
        mCinemaListButtonImage = (ImageView) cinemaListButton.findViewById(R.id.img_thumbnail);

        View projectListButton = findViewById(R.id.btn_project_list);
        projectListButton.setOnClickListener(this);
        ((TextView) projectListButton.findViewById(R.id.txt_title)).setText(
                R.string.cine_arch_panel_title_project_txt);
        mProjectListButtonText = (TextView) projectListButton.findViewById(R.id.txt_subtitle);
        mProjectListButtonImage = (ImageView) projectListButton.findViewById(R.id.img_thumbnail);

        // Runs only on a fresh start, so recreation from saved state does not send the launch
        // event again.
        if (savedInstanceState == null) {
            String screenFrom = getIntent().getStringExtra("com.velnenor.album.cinema.intent.extra.SCREEN_FROM");
            if (screenFrom != null) {
                // Runs on the thread pool so it does not queue behind the default serial AsyncTask
                // executor that the panel tasks use.
                new IddLaunchEventTask(getApplicationContext(),
                        IddValues.valueOf(screenFrom, IddScreenName.UNKNOWN)
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mServiceClient.startMigration();
    }

    @Override
    protected void onStop() {
        mServiceClient.stopMigration();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume lets the counts and thumbnails pick up media changes made while
        // this screen was hidden.
        loadItem();
        getIddScreenEventDelegate().onContentShown(null);
    }

    @Override
    public void onClick(View view) {
        // When ClickTicker.tick() returns true the click is dropped and no activity is started.
        if (ClickTicker.tick()) {
            return;
        }
        Intent intent;
        int id = view.getId();
        if (id == R.id.btn_cinema_list) {
            intent = new Intent(getApplicationContext(), CinemaListActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_project_list) {
            intent = new Intent(getApplicationContext(), ProjectListActivity.class);
            startActivity(intent);
        }
    }

    private void loadItem() {
        Context applicationContext = getApplicationContext();
        // A new task is created per call because an AsyncTask instance can execute only once. Both
        // tasks use execute(), the default serial executor, so the project task starts after the
        // cinema task finishes.
        CinemaListTopItemTask cinemaListTask = new CinemaListTopItemTask(applicationContext);
        cinemaListTask.setTaskListener(new TaskListener() {
            @Override
            public void onSuccess(TopItem result) {
                bindToCinemaListButton(result);
            }
        });
        cinemaListTask.execute();

        ProjectTopItemTask projectTask = new ProjectTopItemTask(applicationContext);
        projectTask.setTaskListener(new TaskListener() {
            @Override
            public void onSuccess(TopItem result) {
                bindToProjectListButton(result);
            }
        });
        projectTask.execute();
    }

    private void bindToCinemaListButton(TopItem item) {
        // Null means no permission, nothing found or an interrupted load; the panel is cleared and
        // the plural is requested for quantity 0.
        if (item == null) {
            mCinemaListButtonImage.setImageBitmap(null);
            mCinemaListButtonText.setText(getResources().getQuantityString(
                    R.plurals.cine_arch_panel_number_final_film_txt, 0, 0));
            return;
        }

        // A loaded bitmap fills the frame with CENTER_CROP; a missing one shows the
        // corrupted-thumbnail icon at its own size with CENTER.
        if (item.getBitmap() != null) {
            mCinemaListButtonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mCinemaListButtonImage.setImageBitmap(item.getBitmap());
        } else {
            mCinemaListButtonImage.setScaleType(ImageView.ScaleType.CENTER);
            mCinemaListButtonImage.setImageResource(R.drawable.cine_arch_thumb_corrupted_icn);
        }
        // The count both picks the plural form and fills its format argument, so a count of 3
        // gives the form for 3 with 3 inserted.
        int count = item.getCount();
        mCinemaListButtonText.setText(getResources().getQuantityString(
                R.plurals.cine_arch_panel_number_final_film_txt, count, count));
    }

    private void bindToProjectListButton(TopItem item) {
        // Follows the same rules as the cinema panel with the project plural; a project item whose
        // contents query was empty still shows its count.
        if (item == null) {
            mProjectListButtonImage.setImageBitmap(null);
            mProjectListButtonText.setText(getResources().getQuantityString(
                    R.plurals.cine_arch_panel_number_project_txt, 0, 0));
            return;
        }

        if (item.getBitmap() != null) {
            mProjectListButtonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mProjectListButtonImage.setImageBitmap(item.getBitmap());
        } else {
            mProjectListButtonImage.setScaleType(ImageView.ScaleType.CENTER);
            mProjectListButtonImage.setImageResource(R.drawable.cine_arch_thumb_corrupted_icn);
        }
        int count = item.getCount();
        mProjectListButtonText.setText(getResources().getQuantityString(
                R.plurals.cine_arch_panel_number_project_txt, count, count));
    }

}
