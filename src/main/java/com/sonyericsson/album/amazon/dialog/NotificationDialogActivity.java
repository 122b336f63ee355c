/*
 * Shows Result dialogs delivered through a PendingIntent. createIntent packs a serialized Result
 * into the intent. When the activity is created or receives a new intent, it reads the result
 * back, starts a sync retry for some upload errors, and shows a NotificationDialogFragment pushed
 * onto the back stack. The activity finishes itself when there is no result and no dialog is
 * present. Otherwise NotificationDialogFragment finishes it once the last stacked dialog is
 * dismissed.
 */
package com.sonyericsson.album.amazon.dialog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;

public class NotificationDialogActivity extends FragmentActivity {

    /**
     * Key of the serialized Result, shared by createIntent and handleIntent.
     */
    private static final String EXTRA_RESULT = "extra_result";

    /**
     * Create a pending intent with all the needed extras to create a notification dialog with this activity.
     *
     * @param context holding context.
     * @param result the data payload for the dialog.
     * @param requestCode the request code for this pending intent.
     * @return the new pending intent instance.
     */
    public static PendingIntent createIntent(Context context, Result result, int requestCode) {
        Intent intent = new Intent(context, NotificationDialogActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra(EXTRA_RESULT, result);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching the same request code and
        // intent before creating a new one, so the newest result extra is the one delivered.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_RESULT)) {
            // With no result but an existing dialog fragment, for example one restored after
            // recreation, the activity stays open for that dialog. Otherwise it finishes so it
            // does not stay open with nothing to show.
            if (getSupportFragmentManager().findFragmentByTag(NotificationDialogFragment.TAG) == null) {
                finish();
            }
            return;
        }

        // A null here also covers an extra that is present but empty. The cast assumes only
        // createIntent fills this key.
        Result result = (Result) intent.getSerializableExtra(EXTRA_RESULT);
        if (result == null) {
            if (getSupportFragmentManager().findFragmentByTag(NotificationDialogFragment.TAG) == null) {
                finish();
            }
            return;
        }

        // These five upload types send the retry action to AmazonDriveSyncService before the
        // dialog appears. All other upload types and every download type only show the dialog.
        if (result instanceof UploadResult && hasUploadError(((UploadResult) result).getDialogType())) {
            Intent serviceIntent = new Intent(getApplicationContext(), AmazonDriveSyncService.class);
            serviceIntent.setAction("com.velnenor.album.amazon.intent.action.RETRY_RESTRICT");
            getApplicationContext().startService(serviceIntent);
        }

        NotificationDialogFragment fragment = NotificationDialogFragment.newInstance(result);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adding to the back stack lets NotificationDialogFragment.onDismiss count the stacked
        // dialogs when deciding whether to finish the activity.
        transaction.addToBackStack(NotificationDialogFragment.TAG);
        fragment.show(transaction, NotificationDialogFragment.TAG);
    }

    private boolean hasUploadError(UploadResult.UploadDialogType dialogType) {
        return dialogType == UploadResult.UploadDialogType.UPLOAD_ACCOUNT_ERROR
                || dialogType == UploadResult.UploadDialogType.UPLOAD_SERVER_ERROR
                || dialogType == UploadResult.UploadDialogType.SERVER_IS_FULL
                || dialogType == UploadResult.UploadDialogType.UPLOAD_STORAGE_PERMISSION
                || dialogType == UploadResult.UploadDialogType.UPLOAD_GENERAL_ERROR;
    }

    private void setTheme(IThemeManager.AppTheme appTheme) {
        // Any theme other than LIGHT, including null, gets the dark variant.
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_LibAmazon_AppCompat_Light_TransparentDialog);
        } else {
            setTheme(R.style.Theme_LibAmazon_AppCompat_Dark_TransparentDialog);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IThemeManager themeManager = null;
        if (getApplication() instanceof IThemeManagerAccessor) {
            themeManager = ((IThemeManagerAccessor) getApplication()).getThemeManager();
            // The theme must be set before super.onCreate so the window uses it. Applications that
            // do not implement IThemeManagerAccessor keep whatever theme is already set.
            setTheme(themeManager.getTheme());
        }
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the dialog itself, so handling the intent
        // again would show a duplicate.
        if (savedInstanceState == null) {
            handleIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets getIntent inside handleIntent see the new result. The new dialog is
        // stacked above any dialog still showing.
        setIntent(intent);
        handleIntent();
    }

}
