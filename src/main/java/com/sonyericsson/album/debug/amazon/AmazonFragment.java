/*
 * Drives a debug list whose rows come from AmazonAdapter, mapping each clicked row's Action to one
 * operation. Most operations start an authentication, sync or download service with an intent
 * action, or rewrite settings through AmazonSettings and AmazonDebugValueHelper. Some finish
 * inside dialogs: the region picker stores its choice on OK. The expiration picker runs a date
 * dialog and then a time dialog, passing the date through mDateTimeHolder before formatting and
 * storing a timestamp. After each click the adapter is notified so checkable rows re-read their
 * flags, and the host activity receives fragments to show through its options callback.
 */
package com.sonyericsson.album.debug.amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amazon.identity.auth.device.api.authorization.Region;
import com.sonyericsson.album.amazon.download.AmazonDownloadService;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.sonyericsson.album.amazon.service.AmazonDriveAuthenticatorService;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncScheduler;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.ui.AmazonDriveBenefitsActivity;
import com.sonyericsson.album.debug.DebugOptionsFragment;
import com.sonyericsson.album.debug.amazon.server.DebugServerErrorFragment;
import com.sonyericsson.album.media.AlbumMediaStore;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.IntegerValue;
import com.sonyericsson.album.settings.StringValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Debug fragment listing the Amazon actions.
 */
public class AmazonFragment extends ListFragment {

    private AmazonAdapter mAdapter;
    /**
     * Host activity, cast in onAttach; used to open the server error screen.
     */
    private DebugOptionsFragment.OptionsFragmentCallback mCallback;
    /**
     * Filled in two steps: onDateSet writes year, one-based month and day, then onTimeSet reads
     * them. It must therefore be created before the date dialog is shown.
     */
    private DateHolder mDateTimeHolder;
    private AmazonDebugValueHelper mValueHelper;

    private static class DateHolder {
        private int mMonth;
        private int mYear;
        private int mDay;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OptionsFragmentCallback; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mCallback = (DebugOptionsFragment.OptionsFragmentCallback)activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AmazonAdapter(getActivity());
        setListAdapter(mAdapter);
        // Built on the application context rather than the activity, unlike the adapter's own
        // helper.
        mValueHelper = new AmazonDebugValueHelper(getActivity().getApplicationContext());
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final Context context = getActivity();

