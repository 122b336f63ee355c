/*
 * Decides whether Google Play Services allows casting and, when it does not, offers the user a
 * dialog to fix it. check maps the Play Services status to SUCCESS, ERROR_RESOLVABLE or
 * ERROR_FATAL. A fixable error becomes fatal once a resolution attempt for that check type has
 * been recorded in CastPrefs. resolve shows ErrorDialogFragment, which records the attempt when
 * the user taps a button or cancels, then calls the caller's cancel listener on cancel or skip.
 * clear resets only the TYPE_ALWAYS record, so a later TYPE_ALWAYS check can offer the dialog
 * again.
 */
package com.sonyericsson.album.playon.googlecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.playon.CastManager;
import com.sonyericsson.album.playon.cast.CastPrefs;

/**
 * Check the availability of Google Cast.
 * Now it's only the check of Google Play Services.
 */
public class GoogleCastAvailability implements CastManager.CastAvailability {

    /**
     * Request code handed to Play Services when building the resolution PendingIntent.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICE = 1000;

    private static final String ERROR_DIALOG_TAG = "ErrorDialog";

    private final Context mContext;
    private final GoogleApiAvailability mGoogleApiAvailability;

    /**
     * Google Cast indicator constructor.
     *
     * @param context Context.
     */
    public GoogleCastAvailability(Context context) {
        mContext = context;
        mGoogleApiAvailability = GoogleApiAvailability.getInstance();
    }

    @Override
    public int check(int type) {
        // Returns 0, 1 or 2; type is 0 or 1.
        int ret = ERROR_FATAL;
        // The status is read fresh on each call, so an update or enable done since the last check
        // is reflected.
        int playServices = mGoogleApiAvailability.isGooglePlayServicesAvailable(mContext);
        Logger.d(LogCat.PLAY_ON, "isGooglePlayServicesAvailable=" + playServices);

        // An update in progress counts as success alongside SUCCESS, so it does not block casting.
        switch (playServices) {
        case ConnectionResult.SUCCESS:
        case ConnectionResult.SERVICE_UPDATING:
            ret = SUCCESS;
            break;
        // A missing service is fatal for a first-time check but falls through to the resolvable
        // case for other types. For example, TYPE_ALWAYS with SERVICE_MISSING and no recorded
        // attempt gives ERROR_RESOLVABLE; once the dialog has recorded an attempt, the same call
        // gives ERROR_FATAL.
        case ConnectionResult.SERVICE_MISSING:
            if (type == TYPE_FIRST_TIME) {
                ret = ERROR_FATAL;
                break;
            }
            /* fall through. */
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        case ConnectionResult.SERVICE_DISABLED:
            if (isResolutionTried(type)) {
                ret = ERROR_FATAL;
            } else {
                ret = ERROR_RESOLVABLE;
            }
            break;
        // Invalid service, a wrong date and any unlisted code are fatal; no resolution is offered
        // for them.
        case ConnectionResult.SERVICE_INVALID:
            /* fall through. */
        case ConnectionResult.DATE_INVALID:
            /* fall through. */
        default:
            ret = ERROR_FATAL;
            break;
        }

        Logger.d(LogCat.PLAY_ON, "check: type=" + type + ", ret=" + ret);
        return ret;
    }

    /**
     * Reads the per-type flag from CastPrefs; any type other than TYPE_FIRST_TIME and TYPE_ALWAYS
     * reports false.
     */
    private boolean isResolutionTried(int type) {
        boolean ret = false;

        if (type == TYPE_FIRST_TIME) {
            ret = CastPrefs.isFirstTimeGmsErrorResolutionTried(mContext);
        } else if (TYPE_ALWAYS == type) {
            ret = CastPrefs.isGmsErrorResolutionTried(mContext);
        }

        Logger.d(LogCat.PLAY_ON, "isResolutionTried: type=" + type + ", ret=" + ret);

        return ret;
    }

    @Override
    public void clear() {
        Logger.d(LogCat.PLAY_ON, "clear");
        // Only the TYPE_ALWAYS flag is reset; the first-time record in CastPrefs is left as it is.
        CastPrefs.setGmsErrorResolutionTried(mContext, false);
    }

    @Override
    public void resolve(int type, Activity activity, DialogInterface.OnCancelListener listener) {
        showErrorDialogFragment(activity, type, listener);
    }

