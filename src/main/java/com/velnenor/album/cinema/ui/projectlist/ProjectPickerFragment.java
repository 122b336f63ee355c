/*
 * Shows projects in a grid and returns the picked project name to the hosting activity. A loader
 * fetches the items and the adapter syncs to them. Tapping an existing project finishes with its
 * directory name. Tapping the new-project entry opens a name dialog, and that dialog's result
 * finishes the same way. The result goes back as RESULT_OK with the name under EXTRA_PROJECT_NAME.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.ui.common.ProjectNameInputDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class ProjectPickerFragment extends BaseGridFragment<ProjectPickerItemAdapter> implements LoaderManager.LoaderCallbacks<Map<String, ProjectPickerItem>> {

    private static final int LOADER = 101;
    private static final String REQUEST_INPUT_PROJECT_NAME = "REQUEST_INPUT_PROJECT_NAME";

    private static final String DEFAULT_PROJECT_NAME_TIME_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    @Override
    public int getGridColumns(Context context) {
        return context.getResources().getInteger(R.integer.cine_arch_column_num_project_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new ProjectPickerItemAdapter(getLazyLoader(), getTinyLoader(), getCacheManager()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project_picker, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses a live loader with this id, and its data, if one exists.
        getLoaderManager().initLoader(LOADER, new Bundle(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards that loader and builds a new one, so the list is queried again
        // each time the fragment resumes.
        getLoaderManager().restartLoader(LOADER, new Bundle(), this);
    }

    @Override
    public Loader<Map<String, ProjectPickerItem>> onCreateLoader(int id, Bundle args) {
        if (id != LOADER) {
            // Only the one loader id is expected.
            throw new IllegalArgumentException();
        }
        return new ProjectPickerItemLoader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Map<String, ProjectPickerItem>> loader, Map<String, ProjectPickerItem> data) {
        getAdapter().syncTo(data);
        // Reports one less than the number of loaded entries.
        IddScreenEventDelegate.get(getActivity()).onContentShown(data.size() - 1);
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ProjectPickerItem>> loader) {
        // Clears the rows so the adapter keeps no data from the reset loader.
        getAdapter().clear();
    }

    @Override
    public void onDialogResult(String dialogTag, int resultCode, Intent returnData) {
        switch (dialogTag) {
            case REQUEST_INPUT_PROJECT_NAME:
                // A cancelled dialog or missing return data leaves the picker open.
                if (resultCode == Activity.RESULT_OK && returnData != null) {
                    String projectName = returnData.getStringExtra(ProjectNameInputDialog.EXTRA_RESULT);
                    finish(projectName);
                }
                break;
            default:
                super.onDialogResult(dialogTag, resultCode, returnData);
        }
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder, View v) {
        // Does nothing and returns false when ClickTicker.tick() is true or the fragment has no
        // activity, because finish needs an activity.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        ProjectPickerItem item = getAdapter().get(holder.getAdapterPosition());
        // The new-project entry asks for a name first; any other entry returns its directory name
        // at once.
        if (item.isNewProjectPickerItem) {
            showProjectCreateDialog();
        } else {
            finish(item.projectDirectoryName);
        }

        return true;

    }

    private void showProjectCreateDialog() {
        getDialogManager().showDialogForResult(CinemaDialogs.newProjectCreateDialog(getContext(), getDefaultCreateProjectName()), REQUEST_INPUT_PROJECT_NAME);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String getDefaultCreateProjectName() {
        LocalDateTime now = LocalDateTime.now();
        return DateTimeFormatter.ofPattern(DEFAULT_PROJECT_NAME_TIME_FORMAT).format(now);
    }

    private void finish(String projectName) {
        // The result intent carries only the name, and the activity finishes right away.
        Intent data = new Intent();
        data.putExtra(ProjectPickerActivity.EXTRA_PROJECT_NAME, projectName);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();

    }
}
