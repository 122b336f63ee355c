/*
 * Opens a screen that lists the screen-grab images of one directory path. The two public starters
 * differ only in the screen name and content type they attach. The private starter puts the path
 * into the intent's data URI and puts both values into extras. On creation the activity hands the
 * screen name to the screen-event delegate and sets up the toolbar and action-mode bar. It then
 * reads the path back from the data URI and hosts a ScreenGrabListFragment for it, or finishes at
 * once if the intent carried no URI.
 */
package com.velnenor.album.cinema.ui.screengrablist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.common.BaseActivity;

import java.util.Objects;

/**
 * A screen for screen-grab images.
 */
public class ScreenGrabListActivity extends BaseActivity {

    private String mPath;

    private static void startActivity(Context context, String path,
                                      IddScreenName screenName, IddContentType contentType) {
        Intent intent = new Intent(context, ScreenGrabListActivity.class);
        // The path travels as the path of an otherwise empty URI, and onCreate reads it back with
        // getPath.
        intent.setData(Uri.EMPTY.buildUpon().path(path).build());
        intent.putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", screenName);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", contentType);
        context.startActivity(intent);
    }

    public static void startCinemaScreenGrabListActivity(Context context, String path) {
        startActivity(context, path,
                IddScreenName.FINAL_FILM_SCREEN_GRAB_LIST, IddContentType.FINAL_FILM_SCREEN_GRAB);
    }

    public static void startClipScreenGrabListActivity(Context context, String path) {
        startActivity(context, path,
                IddScreenName.CLIP_SCREEN_GRAB_LIST, IddContentType.CLIP_SCREEN_GRAB);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIddScreenEventDelegate().setScreenName((IddScreenName) getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME"));

        setContentView(R.layout.activity_screengrab_list);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setActionModeBar((Toolbar) findViewById(R.id.action_bar));

        Uri uri = getIntent().getData();
        // Without a data URI there is no directory to show, so the activity closes after its views
        // have been set up.
        if (uri == null) {
            finish();
            return;
        }

        mPath = uri.getPath();
        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores the one already added. commitNow runs the transaction before onCreate
        // returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_screengrab_list, ScreenGrabListFragment.newInstance(mPath))
                    .commitNow();
        }
    }
}
