package com.sonyericsson.album.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.online.sync.SyncStatus;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.ToastHelper;
import com.sonyericsson.album.util.Utils;

/**
 * Listens and handles clicks on the refresh menu item in the action bar.
 * Also displays a rotating animation while within the refreshing sync state.
 */
public class RefreshClickController implements View.OnClickListener {

    /**
     * Kept only as a context source for theme lookup, animation loading, connectivity checks and
     * the sync call.
     */
    private final Activity mActivity;

    private View mActionView;
    private String mServiceName;

    /**
     * Constructor.
     *
     * @param activity The Activity that supports action bars.
     */
    public RefreshClickController(Activity activity) {
        mActivity = Preconditions.checkNotNull(activity);
    }

    /**
     * Sets the service name for usage when syncing.
     *
     * @param serviceName The service name.
     */
    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    /**
     * Returns the service name.
     * @return the service name.
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * @param actionView The action view that receives the click.
     */
    public void setActionView(View actionView) {
        mActionView = actionView;
    }

    /**
     * Updates the state of the spinner according to the sync status.
     */
    public void updateSpinner() {
        boolean isSyncing = SyncStatus.INSTANCE.isSyncing(mServiceName);

        // With no action view yet there is nothing to update, and the call does nothing.
        if (mActionView != null) {
            View clickView = mActionView.findViewById(R.id.cloud_refresh_action_click);
            ImageView image = (ImageView) mActionView.findViewById(R.id.cloud_refresh_action_image);

            IThemeManager.AppTheme appTheme = AlbumThemeManager
                    .getAppTheme(mActivity.getApplicationContext());
            // The icon is set again on every call, so a theme change shows up on the next update.
            // The LIGHT theme gets its own drawable.
            if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
                image.setImageResource(R.drawable.ic_ab_refresh_bk);
            } else {
                image.setImageResource(R.drawable.ic_ab_refresh);
            }

            // While a sync runs, taps are disabled and the icon spins until cleared. When the sync
            // ends, the animation is cleared and taps are enabled again.
            if (isSyncing) {
                clickView.setEnabled(false);
                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_linear);
                animation.setRepeatCount(Animation.INFINITE);
                image.startAnimation(animation);
            } else {
                clickView.setEnabled(true);
                image.clearAnimation();
            }
        }
    }

    /**
     * Simulates a click on the spinner.
     *
     */
    public void performClick() {
        // onClick ignores its argument, so this works even before setActionView has been called.
        onClick(mActionView);
    }

    @Override
    public void onClick(View view) {
        // A tap while this service is already syncing is ignored, so repeated taps do not start
        // another sync.
        if (!SyncStatus.INSTANCE.isSyncing(mServiceName)) {
            syncSocialCloudAlbum();
        }
    }

    private void syncSocialCloudAlbum() {
        final Context context = mActivity.getApplicationContext();
        // Without a network, only a toast is shown and no background work is queued.
        if (!Utils.hasNetworkConnectivity(context)) {
            ToastHelper.showNoNetworkConnection(context);
            return;
        }
        MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // mServiceName is read when the task runs, not when the tap happened. Sync or
                // login starts only if the provider knows the service.
                if (SocialCloudProviderFacade.hasService(context.getContentResolver(), mServiceName)) {
                    SocialCloudSyncHelper.syncServiceOrLaunchLogin(mServiceName, mActivity, true);
                }
            }
        });
    }
}
