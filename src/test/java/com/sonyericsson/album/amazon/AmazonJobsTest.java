/*
 * Starts the cloud-backup screens, services, job scheduler and download provider the way the app
 * reaches them: by an intent, a notification's pending intent, a service start or bind, or a
 * content URI. Each test then checks what the component stored, showed, started or wrote. The
 * tests share mApp and mSettings with the helpers. setUp records the threads already running;
 * tearDown destroys every service passed through kept(), waits until no thread started since then
 * runs the app's code, and then clears the process-wide job list and the download tables. The
 * backup tests chain newPhotoToBackUp, a delta upload start and waitUntilBackedUp, while
 * ExtendedFilesStore and swapMediaStoreWrapperState supply the phone's extended media store to the
 * one test that needs it.
 */
package com.sonyericsson.album.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobService;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.amazon.checker.LocationCheckerActivity;
import com.sonyericsson.album.amazon.dialog.NotificationDialogActivity;
import com.sonyericsson.album.amazon.dialog.RequestPermissionDialogActivity;
import com.sonyericsson.album.amazon.dialog.UploadResult;
import com.sonyericsson.album.amazon.download.AmazonDownloadService;
import com.sonyericsson.album.amazon.download.provider.AmazonDownloadContract;
import com.sonyericsson.album.amazon.notice.AmazonNoticeActivity;
import com.sonyericsson.album.amazon.notice.AmazonNoticeManager;
import com.sonyericsson.album.amazon.service.AmazonDriveAuthenticatorService;
import com.sonyericsson.album.amazon.service.AmazonDriveBackupSettingsService;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncScheduler;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.settings.AmazonDriveBackupSettingsActivity;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.ui.AmazonDriveAuthActivity;
import com.sonyericsson.album.amazon.ui.AmazonDriveBenefitsActivity;
import com.sonyericsson.album.amazon.ui.AmazonDriveStoragePageActivity;
import com.sonyericsson.album.amazon.util.AmazonIntentHelper;
import com.sonyericsson.album.amazon.util.AmazonSupportedCountryHelper;
import com.sonyericsson.album.selection.SelectionActionsJobsTest;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.start.PhoneLocation;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;

