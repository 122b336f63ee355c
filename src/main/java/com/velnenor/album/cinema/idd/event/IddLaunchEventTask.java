package com.velnenor.album.cinema.idd.event;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListDataRepository;
import com.velnenor.album.cinema.ui.projectlist.ProjectListDataRepository;
import com.velnenor.album.cinema.util.PermissionUtils;

/**
 * Task for sending IDD launch event in a background thread. It will get {@link OptCursor} to
 * retrieve items.
 */
public class IddLaunchEventTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final IddScreenName mLaunchedFrom;

    /**
     * Creates an {@link IddLaunchEventTask}.
     * @param context A Context.
     * @param launchedFrom under which screen a user launched Cinema.
     */
    public IddLaunchEventTask(Context context, IddScreenName launchedFrom) {
        // The application context keeps the background task from holding on to the calling
        // activity while it runs.
        mContext = context.getApplicationContext();
        mLaunchedFrom = launchedFrom;
    }

    /**
     * Sends IDD launch event with the data
     * retrieved by {@link CinemaListDataRepository} and {@link ProjectListDataRepository}.
     * @param params None.
     * @return None.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Without storage permission both queries are skipped and no launch event is sent at all.
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return null;
        }

        IddLaunchEvent iddLaunchEvent = IddLaunchEvent.create().from(mLaunchedFrom);
        // try-with-resources closes each cursor as soon as its count is read; only the row count
        // is used.
        try (OptCursor c = CinemaListDataRepository.query(mContext, null)) {
            iddLaunchEvent.numberOfFinalFilms(c.getCount());
        }

        try (OptCursor c = ProjectListDataRepository.query(mContext, false, null)) {
            iddLaunchEvent.numberOfProjects(c.getCount());
        }

        iddLaunchEvent.send();

        return null;
    }
}