    private void showErrorDialogFragment(Activity activity, int type,
            DialogInterface.OnCancelListener listener) {
        Logger.d(LogCat.PLAY_ON, "showErrorDialogFragment: type=" + type);
        // No dialog is shown once an attempt is recorded for this type, and the cancel listener is
        // not called either.
        if (isResolutionTried(type)) {
            return;
        }
        Logger.d(LogCat.PLAY_ON, "showErrorDialogFragment: showing...");
        // The type travels in the fragment arguments, while the listener is held only in a field
        // of the fragment.
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(type);
        fragment.setOnCancelListener(listener);
        fragment.show(activity.getFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Dialog of Google Play Services error.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private static final String ARG_TYPE = "type";

        /**
         * Set by cancel or by the skip button; makes onDismiss call the cancel listener.
         */
        private boolean mCancel = false;
        /**
         * Set by cancel, the positive button or skip; makes onDismiss record the attempt in
         * CastPrefs. A dismissal with neither flag set, such as the one from onPause, records
         * nothing.
         */
        private boolean mConsumeResolutionTried = false;
        private DialogInterface.OnCancelListener mOnCancelListener = null;

        public static ErrorDialogFragment newInstance(int type) {
            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, type);

            ErrorDialogFragment fragment = new ErrorDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        private int getType() {
            // Falls back to TYPE_ALWAYS when the argument is absent.
            return getArguments().getInt(ARG_TYPE, TYPE_ALWAYS);
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
        }

        @Override
        public void onPause() {
            super.onPause();
            Logger.d(LogCat.PLAY_ON, "ErrorDialogFragment: onPause");
            // The dialog never outlives a pause, e.g. when the user leaves the screen; that
            // dismissal alone records no attempt and calls no listener.
            dismiss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.d(LogCat.PLAY_ON, "ErrorDialogFragment: onCancel");
            // Cancelling counts as a refusal: onDismiss will both record the attempt and call the
            // cancel listener.
            mCancel = true;
            mConsumeResolutionTried = true;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Logger.d(LogCat.PLAY_ON, "ErrorDialogFragment: onDismiss");
            // The attempt is recorded before the listener runs, so for TYPE_ALWAYS a listener that
            // calls check again already sees the recorded attempt.
            if (mConsumeResolutionTried) {
                consumeResolutionTried();
            }
            if (mCancel && mOnCancelListener != null) {
                mOnCancelListener.onCancel(dialog);
            }
        }

        private void consumeResolutionTried() {
            Activity activity = getActivity();
            int type = getType();

            // First-time checks use CastPrefs' consume call, and TYPE_ALWAYS checks set their flag
            // to true; any other type records nothing.
            if (type == TYPE_FIRST_TIME) {
                CastPrefs.consumeFirstTimeGmsErrorResolutionTried(activity);
            } else if (TYPE_ALWAYS == type) {
                CastPrefs.setGmsErrorResolutionTried(activity, true);
            }
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            // The status is read again at creation, so the texts and the resolution intent match
            // the current error rather than the one check saw.
            final int errorCode = instance.isGooglePlayServicesAvailable(getActivity());
            final PendingIntent pendingIntent =
                    instance.getErrorResolutionPendingIntent(getActivity(),
                    errorCode, REQUEST_GOOGLE_PLAY_SERVICE);
            Context context = getActivity().getApplicationContext();

            int titleId;
            int messageId;
            int positiveId;

            // Disabled, update-required and missing each get their own texts; any other code uses
            // the update texts.
            switch (errorCode) {
            case ConnectionResult.SERVICE_DISABLED:
                titleId = R.string.google_play_services_dialog_title_enable_txt;
                messageId = R.string.google_play_services_dialog_body_enable_nomediastore_txt;
                positiveId = R.string.google_play_services_dialog_button_enable_txt;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                titleId = R.string.google_play_services_dialog_title_update_txt;
                messageId = R.string.google_play_services_dialog_body_update_nomediastore_txt;
                positiveId = R.string.update_dialog_button_update;
                break;
            case ConnectionResult.SERVICE_MISSING:
                titleId = R.string.google_play_services_dialog_title_missing_txt;
                messageId = R.string.google_play_services_dialog_body_missing_nomediastore_txt;
                positiveId = R.string.google_play_services_dialog_button_missing_txt;
                break;
            default:
                titleId = R.string.google_play_services_dialog_title_update_txt;
                messageId = R.string.google_play_services_dialog_body_update_nomediastore_txt;
                positiveId = R.string.update_dialog_button_update;
                break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Starts the Play Services fix; a cancelled PendingIntent is ignored, and
                        // the attempt is still recorded.
                        pendingIntent.send(Activity.RESULT_OK, null, null);
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                    mConsumeResolutionTried = true;
                    dismiss();
                }
            });

            // Only a type of 0 gets a Skip button, which acts like cancel: the attempt is recorded
            // and the cancel listener runs.
            if (getType() == 0) {
                builder.setNegativeButton(R.string.gui_skip_txt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCancel = true;
                            mConsumeResolutionTried = true;
                            dismiss();
                        }
                    });
            }

            return builder.create();
        }
    }

}
