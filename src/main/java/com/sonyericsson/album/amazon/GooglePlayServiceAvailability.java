/*
 * Wraps the library's shared GoogleApiAvailability so callers can read the Google Play services
 * status code and then, for a failing code, show a matching dialog. getStatus returns the raw
 * code. showResolveDialog takes that code, builds a resolution PendingIntent from it, and picks
 * one of three AmazonDialogHelper dialogs by code. Each dialog's positive button fires that
 * intent, and its other buttons only dismiss. Codes other than missing, updating, update-required
 * or disabled show nothing.
 */
package com.sonyericsson.album.amazon;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.debug.Logger;

/**
 * Checks whether Google Play service is available or not.
 */
public class GooglePlayServiceAvailability {

    /**
     * Taken once in the constructor from the library's singleton; both the status check and the
     * resolution intent go through it.
     */
    private final GoogleApiAvailability mGoogleApiAvailability;

    /**
     * Set GoogleApiAvailability instance to check connection of Google Play.
     */
    public GooglePlayServiceAvailability() {
        mGoogleApiAvailability = GoogleApiAvailability.getInstance();
    }

    /**
     * Gets a connection status of GooglePlayService.
     *
     * @param context context
     * @return Checks that Google Play services APK is available and up-to-date on this device.
     */
    public int getStatus(@NonNull final Context context) {
        // Returns a ConnectionResult code: SUCCESS when services are usable, otherwise a code such
        // as SERVICE_MISSING that can be passed straight to showResolveDialog.
        return mGoogleApiAvailability.isGooglePlayServicesAvailable(context);
    }

    /**
     * Show resolve connection dialog or notification.
     *
     * @param context Context.
     * @param result  result code of
     *                {@link GoogleApiAvailability#isGooglePlayServicesAvailable(Context)}
     */
    public void showResolveDialog(final Activity context, final int result) {
        // Built before any dialog appears from the application context; it may be null when the
        // library has no resolution for this code, which the positive listener checks.
        final PendingIntent pendingIntent =
                mGoogleApiAvailability.getErrorResolutionPendingIntent(
                        context.getApplicationContext(), new ConnectionResult(result));
        Logger.d("isGooglePlayServicesAvailable = " + result);

        // Local classes capture the effectively final pendingIntent, so every dialog's positive
        // button launches the resolution for this exact result code.
        final class PositiveButtonListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (pendingIntent != null) {
                    try {
                        // A cancelled intent is only logged; the dialog below is still dismissed
                        // either way.
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Logger.d("PendingIntent.CanceledException");
                    }
                }
                dialog.dismiss();
            }
        }
        final class NegativeButtonListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }
        final class CancelButtonListener implements DialogInterface.OnCancelListener {

            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        }

        switch (result) {
            case ConnectionResult.SERVICE_MISSING:
                AmazonDialogHelper.showMissingGooglePlayServiceDialog(context,
                                                                     new PositiveButtonListener(),
                                                                     new NegativeButtonListener(),
                                                                     new CancelButtonListener());
                break;
            // SERVICE_UPDATING falls through so it gets the same update dialog as
            // SERVICE_VERSION_UPDATE_REQUIRED.
            case ConnectionResult.SERVICE_UPDATING:
                // Fall through
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                AmazonDialogHelper.showUpdatePlayServiceDialog(context,
                                                                      new PositiveButtonListener(),
                                                                      new NegativeButtonListener(),
                                                                      new CancelButtonListener());
                break;
            case ConnectionResult.SERVICE_DISABLED:
                AmazonDialogHelper.showEnablePlayServiceDialog(context,
                                                                      new PositiveButtonListener(),
                                                                      new NegativeButtonListener(),
                                                                      new CancelButtonListener());
                break;
            // Any other code, SUCCESS included, shows no dialog, and the pending intent built
            // above goes unused.
            default:
                break;
        }
    }
}
