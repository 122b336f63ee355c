package com.sonyericsson.album.view;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Observes sync status changes and asks the owner of the online menu to reload its sync state.
 */
public class SyncContentObserver extends ContentObserver {

    private WeakReference<OnlineMenuOwner> mDashboardViewWeakRef;

    /**
     * Instantiates new observer.
     * @param dashboardView The view showing the dashboard.
     */
    public SyncContentObserver(OnlineMenuOwner dashboardView) {
        // Change callbacks are posted to the main thread, whichever thread registered the
        // observer.
        super(new Handler(Looper.getMainLooper()));
        // Held weakly so the observer does not keep its owner alive. Once the owner is collected,
        // changes are ignored.
        mDashboardViewWeakRef = new  WeakReference<OnlineMenuOwner>(dashboardView);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        OnlineMenuOwner dashboardView = mDashboardViewWeakRef.get();
        if (dashboardView != null) {
            dashboardView.reloadSyncState();
        }
    }
}
