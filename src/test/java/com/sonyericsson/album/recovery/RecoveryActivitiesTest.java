/*
 * Runs the recovery screens against a real RecoveryService instance. setUp creates the service,
 * takes the binder from its onBind and registers it with the shadow application, so each
 * bindService call in a test gets that binder. The screen tests create .nomedia files under the
 * app's storage root, press the positive button on the intro, found-files and result dialogs in
 * turn, then check the completion message and that the files are gone. One screen test recreates
 * the activity partway through. Another checks the host activity's media-permission gate, and the
 * last drives RecoveryClient directly through a reconnect. Dialogs appear only after work on other
 * threads, so waitForDialog polls for them.
 */
package com.sonyericsson.album.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sonyericsson.album.R;
import com.sonyericsson.album.recovery.service.RecoveryService;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * "Find and fix problems": both recovery screens bound to the recovery service, as the phone binds
 * them (Robolectric hands a bound client no binder unless told which one the service returns).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStorageManager.class)
public class RecoveryActivitiesTest {

    private Application mApp;

    /**
     * Runs before each test, so every test binds to a freshly set-up service instance.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(mApp, RecoveryService.class);
        IBinder binder = Robolectric.setupService(RecoveryService.class)
                .onBind(new Intent().setComponent(service));
        shadowOf(mApp).setComponentNameAndServiceForBindService(service, binder);
    }

    /**
     * Idles the main looper and looks up the fragment by tag every 50 ms until it appears or 15
     * seconds pass. On timeout it returns null, so callers that use the result at once fail with a
     * null dereference.
     */
    private static DialogFragment waitForDialog(FragmentManager fm, String tag) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        DialogFragment dialog = null;
        while (dialog == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) fm.findFragmentByTag(tag);
            if (dialog == null) {
                Thread.sleep(50);
            }
        }
        return dialog;
    }

    @Test
    public void findAndFixRunsTheTasksAndReportsCompletion() throws Exception {
        // The app's storage root is read once per test JVM.
        String root = StoragePaths.getInstance(mApp).getSdCardPath();
        // Two .nomedia files in separate trees, so the test covers removal of more than one found
        // file.
        File dcim = new File(root, "DCIM/hidden/.nomedia");
        File pictures = new File(root, "Pictures/a/.nomedia");
        for (File nomedia : new File[] {dcim, pictures}) {
            // Both calls must return true. mkdirs returns false for a directory that already
            // exists, so these paths must not be left over from an earlier run in the same JVM.
            assertTrue(nomedia.getParentFile().mkdirs() && nomedia.createNewFile());
        }
        // setup takes the activity through create, start and resume, which shows the intro dialog.
        RecoveryActivity activity = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getFragmentManager();
        DialogFragment intro = (DialogFragment) fm.findFragmentByTag(RecoveryDialogFragment.TAG);
        assertNotNull(intro);

        ((AlertDialog) intro.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the intro starts the search, and the found-files dialog appears once the
        // search ends.
        DialogFragment found = waitForDialog(fm, RecoveryNomediaDialogFragment.TAG);
        ((AlertDialog) found.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the found files starts their removal, which ends with the result dialog.
        DialogFragment result = waitForDialog(fm, RecoveryResultDialogFragment.TAG);
        assertNotNull(result);
        AlertDialog resultDialog = (AlertDialog) result.getDialog();
        // Runs pending main-thread work so the result message is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.find_and_fix_problem_completed_txt),
                shadowOf(resultDialog).getMessage().toString());
        assertFalse(dcim.exists() || pictures.exists());

        // Dismissing the result dialog is expected to finish the activity.
        resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findAndFixRemovesTheFoundFilesAfterTheScreenIsRecreated() throws Exception {
        String root = StoragePaths.getInstance(mApp).getSdCardPath();
        File nomedia = new File(root, "Pictures/turned/.nomedia");
        // Same fresh-directory precondition as in the first test.
        assertTrue(nomedia.getParentFile().mkdirs() && nomedia.createNewFile());
        ActivityController<RecoveryActivity> controller =
                Robolectric.buildActivity(RecoveryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = controller.get().getFragmentManager();
        DialogFragment intro = (DialogFragment) fm.findFragmentByTag(RecoveryDialogFragment.TAG);
        ((AlertDialog) intro.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The found-files dialog must be showing before the screen is recreated.
        assertNotNull(waitForDialog(fm, RecoveryNomediaDialogFragment.TAG));

        // The screen turns while the found files are listed (on a phone unbinding sends no
        // onServiceDisconnected).
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Recreation destroys and rebuilds the activity. Its fragment manager is fetched again
        // below, because the old one belongs to the destroyed instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        fm = controller.get().getFragmentManager();
        // The found-files dialog must be restored in the new activity and still act on the files
        // found before recreation.
        DialogFragment found = waitForDialog(fm, RecoveryNomediaDialogFragment.TAG);
        ((AlertDialog) found.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogFragment result = waitForDialog(fm, RecoveryResultDialogFragment.TAG);
        assertNotNull(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.find_and_fix_problem_completed_txt),
                shadowOf((AlertDialog) result.getDialog()).getMessage().toString());
        assertFalse(nomedia.exists());
    }

    @Test
    public void hostClosesWithoutMediaPermissionAndOffersStartupWithIt() {
        // Without storage permissions the host activity finishes at once.
        RecoveryHostActivity denied = Robolectric.buildActivity(RecoveryHostActivity.class)
                .setup().get();
        assertTrue(denied.isFinishing());

        // With both permissions granted, a new host stays open and shows the startup dialog.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecoveryHostActivity host = Robolectric.buildActivity(RecoveryHostActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!host.isFinishing());
        assertNotNull(host.getFragmentManager().findFragmentByTag(RecoveryStartupDialog.TAG));
    }

    @Test
    public void recoveryStartedAgainAfterReconnectingReportsItsCompletion() throws Exception {
        // Unbinding will not trigger onServiceDisconnected, as on a phone, so any disconnect event
        // comes from the client itself.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        final List<String> events = new ArrayList<String>();
        final RecoveryClient client = new RecoveryClient(mApp);
        // A dynamic proxy stands in for the listener. It records each callback's name in order and
        // returns null as the result of every call.
        client.addClientListener((RecoveryClient.RecoveryClientListener) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {RecoveryClient.RecoveryClientListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    // The client disconnects once the first recovery has run, before its
                    // result is handled.
                    if (method.getName().equals("onRecoveryStarted")
                            && !events.contains("onRecoveryServiceDisconnected")) {
                        // On the first onRecoveryStarted only, this waits until the client has no
                        // current task, then disconnects. The first run's result therefore arrives
                        // after the disconnect.
                        while (client.getCurrentTask() != null) {
                            Thread.sleep(10);
                        }
                        client.disconnect();
                    }
                    return null;
                }));
        // One task request of type 2, reused in both rounds.
        RecoveryClient.RecoveryRequest request = new RecoveryClient.RecoveryRequest()
                .add(new RecoveryClient.RecoveryTaskRequest(2));
        // The first round ends when the disconnect is recorded. The second reconnects, starts the
        // same request again and ends when completion is recorded.
        for (String last : new String[] {"onRecoveryServiceDisconnected",
                "onRecoveryTaskCompleted"}) {
            client.connect();
            shadowOf(Looper.getMainLooper()).idle();
            client.startRecovery(request);
            // Waits up to 100 × 50 ms, about 5 seconds, and idles the main looper each time so
            // posted callbacks run.
            for (int i = 0; i < 100 && !events.contains(last); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The last event must be the second run's completion, which shows that a recovery started
        // after reconnecting still reports its result.
        assertEquals("onRecoveryTaskCompleted", events.get(events.size() - 1));
        client.disconnect();
    }
}