        switch (mAdapter.getItem(position)) {
            case AMAZON_FUNCTION_AVAILABLE:
                // Flips the stored flag; as the toast says, the new value takes effect only after
                // the process restarts.
                mValueHelper.setAmazonFunctionAvailable(!mValueHelper.isAmazonFunctionAvailable());
                Toast.makeText(getActivity(),
                        "Please kill the process and restart the album when you want to apply the changes",
                        Toast.LENGTH_LONG)
                        .show();
                break;
            case LOGIN:
                Intent loginServiceIntent = new Intent(context, AmazonDriveAuthenticatorService.class);
                loginServiceIntent.setAction("com.velnenor.album.amazon.intent.action.LOGIN");
                // The login result goes to a broadcast PendingIntent for
                // AmazonAuthenticatorReceiver. With request code 0 and FLAG_UPDATE_CURRENT, LOGIN
                // and LOGOUT share one PendingIntent whose extras are replaced each time.
                loginServiceIntent.putExtra("com.velnenor.album.amazon.intent.extra.RESULT_DESTINATION",
                        PendingIntent.getBroadcast(context, 0, new Intent(context, AmazonAuthenticatorReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT));
                context.startService(loginServiceIntent);
                break;
            case LOGOUT:
                Intent logoutServiceIntent = new Intent(context, AmazonDriveAuthenticatorService.class);
                logoutServiceIntent.setAction("com.velnenor.album.amazon.intent.action.LOGOUT");
                logoutServiceIntent.putExtra("com.velnenor.album.amazon.intent.extra.RESULT_DESTINATION",
                        PendingIntent.getBroadcast(context, 0, new Intent(context, AmazonAuthenticatorReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT));
                context.startService(logoutServiceIntent);
                break;
            case VIEW_BENEFITS:
                Intent viewBenefitsServiceIntent = new Intent(context, AmazonDriveAuthenticatorService.class);
                // Uses the same login action as LOGIN; only the result destination differs, here
                // an activity PendingIntent that opens AmazonDriveBenefitsActivity.
                viewBenefitsServiceIntent.setAction("com.velnenor.album.amazon.intent.action.LOGIN");
                viewBenefitsServiceIntent.putExtra("com.velnenor.album.amazon.intent.extra.RESULT_DESTINATION",
                        PendingIntent.getActivity(context, 0,
                                new Intent(context, AmazonDriveBenefitsActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT));
                context.startService(viewBenefitsServiceIntent);
                break;
            case CLEAR_MEDIA_STATUS:
                final ContentResolver resolver = context.getContentResolver();
                final String authority = AlbumMediaStore.getAuthority(context);
                final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // Four deletes built without a selection, so each one targets every row of its
                // table: Amazon nodes, Amazon prefs, local medias and media status.
                ops.add(ContentProviderOperation.newDelete(AmazonDriveContract.Nodes.getContentUri(context)).build());
                ops.add(ContentProviderOperation.newDelete(AmazonDriveContract.Prefs.getContentUri(context)).build());
                ops.add(ContentProviderOperation
                        .newDelete(AlbumMediaStore.LocalMedias.getContentUri(context)).build());
                ops.add(ContentProviderOperation.newDelete(
                        AlbumMediaStore.MediaStatus.getContentUri(context)).build());
                // applyBatch does blocking provider work, so it runs on a new thread instead of
                // the UI thread. The list refresh at the end of this method does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // All four operations are sent under the album media store authority,
                            // in the order they were added.
                            resolver.applyBatch(authority, ops);
                        } catch (Exception e) {
                            // No error handling
                        }
                    }
                }).start();
                break;
            case START_SYNC:
                Intent syncIntent = new Intent(context, AmazonDriveSyncService.class);
                syncIntent.setAction("com.velnenor.album.amazon.intent.action.SYNC");
                context.startService(syncIntent);
                break;
            case START_SYNC_FULL:
                Intent syncIntentFull = new Intent(context, AmazonDriveSyncService.class);
                syncIntentFull.setAction("com.velnenor.album.amazon.intent.action.SYNC");
                // Same sync action as START_SYNC, plus REFRESH_ALL set to true to request the full
                // refresh.
                syncIntentFull.putExtra("com.velnenor.album.amazon.intent.extra.REFRESH_ALL", true);
                context.startService(syncIntentFull);
                break;
            case START_BACKUP:
                Intent backupIntent = new Intent(context, AmazonDriveSyncService.class);
                backupIntent.setAction("com.velnenor.album.amazon.intent.action.UPLOAD_DELTA");
                context.startService(backupIntent);
                break;
            case PAUSE_BACKUP:
                Intent pauseBackupIntent = new Intent(context, AmazonDriveSyncService.class);
                pauseBackupIntent.setAction("com.velnenor.album.amazon.intent.action.PAUSE");
                context.startService(pauseBackupIntent);
                break;
            case RESUME_BACKUP:
                Intent resumeBackupIntent = new Intent(context, AmazonDriveSyncService.class);
                resumeBackupIntent.setAction("com.velnenor.album.amazon.intent.action.RESUME");
                context.startService(resumeBackupIntent);
                break;
            case START_DOWNLOAD:
                Intent downloadIntent = new Intent(context, AmazonDownloadService.class);
                downloadIntent.setAction("com.sonyericsson.album.amazon.download.START_DOWNLOAD");
                context.startService(downloadIntent);
                break;
            case PAUSE_DOWNLOAD:
                Intent pauseIntent = new Intent(context, AmazonDownloadService.class);
                pauseIntent.setAction("com.sonyericsson.album.amazon.download.PAUSE_DOWNLOAD");
                context.startService(pauseIntent);
                break;
            case RESUME_DOWNLOAD:
                Intent reumseIntent = new Intent(context, AmazonDownloadService.class);
                reumseIntent.setAction("com.sonyericsson.album.amazon.download.RESUME_DOWNLOAD");
                context.startService(reumseIntent);
                break;
            case CANCEL_DOWNLOAD:
                Intent cancelIntent = new Intent(context, AmazonDownloadService.class);
                cancelIntent.setAction("com.sonyericsson.album.amazon.download.CANCEL_DOWNLOAD");
                context.startService(cancelIntent);
                break;
            case SCHEDULE_AUTO_UPLOAD:
                AmazonDriveSyncScheduler.scheduleJob(context);
                break;
            case CANCEL_AUTO_UPLOAD:
                AmazonDriveSyncScheduler.cancelAllJobs(context);
                break;
            case CLEAR_ALL_SETTINGS_FLAGS:
                // Resets six settings to false, sharing one BooleanValue instance. Each set passes
                // false as its last argument, and a single settings.apply() follows, unlike the
                // other settings writes in this method, which pass true.
                AmazonSettings settings = new AmazonSettings(context);
                BooleanValue value = new BooleanValue(false);
                settings.set("auto_upload", value, false);
                settings.set("auto_upload_prevented", value, false);
                settings.set("auto_upload_prevented_shown", value, false);
                settings.set("upload_wifi_only", value, false);
                settings.set("initial_setting_completed", value, false);
                settings.set("location_check_ok", value, false);
                settings.apply();

