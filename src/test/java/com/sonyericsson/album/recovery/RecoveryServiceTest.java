/*
 * Exercises the recovery service's binder interface directly, with no screens involved. bind
 * builds and creates a service, calls onBind and wraps the binder as IRecoveryService. Each test
 * creates a group task of type 1, adds child tasks of other types and attaches a Listener. It
 * submits the group, then blocks on the listener's latch before checking files on disk or rows in
 * the media store. The last test checks that an unknown type gives no task and that a task the
 * service did not create is refused.
 */
package com.sonyericsson.album.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.album.recovery.service.IRecoveryService;
import com.sonyericsson.album.recovery.service.IRecoveryTask;
import com.sonyericsson.album.recovery.service.IRecoveryTaskListener;
import com.sonyericsson.album.recovery.service.RecoveryService;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recovery as the recovery screens run it: a group task holding the requested tasks is created
 * by the recovery service, submitted, and reports its progress and outcome to a listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneStorageManager.class, PhoneMediaStore.Scanner.class})
public class RecoveryServiceTest {

    // Completion and failure each count down the same one-shot latch, so a waiting test returns on
    // either outcome and reads mCompleted to tell them apart. The fields are volatile or atomic
    // because the callbacks arrive on a different thread from the waiting test.
    private static class Listener extends IRecoveryTaskListener.Stub {
        final CountDownLatch mDone = new CountDownLatch(1);
        final AtomicInteger mProgress = new AtomicInteger();
        volatile boolean mCompleted;
        volatile int mFailure;

        @Override
        public void onProgressUpdate(int progress) {
            // Only the latest progress value is kept; the final one is compared with the group's
            // estimate.
            mProgress.set(progress);
        }

        @Override
        public void onCompleted() {
            mCompleted = true;
            mDone.countDown();
        }

        @Override
        public void onFailed(int errorType) {
            mFailure = errorType;
            mDone.countDown();
        }
    }

    // Creates the directory if needed and writes a three-byte file, so the file exists and is not
    // empty.
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        return file;
    }

    // Each call builds and creates a new service and returns its onBind binder as the interface,
    // so calls stay in-process.
    private IRecoveryService bind() {
        Context context = RuntimeEnvironment.getApplication();
        RecoveryService service = Robolectric.buildService(RecoveryService.class).create().get();
        IBinder binder = service.onBind(new Intent(context, RecoveryService.class));
        return IRecoveryService.Stub.asInterface(binder);
    }

    @Test
    public void groupClearsCachesRemovesNomediaFilesAndReportsCompletion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A file inside a cache subdirectory, expected to be removed by the cache-clearing child.
        File cached = write(new File(context.getCacheDir(), "thumbs"), "a.bin");
        File nomedia = write(new File(context.getFilesDir(), "Pictures"), ".nomedia");

        IRecoveryService service = bind();
        // Type 1 is the group; the children added below run as part of it.
        IRecoveryTask group = service.createTask(1, null);
        group.addChildTask(service.createTask(2, null));
        Bundle params = new Bundle();
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(nomedia.getPath());
        // Type 3 takes the paths of the .nomedia files to delete under the "parameters" key.
        params.putStringArrayList("parameters", paths);
        group.addChildTask(service.createTask(3, params));
        Listener listener = new Listener();
        group.addListener(listener);

        // Read before submitting, so the final progress value can be checked against it.
        int estimate = group.getEstimatedCount();
        assertTrue(service.submitTask(group));
        // Waits up to 10 seconds; a false result means neither completion nor failure was
        // reported.
        assertTrue(listener.mDone.await(10, TimeUnit.SECONDS));

        assertTrue(listener.mCompleted);
        assertFalse(cached.exists());
        assertFalse(nomedia.exists());
        // Each cache directory and each removed file counts one item.
        assertEquals(estimate, listener.mProgress.get());
    }

    @Test
    public void mediaScanAfterTheNomediaRemovalAddsTheFolderItUnhid() throws Exception {
        // Installs the shadow media store, so scan results can be queried as content rows.
        PhoneMediaStore.install();
        File storage = android.os.Environment.getExternalStorageDirectory();
        // Two folders, each holding a picture and a .nomedia file. Only the first folder's
        // .nomedia path is passed for removal.
        File unhidden = write(new File(storage, "Pictures/unhidden"), "beach.jpg");
        File nomedia = write(unhidden.getParentFile(), ".nomedia");
        File stillHidden = write(new File(storage, "Pictures/kept"), "hill.jpg");
        File kept = write(stillHidden.getParentFile(), ".nomedia");

        IRecoveryService service = bind();
        IRecoveryTask group = service.createTask(1, null);
        Bundle params = new Bundle();
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(nomedia.getPath());
        params.putStringArrayList("parameters", paths);
        group.addChildTask(service.createTask(3, params));
        // Type 5 is added after the removal task. The test expects its scan to find the
        // now-unhidden folder and skip the one still hidden.
        group.addChildTask(service.createTask(5, null));
        Listener listener = new Listener();
        group.addListener(listener);
        assertTrue(service.submitTask(group));
        assertTrue(listener.mDone.await(10, TimeUnit.SECONDS));

        assertTrue(listener.mCompleted);
        assertTrue(hasRow(unhidden));
        assertFalse(hasRow(stillHidden));
        // The storage is the test JVM's: what the next test's search would find goes.
        assertTrue(kept.delete());
    }

    // True when the media store's files table has a row whose data column equals the file's path.
    private static boolean hasRow(File file) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Files.getContentUri("external"), null,
                        MediaStore.MediaColumns.DATA + " = ?", new String[] {file.getPath()}, null)) {
            return c.moveToFirst();
        }
    }

    @Test
    public void unknownTaskTypeIsNotCreatedAndForeignTaskIsRefused() throws Exception {
        IRecoveryService service = bind();
        // Type 42 is not one the service creates, so it returns null.
        assertNull(service.createTask(42, null));
        // An anonymous stub, not created by this service, is expected to be rejected on submit.
        assertFalse(service.submitTask(new IRecoveryTask.Stub() {
            @Override
            public int getType() {
                return 1;
            }

            @Override
            public int getEstimatedCount() {
                return 0;
            }

            @Override
            public int getCurrentProgress() {
                return 0;
            }

            @Override
            public void addListener(IRecoveryTaskListener listener) {
            }

            @Override
            public void removeListener(IRecoveryTaskListener listener) {
            }

            @Override
            public void addChildTask(IRecoveryTask task) {
            }
        }));
        // Refusing the foreign task must leave the service with no current task.
        assertNull(service.getCurrentTask());
        // Type 4 is a known type, so the service still creates it after the refusal.
        assertNotNull(service.createTask(4, null));
    }
}
