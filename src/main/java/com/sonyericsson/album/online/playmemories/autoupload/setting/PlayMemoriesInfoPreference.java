/*
 * Shows a preference row with the PlayMemories account's name, email and storage quota, read from
 * the AccountUsers provider table. loadData asks the sync service to refresh the account user and
 * then starts a CursorLoader on that table. Each finished load replaces mAccountUser and calls
 * notifyChanged so onBindView fills the row again. Until a user is loaded the row keeps its layout
 * defaults. Storage is shown as a rounded percentage, a progress bar and used and total gigabytes.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.provider.AccountUsers;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;

/**
 * Shows account information of PlayMemories Online account.
 * Updates itself with AccountUsers table.
 */
public class PlayMemoriesInfoPreference extends Preference implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * 2^30 = 1073741824 bytes, which still fits in an int.
     */
    private static final int GIGA_BYTE = 1024 * 1024 * 1024;
    /**
     * The progress bar has 5000 steps, so one step is 0.02 percent of the quota.
     */
    private static final int MAX_PROGRESS = 5000;

    /* containing User information */
    private AccountUser mAccountUser;

    /**
     * Constructor
     */
    public PlayMemoriesInfoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     */
    public PlayMemoriesInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public PlayMemoriesInfoPreference(Context context) {
        super(context);
    }

    /**
     * Load data from the provider and update itself
     * @param loaderManager loaderManager
     */
    public void loadData(LoaderManager loaderManager) {
        PlayMemoriesSyncServiceLauncher.synchronizeAccountUser(getContext());
        // initLoader with id 0 reuses an existing loader with that id instead of creating a new
        // one.
        loaderManager.initLoader(0, null, this);
    }


    /*
     * --------------------------------------------------------------
     *  LoaderCallbacks implementation
     * --------------------------------------------------------------
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries all rows and columns of AccountUsers; QueryFacade.getAccountUser picks the user
        // from the cursor.
        return new CursorLoader(
                getContext(), AccountUsers.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        if (cursor != null) {
            // A null cursor keeps the previous user. notifyChanged makes the row bind again with
            // the new data.
            mAccountUser = QueryFacade.getAccountUser(cursor);
            notifyChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        /* no op */
    }


    /*
     * --------------------------------------------------------------
     *  Binds the account information to the preference view.
     * --------------------------------------------------------------
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (mAccountUser == null || mAccountUser.getUser() == null) {
            // AccountUser is not ready
            return;
        }

        TextView nameView = (TextView) view.findViewById(R.id.name);
        String name = mAccountUser.getUser().getName();
        // A null or empty name hides the name view with GONE, so it takes no space.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(mAccountUser.getUser().getName());
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }

        TextView emailView = (TextView) view.findViewById(R.id.email);
        emailView.setText(mAccountUser.getUser().getEmail());

        long usedStorage = mAccountUser.getStorageSize();
        long totalStorage = mAccountUser.getStorageLimit();

        TextView percentageUsedView = (TextView) view.findViewById(R.id.percent);
        // Example: 2 GiB used of 5 GiB gives 0.4, shown as "40" percent with progress 2000 of
        // 5000. A total of zero gives a NaN or infinite ratio rather than an exception.
        double usedRatio = getUsedRatio(usedStorage, totalStorage);
        String percentageUsed = getContext().getString(
                R.string.preference_pmo_quota_percentage_used, Math.round(100 * usedRatio));
        percentageUsedView.setText(percentageUsed);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(MAX_PROGRESS);
        // The cast truncates, so 0.12345 * 5000 = 617.25 becomes 617.
        progressBar.setProgress((int) (usedRatio * MAX_PROGRESS));

        TextView quotaView = (TextView) view.findViewById(R.id.quota);
        // Both amounts are passed as doubles in gigabytes; the string resource controls their
        // formatting.
        String storageUsed = getContext().getString(
                R.string.preference_pmo_quota_storage_usage,
                getQuotaInGb(usedStorage), getQuotaInGb(totalStorage));
        quotaView.setText(storageUsed);
    }

    private double getQuotaInGb(long quota) {
        // Example: 5368709120 bytes gives 5.0.
        return ((double) quota) / GIGA_BYTE;
    }

    private double getUsedRatio(long used, long total) {
        return ((double) used) / ((double) total);
    }

}
