/*
 * Sets up the cinema list screen: it records the screen name, inflates the layout, and installs an
 * app bar with an up button plus a separate toolbar for action mode.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.common.BaseActivity;

import java.util.Objects;

/**
 * Cinema list activity
 */
public class CinemaListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.FINAL_FILM_LIST);
        setContentView(R.layout.activity_cinema_list);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        // Throws at once if the layout gave no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setActionModeBar((Toolbar) findViewById(R.id.action_bar));
    }
}