                // Also returns the login region to APP_DEFAULT, the first choice offered by
                // SET_REGION.
                mValueHelper.setRegion("APP_DEFAULT");
                break;
            case SET_REGION:
                final String[] items = new String[] {
                        "APP_DEFAULT",
                        Region.AUTO.getStringValue(),
                        Region.NA.getStringValue(),
                        Region.EU.getStringValue(),
                        Region.FE.getStringValue()
                };
                // A one-element list serves as a mutable cell the anonymous listeners can share.
                // It starts at 0 to match the preselected item, so pressing OK without choosing
                // stores APP_DEFAULT.
                final List<Integer> checkedItem = new ArrayList<Integer>();
                checkedItem.add(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Region selector")
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkedItem.clear();
                                // Selecting an item only records its index; nothing is stored
                                // until OK is pressed.
                                checkedItem.add(which);
                            }
                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(!checkedItem.isEmpty()) {
                                    // Example: picking the third item records index 2, so the
                                    // stored region is Region.NA's string value.
                                    String regionText = items[checkedItem.get(0)];
                                    mValueHelper.setRegion(regionText);
                                    Toast.makeText(getActivity(),
                                            "Region setting is changed to " + regionText, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
            case SERVER_ERROR:
                // Opens the server error screen by handing a new fragment to the host activity
                // through the callback.
                mCallback.onFragmentClicked(new DebugServerErrorFragment());
                break;
            case EXPIRATION_DEBUG_AVAILABLE:
                mValueHelper.setAmazonExpirationDebugAvailable(!mValueHelper
                        .isAmazonExpirationDebugAvailable());
                Toast.makeText(getActivity(),
                        "Please kill the process and restart the album when you want to apply the changes",
                        Toast.LENGTH_LONG)
                        .show();
                break;
            case SET_EXPIRATION_DATE:
                mDateTimeHolder = null;
                // A fresh holder for each pick, so fields from an earlier selection are not
                // reused.
                mDateTimeHolder = new DateHolder();
                Calendar calendar = Calendar.getInstance();
                // Opens on today's date; once a date is set, mOnDateSetListener shows the time
                // dialog.
                new DatePickerDialog(getActivity(), mOnDateSetListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case CLEAR_EXPIRATION_POPUP_SHOWN_FLAG:
                AmazonSettings expirationSettings = new AmazonSettings(getActivity());
                // Writes true to both popup flags, which is what this action's label calls
                // clearing the shown flag.
                expirationSettings.set("is_available_remain_popup",
                        new BooleanValue(true), true);
                expirationSettings.set("is_available_expired_popup",
                        new BooleanValue(true), true);
                break;
            case CLEAR_CACHED_EXPIRATION:
                AmazonSettings cachedExpirationSettings = new AmazonSettings(getActivity());
                cachedExpirationSettings.set("has_expiration_date_cache", new StringValue(null), true);
                break;
            case FORCE_SHOW_RECOMMEND_POPUP:
                mValueHelper.toggleForceToShowRecommend();
                // Notified here as well as at the end of the method. The toast then reads the flag
                // back, so it shows the value after the toggle.
                mAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), "Change amazon recommend popup forcing ["
                        + mValueHelper.isForceToShowRecommend() + "].",
                        Toast.LENGTH_SHORT).show();
                break;
            case AMAZON_POPUP_DELAY:
                mValueHelper.toggleNeedDelayPopup();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(),
                        "Change popup delay flag [" + mValueHelper.isNeedDelayPopup() + "]",
                        Toast.LENGTH_SHORT).show();
                break;
            case CLEAR_SHOWED_RECOMMEND_COUNT:
                AmazonSettings recommendCountSettings = new AmazonSettings(getActivity());
                // Resets the counter to 0. This case has no break, but it falls only into default,
                // which just breaks.
                recommendCountSettings.set("key_showed_recommend_count", new IntegerValue(0), true);
                Toast.makeText(getActivity(), "Clear showed recommend count.", Toast.LENGTH_SHORT).show();
            default:
                break;
        }

