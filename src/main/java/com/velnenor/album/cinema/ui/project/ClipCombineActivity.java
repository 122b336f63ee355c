package com.velnenor.album.cinema.ui.project;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
import com.velnenor.album.cinema.service.IVideoCombineService;
import com.velnenor.album.cinema.service.VideoCombineChangeListener;
import com.velnenor.album.cinema.service.VideoCombineService;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An activity to show progress of clip video combine using {@link VideoCombineService}.
 */
public class ClipCombineActivity extends AppCompatActivity implements ServiceConnection {
    /** A result code of error. */
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 0;
    /** A result code of error storage full.*/
    public static final int RESULT_ERROR_STORAGE_FULL = RESULT_FIRST_USER + 1;

    private static final String ACTION_COMBINE_CLIPS =
            "com.velnenor.album.cinema.intent.action.COMBINE_CLIPS";
    private static final String ACTION_SHOW_PROGRESS =
            "com.velnenor.album.cinema.intent.action.SHOW_PROGRESS";
    private static final String EXTRA_PARENT_INTENT =
            "com.velnenor.album.cinema.intent.extra.PARENT_INTENT";
    private static final String EXTRA_VIDEO_URIS =
            "com.velnenor.album.cinema.intent.extra.VIDEO_URIS";

    /** A project key.*/
    public static final String EXTRA_PROJECT_KEY =
            "com.velnenor.album.cinema.intent.extra.PROJECT_KEY";

    /** A project format.*/
    public static final String EXTRA_FORMAT =
            "com.velnenor.album.cinema.intent.extra.FORMAT";

    /**
     * Built with this activity, so every dialog call must run on the UI thread while the activity
     * is alive.
     */
    private final ProgressDialogHelper mProgressDialogHelper = new ProgressDialogHelper(this);

    /** An interface to communicate with {@link VideoCombineService}. */
    private IVideoCombineService mService;

    /** Whether the binding made in onCreate is held and must be released. */
    private boolean mBound;