import localserver.countries.CountryListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The cloud-backup components, each started the way the program starts it: by an intent, a
 * pending intent a notification carries, a service start or bind, or a content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonJobsTest {

    private Application mApp;
    /**
     * Reads and writes the same stored switches the components use: tests preset "is_logged_in",
     * "auto_upload" and "upload_wifi_only" here and afterwards read back what a screen or service
     * stored.
     */
    private AmazonSettings mSettings;
    /** The services this test built, stopped when it ends. */
    private final List<ServiceController<?>> mServices = new ArrayList<>();
    /** The threads that ran before this test began. */
    private Set<Thread> mThreadsBefore;

    /**
     * Runs before each test, so the thread snapshot and the client reset apply to that test alone.
     */
    @Before
    public void setUp() {
        // Taken before the test touches the app or builds any service, so every thread that
        // appears later counts as one this test started.
        mThreadsBefore = Thread.getAllStackTraces().keySet();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = new AmazonSettings(mApp);
        // The drive client keeps the folder of the app it was first made for.
        com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder.reset();
    }

    /**
     * The order matters: services are destroyed first, the wait follows, and the job cancel and
     * row deletes come only once no app thread of this test is left running.
     */
    @After
    public void tearDown() throws Exception {
        // A service left running keeps its listener in the process-wide network watch, and its
        // sync and upload threads run on into the next test, where they reach the content
        // providers Robolectric keeps for the whole process (the next test's, or one they attach
        // to this test's app and so to this test's database). Stop the services and wait until no
        // thread this test started still runs the app's code.
        for (ServiceController<?> service : mServices) {
            // Only controllers passed through kept() are destroyed here; tests that build a
            // service without it either destroy it themselves or start a scheduler run that ends
            // on its own.
            service.destroy();
        }
        // A handler thread takes up a message posted at destroy a moment later, so the check
        // is made a few times.
        for (int quiet = 0; quiet < 5; quiet++) {
            // Each of the five rounds waits for an empty list and then sleeps 20 ms, so the
            // threads must stay gone through at least five checks about 20 ms apart; a thread that
            // appears between two rounds is caught by the next one.
            waitUntil(() -> appThreadsOfThisTest().isEmpty());
            Thread.sleep(20);
        }
        // The job driver keeps its jobs for the whole process.
        AmazonDriveSyncScheduler.cancelAllJobs(mApp);
        // The download database outlives a test, too.
        mApp.getContentResolver().delete(AmazonDownloadContract.Downloads.getContentUri(mApp), null, null);
        // Transactions are deleted after the downloads that carry their ids.
        mApp.getContentResolver().delete(AmazonDownloadContract.Transactions.getContentUri(mApp), null, null);
    }

    /**
     * Polls a condition while letting the main looper run. Main-thread work posted by service
     * threads (dialogs, broadcasts, results) therefore runs between checks, and an exception
     * thrown by the condition ends the test at once.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checked once before any sleep, so a condition that already holds returns without delay.
        boolean reached = condition.call();
        // At most 1500 rounds of 20 ms, about 30 s, before the assertion below fails the test.
        for (int i = 0; i < 1500 && !reached; i++) {
            Thread.sleep(20);
            // Without idling here, callbacks posted to the main thread would not run between
            // checks, and a condition that depends on them would never become true.
            ShadowLooper.idleMainLooper();
            reached = condition.call();
        }
        // The message appears in the failure report when the 30 s run out.
        assertTrue("condition reached in time", reached);
    }

    /** The threads this test started that are still running the app's code. */
    private List<Thread> appThreadsOfThisTest() {
        // Collects threads started after setUp that still have a frame in the app's package
        // anywhere in their stack.
        List<Thread> running = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The current test thread and the threads from the setUp snapshot are skipped; Thread
            // does not override equals, so both checks compare identity.
            if (thread.getKey() == Thread.currentThread() || mThreadsBefore.contains(thread.getKey())) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // Only frames count, not the thread's name, so a pool thread parked in platform or
                // library code with no app frame is treated as finished even though it still
                // exists.
                if (frame.getClassName().startsWith("com.sonyericsson.album.")) {
                    running.add(thread.getKey());
                    break;
                }
            }
        }
        return running;
    }

    /** Keeps a service this test built, so that it is stopped when the test ends. */
    private <T extends android.app.Service> ServiceController<T> kept(ServiceController<T> service) {
        // Records the controller before the caller chains create(), so tearDown destroys whatever
        // instance the controller ends up holding.
        mServices.add(service);
        return service;
    }

    /**
     * Idles the main looper first, so a dialog posted to the main thread has been shown before
     * Robolectric is asked for the most recent one; the cast assumes that dialog is an
     * AlertDialog.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        // android.R.id.message is the platform's message view inside an AlertDialog, so this reads
        // the body text the screen set.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks the real button so the dialog's own listener runs; the idle that follows lets a
        // finish or activity start posted by that listener happen before the caller's asserts.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void signInByTest() {
        // Marks the account signed in by writing the stored flag directly, without going through
        // the authenticator.
        mSettings.set("is_logged_in", new BooleanValue(true), true);
    }

    private boolean isSignedIn() {
        // A missing flag reads as false, so a fresh test starts signed out.
        return mSettings.get("is_logged_in", new BooleanValue(false)).get();
    }

    private void disconnectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, any caller that looks up the active network sees the phone
        // as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void initialSettingStoresTheSwitchesAndStartsTheFirstUpload() {
        // The screen hands over to this activity when it is done; only its component is compared
        // below.
        Intent next = new Intent(mApp, AmazonDriveAuthActivity.class);
        Intent intent = new Intent(mApp, InitialSettingActivity.class)
                .putExtra(InitialSettingActivity.EXTRA_START_ACTIVITY_ON_FINISH, next);
        InitialSettingActivity activity = Robolectric.buildActivity(InitialSettingActivity.class, intent)
                .setup().get();
        // Lets work the activity posted during setup run before the switches are read and Done is
        // clicked.
        ShadowLooper.idleMainLooper();
        // Both switches start on; Done stores them and hands on to the next screen.
        activity.findViewById(R.id.button_done).performClick();

        // The three stored flags are the screen's result: both switches as they started, plus the
        // mark that the initial setting is complete.
        assertTrue(mSettings.get("auto_upload", new BooleanValue(false)).get());
        assertTrue(mSettings.get("upload_wifi_only", new BooleanValue(false)).get());
        assertTrue(mSettings.get("initial_setting_completed", new BooleanValue(false)).get());
        // The first upload is a start of the sync service; only its component is checked, not its
        // action.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(AmazonDriveSyncService.class.getName(), service.getComponent().getClassName());
        assertEquals(next.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introductionSignInAsksTheAuthenticatorAndShowsItsRefusal() throws Exception {
        // The app opens the introduction through its LAUNCH_LOGIN action.
        Intent launch = AmazonIntentHelper.getAmazonIntroductionActivity(mApp,
                new Intent(mApp, InitialSettingActivity.class));
        // Proves the launch intent the helper builds resolves, through the manifest, to the
        // introduction activity.
        assertEquals(AutoBackupIntroductionActivity.class.getName(),
                launch.resolveActivity(mApp.getPackageManager()).getClassName());
        // The app's internal broadcast permission is granted before the screen starts; the sign-in
        // reply from the authenticator travels between service and screen as a broadcast under it.
        shadowOf(mApp).grantPermissions(
                AmazonDriveConstants.getInternalBroadcastPermissionName(mApp.getPackageName()));
        AutoBackupIntroductionActivity activity = Robolectric.buildActivity(AutoBackupIntroductionActivity.class,
                launch).setup().get();

        activity.findViewById(R.id.amazon_introduction_sign_in_button).performClick();
        Intent login = shadowOf(mApp).getNextStartedService();
        assertEquals(AmazonDriveAuthenticatorService.class.getName(), login.getComponent().getClassName());
        // Runs the authenticator on the test thread with the exact intent the screen started; in
        // this environment the sign-in is refused.
        Robolectric.buildIntentService(AmazonDriveAuthenticatorService.class, login).create().handleIntent();

        // The refusal reaches the screen asynchronously, so the test waits for the dialog rather
        // than checking at once.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.album_dialog_body_signin_error_txt), messageOf(latestDialog()));
        // The refusal keeps the introduction open and the account signed out; only "Not now" below
        // closes it.
        assertFalse(activity.isFinishing());
        assertFalse(isSignedIn());
        // "Not now" closes the introduction.
        activity.findViewById(R.id.amazon_introduction_not_now_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void authActivityIgnoresAForeignReplyAndShowsTheNoNetworkFailure() throws Exception {
        shadowOf(mApp).grantPermissions(
                AmazonDriveConstants.getInternalBroadcastPermissionName(mApp.getPackageName()));
        // Grants the permission first, as above, because the screen sends its request and waits
        // for a reply.
        AmazonDriveAuthActivity activity = Robolectric.buildActivity(AmazonDriveAuthActivity.class).setup().get();
        // Starts the sign-in directly, as the screen's own button does; the request the screen
        // sends is taken as the next started service.
        activity.startLogin();
        Intent login = shadowOf(mApp).getNextStartedService();
        assertNotNull(login);

        // A reply without this request's tag is dropped.
        mApp.sendBroadcast(new Intent(AmazonDriveAuthenticatorService.ACTION_LOGIN)
                .putExtra(AmazonDriveAuthenticatorService.EXTRA_RESULT, 1)
                .putExtra(AmazonDriveAuthenticatorService.EXTRA_ERROR_CODE, -4));
        // After idling, still no dialog: the reply without the request's tag changed nothing on
        // screen.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestDialog());

        // The real reply, sent through the pending intent the request carried.
        PendingIntent reply = login.getParcelableExtra(AmazonDriveAuthenticatorService.EXTRA_RESULT_DESTINATION);
        reply.send(mApp, 0, new Intent(AmazonDriveAuthenticatorService.ACTION_LOGIN)
                .putExtra(AmazonDriveAuthenticatorService.EXTRA_RESULT, 1)
                .putExtra(AmazonDriveAuthenticatorService.EXTRA_ERROR_CODE, -3));
        // The reply's result and error code select the no-network text shown in the dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.album_dialog_body_error_no_network_txt), messageOf(latestDialog()));
    }

    @Test
    public void locationCheckWithoutNetworkShowsTheErrorAndCancels() {
        ShadowApplication app = shadowOf(mApp);
        // Without the location permission the check asks for it first.
        Intent intent = new Intent(mApp, LocationCheckerActivity.class)
                .putExtra(LocationCheckerActivity.EXTRA_LOCATION_REQUEST_CODE,
                        LocationCheckerActivity.LOGIN_LOCATION_CHECK_CODE);
        // Built without the location permission, so the first run stops to ask for it.
        LocationCheckerActivity asking = Robolectric.buildActivity(LocationCheckerActivity.class, intent)
                .setup().get();
        // The permission request itself is the proof that the check asked first.
        assertNotNull(shadowOf(asking).getLastRequestedPermission());

        // Granting both location permissions, switching GPS on and dropping the network makes a
        // second instance get past the permission step and fail on the network.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        disconnectNetwork();
        // The same intent is reused, so this instance runs the same login check that the first one
        // asked permission for.
        LocationCheckerActivity activity = Robolectric.buildActivity(LocationCheckerActivity.class, intent)
                .setup().get();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.album_dialog_body_error_no_network_txt), messageOf(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Confirming the error ends the check as cancelled, which is what the caller of the check
        // receives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    @Config(shadows = {PhoneLocation.Gps.class, PhoneLocation.Geocoding.class})
    public void locationCheckStoresUnsupportedForAnUnlistedCountryAndSupportedForAListedOne()
            throws Exception {
        // A local server lists only US and SE as supported countries; the property makes the
        // country helper read its list from that server instead of the default source.
        CountryListServer countries = CountryListServer.start("US", "SE");
        System.setProperty(AmazonSupportedCountryHelper.COUNTRIES_LIST_PROPERTY, countries.getListUrl());
        try {
            Intent intent = new Intent(mApp, LocationCheckerActivity.class)
                    .putExtra(LocationCheckerActivity.EXTRA_LOCATION_REQUEST_CODE,
                            LocationCheckerActivity.LOGIN_LOCATION_CHECK_CODE);
            // The location shadows report these coordinates, and the geocoding shadow turns them
            // into the country code the assert below expects.
            PhoneLocation.at(52.52, 13.40);
            LocationCheckerActivity abroad = Robolectric.buildActivity(LocationCheckerActivity.class, intent)
                    .setup().get();
            // An unlisted country is stored as UNSUPPORTED together with the country code found,
            // and the screen stays open instead of returning a result.
            waitUntil(() -> AmazonUtils.getLocationCheckResult(mApp) == AmazonUtils.Result.UNSUPPORTED);
            assertEquals("DE", AmazonUtils.getSignInLocation(mApp));
            assertFalse(abroad.isFinishing());

            // A second check from the listed country replaces the stored result, finishes the
            // screen and returns RESULT_OK.
            PhoneLocation.at(59.33, 18.07);
            LocationCheckerActivity home = Robolectric.buildActivity(LocationCheckerActivity.class, intent)
                    .setup().get();
            waitUntil(home::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
            assertEquals(AmazonUtils.Result.SUPPORTED, AmazonUtils.getLocationCheckResult(mApp));
        } finally {
            // Stopping the server and clearing the property sends later tests back to the default
            // country list.
            countries.stop();
            System.clearProperty(AmazonSupportedCountryHelper.COUNTRIES_LIST_PROPERTY);
        }
    }

    @Test
    public void uploadErrorNotificationRetriesAndShowsItsDialogUntilDismissed() {
        // Builds the same pending intent a server-full upload notification carries, and takes the
        // intent it would deliver to the dialog screen.
        PendingIntent tap = NotificationDialogActivity.createIntent(mApp,
                new UploadResult(UploadResult.UploadDialogType.SERVER_IS_FULL, 0, 0, 0, 0), 7);
        Intent intent = shadowOf(tap).getSavedIntent();
        NotificationDialogActivity activity = Robolectric.buildActivity(NotificationDialogActivity.class, intent)
                .setup().get();

        // Opening the dialog screen also starts a retry of the restricted upload in the sync
        // service.
        Intent retry = shadowOf(mApp).getNextStartedService();
        assertEquals(AmazonDriveSyncService.ACTION_RETRY_RESTRICT, retry.getAction());
        AlertDialog dialog = latestDialog();
        // The server-full body names the photo service through the app's string helper, so the
        // text is matched only for that name.
        assertTrue(messageOf(dialog).contains(AmazonDriveConstants.getAmazonPrimePhotosString(mApp)));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Dismissing with the negative button ends the screen.
        assertTrue(activity.isFinishing());

        // A tap without a result has nothing to show.
        NotificationDialogActivity empty = Robolectric.buildActivity(NotificationDialogActivity.class,
                new Intent(mApp, NotificationDialogActivity.class)).setup().get();
        // Without an upload result there is nothing to show, and the screen finishes at once.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void permissionNotificationOpensTheAppAndThenTheAppInfoScreen() {
        PendingIntent tap = RequestPermissionDialogActivity.createMainActivityIntent(mApp,
                new UploadResult(UploadResult.UploadDialogType.UPLOAD_STORAGE_PERMISSION, 0, 0, 0, 0));
        // The notification opens two screens in order: first an activity of the app itself, then
        // the permission dialog on top of it.
        Intent[] intents = shadowOf(tap).getSavedIntents();
        assertEquals(2, intents.length);
        // Only checked to resolve in the manifest; the test builds the second screen alone.
        assertNotNull(intents[0].resolveActivity(mApp.getPackageManager()));
        RequestPermissionDialogActivity activity = Robolectric.buildActivity(RequestPermissionDialogActivity.class,
                intents[1]).setup().get();

        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.album_dialog_body_upload_storage_permission_denied_txt),
                messageOf(dialog));
        // The positive button opens the system's app details screen, where the storage permission
        // can be granted.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        // The settings intent's data is a package: URI, and its scheme-specific part is this app's
        // package name.
        assertEquals(mApp.getPackageName(), appInfo.getData().getSchemeSpecificPart());
    }

    @Test
    public void permissionDialogIsShownOnceAfterTheScreenTurns() {
        PendingIntent tap = RequestPermissionDialogActivity.createMainActivityIntent(mApp,
                new UploadResult(UploadResult.UploadDialogType.UPLOAD_STORAGE_PERMISSION, 0, 0, 0, 0));
        ActivityController<RequestPermissionDialogActivity> controller = Robolectric.buildActivity(
                RequestPermissionDialogActivity.class, shadowOf(tap).getSavedIntents()[1]).setup();
        // Recreating the activity goes through the same destroy and create as a screen rotation.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // Exactly one fragment after recreation shows that the restored dialog fragment was not
        // added a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void noticeFromTheManagerShowsItsTextsAndLaterCloses() {
        Activity host = Robolectric.buildActivity(AmazonDriveAuthActivity.class).setup().get();
        AmazonNoticeManager manager = new AmazonNoticeManager(host);
        // First call while the notice is not enabled: nothing is started.
        manager.showAmazonNoticesIfNecessary();
        // Peeking leaves the queue untouched, so the later getNextStartedActivity still returns
        // the first activity started.
        assertNull("nothing is shown until enabled", shadowOf(host).peekNextStartedActivity());
        manager.setEnabledToShowAmazonNotice(true);
        manager.showAmazonNoticesIfNecessary();
        Intent intent = shadowOf(host).getNextStartedActivity();

        // The notice screen is built from the exact intent the manager started, so the texts below
        // come from what the manager put into it.
        AmazonNoticeActivity notice = Robolectric.buildActivity(AmazonNoticeActivity.class, intent).setup().get();
        assertEquals(notice.getString(R.string.album_fullscreen_title_remove_amazon_backup_txt),
                ((TextView) notice.findViewById(R.id.notice_header)).getText().toString());
        // The second button is the "later" choice, and clicking it closes the notice.
        Button later = notice.findViewById(R.id.notice_button2);
        assertEquals(notice.getString(R.string.album_fullscreen_button_open_amazon_photos_later_txt),
                later.getText().toString());
        later.performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void backupSettingsShowTheStoredSwitchesAndALogoutFailure() {
        // Stored before the screen opens, so the switch below shows the stored value rather than a
        // default.
        mSettings.set("auto_upload", new BooleanValue(true), true);
        // The phone's part: binding the download service hands over the real service's binder.
        AmazonDownloadService downloads = kept(Robolectric.buildService(AmazonDownloadService.class)).create().get();
        // Any bind to the download service's component now receives this real instance's binder,
        // which is how the settings screen reaches it.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, AmazonDownloadService.class),
                downloads.onBind(new Intent(mApp, AmazonDownloadService.class)));
        // Opens the settings screen with the reply of a failed sign-out as its launch intent: the
        // action plus a result and an error code.
        Intent logout = new Intent(mApp, AmazonDriveBackupSettingsActivity.class)
                .setAction("com.velnenor.album.amazon.intent.action.LOGOUT")
                .putExtra("com.velnenor.album.amazon.intent.extra.RESULT", 1)
                .putExtra("com.velnenor.album.amazon.intent.extra.ERROR_CODE", -3);
        AmazonDriveBackupSettingsActivity activity = Robolectric.buildActivity(
                AmazonDriveBackupSettingsActivity.class, logout).setup().get();
        // Lets the fragment and the bind complete before the switches are read.
        ShadowLooper.idleMainLooper();

        PreferenceFragment fragment = (PreferenceFragment)
                activity.getFragmentManager().findFragmentById(R.id.content);
        // Each switch mirrors the stored value: auto upload was stored on, Wi-Fi only was not
        // stored and shows off.
        assertTrue(((TwoStatePreference) fragment.findPreference("auto_upload")).isChecked());
        assertFalse(((TwoStatePreference) fragment.findPreference("upload_wifi_only"))
                .isChecked());
        // The failed sign-out reply is shown as the no-network dialog.
        assertEquals(activity.getString(R.string.album_dialog_body_error_no_network_txt), messageOf(latestDialog()));
    }

    @Test
    public void benefitsPageWithoutAnAccessTokenSignsOutAndCancels() throws Exception {
        // Signed in by the flag alone, so there is no access token for the page to use.
        signInByTest();
        ActivityController<AmazonDriveBenefitsActivity> controller =
                Robolectric.buildActivity(AmazonDriveBenefitsActivity.class).setup();
        // The missing token is found asynchronously; the test waits for the account error dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = latestDialog();
        assertEquals(controller.get().getString(R.string.album_dialog_body_upload_account_error_txt),
                messageOf(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // Confirming cancels the page and clears the sign-in flag, unlike the storage page in the
        // next test, which keeps it.
        assertFalse(isSignedIn());
    }

    @Test
    public void storagePageWithoutNetworkKeepsTheAccount() throws Exception {
        signInByTest();
        // Signed in but offline, so the page cannot reach the server.
        disconnectNetwork();
        Intent intent = new Intent(mApp, AmazonDriveStoragePageActivity.class)
                .putExtra(AmazonDriveStoragePageActivity.EXTRA_IS_DISPLAY_INTRODUCTION, true);
        AmazonDriveStoragePageActivity activity = Robolectric.buildActivity(AmazonDriveStoragePageActivity.class,
                intent).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.album_dialog_body_error_could_not_connect_server_txt),
                messageOf(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The page still finishes with RESULT_OK and the account stays signed in: a network
        // failure does not sign the user out.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(isSignedIn());
    }

    @Test
    public void downloadServiceWithNothingStartedReportsNoDownloadAndRefusesUnknownCommands() throws Exception {
        AmazonDownloadService service = kept(Robolectric.buildService(AmazonDownloadService.class)).create().get();
        // The binder exposes the service object itself, so its methods are called directly, as the
        // settings screen calls them.
        AmazonDownloadService bound = ((AmazonDownloadService.AmazonDownloadServiceBinder)
                service.onBind(new Intent(mApp, AmazonDownloadService.class))).getService();
        // Bound as the settings screen binds it: it answers whether a download is going on.
        final Boolean[] result = new Boolean[1];
        // The answer comes through the callback, possibly from another thread, so the test waits
        // for it rather than reading it at once.
        bound.checkDownloadState(hasResult -> result[0] = hasResult);
        waitUntil(() -> result[0] != null);
        assertFalse(result[0]);
        assertFalse(bound.isDownloadTaskRunning());
        try {
            // An action the service does not know makes onStartCommand throw instead of being
            // ignored.
            bound.onStartCommand(new Intent("no.such.COMMAND"), 0, 2);
            fail("an unknown command is refused");
        } catch (IllegalArgumentException expected) {
            // The service names the fault.
        }
    }

    @Test
    public void backupSettingsServiceAnswersOnlyTheSignedPhotosApp() throws Exception {
        // Not kept: the service is only bound and starts no work this test has to stop.
        AmazonDriveBackupSettingsService service =
                Robolectric.buildService(AmazonDriveBackupSettingsService.class).create().get();
        // A bind with any other action gets no binder, so only the settings action can reach the
        // handler.
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        // The binder returned for the settings action is wrapped in a Messenger, which is how an
        // outside app would talk to this service.
        Messenger messenger = new Messenger(service.onBind(new Intent("com.amazon.photos.service.SETTINGS")));

        final Message[] reply = new Message[1];
        Message request = Message.obtain(null, 2973);
        // Replies would come to a handler on the main looper, which only runs while the test idles
        // it below.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // instead of the message itself.
                reply[0] = Message.obtain(msg);
            }
        });
        // This app is not the Amazon Photos app, so its request is dropped without a reply.
        messenger.send(request);
        // There is no event that marks "no reply", so the test idles for 25 rounds of 20 ms, about
        // 0.5 s, and then requires that nothing arrived.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(reply[0]);
    }

    @Test
    public void syncServiceSignOutClearsTheScheduleAndStops() throws Exception {
        signInByTest();
        mSettings.set("auto_upload", new BooleanValue(true), true);
        // With the account signed in and auto upload on, scheduling arms at least one job in the
        // job driver.
        AmazonDriveSyncScheduler.scheduleJob(mApp);
        assertFalse(GooglePlayDriver.getScheduledJobs().isEmpty());

        // The flag is cleared before the sign-out start, as it would be by a real sign-out.
        mSettings.set("is_logged_in", new BooleanValue(false), true);
        // Passed through kept(), so tearDown destroys the service even if the wait below fails.
        ServiceController<AmazonDriveSyncService> controller =
                kept(Robolectric.buildService(AmazonDriveSyncService.class,
                        new Intent(mApp, AmazonDriveSyncService.class)
                                .setAction(AmazonDriveSyncService.ACTION_ON_SIGNED_OUT))).create().startCommand(0, 1);
        // Both must hold together: the sign-out start cancels every scheduled job and the service
        // stops itself.
        waitUntil(() -> GooglePlayDriver.getScheduledJobs().isEmpty()
                && shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void schedulerRunsTheUploadCheckAndArmsTheNextJob() throws Exception {
        // The intent the job driver sends to run a job; the tag names the scheduler's own job.
        Intent execute = new Intent(mApp, AmazonDriveSyncScheduler.class).setAction(JobService.ACTION_EXECUTE)
                .putExtra(JobService.EXTRA_TAG, AmazonDriveSyncScheduler.class.getName());
        // Signed in, with the notification channels the upload needs: the content-triggered run
        // arms the five-minute job.
        signInByTest();
        // Creates the notification channels the upload needs before the run that checks for
        // uploads.
        NotificationUtil.createNotificationChannel(mApp, false, false);
        // Not kept: a scheduler run ends on its own, and tearDown clears the jobs it leaves
        // behind.
        Robolectric.buildService(AmazonDriveSyncScheduler.class, execute).create().startCommand(0, 1);
        // Waits on the job list, not on the run, because the next job is armed from work that
        // finishes after startCommand returns.
        waitUntil(() -> GooglePlayDriver.getScheduledJobs().containsKey("periodical"));

        // Signed out: the run cancels every job.
        mSettings.set("is_logged_in", new BooleanValue(false), true);
        // A new scheduler instance, with its own start id, handles the second run after the
        // sign-out.
        Robolectric.buildService(AmazonDriveSyncScheduler.class, execute).create().startCommand(0, 2);
        waitUntil(() -> GooglePlayDriver.getScheduledJobs().isEmpty());
    }

    @Test
    public void downloadProviderKeepsTransactionsAndTheirDownloads() {
        ContentResolver resolver = mApp.getContentResolver();
        Uri transactions = AmazonDownloadContract.Transactions.getContentUri(mApp);
        Uri downloads = AmazonDownloadContract.Downloads.getContentUri(mApp);
        // The provider reports the downloads table's declared MIME type for its content URI.
        assertEquals(AmazonDownloadContract.Downloads.CONTENT_TYPE, resolver.getType(downloads));

        ContentValues txn = new ContentValues();
        txn.put(AmazonDownloadContract.Transactions.STATUS,
                AmazonDownloadContract.Transactions.TRANSACTION_STATUS_STARTED);
        // The id at the end of the returned row URI is used below to tie each download to this
        // transaction.
        Uri txnUri = resolver.insert(transactions, txn);
        long txnId = ContentUris.parseId(txnUri);
        // Two pending downloads of 1024 bytes each, both in the same transaction, told apart by
        // their node ids.
        for (String node : new String[] {"node-a", "node-b"}) {
            ContentValues row = new ContentValues();
            row.put(AmazonDownloadContract.Downloads.TRANSACTION_ID, txnId);
            row.put(AmazonDownloadContract.Downloads.NODE_ID, node);
            row.put(AmazonDownloadContract.Downloads.DOWNLOAD_STATUS,
                    AmazonDownloadContract.Downloads.DOWNLOAD_STATUS_PENDING);
            row.put(AmazonDownloadContract.Downloads.FILE_SIZE, 1024L);
            resolver.insert(downloads, row);
        }
        ContentValues done = new ContentValues();
        done.put(AmazonDownloadContract.Downloads.DOWNLOAD_STATUS,
                AmazonDownloadContract.Downloads.DOWNLOAD_STATUS_COMPLETED);
        // The selection matches node-a alone, so the update reports exactly one row changed.
        assertEquals(1, resolver.update(downloads, done, AmazonDownloadContract.Downloads.NODE_ID + "=?",
                new String[] {"node-a"}));

        // Querying pending rows now returns only node-b, showing that the update changed node-a
        // alone.
        try (Cursor cursor = resolver.query(downloads, null, AmazonDownloadContract.Downloads.DOWNLOAD_STATUS + "=?",
                new String[] {String.valueOf(AmazonDownloadContract.Downloads.DOWNLOAD_STATUS_PENDING)},
                null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("node-b", cursor.getString(cursor.getColumnIndex(AmazonDownloadContract.Downloads.NODE_ID)));
        }
        // Deleting through the row URI removes that one transaction; the download rows are not
        // checked here, and tearDown deletes what is left in both tables.
        assertEquals(1, resolver.delete(txnUri, null, null));
        try (Cursor cursor = resolver.query(transactions, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /** The files of the drive's content folder, one per backed-up node (not those still uploading). */
    private File[] driveContent() {
        // Lists the drive's local content folder under the app's files directory; names starting
        // with "upload-" are left out as files still being uploaded.
        File[] files = new File(new File(mApp.getFilesDir(), "clouddrive"), "content")
                .listFiles((dir, name) -> !name.startsWith("upload-"));
        // listFiles returns null while the folder does not exist yet, for example before the first
        // upload, so an empty array keeps the length checks working.
        return files != null ? files : new File[0];
    }

    /**
     * Waits until the photo is on the drive and its upload run has ended: the gallery's media
     * store reports it backed up and the upload state is idle again. Until then the upload's
     * threads still write to the providers.
     */
    private void waitUntilBackedUp() throws Exception {
        // All three must hold together: exactly one finished file on the drive, an upload status
        // whose first row reads "idle", and exactly one media row marked backed_up.
        waitUntil(() -> {
            try (Cursor status = mApp.getContentResolver().query(
                    com.sonyericsson.album.amazon.provider.UploadContract.UploadStatus.getContentUri(mApp),
                    new String[] {"status"}, null, null, null);
                    Cursor backedUp = mApp.getContentResolver().query(
                    com.sonyericsson.album.media.AlbumMediaStore.MediaFiles.getContentUri(mApp),
                    new String[] {"media_status"}, "media_status=?", new String[] {"backed_up"}, null)) {
                // A null cursor, or a status table without rows, means the upload has not reached
                // that point yet, so the condition stays false and the wait goes on.
                return driveContent().length == 1 && status != null && status.moveToFirst()
                        && "idle".equals(status.getString(0)) && backedUp != null && backedUp.getCount() == 1;
            }
        });
    }

    /**
     * Signs in with auto backup on and makes a photo in the media store, as the camera does.
     */
    private File newPhotoToBackUp() throws Exception {
        // The test media store is installed before any photo exists, so the new photo is recorded
        // in it.
        PhoneMediaStore.install();
        signInByTest();
        // Auto backup on with mobile data allowed, so an upload may start on the connection the
        // tests report.
        mSettings.set("auto_upload", new BooleanValue(true), true);
        // The phone is on mobile data, which the user allowed.
        mSettings.set("upload_wifi_only", new BooleanValue(false), true);
        // Creates the notification channels the upload needs.
        NotificationUtil.createNotificationChannel(mApp, false, false);
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg");
        // The camera path is relative to external storage and matches the File returned, so
        // callers can read the photo's bytes.
        SelectionActionsJobsTest.newPhoto("DCIM/Camera/beach.jpg");
        return photo;
    }

    /**
     * Makes a photo and starts the delta upload, as the scheduler does after the camera saved a
     * picture.
     */
    private File backUpANewPhoto() throws Exception {
        // Everything the upload needs, plus the new photo, is set up before the upload starts.
        File photo = newPhotoToBackUp();
        // The delta upload the scheduler starts when the media store changed.
        Intent upload = new Intent(mApp, AmazonDriveSyncService.class)
                .setAction(AmazonDriveSyncService.ACTION_UPLOAD_DELTA)
                .putExtra("com.velnenor.album.amazon.intent.extra.LAUNCHED_FROM_BACKGROUND", true);
        // Kept, so tearDown destroys the sync service and waits for its upload threads.
        kept(Robolectric.buildService(AmazonDriveSyncService.class, upload)).create().startCommand(0, 1);
        waitUntilBackedUp();
        return photo;
    }

    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void syncServiceDeltaUploadBacksUpANewPhotoToTheDrive() throws Exception {
        // waitUntilBackedUp already required exactly one file on the drive, so index 0 is that
        // photo's copy.
        File photo = backUpANewPhoto();
        File stored = driveContent()[0];
        // The drive copy holds the same bytes as the photo on the phone.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath())));
    }

    @Test
    @Config(shadows = {PhoneStorageManager.class, PhoneMediaStore.Scanner.class})
    public void downloadServiceBringsBackABackedUpPhotoAndTheProviderReportsIt() throws Exception {
        // Reports external storage as mounted before the backup starts; the restored photo has to
        // be written back to the phone's storage later in this test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(
                android.os.Environment.getExternalStorageDirectory(), android.os.Environment.MEDIA_MOUNTED);
        File photo = backUpANewPhoto();
        byte[] original = Files.readAllBytes(photo.toPath());
        // The photo is removed from the phone; the next full sync leaves it on the drive only.
        mApp.getContentResolver().delete(android.provider.MediaStore.Files.getContentUri("external"),
                null, null);
        assertFalse(photo.exists());
        // A full refresh makes the sync compare the drive with the now-empty phone, so the
        // backed-up photo is marked cloud_only in the gallery's media store.
        kept(Robolectric.buildService(AmazonDriveSyncService.class, new Intent(mApp, AmazonDriveSyncService.class)
                .setAction(AmazonDriveSyncService.ACTION_SYNC)
                .putExtra(AmazonDriveSyncService.EXTRA_REFRESH_ALL, true))).create().startCommand(0, 2);
        waitUntil(() -> {
            try (Cursor c = mApp.getContentResolver().query(
                    com.sonyericsson.album.media.AlbumMediaStore.MediaFiles.getContentUri(mApp),
                    new String[] {"media_status"}, "media_status=?", new String[] {"cloud_only"}, null)) {
                return c != null && c.getCount() == 1;
            }
        });

        // The download service is asked to start downloading; the photo just marked cloud_only is
        // the one expected to come back.
        kept(Robolectric.buildService(AmazonDownloadService.class, new Intent(mApp, AmazonDownloadService.class)
                .setAction(AmazonDownloadService.START_DOWNLOAD))).create().startCommand(0, 1);
        Uri downloads = AmazonDownloadContract.Downloads.getContentUri(mApp);
        // One completed download row means the file has been written back to the phone.
        waitUntil(() -> {
            try (Cursor c = mApp.getContentResolver().query(downloads, null,
                    AmazonDownloadContract.Downloads.DOWNLOAD_STATUS + "=?",
                    new String[] {String.valueOf(AmazonDownloadContract.Downloads.DOWNLOAD_STATUS_COMPLETED)},
                    null)) {
                return c != null && c.getCount() == 1;
            }
        });
        // The downloaded copy is back in the media store with the backed-up bytes (the files table
        // also holds its folders' rows).
        try (Cursor c = mApp.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The restored file, found through its media store path, holds the same bytes as the
            // original photo.
            assertTrue(Arrays.equals(original, Files.readAllBytes(new File(c.getString(0)).toPath())));
        }
    }

    /**
     * The phone's extended media store (the maker's "somcmedia" provider, a part of the phone's
     * system): its extended files table holds the platform's files with the platform's column
     * types plus the maker's own columns. It answers from the rows of the test media store.
     */
    public static class ExtendedFilesStore extends android.content.ContentProvider {

        /**
         * The platform columns copied into the extended table, in the order they are read from
         * each files row.
         */
        private static final String[] FILE_COLUMNS = {"_id", "_data", "mime_type", "media_type",
                "date_added", "date_modified", "is_drm"};

        private android.database.sqlite.SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite open an in-memory database, so the table exists only while
            // this provider instance lives.
            mDb = android.database.sqlite.SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE extended_file (_id INTEGER PRIMARY KEY, _data TEXT,"
                    + " mime_type TEXT, media_type INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, is_drm INTEGER, somchash TEXT, filelinkpath TEXT,"
                    + " somctype INTEGER, userrating INTEGER, somcdatetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Emptying the table on every query makes it mirror the files rows as they are at that
            // moment, without duplicates or rows since removed.
            mDb.delete("extended_file", null, null);
            try (Cursor files = getContext().getContentResolver().query(
                    android.provider.MediaStore.Files.getContentUri("external"), FILE_COLUMNS,
                    null, null, null)) {
                // The files cursor may be null, in which case the extended table stays empty.
                while (files != null && files.moveToNext()) {
                    ContentValues row = new ContentValues();
                    for (int i = 0; i < FILE_COLUMNS.length; i++) {
                        // Values are copied as text; SQLite's INTEGER column affinity stores
                        // numeric text as integers, so the declared column types still hold, while
                        // the maker's extra columns stay null.
                        row.put(FILE_COLUMNS[i], files.getString(i));
                    }
                    mDb.insert("extended_file", null, row);
                }
            }
            // The caller's projection, selection and sort order run against the rebuilt table, so
            // the wrapper can select columns and filter as it would on the phone.
            return mDb.query("extended_file", projection, selection, selectionArgs, null, null,
                    sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The store is read-only: inserts, deletes and updates throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sets what the media store wrapper keeps for the whole process (whether it has looked, the
     * extended files URI, which extended columns it found) and returns what it kept before.
     */
    private static Object[] swapMediaStoreWrapperState(Object[] state) throws Exception {
        // The three private static fields are reached by reflection.
        Class<?> wrapper = com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper.class;
        java.lang.reflect.Field initialized = wrapper.getDeclaredField("sIsInitialized");
        java.lang.reflect.Field volume = wrapper.getDeclaredField("sExternalVolume");
        java.lang.reflect.Field columns = wrapper.getDeclaredField("sColumnsAvailabilityMap");
        initialized.setAccessible(true);
        volume.setAccessible(true);
        columns.setAccessible(true);
        // The column map is changed in place; the map object itself is never replaced.
        android.util.SparseBooleanArray map = (android.util.SparseBooleanArray) columns.get(null);
        // The clone keeps the current column flags apart from the in-place edits below, so passing
        // the result back restores them.
        Object[] old = {initialized.get(null), volume.get(null), map.clone()};
        android.util.SparseBooleanArray values = (android.util.SparseBooleanArray) state[2];
        // Only keys already in the map are rewritten; a null map in state sets every one to false,
        // and a key the given map lacks also reads false.
        for (int i = 0; i < map.size(); i++) {
            // For example, passing {false, null, null} leaves the wrapper not initialized, with no
            // volume and every extended column marked missing, so its next use looks everything up
            // again.
            map.put(map.keyAt(i), values != null && values.get(map.keyAt(i)));
        }
        initialized.set(null, state[0]);
        volume.set(null, state[1]);
        return old;
    }

    /** Runs the content-triggered job, as the job driver does after the media store changed. */
    private Intent runContentTriggeredJob(int startId) throws Exception {
        // The same execute intent the job driver sends, tagged with the scheduler's job.
        Intent execute = new Intent(mApp, AmazonDriveSyncScheduler.class)
                .setAction(JobService.ACTION_EXECUTE)
                .putExtra(JobService.EXTRA_TAG, AmazonDriveSyncScheduler.class.getName());
        // The content trigger is armed (this also drops a pending five-minute job).
        AmazonDriveSyncScheduler.scheduleJob(mApp);
        // A new scheduler instance per call; the start id differs between calls of one test.
        Robolectric.buildService(AmazonDriveSyncScheduler.class, execute).create()
                .startCommand(0, startId);
        waitUntil(() -> GooglePlayDriver.getScheduledJobs().containsKey("periodical"));
        // Drains the started services queue and returns the last sync start, or null when this run
        // started no sync.
        return lastStartedSyncService();
    }

    /** The last start of the sync service among the services started so far, or null. */
    private Intent lastStartedSyncService() {
        Intent sync = null;
        Intent started;
        // Every started service is taken off the queue, including other components' starts, so
        // later calls see only what was started after this one.
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (AmazonDriveSyncService.class.getName()
                    .equals(started.getComponent().getClassName())) {
                sync = started;
            }
        }
        return sync;
    }

    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void schedulerStartsTheUploadOfANewPhotoOnlyWithThePhonesExtendedMediaStore()
            throws Exception {
        // Signed in, with auto backup on, and one new camera photo in the test media store.
        File photo = newPhotoToBackUp();
        // A phone without the maker's extended media store: the scheduler sees no new media.
        assertNull(runContentTriggeredJob(1));

        // The maker's phone: its extended media store lists the new photo.
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "somcmedia";
        Robolectric.buildContentProvider(ExtendedFilesStore.class).create(info);
        // Resets the wrapper to not initialized, so it finds the provider just registered; the
        // previous state is saved for the finally block.
        Object[] saved = swapMediaStoreWrapperState(new Object[] {false, null, null});
        com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper.clear(mApp);
        try {
            // With the extended store present, the run starts a delta upload marked as launched
            // from the background, as a media change does.
            Intent upload = runContentTriggeredJob(2);
            assertNotNull(upload);
            assertEquals(AmazonDriveSyncService.ACTION_UPLOAD_DELTA, upload.getAction());
            assertTrue(upload.getBooleanExtra(
                    "com.velnenor.album.amazon.intent.extra.LAUNCHED_FROM_BACKGROUND", false));

            // The service the scheduler started backs the photo up to the drive.
            ServiceController<AmazonDriveSyncService> sync = Robolectric.buildService(
                    AmazonDriveSyncService.class, upload).create().startCommand(0, 1);
            waitUntilBackedUp();
            assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()),
                    Files.readAllBytes(driveContent()[0].toPath())));
            // Destroyed here because the controller was not passed through kept().
            sync.destroy();
        } finally {
            // Restoring the saved state returns the wrapper to how the other tests see it, even if
            // an assert failed.
            swapMediaStoreWrapperState(saved);
        }
    }

    /** Taps a preference of the settings screen's list, as the user does. */
    private static void tap(PreferenceFragment fragment, android.preference.Preference preference) {
        // The preference fragment shows its preferences in the platform list view with the id
        // android.R.id.list.
        android.widget.ListView list =
                (android.widget.ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the adapter item by identity, so the row clicked belongs to that very
            // preference object.
            if (list.getAdapter().getItem(i) == preference) {
                // A click on the list row goes through the same item-click path as a user's tap,
                // so the preference's own handling and stored value change run.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row holds the preference.
        fail("no preference " + preference.getKey());
    }

    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void backupSettingsChangedOnTheScreenAreAppliedByTheSyncService() throws Exception {
        File photo = newPhotoToBackUp();
        // The photo setup turns auto backup on; it is turned off again so the screen opens with
        // backup off.
        mSettings.set("auto_upload", new BooleanValue(false), true);
        AmazonDownloadService downloads =
                kept(Robolectric.buildService(AmazonDownloadService.class)).create().get();
        // As in the logout test, a bind to the download service gets the real instance's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, AmazonDownloadService.class),
                downloads.onBind(new Intent(mApp, AmazonDownloadService.class)));
        AmazonDriveBackupSettingsActivity activity = Robolectric.buildActivity(
                AmazonDriveBackupSettingsActivity.class,
                new Intent(mApp, AmazonDriveBackupSettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment)
                activity.getFragmentManager().findFragmentById(R.id.content);
        TwoStatePreference autoUpload = (TwoStatePreference) fragment.findPreference("auto_upload");
        TwoStatePreference wifiOnly =
                (TwoStatePreference) fragment.findPreference("upload_wifi_only");

        // Back up over Wi-Fi only, then switch backup on: the full upload is started.
        tap(fragment, wifiOnly);
        assertTrue(mSettings.get("upload_wifi_only", new BooleanValue(false)).get());
        tap(fragment, autoUpload);
        assertTrue(autoUpload.isChecked());
        assertTrue(mSettings.get("auto_upload", new BooleanValue(false)).get());
        // Switching backup on on the screen starts a full delta upload, marked with the
        // refresh-all extra.
        Intent upload = lastStartedSyncService();
        assertNotNull(upload);
        assertEquals(AmazonDriveSyncService.ACTION_UPLOAD_DELTA, upload.getAction());
        assertTrue(upload.getBooleanExtra(AmazonDriveSyncService.EXTRA_REFRESH_ALL, false));

        // The phone is on mobile data: the service holds the upload back, waiting for Wi-Fi.
        ServiceController<AmazonDriveSyncService> sync = Robolectric.buildService(
                AmazonDriveSyncService.class, upload).create().startCommand(0, 1);
        String paused = mApp.getString(R.string.album_notification_title_upload_paused_txt);
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing title into the text "null", so a notification without a
        // title simply does not match.
        waitUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> paused.equals(String.valueOf(
                        n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))));
        // Held back while waiting for Wi-Fi: nothing has reached the drive yet.
        assertEquals(0, driveContent().length);

        // Mobile data allowed on the screen (after its warning): the running service uploads.
        tap(fragment, wifiOnly);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(wifiOnly.isChecked());
        assertFalse(mSettings.get("upload_wifi_only", new BooleanValue(true)).get());
        // The already running service picks up the changed setting and uploads without a new
        // start.
        waitUntilBackedUp();
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(driveContent()[0].toPath())));
        sync.destroy();
    }
}
