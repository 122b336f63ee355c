/*
 * Shows the signed-in account's name, email and cloud storage use inside a settings screen.
 * loadData asks the sync service to refresh the account user and starts a cursor loader on the
 * account-users content URI. When the cursor arrives, onLoadFinished turns it into an AccountUser
 * kept in mAccountUser and calls notifyChanged, so the framework rebinds the row through
 * onBindView. Until an account user with a user record is loaded, onBindView leaves the layout's
 * views as inflated.
 */
package com.sonyericsson.album.online.playmemories.common;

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
 * Custom preference that shows specified content.
 */
public class PlayMemoriesInfoPreference extends Preference implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The bar's maximum is 5000 rather than 100, so it moves in steps of 0.02 percent instead of
     * whole percents.
     */
    private static final int MAX_PROGRESS = 5000;

    /**
     * 2^30 bytes, which still fits in an int, so byte counts are shown in binary gigabytes.
     */
    private static final int GIGA_BYTE = 1024 * 1024 * 1024;

    private AccountUser mAccountUser;

    public PlayMemoriesInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayMemoriesInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayMemoriesInfoPreference(Context context) {
        super(context);
    }

    /**
     * Loads data from synchronization service.
     *
     * @param loaderManager The loader manager used to retrieve data.
     */
    public void loadData(LoaderManager loaderManager) {
        PlayMemoriesSyncServiceLauncher.synchronizeAccountUser(getContext());
        // Uses loader id 0. initLoader reuses an existing loader with that id rather than making a
        // new one, so repeated calls keep the same query and its callbacks.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), AccountUsers.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        if (cursor != null) {
            // Replaces any earlier user. A null cursor keeps the previous value and triggers no
            // rebind.
            mAccountUser = QueryFacade.getAccountUser(cursor);

            notifyChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No-op
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (mAccountUser == null
                || mAccountUser.getUser() == null) {
            return;
        }

        TextView name = (TextView)view.findViewById(R.id.name);
        String userName = mAccountUser.getUser().getName();
        if (!TextUtils.isEmpty(userName)) {
            name.setText(mAccountUser.getUser().getName());
        } else {
            name.setVisibility(View.GONE);
        }

        TextView email = (TextView)view.findViewById(R.id.email);
        email.setText(mAccountUser.getUser().getEmail());

        long storageSize = mAccountUser.getStorageSize();
        long storageLimit = mAccountUser.getStorageLimit();
        TextView percentUsaged = (TextView)view.findViewById(R.id.percent);
        // Worked example: 2147483648 bytes used of a 5368709120-byte limit gives 0.4. The label
        // then shows 40 and the bar is set to 2000 of 5000.
        double percent = getUsedRatio(storageSize, storageLimit);
        String text = getContext().getString(R.string.preference_pmo_quota_percentage_used,
                Long.valueOf(Math.round(percent * 100)));
        percentUsaged.setText(text);

        ProgressBar usageBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        usageBar.setMax(MAX_PROGRESS);
        // The cast truncates, so a ratio of 0.99999 gives 4999, not 5000.
        usageBar.setProgress((int)(percent * MAX_PROGRESS));

        TextView quota = (TextView)view.findViewById(R.id.quota);
        text = getContext().getString(R.string.preference_pmo_quota_storage_usage,
                Double.valueOf(getQuotaInGb(storageSize)), Double.valueOf(getQuotaInGb(storageLimit)));
        quota.setText(text);
    }

    private double getQuotaInGb(long quotaInBytes) {
        // Worked example: 1610612736 bytes divided by 1073741824 gives 1.5.
        return (double)quotaInBytes / GIGA_BYTE;
    }

    private double getUsedRatio(long used, long total) {
        // The double cast keeps the fraction; integer division would turn any partial use into 0.
        return (double)used / total;
    }
}