    /**
     * The service may call these from another thread, so each callback hands its work to the UI
     * thread.
     */
    private final VideoCombineChangeListener mChangeListener = new VideoCombineChangeListener() {

        @Override
        public void onProgress(final String projectKey, final int progress, final int max) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is shown at the first progress report, not at creation, so a
                    // reopened screen shows it only once the running combine reports progress.
                    if (!mProgressDialogHelper.isShowing()) {
                        showCombineDialog();
                    }
                    mProgressDialogHelper.setProgress(progress, max);
                }
            });
        }

        @Override
        public void onCompleted(final String projectKey, final Uri uri) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialogHelper.dismiss();
                    // A null output URI means the combine ended without a file, so the caller gets
                    // RESULT_CANCELED.
                    if (uri != null) {
                        setResult(RESULT_OK, projectKey, uri);
                    } else {
                        setResult(RESULT_CANCELED, projectKey, null);
                    }
                    finish();
                }
            });
        }

        @Override
        public void onError(final String projectKey, final int errorType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialogHelper.dismiss();
                    // -2 reports that the storage is full.
                    if (errorType == -2){
                        setResult(RESULT_ERROR_STORAGE_FULL, projectKey, null);
                    } else {
                        setResult(RESULT_ERROR, projectKey, null);
                    } finish();
                }
            });
        }

        @Override
        public IBinder asBinder() {
            // Returns no binder, so this listener can only be handed to the service as a plain
            // object.
            return null;
        }
    };

    /**
     * Get Intent to combine clips of a Project.
     * @param context A {@link Context}.
     * @param projectKey A Project key.
     * @param format the output video properties as a {@link Bundle} object
     * @param videoUris A list of video clip's Uris used in the Project.
     * @param parentActionIntent A parent pending intent used when returning from creation.
     * @return {@link Intent} to Clip Combine Activity with the combine clips action
     */
    public static Intent getCombineClipsActionIntent(
            Context context,
            String projectKey,
            Bundle format,
            String[] videoUris,
            PendingIntent parentActionIntent) {
        Intent intent = new Intent(context, ClipCombineActivity.class);
        intent.setAction(ACTION_COMBINE_CLIPS);
        // With SINGLE_TOP, an instance already on top gets this intent through onNewIntent, and
        // getIntent() keeps returning the intent that created it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_PROJECT_KEY, projectKey);
        intent.putExtra(EXTRA_FORMAT, format);
        intent.putExtra(EXTRA_VIDEO_URIS, videoUris);
        intent.putExtra(EXTRA_PARENT_INTENT, parentActionIntent);
        return intent;
    }

    /**
     * Get Intent to re-open Activity of clip combine.
     * @param context A {@link Context}.
     * @param parentActionIntent A parent pending intent used when returning from creation.
     * @return An {@link Intent} to reopen Clip Combine Activity with the show progress action.
     */
    public static Intent getShowProgressActionIntent(Context context,
                                                     PendingIntent parentActionIntent) {
        Intent intent = new Intent(context, ClipCombineActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(ACTION_SHOW_PROGRESS);
        intent.putExtra(EXTRA_PARENT_INTENT, parentActionIntent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing starts until the service connects; all further work happens in
        // onServiceConnected.
        connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null mService means not connected, so there is no listener to remove.
        if (mService != null) {
            removeListenerCombineService();
            mService = null;
        }
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast succeeds only if the returned binder object itself implements
        // IVideoCombineService.
        mService = (IVideoCombineService) service;
        if (ACTION_COMBINE_CLIPS.equals(getIntent().getAction())) {
            // The listener is added before starting, so no progress or completion callback is
            // missed. A combine that is already running is joined, not restarted.
            addListenerCombineService();
            if (!isCombiningCombineService()) {
                startCombine();
            }
        } else if (ACTION_SHOW_PROGRESS.equals(getIntent().getAction())) {
            // If combining process is not over yet, show progress dialog. Otherwise,
            // just finish.
            if (isCombiningCombineService()) {
                addListenerCombineService();
            } else {
                // No result is set, so the caller receives RESULT_CANCELED.
                finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        // With the service gone, no callback can arrive, so the screen closes.
        finish();
    }

    private void connect() {
        // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to whether this activity is
        // visible.
        mBound = bindService(new Intent(this, VideoCombineService.class), this,
                Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    private void addListenerCombineService() {
        try {
            // If this fails, no progress or result arrives, and the screen waits until the service
            // disconnects or the user leaves.
            mService.addListener(mChangeListener);
        } catch (RemoteException e) {
            // DO NOTHING
        }
    }

    private void removeListenerCombineService() {
        try {
            mService.removeListener(mChangeListener);
        } catch (RemoteException e) {
            // DO NOTHING
        }
    }

    private boolean isCombiningCombineService() {
        try {
            return mService.isCombining();
        } catch (RemoteException e) {
            // A failed query counts as idle. COMBINE_CLIPS then starts a new combine, and
            // SHOW_PROGRESS finishes.
            return false;
        }
    }

    /** Call {@link VideoCombineService#start} to start clip combine. */
    private void startCombine() {
        String projectKey = getIntent().getStringExtra(EXTRA_PROJECT_KEY);
        Bundle format = getIntent().getBundleExtra(EXTRA_FORMAT);
        String[] videoUris = getIntent().getStringArrayExtra(EXTRA_VIDEO_URIS);
        PendingIntent parentActionIntent =
                getIntent().getParcelableExtra(EXTRA_PARENT_INTENT);
        // A missing key or an empty clip list finishes with no result set, which gives
        // RESULT_CANCELED.
        if (TextUtils.isEmpty(projectKey) || videoUris == null || videoUris.length <= 0) {
            finish();
            return;
        }

        // Locale.US keeps the digits ASCII on every device. The stamp has 14 digits at one-second
        // resolution, so two starts of one project in the same second get the same file name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String dateString =  dateFormat.format(new Date(System.currentTimeMillis()));
        String fileName = "MOV_CINEMA_FINAL_FILMS_" + projectKey + "_" + dateString + ".mp4";
        String fileUri = FileUtils.concat(Constants.CINEMA_DIR, fileName);

        // The application context lets the combine outlive this activity.
        VideoCombineService.start(getApplicationContext(), projectKey, format, fileUri,
                videoUris, parentActionIntent);
    }

    private void cancelCombineService() {
        try {
            mService.cancel();
        } catch (RemoteException e) {
            // DO NOTHING
        }
    }

    /** Show a progress dialog of creation. */
    private void showCombineDialog() {
        mProgressDialogHelper.showWithHorizontalBar(
                R.string.cine_arch_dialog_create_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing without a result gives the caller RESULT_CANCELED even though
                        // the cancel request may still be in flight.
                        cancelCombineService();
                        finish();
                    }
                },
                R.string.cine_arch_dialog_button_cancel_txt,
                getString(R.string.cine_arch_dnt_creation_progress_format_txt));
    }

    /**
     * The output URI goes in the intent data and is null on cancel or error. The project key is
     * always echoed so the caller can match the result.
     */
    private void setResult(int resultCode, String projectKey, Uri outputUri) {
        Intent intent = new Intent();
        intent.setData(outputUri);
        intent.putExtra(EXTRA_PROJECT_KEY, projectKey);
        setResult(resultCode, intent);
    }

}
