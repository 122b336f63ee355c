/*
 * Shows a Result as a dialog on top of the app's main screen. createMainActivityIntent builds a
 * PendingIntent that, when fired, clears the app's task, launches the package's launcher activity
 * and stacks this activity above it, with the Result carried as a serializable extra. onCreate
 * applies the app theme and finishes at once if that extra is missing. Otherwise it hands the
 * Result to a NotificationDialogFragment, unless one is already attached.
 */
package com.sonyericsson.album.amazon.dialog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.amazon.R;

/**
 * An activity that displays a notification dialogue for a {@link Result}.
 *
 * @see RequestPermissionDialogActivity#createMainActivityIntent(Context, Result)
 */
public class RequestPermissionDialogActivity extends FragmentActivity {

    private static final String EXTRA_RESULT = "extra_result";

    /**
     * Derived from the class's simple name, so every call uses the same request code. Combined
     * with FLAG_CANCEL_CURRENT, a new pending intent replaces any earlier one for this dialog, and
     * only the newest Result is delivered.
     */
    private static final int REQUEST_CODE = RequestPermissionDialogActivity.class
            .getSimpleName().hashCode();

    /**
     * Creates a pending intent that starts the main activity of the package in a new task and
     * shows this dialogue activity on top of it.
     */
    public static PendingIntent createMainActivityIntent(Context context, Result result) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context
                .getPackageName());
        // NEW_TASK together with CLEAR_TASK discards whatever was in the app's task, so the main
        // activity becomes the root beneath the dialog.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent dialogIntent = new Intent(context, RequestPermissionDialogActivity.class);
        dialogIntent.setAction(Intent.ACTION_MAIN);
        dialogIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        dialogIntent.putExtra(EXTRA_RESULT, result);

        // getActivities starts both intents as one back stack with the last on top. The dialog
        // therefore shows over the main activity, and pressing back from it lands there.
        return PendingIntent.getActivities(context, REQUEST_CODE, new Intent[] {intent,
                dialogIntent}, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_LibAmazon_AppCompat_Light_SupportActionBar);
        } else {
            setTheme(R.style.Theme_LibAmazon_AppCompat_Dark_SupportActionBar);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the window.
        // Applications that don't implement IThemeManagerAccessor keep the activity's default
        // theme.
        if (getApplication() instanceof IThemeManagerAccessor) {
            setTheme(((IThemeManagerAccessor)getApplication()).getThemeManager().getTheme());
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null || !intent.hasExtra(EXTRA_RESULT)) {
            finish();
            return;
        }

        // After recreation the fragment manager restores the dialog fragment under this tag, so
        // this check keeps a second copy from being shown.
        if (getSupportFragmentManager().findFragmentByTag(NotificationDialogFragment.TAG) == null) {
            NotificationDialogFragment.newInstance((Result)intent.getSerializableExtra(EXTRA_RESULT))
                    .show(getSupportFragmentManager(), NotificationDialogFragment.TAG);
        }
    }
}
