/*
 * Robolectric tests that place files and media store rows under the app's movie folders, then
 * drive the app's screens, loaders, tasks, receiver and services against them and check what they
 * show, write or report. setUp grants storage permissions, moves external storage to the root
 * above CINEMA_DIR and registers PhoneMediaStore as the media store provider. Each test then
 * builds its data through addFolder, addClip, addGrab, addMp4Clip or addRated, which write a real
 * file and insert a row. Loaders and services answer on other threads and post to the main looper,
 * so waitFor polls a condition while idling that looper. tearDown waits until loadingThreads finds
 * no thread still running loader or app code.
 */
package com.velnenor.album.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.MediaFormat;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.start.PhoneMediaStore;
import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.receiver.ChosenComponentReceiver;
import com.velnenor.album.cinema.service.IVideoCombineService;
import com.velnenor.album.cinema.service.MarkInMigrationService;
import com.velnenor.album.cinema.service.MarkInMigrationServiceClient;
import com.velnenor.album.cinema.service.VideoCombineChangeListener;
import com.velnenor.album.cinema.service.VideoCombineService;
import com.velnenor.album.cinema.ui.TopActivity;
import com.velnenor.album.cinema.ui.action.DeleteProjectActionTask;
import com.velnenor.album.cinema.ui.action.FavoriteActionTask;
import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListActivity;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItemLoader;
import com.velnenor.album.cinema.ui.project.ClipCombineActivity;
import com.velnenor.album.cinema.ui.project.ProjectActivity;
import com.velnenor.album.cinema.ui.projectlist.ProjectListActivity;
import com.velnenor.album.cinema.ui.projectlist.ProjectListDataRepository;
import com.velnenor.album.cinema.ui.projectlist.ProjectPickerActivity;
import com.velnenor.album.cinema.ui.screengrablist.ScreenGrabListActivity;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Jobs of the movie maker: the top screen, film, project, picker and screen grab lists read from
 * the media store, clip combining through the combine service, the share-target receiver, and
 * the migration service's binding rule.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaJobsTest {

    /**
     * Application context for the current test, fetched again in every setUp; it is both the
     * content resolver's source and the shadow that records started activities, services and
     * bindings.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        // Granted before any screen or loader is built, so the permission checks they make against
        // storage pass in every test.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The movie folders are fixed when the app first loads them, as the phone's storage root
        // stays put; keep this test's storage root under them (.../DCIM/XPERIA/CINEMA_PRO).
        File storageRoot = new File(Constants.CINEMA_DIR).getParentFile().getParentFile()
                .getParentFile();
        // Either an earlier test already made the folder or mkdirs makes it now; if neither holds,
        // setup fails here rather than later in a loader.
        assertTrue(storageRoot.isDirectory() || storageRoot.mkdirs());
        // After this, the platform's external storage directory is storageRoot, so folders derived
        // from it match the Constants folders this test writes into.
        ShadowEnvironment.setExternalStorageDirectory(storageRoot.toPath());
        // The provider is registered under MediaStore.AUTHORITY, so every
        // MediaStore.Files.getContentUri("external") insert and query below reaches a freshly
        // created PhoneMediaStore.
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhoneMediaStore.class).create(info);
    }

    /**
     * waitFor gives up after about five seconds without failing, so a load that never ends only
     * delays the next test rather than failing this one.
     */
    @After
    public void tearDown() throws InterruptedException {
        // The screens' loaders read on background threads and post their results to the main
        // looper, which Robolectric keeps for the whole process. A result still on its way when a
        // test ends is handed to that test's screen while the next test's app is being set up
        // (and fails there): let every load end and deliver its result now.
        waitFor(() -> loadingThreads().isEmpty());
    }

    /** The threads still loading for a screen: loader tasks and the app's own loaders. */
    private static List<Thread> loadingThreads() {
        // A thread counts as loading when any frame of its current stack belongs to the support
        // library's ModernAsyncTask or to a class in the app's package; a pooled thread idle
        // between tasks has no such frame and is not counted.
        List<Thread> loading = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is running this test class, whose package begins with the app
            // prefix, so without this skip the list would never become empty.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("android.support.v4.content.ModernAsyncTask")
                        || frame.getClassName().startsWith("com.velnenor.album.cinema.")) {
                    loading.add(thread.getKey());
                    // One matching frame is enough; the break keeps a thread from being added once
                    // per matching frame.
                    break;
                }
            }
        }
        return loading;
    }

    @Test
    public void projectListScreenOpensWithItsGrid() {
        // setup() runs create, start, postCreate, resume and makes the window visible, as a real
        // launch would.
        ActivityController<ProjectListActivity> controller =
                Robolectric.buildActivity(ProjectListActivity.class).setup();
        ProjectListActivity activity = controller.get();
        // A screen that closes itself during startup would be finishing here.
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(android.R.id.list);
        assertNotNull(list);
        assertNotNull(list.getLayoutManager());
        // Ending the lifecycle stops the screen's loaders before tearDown waits for them.
        controller.pause().stop().destroy();
    }

    @Test
    public void projectListRowShowsTheNewClipCountAfterReturning() throws Exception {
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        addFolder(trip);
        // A project info file holding an empty JSON object marks Trip as a project.
        Files.write(new File(trip, Constants.FILE_PROJECT_INFO).toPath(), "{}".getBytes());
        // Clip 002 has the later date taken (3000 against clip 001's 1000), so it stays the row's
        // latest file when clip 001 is added.
        addClip(new File(trip, "MOV_CINEMA_CLIP_002.mp4"), 3000L);
        ActivityController<ProjectListActivity> controller =
                Robolectric.buildActivity(ProjectListActivity.class).setup();
        final RecyclerView list = controller.get().findViewById(android.R.id.list);
        // The row is read only after the first load has filled it with one clip.
        waitFor(() -> "1 clip".equals(firstRowClipCount(list)));

        // An older clip joins the project: the row's latest file stays, its clip count changes.
        addClip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1000L);
        // Leaving and returning to the screen this way restarts it, which makes it load its list
        // again.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> "2 clips".equals(firstRowClipCount(list)));
        // waitFor returns after its last try even when the condition never held, so this assert is
        // what fails the test.
        assertEquals("2 clips", firstRowClipCount(list));
    }

    /** Lays the list out as the screen would and reads the clip count its first row shows. */
    private static String firstRowClipCount(RecyclerView list) {
        // RecyclerView creates and binds row holders only during layout; without a measured 1080
        // by 1920 pass, findViewHolderForAdapterPosition would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Null while the adapter is still empty, which keeps the caller's waitFor polling.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? null : ((TextView) row.itemView.findViewById(
                R.id.txt_number_of_clips)).getText().toString();
    }

    @Test
    public void listLoaderStoppedWhileLoadingLoadsAgainWhenStarted() throws Exception {
        // One grab in the SCREEN_GRABS folder under CINEMA_DIR, the folder the loader is given.
        addGrab(new File(Constants.CINEMA_DIR, "SCREEN_GRABS/GRAB_001.jpg"), 1000L);
        ScreenGrabItemLoader loader = new ScreenGrabItemLoader(mApp, Constants.CINEMA_DIR);
        final List<ScreenGrabItem> delivered = new ArrayList<>();
        // Every delivery is recorded, so a result from the cancelled first load would show up as
        // an extra entry.
        loader.registerListener(0, (l, data) -> delivered.add(data));
        // The screen is left while its first load runs (the load is cancelled), then shown again.
        loader.startLoading();
        loader.stopLoading();
        // The cancelled load's thread must end before loading starts again, so the second start
        // runs a fresh load.
        waitFor(() -> loadingThreads().isEmpty());
        loader.startLoading();
        waitFor(() -> !delivered.isEmpty());
        // Exactly one delivery: the cancelled load delivered nothing and the second load delivered
        // once.
        assertEquals(1, delivered.size());
        // The delivered item counts the single grab written above.
        assertEquals(1, delivered.get(0).numberOfScreenGrabs);
        // reset stops the loader and drops its data, so nothing is posted to the looper after the
        // test.
        loader.reset();
    }

    @Test
    public void optCursorOverNoQueryIsEmptyAndGivesDefaults() {
        // A provider that is missing gives a null cursor; the wrapper must still be usable.
        OptCursor cursor = new OptCursor(null);
        assertEquals(0, cursor.getCount());
        assertFalse(cursor.moveToFirst());
        assertFalse(cursor.hasNext());
        // Closing must also work with no underlying cursor.
        cursor.close();
    }

    @Test
    public void migrationServiceBindsOnlyForTheMigrationAction() {
        MarkInMigrationService service =
                Robolectric.buildService(MarkInMigrationService.class).create().get();
        Intent migrate = new Intent(MarkInMigrationServiceClient.ACTION_MIGRATE_MARK_IN);
        // Binding with the migration action returns the service's binder.
        IBinder binder = service.onBind(migrate);
        assertNotNull(binder);
        // Any other action gets no binder.
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        service.onDestroy();
    }

    @Test
    public void topScreenCountsProjectsAndFilmsAndOpensTheProjectList() throws Exception {
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        addFolder(trip);
        // One clip in a project folder, plus one finished film in CINEMA_DIR whose name carries
        // the final films prefix and the project name.
        addClip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1000L);
        addClip(new File(Constants.CINEMA_DIR, "MOV_CINEMA_FINAL_FILMS_Trip_20261217000000.mp4"),
                2000L);

        // The top screen is launched with its launch action, as the launcher intent would carry
        // it.
        Intent launch = new Intent("com.velnenor.album.cinema.intent.action.LAUNCH_ARCHIVE_TOP")
                .setClass(mApp, TopActivity.class);
        TopActivity activity = Robolectric.buildActivity(TopActivity.class, launch).setup().get();
        View projects = activity.findViewById(R.id.btn_project_list);
        final TextView projectCount = projects.findViewById(R.id.txt_subtitle);
        final TextView filmCount =
                activity.findViewById(R.id.btn_cinema_list).findViewById(R.id.txt_subtitle);
        // Both subtitles are filled asynchronously after the counts are read from the media store.
        waitFor(() -> "1 project".contentEquals(projectCount.getText())
                && "1 film".contentEquals(filmCount.getText()));
        assertEquals("1 project", projectCount.getText().toString());
        assertEquals("1 film", filmCount.getText().toString());

        projects.performClick();
        // The intent that the click passed to startActivity; the test only checks its target
        // class.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void filmListShowsFinishedFilmsButNoProjectClips() throws Exception {
        addClip(new File(Constants.CINEMA_DIR, "MOV_CINEMA_FINAL_FILMS_Trip_20261217000000.mp4"),
                2000L);
        // The project clip sits under CINEMA_PROJECT_DIR, which the film list must leave out.
        addClip(new File(new File(Constants.CINEMA_PROJECT_DIR, "Trip"), "MOV_CINEMA_CLIP_001.mp4"),
                1000L);

        CinemaListActivity activity = Robolectric.buildActivity(CinemaListActivity.class,
                new Intent(mApp, CinemaListActivity.class)).setup().get();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        // Waiting for any item first, then checking the count is exactly 1, shows the project clip
        // was not added after the film.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void projectRowsMergeClipsAndGrabsUnderTheFolderPath() throws Exception {
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        // Trip holds clips dated 1000 and 3000 and a grab dated 2000 in its SCREEN_GRABS
        // subfolder, so the row counts two clips and one grab even though the grab's row has a
        // different parent path.
        addFolder(trip);
        addClip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1000L);
        addClip(new File(trip, "MOV_CINEMA_CLIP_002.mp4"), 3000L);
        addGrab(new File(trip, "SCREEN_GRABS/GRAB_001.jpg"), 2000L);
        // A folder with no contents and no project info is not a project.
        addFolder(new File(Constants.CINEMA_PROJECT_DIR, "Empty"));

        // The OptCursor is closed by try-with-resources after the asserts.
        try (OptCursor cursor = ProjectListDataRepository.query(mApp, false, null)) {
            // One row: Trip is a project, and the Empty folder is not.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // The bucket column carries the folder path (the list opens the folder by it); the
            // display name is the project name.
            assertEquals(trip.getAbsolutePath(), cursor.getString(
                    ProjectListDataRepository.ProjectListColumns.PROJECT_BUCKET));
            assertEquals("Trip", cursor.getString(
                    ProjectListDataRepository.ProjectListColumns.PROJECT_BUCKET_DISPLAY_NAME));
            assertEquals(2, cursor.getInt(
                    ProjectListDataRepository.ProjectListColumns.NUMBER_OF_CLIPS));
            assertEquals(1, cursor.getInt(
                    ProjectListDataRepository.ProjectListColumns.NUMBER_OF_SCREEN_GRABS));
        }
    }

    @Test
    public void deletingAProjectKeepsAnotherProjectItsNameWouldMatchAsAPattern() throws Exception {
        // In SQLite GLOB patterns, [1] matches the single character 1, so the name Trip[1] used as
        // a pattern would also match the folder Trip1.
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip[1]");
        // The folder's row id becomes the project URI handed to the delete task.
        long folderId = addFolder(trip);
        addClip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1000L);
        File other = new File(new File(Constants.CINEMA_PROJECT_DIR, "Trip1"),
                "MOV_CINEMA_CLIP_001.mp4");
        addClip(other, 1000L);

        // Running the task with Runnable::run does its background work on this thread before
        // executeOnExecutor returns; its post-execute step is queued on the main looper and run by
        // the idle below.
        new DeleteProjectActionTask(mApp).executeOnExecutor(Runnable::run,
                ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), folderId));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(trip, "MOV_CINEMA_CLIP_001.mp4").exists());
        // The clip in Trip1 must survive the deletion of Trip[1].
        assertTrue(other.exists());
    }

    @Test
    public void favoritesOfClipsInTwoProjectsAreMarkedInBoth() throws Exception {
        File[] dirs = { new File(Constants.CINEMA_PROJECT_DIR, "FavA"),
                new File(Constants.CINEMA_PROJECT_DIR, "FavB") };
        ContentItem[] items = new ContentItem[2];
        for (int i = 0; i < 2; i++) {
            File clip = new File(dirs[i], "MOV_CINEMA_CLIP_001.mp4");
            // Each item gets the row id from addRow, the clip's file URI and path, and its own
            // project folder as bucket, so the two items belong to different projects.
            items[i] = new ContentItem(addClip(clip, 1000L), Uri.fromFile(clip),
                    clip.getAbsolutePath(), dirs[i].getAbsolutePath(), clip.getName(),
                    "video/mp4", clip.getName(), 1000L, 0L, 0, 0, 0, 0L, false);
        }

        // The true flag sets the favorite mark on both items in one task.
        new FavoriteActionTask(mApp, true).executeOnExecutor(Runnable::run, items);
        shadowOf(Looper.getMainLooper()).idle();
        // FavB is the second project; a flagged row in its own database shows the mark was written
        // there as well as in FavA.
        try (CinemaProjectDatabaseHelper db =
                     CinemaProjectDatabaseHelper.open(dirs[1].getAbsolutePath(), false);
             Cursor cursor = db.query("files", null, "flagged=1", null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void pickerListsProjectsWithInfoAndClosesWithoutTheCinemaApp() throws Exception {
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        addFolder(trip);
        // Only Trip gets a project info file; Loose has clips but none.
        assertTrue(new File(trip, Constants.FILE_PROJECT_INFO).createNewFile());
        addClip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1000L);
        File loose = new File(Constants.CINEMA_PROJECT_DIR, "Loose");
        addFolder(loose);
        addClip(new File(loose, "MOV_CINEMA_CLIP_001.mp4"), 1000L);

        Intent pick = new Intent(ProjectPickerActivity.ACTION_PICK_CINEMA_PROJECT)
                .setClass(mApp, ProjectPickerActivity.class);
        ActivityController<ProjectPickerActivity> controller =
                Robolectric.buildActivity(ProjectPickerActivity.class, pick).create().start();
        final RecyclerView list = controller.get().findViewById(android.R.id.list);
        // The new-project entry and the project holding a project info file.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // The movie app that asks for a project is not installed here, so the screen closes.
        controller.resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void projectScreenListsTheClipsAndGrabsOfItsFolder() throws Exception {
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        // The folder's row id forms the files URI the project screen is opened with.
        long folderId = addFolder(trip);
        addClip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1000L);
        addClip(new File(trip, "MOV_CINEMA_CLIP_002.mp4"), 2000L);
        addGrab(new File(trip, "SCREEN_GRABS/GRAB_001.jpg"), 3000L);
        // A clip in another project folder, which this screen must not list.
        addClip(new File(new File(Constants.CINEMA_PROJECT_DIR, "Other"),
                "MOV_CINEMA_CLIP_001.mp4"), 1000L);

        // The shadowed binding is set up before the screen is created, so any bind it makes to the
        // combine service is answered by the real service's binder.
        bindCombineService();
        Intent view = new Intent(ProjectActivity.ACTION_VIEW_CINEMA_PROJECT,
                ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), folderId))
                .setClass(mApp, ProjectActivity.class);
        ActivityController<ProjectActivity> controller =
                Robolectric.buildActivity(ProjectActivity.class, view).create().start();
        final RecyclerView list = controller.get().findViewById(android.R.id.list);
        // The screen grab folder as one entry, then the two clips.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        // The title is built from the folder's name.
        assertEquals("Clips: Trip", controller.get().getTitle().toString());

        controller.resume();
        // Once resumed, the screen finishes itself in this setup, as the picker does.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void screenGrabListShowsTheGrabsOfTheFolder() throws Exception {
        File grabs = new File(new File(Constants.CINEMA_PROJECT_DIR, "Trip"), "SCREEN_GRABS");
        addGrab(new File(grabs, "GRAB_001.jpg"), 1000L);
        addGrab(new File(grabs, "GRAB_002.jpg"), 2000L);
        // The grab in the OLD subfolder is below the listed folder and must not be counted.
        addGrab(new File(grabs, "OLD/GRAB_003.jpg"), 3000L);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is opened through its own helper, so the test uses whatever extras that
        // helper puts into the intent.
        ScreenGrabListActivity.startClipScreenGrabListActivity(caller, grabs.getAbsolutePath());
        Intent next = shadowOf(caller).getNextStartedActivity();
        ScreenGrabListActivity activity =
                Robolectric.buildActivity(ScreenGrabListActivity.class, next).setup().get();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        // Two grabs: only the files directly in SCREEN_GRABS.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void combineOfClipsNotInTheProjectFormatEndsWithAnErrorResult() throws Exception {
        File clip = new File(new File(Constants.CINEMA_PROJECT_DIR, "Trip"),
                "MOV_CINEMA_CLIP_001.mp4");
        // addClip writes four bytes and registers no metadata, so nothing about this clip can
        // match the requested 1920 by 1080 format.
        addClip(clip, 1000L);
        VideoCombineService service = bindCombineService();
        Bundle format = new Bundle();
        format.putString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.putInt(MediaFormat.KEY_WIDTH, 1920);
        format.putInt(MediaFormat.KEY_HEIGHT, 1080);

        // The intent names the project key Trip, which comes back in the result.
        Intent combine = ClipCombineActivity.getCombineClipsActionIntent(
                mApp, "Trip", format, new String[] {clip.getAbsolutePath()}, null);
        final ClipCombineActivity activity =
                Robolectric.buildActivity(ClipCombineActivity.class, combine).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The bind itself is recorded first; the combine request follows it.
        Intent started = shadowOf(mApp).getNextStartedService();
        // Intents with no action are skipped until the one carrying the combine request is found.
        while (started != null && started.getAction() == null) {
            started = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(started);
        assertEquals(VideoCombineService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the recorded start intent is
        // delivered to the service directly.
        service.onStartCommand(started, 0, 1);

        // The activity finishes once the service reports the outcome for its project.
        waitFor(activity::isFinishing);
        assertEquals(ClipCombineActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals("Trip", shadowOf(activity).getResultIntent()
                .getStringExtra(ClipCombineActivity.EXTRA_PROJECT_KEY));
    }

    @Test
    @Config(shadows = PhoneMediaScanner.class)
    public void combineJoinsTheClipsOfTheProjectFormatIntoOneFilm() throws Exception {
        // Robolectric's media classes read no real file: the retriever and extractor answer what
        // is registered for a path, the muxer writes the raw samples it is given. The clips are
        // small MP4 files whose metadata and one video track are registered for their paths.
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        // Each clip's samples differ, so the output shows which clips were joined and in which
        // order.
        byte[] first = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] small = {9, 9, 9, 9, 9, 9, 9, 9};
        byte[] last = {11, 12, 13, 14, 15, 16, 17, 18};
        // Clips 001 and 003 are 1920 by 1080 and clip 002 is 1280 by 720.
        String[] clips = {
                addMp4Clip(new File(trip, "MOV_CINEMA_CLIP_001.mp4"), 1920, 1080, first),
                addMp4Clip(new File(trip, "MOV_CINEMA_CLIP_002.mp4"), 1280, 720, small),
                addMp4Clip(new File(trip, "MOV_CINEMA_CLIP_003.mp4"), 1920, 1080, last)};
        VideoCombineService service = bindCombineService();
        Bundle format = new Bundle();
        // The requested format uses the same mime, width and height that addMp4Clip registers for
        // clips 001 and 003.
        format.putString(MediaFormat.KEY_MIME, "video/mp4");
        format.putInt(MediaFormat.KEY_WIDTH, 1920);
        format.putInt(MediaFormat.KEY_HEIGHT, 1080);

        final ClipCombineActivity activity = Robolectric.buildActivity(ClipCombineActivity.class,
                ClipCombineActivity.getCombineClipsActionIntent(mApp, "Trip", format, clips, null))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        while (started != null && started.getAction() == null) {
            started = shadowOf(mApp).getNextStartedService();
        }
        // As in the error test, the combine request is delivered to the service by hand.
        service.onStartCommand(started, 0, 1);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result URI is the media store row that PhoneMediaScanner inserted for the finished
        // film.
        Uri film = shadowOf(activity).getResultIntent().getData();
        assertNotNull(film);
        try (Cursor row = mApp.getContentResolver().query(film, new String[] {"_data"}, null,
                null, null)) {
            assertTrue(row.moveToFirst());
            File output = new File(row.getString(0));
            assertEquals(Constants.CINEMA_DIR, output.getParent());
            // The name is the final films prefix, the project key, a 14 digit stamp and .mp4.
            assertTrue(output.getName(), output.getName().matches(
                    "MOV_CINEMA_FINAL_FILMS_Trip_\\d{14}\\.mp4"));
            // The 720p clip is not in the project format and is left out; no temp file stays.
            byte[] joined = Arrays.copyOf(first, first.length + last.length);
            System.arraycopy(last, 0, joined, first.length, last.length);
            // The shadow muxer writes raw samples, so the output bytes equal the joined samples
            // exactly.
            assertTrue(Arrays.equals(joined, Files.readAllBytes(output.toPath())));
            assertFalse(new File(output.getPath() + ".tmp").exists());
        }
    }

    @Test
    public void topScreenMigratesStarRatingsIntoProjectMarksOnce() throws Exception {
        ProviderInfo info = new ProviderInfo();
        // A second PhoneMediaStore instance is registered under this authority, which addRated and
        // rating read and write.
        info.authority = "somcmedia";
        Robolectric.buildContentProvider(PhoneMediaStore.class).create(info);
        File trip = new File(Constants.CINEMA_PROJECT_DIR, "Trip");
        addFolder(trip);
        long marked = addRated(new File(trip, "MOV_CINEMA_CLIP_001.mp4"),
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 3);
        long unmarked = addRated(new File(trip, "MOV_CINEMA_CLIP_002.mp4"),
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 0);
        long grab = addRated(new File(trip, "SCREEN_GRABS/GRAB_001.jpg"),
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 5);
        File elsewhere = new File(new File(Constants.CINEMA_DIR).getParentFile(), "DSC_0001.jpg");
        long other = addRated(elsewhere, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 4);

        MarkInMigrationService service =
                Robolectric.buildService(MarkInMigrationService.class).create().get();
        ComponentName component = new ComponentName(mApp, MarkInMigrationService.class);
        // Binds to the migration component are answered with the service's binder, so the top
        // screen's client reaches the created service.
        shadowOf(mApp).setComponentNameAndServiceForBindService(component, service.onBind(
                new Intent(MarkInMigrationServiceClient.ACTION_MIGRATE_MARK_IN)));
        // The top screen starts the migration when it is built.
        Robolectric.buildActivity(TopActivity.class).setup();
        // The migration is done when both rated project files have had their ratings cleared.
        waitFor(() -> rating(marked) == null && rating(grab) == null);

        try (CinemaProjectDatabaseHelper db =
                     CinemaProjectDatabaseHelper.open(trip.getAbsolutePath(), false)) {
            assertTrue(db.isFlagged(marked, "MOV_CINEMA_CLIP_001.mp4"));
            assertTrue(db.isFlagged(grab, "SCREEN_GRABS/GRAB_001.jpg"));
            assertFalse(db.isFlagged(unmarked, "MOV_CINEMA_CLIP_002.mp4"));
        }
        // The rating of 0 ends as null as well, though the file gets no mark.
        assertNull(rating(unmarked));
        // The photo outside the project folders keeps its rating of 4.
        assertEquals(Integer.valueOf(4), rating(other));
        // Once run, the service binds no more and, after success, is switched off.
        assertNull(service.onBind(new Intent(MarkInMigrationServiceClient.ACTION_MIGRATE_MARK_IN)));
        service.onDestroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(component));
    }

    @Test
    public void combineServiceReportsAnErrorWhenGivenNoFiles() throws Exception {
        VideoCombineService service =
                Robolectric.buildService(VideoCombineService.class).create().get();
        // onBind ignores the intent here, and the binder is used through its interface as a client
        // would.
        final IVideoCombineService binder = (IVideoCombineService) service.onBind(null);
        final List<String> events = new ArrayList<>();
        binder.addListener(new VideoCombineChangeListener.Stub() {
            @Override
            public void onProgress(String key, int count, int totalCount) {
            }

            @Override
            public void onCompleted(String key, Uri uri) {
                events.add("completed " + key);
            }

            @Override
            public void onError(String key, int severity) {
                events.add("error " + key + " " + severity);
            }
        });

        // An empty file list with a target path in CINEMA_DIR; the request goes out as a started
        // service intent.
        VideoCombineService.start(mApp, "P1", null,
                new File(Constants.CINEMA_DIR, "out.mp4").getAbsolutePath(), new String[0], null);
        // The start intent is taken from the shadow and delivered directly.
        service.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 1);
        // The wait ends only when an event arrived and the service no longer reports a combine in
        // progress.
        waitFor(() -> !events.isEmpty() && !isCombining(binder));

        // Exactly one event, the error for P1 with the service's ERROR severity, and no completed
        // event.
        assertEquals("[error P1 " + VideoCombineService.ERROR + "]", events.toString());
        NotificationManager manager =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure also posts one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void chosenShareTargetIsRecordedAsAShareEvent() throws Exception {
        // A fresh process: the usage-data manager starts with the first cinema screen.
        Field instance = IddManager.class.getDeclaredField("sInstance");
        // The singleton field is private, so reflection is used to clear it before init runs
        // again.
        instance.setAccessible(true);
        instance.set(null, null);
        IddManager.init(mApp, "AlbumCinema[ IDD]", false);

        Intent chosen = new Intent(ChosenComponentReceiver.ACTION_SEND_COMPONENT_CHOSE)
                .setClass(mApp, ChosenComponentReceiver.class)
                .putExtra(IddScreenName.EXTRA_SCREEN_NAME, IddScreenName.CLIP_LIST.name())
                .putExtra(IddContentType.EXTRA_CONTENT_TYPE, IddContentType.CLIP.name())
                .putExtra(ChosenComponentReceiver.EXTRA_NUMBER_OF_CONTENTS, 2)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                        new ComponentName("com.example.share", "com.example.share.Send"));
        // The broadcast reaches the receiver when the main looper is idled, which waitFor does.
        mApp.sendBroadcast(chosen);
        waitFor(() -> shareEvent() != null);

        String event = shareEvent();
        assertNotNull(event);
        // The chosen component's package is logged as the share target.
        assertTrue(event, event.contains("\"share_to\":\"com.example.share\""));
        assertTrue(event, event.contains("\"number_of_contents\":2"));
        // The content type CLIP is logged as clip.
        assertTrue(event, event.contains("\"content_type\":\"clip\""));
    }

    /**
     * Does the phone's part of binding: the combine service is created and hands its binder to
     * whoever binds to it.
     */
    private VideoCombineService bindCombineService() {
        // The service is created first because its binder comes from onBind.
        VideoCombineService service =
                Robolectric.buildService(VideoCombineService.class).create().get();
        // Any later bindService for this component name receives this binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, VideoCombineService.class), service.onBind(null));
        return service;
    }

    /**
     * Returns the first Idd log message that names the share event, or null while none has been
     * logged, which waitFor polls on.
     */
    private static String shareEvent() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Idd")) {
            if (item.msg.contains("CinemaArchiveShareEvent")) {
                return item.msg;
            }
        }
        return null;
    }

    private static boolean isCombining(IVideoCombineService binder) {
        try {
            // A BooleanSupplier cannot throw RemoteException, so the call is wrapped and a failure
            // becomes an assertion error.
            return binder.isCombining();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries of 50 ms each, about five seconds; each try runs the tasks posted to the
        // main looper before sleeping.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle delivers anything posted during the last sleep, and the method returns
        // without failing even when the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a small MP4 (ftyp and mdat boxes around the samples) and tells Robolectric's media
     * classes its metadata and its one video track.
     */
    private String addMp4Clip(File file, int width, int height, byte[] samples)
            throws IOException {
        // The parent folder is made when missing, since clips are often the first file in their
        // project folder.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            // The mdat size is its 8 byte header plus the samples, 16 for the 8 byte arrays used
            // here; it is written to the low byte only, so samples must stay under 248 bytes.
            out.write(new byte[] {0, 0, 0, (byte) (8 + samples.length), 'm', 'd', 'a', 't'});
            out.write(samples);
        }
        String path = file.getAbsolutePath();
        // The retriever shadow answers by path, so the app sees this clip's mime, width and
        // height.
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        MediaFormat track = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width,
                height);
        // Duration is in microseconds: 1,000,000 is one second.
        track.setLong(MediaFormat.KEY_DURATION, 1000000L);
        // The extractor shadow will report this one track and hand out these samples for the path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, samples);
        // All clips made here get the same date taken, 1000.
        addRow(file, "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 1000L);
        return path;
    }

    private long addRated(File file, int mediaType, int rating) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put("userrating", rating);
        // Rows go to the extended_file table of the provider registered under the second
        // authority; the returned id is the one rating looks up.
        return ContentUris.parseId(mApp.getContentResolver().insert(
                Uri.parse("content://somcmedia/external/extended_file"), values));
    }

    private Integer rating(long id) {
        try (Cursor cursor = mApp.getContentResolver().query(
                Uri.parse("content://somcmedia/external/extended_file"),
                new String[] {"userrating"}, "_id=?", new String[] {String.valueOf(id)}, null)) {
            // The row must still exist; only its rating may have been cleared.
            assertTrue(cursor.moveToFirst());
            // A cleared rating reads as null rather than 0.
            return cursor.isNull(0) ? null : cursor.getInt(0);
        }
    }

    private long addFolder(File dir) {
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // A folder row has no mime and a date taken of 0; its id is what the tests use to open or
        // delete a project.
        return addRow(dir, null, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 0L);
    }

    private long addClip(File file, long dateTaken) throws IOException {
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes are enough, since only the media store row matters to the code under
            // test.
            out.write(new byte[] {0, 0, 0, 24});
        }
        return addRow(file, "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, dateTaken);
    }

    private long addGrab(File file, long dateTaken) throws IOException {
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        // A real 16 by 9 JPEG, so the grab can be decoded wherever a thumbnail is loaded.
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return addRow(file, "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, dateTaken);
    }

    private long addRow(File file, String mimeType, int mediaType, long dateTaken) {
        String parent = file.getParentFile().getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        // The bucket id is the hash of the lower-cased parent path, so every file in a folder
        // shares one bucket and a SCREEN_GRABS subfolder gets its own.
        values.put("bucket_id", parent.toLowerCase().hashCode());
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaStore.Files.FileColumns.TITLE, file.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        // File.lastModified gives milliseconds and the column holds seconds.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // The new row's id is parsed from the URI the insert returns.
        return ContentUris.parseId(mApp.getContentResolver().insert(
                MediaStore.Files.getContentUri("external"), values));
    }

    /**
     * The phone's media scanner, as far as the combine uses it: the scanned file becomes a row of
     * the media store and its URI is reported back.
     */
    @Implements(MediaScannerConnection.class)
    public static class PhoneMediaScanner {

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path becomes a video row and the callback gets its URI at once, on the calling
            // thread; the mime types passed in are not used.
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, path);
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                callback.onScanCompleted(path, context.getContentResolver().insert(
                        MediaStore.Files.getContentUri("external"), values));
            }
        }
    }
}
