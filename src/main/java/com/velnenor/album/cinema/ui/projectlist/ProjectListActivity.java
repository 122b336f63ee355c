/*
 * Hosts the project list screen: it names the screen for event reporting before inflating the
 * layout, then makes the layout's toolbar the action bar with the up button shown.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.common.BaseActivity;

import java.util.Objects;

public class ProjectListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.PROJECT_LIST);
        setContentView(R.layout.activity_project_list);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // Throws if no action bar was set.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

}
