package com.velnenor.album.cinema.ui.project;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velnenor.album.cinema.R;

/**
 * A controller for Project(Album) option menu.
 */
public class ProjectOptionMenuController {
    private MenuItem mItemDeleteProject;
    private MenuItem mItemRenameProject;

    /**
     * It should be called when Project option menu is created.
     */
    public void onCreateOptionsMenu(Activity activity, Menu menu, MenuInflater inflater) {
        // With a null menu or inflater the items stay unset, and updateMenus then changes nothing.
        if(menu == null || inflater == null){
            return;
        }

        inflater.inflate(R.menu.fragment_project, menu);
        mItemDeleteProject = menu.findItem(R.id.action_delete_project);
        mItemRenameProject = menu.findItem(R.id.action_rename_project);

        updateMenus(activity);
    }

    /**
     * Updates the visibility of the rename and delete project menu items.
     */
    public void updateMenus(Activity activity) {
        if(activity == null){
            return;
        }
        boolean isVisibleItems = isVisibleRenameAndDeleteProject(activity);

        if(mItemDeleteProject != null) {
            mItemDeleteProject.setVisible(isVisibleItems);
        }

        if(mItemRenameProject != null) {
            mItemRenameProject.setVisible(isVisibleItems);
        }
    }

    private boolean isVisibleRenameAndDeleteProject(Activity activity) {
        // Stays 0 when the package is not installed, which hides both items.
        long verCode = 0;
        try {
            verCode = activity.getPackageManager().getPackageInfo("com.velnenor.cinemapro", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }

        // Minimum version of the camera app that supports managing projects.
        return verCode >= 2228225;
    }

}