        // Runs after every case so checkable rows re-read their flags from the helper. Values set
        // later from dialogs are not covered by this call.
        mAdapter.notifyDataSetChanged();
    }

    private final DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mDateTimeHolder.mYear = year;
            // DatePicker months are zero-based, so a picked month index of 2 is stored as 3.
            mDateTimeHolder.mMonth = monthOfYear + 1;
            mDateTimeHolder.mDay = dayOfMonth;
            final Calendar calendar = Calendar.getInstance();

            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), mOnTimeSetListener,
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            timePickerDialog.show();
        }
    };

    private final TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Builds year-MM-ddTHH:mm:00.000Z, padding each part below 10 with a leading zero. For
            // example, month 3, day 7, hour 9 and minute 5 become 03, 07, 09 and 05. Seconds and
            // milliseconds are always zero, and the time values are used exactly as picked.
            String expirationDate = mDateTimeHolder.mYear
                    + "-"
                    + (mDateTimeHolder.mMonth >= 10 ? String.valueOf(mDateTimeHolder.mMonth)
                            : "0" + String.valueOf(mDateTimeHolder.mMonth))
                    + "-"
                    + (mDateTimeHolder.mDay >= 10 ? String.valueOf(mDateTimeHolder.mDay) : "0"
                            + String.valueOf(mDateTimeHolder.mDay)) + "T"
                    + (hourOfDay >= 10 ? String.valueOf(hourOfDay) : "0" + String.valueOf(hourOfDay)) + ":"
                    + (minute >= 10 ? String.valueOf(minute) : "0" + String.valueOf(minute)) + ":" + "00.000Z";
            // AmazonAdapter reads this value back as the SET_EXPIRATION_DATE subtitle.
            mValueHelper.setDebugExpiration(expirationDate);
            Toast.makeText(
                    getActivity(),
                    "Expiration = " + expirationDate +
                    " Please kill the process" +
                    " and restart the album when you want to apply the changes",
                    Toast.LENGTH_LONG).show();
            // Invalidates the whole list so the row is rebuilt with the new subtitle. This runs
            // after the click handler's own refresh has already happened.
            mAdapter.notifyDataSetInvalidated();
        }
    };
}
