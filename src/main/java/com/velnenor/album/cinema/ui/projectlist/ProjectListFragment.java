/*
 * Shows projects in a grid whose column count comes from a resource integer. Items come from
 * ProjectListItemLoader through the LoaderManager: the loader is created in onStart and restarted
 * on every onResume, and each result is synced into the adapter and reported as the shown content
 * count. Tapping an item opens ProjectActivity with a URI for the project directory. A launcher
 * button, visible only when a certain package can be launched, starts the main activity and
 * records a screen transition to the camera.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.velnenor.album.cinema.idd.event.IddScreenEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.project.ProjectActivity;
import com.velnenor.album.cinema.util.CinemaIntents;
import com.velnenor.album.cinema.util.MediaUtils;
import com.velnenor.album.cinema.util.PackageUtils;

import java.util.Map;

public class ProjectListFragment
        extends BaseGridFragment<ProjectListItemAdapter>
        implements LoaderManager.LoaderCallbacks<Map<String, ProjectListItem>>,
        View.OnClickListener {

    /**
     * Loader id; onCreateLoader rejects any other id.
     */
    private static final int LOADER = 101;

    @Override
    public int getGridColumns(Context context) {
        return context.getResources().getInteger(R.integer.cine_arch_column_num_project_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance from the base class's image loaders and
        // cache.
        setAdapter(new ProjectListItemAdapter(getLazyLoader(), getTinyLoader(), getCacheManager()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_launcher).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLauncherButtonVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses an existing loader with this id instead of creating another one.
        getLoaderManager().initLoader(LOADER, new Bundle(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards the current load and starts a new one, so the list is re-read
        // each time the screen resumes, including just after onStart.
        getLoaderManager().restartLoader(LOADER, new Bundle(), this);
        // Rechecked on every resume, so the button tracks whether the package can currently be
        // launched.
        setLauncherButtonVisibility();
    }

    @Override
    public Loader<Map<String, ProjectListItem>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER) {
            return new ProjectListItemLoader(getContext());
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void onLoadFinished(
            @NonNull Loader<Map<String, ProjectListItem>> loader,
            Map<String, ProjectListItem> items) {
        getAdapter().syncTo(items);
        // Reports the number of loaded projects to the screen event delegate.
        IddScreenEventDelegate.get(getActivity()).onContentShown(items.size());
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ProjectListItem>> loader) {
        // Drops the adapter's items once the loader's data is no longer valid.
        getAdapter().clear();
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        // The click is ignored when ClickTicker.tick() returns true, when the fragment has no
        // activity, or when the holder has no adapter position (-1).
        if (!ClickTicker.tick() && getActivity() != null
                && holder.getAdapterPosition() > -1) {
            ProjectListItem item = getAdapter().get(holder.getAdapterPosition());
            Uri uri = MediaUtils.getMediaItemFileUri(getContext(), item.projectDirectoryPath);
            if (uri != null) {
                Intent intent = new Intent(getActivity(), ProjectActivity.class);
                intent.setData(uri);
                startActivity(intent);
            }
            // Reports the click as handled even when no URI was found for the project directory.
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_launcher) {
            CinemaIntents.startMainActivity(getActivity());
            IddScreenEvent.create().to(IddScreenName.CAMERA).send();
        }
    }

    private void setLauncherButtonVisibility() {
        // getView() must be non-null here; both callers run after onViewCreated.
        View launcherButton = getView().findViewById(R.id.btn_launcher);
        Context context = getContext();
        if (PackageUtils.isLaunchableApplication(context, "com.velnenor.cinemapro")) {
            launcherButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            launcherButton.setVisibility(View.INVISIBLE);
        }
    }
}
