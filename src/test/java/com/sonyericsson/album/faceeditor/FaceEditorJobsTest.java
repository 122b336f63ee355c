/*
 * Starts each face-editor screen from its intent in a test app whose media store and photo
 * analyzer are local providers, then checks what the screen shows and what it writes back. setUp
 * grants the storage permissions, installs the analyzer, mounts a temporary folder as the phone's
 * storage, and registers MediaImagesProvider under the media store authority. addPhoto then writes
 * a JPEG and registers it in both stores, while addFace and nameCluster fill the analyzer's face
 * and cluster tables. Screens load in the background, so tests idle the main looper repeatedly
 * before reading views. Results are read back through the analyzer's content URIs, the activity's
 * result, or the next started activity.
 */
package com.sonyericsson.album.faceeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.list.FaceListTypes;
import com.sonyericsson.album.start.PhoneProviders;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.view.BrowseJobsTest;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The face editor's screens, started by their intents on faces that the photo analyzer's store
 * holds for a photo of the media store.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEditorJobsTest {

    /**
     * A fresh folder for each test holds the photo file and is the root mounted as the phone's
     * storage.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The photo analyzer is a system app of the phone; the editor checks it is installed.
        PhoneProviders.installPhotoAnalyzer(mApp);
        // Naming a face first checks the phone's mounted storage has room.
        PhoneStorageManager.mount(mFolder.getRoot());
        // Registered under MediaStore.AUTHORITY, so the app's media store queries and the insert
        // in addPhoto reach the in-memory images table below.
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaImagesProvider.class).create(info);
    }

    /** Writes a photo, registers it in the media store and the analyzer; returns its image id. */
    private long addPhoto() throws Exception {
        // Each test makes one photo called face.jpg; the welcome-list test later deletes it by
        // that name.
        File photo = mFolder.newFile("face.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 120));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        image.put(MediaStore.Images.Media.ORIENTATION, 0);
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        image.put(MediaStore.Images.Media.WIDTH, 400);
        image.put(MediaStore.Images.Media.HEIGHT, 300);
        image.put(MediaStore.Images.Media.DATE_TAKEN, 1000L);
        // The image id is parsed from the inserted URI; the analyzer's status row and every face
        // added later refer to the photo by this id.
        long imageId = ContentUris.parseId(mApp.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
        ContentValues status = new ContentValues();
        status.put("image_id", imageId);
        status.put("status", 2);
        // The analyzer row repeats the photo's path, type and 400 by 300 size.
        status.put("_data", photo.getAbsolutePath());
        status.put("mime_type", "image/jpeg");
        status.put("width", 400);
        status.put("height", 300);
        mApp.getContentResolver().insert(FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI,
                status);
        return imageId;
    }

    /** Adds a face of the photo in the given cluster; returns its face id. */
    private int addFace(long imageId, int clusterId) {
        // Defaults to not identified, that is, is_identified 0.
        return addFace(imageId, clusterId, 0);
    }

    /** Adds a face of the photo, identified (named by the user) or not; returns its face id. */
    private int addFace(long imageId, int clusterId, int identified) {
        ContentValues face = new ContentValues();
        face.put("image_id", imageId);
        // Every face gets the same 120 by 120 box at (100, 80), which lies inside the 400 by 300
        // photo.
        face.put("pos_x", 100);
        face.put("pos_y", 80);
        face.put("width", 120);
        face.put("height", 120);
        // In these tests, clustering_id 0 is a face outside any cluster (skipped or "other"), and
        // a positive id groups faces into a person.
        face.put("clustering_id", clusterId);
        face.put("is_identified", identified);
        // The face id is the row id of the inserted URI, narrowed to int because the screens'
        // intents carry it as an int "_id" extra.
        return (int) ContentUris.parseId(mApp.getContentResolver()
                .insert(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, face));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedNameIsSavedAsNewPersonOfTheFace() throws Exception {
        long imageId = addPhoto();
        int faceId = addFace(imageId, 0);
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_NAME")
                .setClass(mApp, EditNameActivity.class).putExtra("_id", faceId);
        ActivityController<EditNameActivity> controller =
                Robolectric.buildActivity(EditNameActivity.class, intent).setup();
        idle();
        EditNameActivity activity = controller.get();
        assertTrue("editor open", !activity.isFinishing());

        // The name field sits in the action bar's custom view, not in the activity's layout.
        EditText name = (EditText) activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.edit_name_actionbar);
        name.setText("Alice");
        // Typing refreshes the candidate list through the looper, so the looper is idled before
        // the list is read.
        idle();
        ListView candidates = (ListView) activity.findViewById(R.id.candidate_list);
        // The first candidate of a typed name adds it as a new person.
        assertTrue(candidates.getAdapter().getCount() > 0);
        candidates.performItemClick(null, 0, 0);
        idle();

        // Reads the face back through the joined face-and-cluster URI by its _id. The name must be
        // Alice, is_identified must be 1, and the clustering id must now be positive, although the
        // face started in cluster 0.
        try (Cursor c = mApp.getContentResolver().query(
                FaceRecognitionStore.Images.FaceMetaClustering.CONTENT_URI,
                new String[] {"face_name", "is_identified", "clustering_id"}, "_id=?",
                new String[] {String.valueOf(faceId)}, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            assertEquals("Alice", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertTrue(c.getInt(2) > 0);
        }
        // Saving finishes the editor with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Names a cluster of the analyzer's store. */
    private void nameCluster(int clusterId, String name) {
        ContentValues cluster = new ContentValues();
        cluster.put("clustering_id", clusterId);
        cluster.put("face_name", name);
        mApp.getContentResolver().insert(FaceRecognitionStore.Images.Clustering.CONTENT_URI,
                cluster);
    }

    /** Lets the screens' background loads and their hand-offs to the main thread finish. */
    private static void idleWhileLoading() throws InterruptedException {
        // Forty rounds of idle plus a 25 ms sleep give background loads about a second to post
        // their results; the final idle runs anything posted during the last sleep.
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose text equals the
     * given string, or null when none does.
     */
    private static TextView findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nameTagScreenShowsTheNamedFacesOfThePhoto() throws Exception {
        long imageId = addPhoto();
        // Face in cluster 1 with is_identified 1; naming cluster 1 "Bob" below makes it a named
        // face of this photo.
        int named = addFace(imageId, 1, 1);
        nameCluster(1, "Bob");
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_NAME_TAGS",
                image).setClass(mApp, EditNameTagsActivity.class);
        EditNameTagsActivity activity =
                Robolectric.buildActivity(EditNameTagsActivity.class, intent).setup().get();
        idleWhileLoading();

        assertTrue(!activity.isFinishing());
        TextView nameplate = findText(activity.findViewById(R.id.edit_face_tag), "Bob");
        assertNotNull("nameplate of face " + named, nameplate);
        // The nameplate's view id is the face id, which ties the shown name to this face.
        assertEquals(named, nameplate.getId());
    }

    @Test
    @Config(shadows = NoVolumesStorageManager.class)
    public void initialSetupCountsAnalysedPhotosAndOpensTheWelcomeList() throws Exception {
        // This test runs with NoVolumesStorageManager, so the screen sees no volume other than
        // internal storage.
        long imageId = addPhoto();
        addFace(imageId, 2);
        // The album's start screen has set up its media store columns before this screen opens.
        SomcMediaStoreWrapper.init(mApp);
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_INITIAL_SETUP")
                .setClass(mApp, InitialSetupActivity.class);
        InitialSetupActivity activity =
                Robolectric.buildActivity(InitialSetupActivity.class, intent).setup().get();
        idleWhileLoading();

        TextView progress = (TextView) activity.findViewById(R.id.initial_setup_progress_text);
        // One photo, analysed out of one, so the counter is the welcome string formatted with 1
        // and 1.
        assertEquals(activity.getString(R.string.face_strings_welcome_counter_txt, 1, 1),
                progress.getText().toString());
        // Every photo is analysed and a face was found: the welcome list follows after a pause.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Advancing the looper clock by 2 seconds runs the delayed start of the welcome list.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeUnnamedFacesListActivity.class.getName(),
                next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unnamedFacesListShowsOnlyTheUnnamedFaces() throws Exception {
        long imageId = addPhoto();
        // Faces the analyzer grouped into clusters nobody named yet.
        addFace(imageId, 2);
        addFace(imageId, 3);
        // A face the user named, and one the user skipped (cluster 0).
        addFace(imageId, 1, 1);
        nameCluster(1, "Bob");
        // This cluster-0 face is one the user skipped.
        addFace(imageId, 0);
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_FACES_LIST")
                .setClass(mApp, UnnamedFacesListActivity.class)
                .putExtra("edit_faces_list_type", "list_type_unnamed");
        UnnamedFacesListActivity activity =
                Robolectric.buildActivity(UnnamedFacesListActivity.class, intent).setup().get();
        idleWhileLoading();

        assertTrue(!activity.isFinishing());
        // findGrid walks the decor view, so the grid is found wherever this screen places it.
        GridView grid = findGrid(activity.getWindow().getDecorView());
        assertNotNull(grid);
        // Only the faces of clusters 2 and 3 count: Bob's face is named and the cluster-0 face is
        // skipped, so 2 of the 4 faces show.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void welcomeListOffersEachUnnamedFaceForNaming() throws Exception {
        long imageId = addPhoto();
        int first = addFace(imageId, 2);
        addFace(imageId, 3);
        Intent intent = new Intent(mApp, WelcomeUnnamedFacesListActivity.class);
        WelcomeUnnamedFacesListActivity activity = Robolectric
                .buildActivity(WelcomeUnnamedFacesListActivity.class, intent).setup().get();
        idleWhileLoading();

        GridView grid = (GridView) activity.findViewById(R.id.welcome_unnamed_face_gridview);
        // A header row, then one cell per unnamed face.
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 is the first face cell, because position 0 is the header; the cell is built
        // straight from the adapter rather than waiting for layout.
        View cell = grid.getAdapter().getView(1, null, grid);
        cell.findViewById(R.id.write_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(EditNameActivity.class.getName(), edit.getComponent().getClassName());
        // Which face sits at position 1 depends on the adapter's order, so the check accepts
        // either face just added; the second id is taken as first + 1.
        int shown = ((com.sonyericsson.album.faceeditor.model.FaceInfoItem) grid.getAdapter()
                .getItem(1)).getFaceId();
        assertEquals(shown, edit.getIntExtra("_id", -1));
        assertTrue(shown == first || shown == first + 1);
    }

    @Test
    public void albumFaceListSuggestsOnlyClusteredFaces() throws Exception {
        long imageId = addPhoto();
        addFace(imageId, 2);
        // A face the analyzer left outside any cluster: only "other faces" shows it.
        addFace(imageId, 0);
        SomcMediaStoreWrapper.init(mApp);
        // Builds the album's face list of unnamed faces over the external images URI, with no
        // view-side arguments.
        Adapter list = new FaceAlbum("Faces", -1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                FaceListTypes.UNNAMED).createAdapter(null, null, mApp);
        list.resume();
        // Sizes are read only after BrowseJobsTest.waitFor returns for this adapter.
        BrowseJobsTest.waitFor(list);

        // Two entries: one album for the cluster-2 face, and an OTHERS entry that holds the
        // cluster-0 face.
        assertEquals(2, list.getSize());
        assertEquals(2, ((FaceAlbum) list.getItem(0)).getClusterId());
        assertEquals(FaceListTypes.OTHERS, ((FaceAlbum) list.getItem(1)).getFaceListType());
        list.close();
    }

    @Test
    public void welcomeListStillOpensTheEditorAfterATapOnAFaceWhosePhotoIsGone()
            throws Exception {
        long imageId = addPhoto();
        addFace(imageId, 2);
        WelcomeUnnamedFacesListActivity activity = Robolectric.buildActivity(
                WelcomeUnnamedFacesListActivity.class,
                new Intent(mApp, WelcomeUnnamedFacesListActivity.class)).setup().get();
        idleWhileLoading();
        GridView grid = (GridView) activity.findViewById(R.id.welcome_unnamed_face_gridview);
        View cell = grid.getAdapter().getView(1, null, grid);

        // The photo is deleted after the cell is built. A tap on the image then starts nothing,
        // while the write button must still open the editor.
        assertTrue(new File(mFolder.getRoot(), "face.jpg").delete());
        cell.findViewById(R.id.image).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        cell.findViewById(R.id.write_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(EditNameActivity.class.getName(), edit.getComponent().getClassName());
    }

    @Test
    public void similarFacesScreenTagsTheConfirmedFacesAndSkipsTheRest() throws Exception {
        long imageId = addPhoto();
        addFace(imageId, 1, 1);
        nameCluster(1, "Bob");
        int confirmed = addFace(imageId, 1);
        int skipped = addFace(imageId, 1);
        // The screen is given Bob's cluster id, so the two unconfirmed faces of cluster 1 become
        // its suggestions.
        Intent intent = new Intent(mApp, SimilarFacesActivity.class).putExtra("clustering_id", 1);
        SimilarFacesActivity activity =
                Robolectric.buildActivity(SimilarFacesActivity.class, intent).setup().get();
        idleWhileLoading();

        GridView grid = (GridView) activity.findViewById(R.id.similar_list);
        assertEquals(2, activity.getSimilarItemSize());
        // The suggestion order is not fixed, so the confirmed face's index is looked up: 0 if it
        // comes first, otherwise 1.
        int first = activity.getSimilarItem(0).mFaceInfoItem.getFaceId() == confirmed ? 0 : 1;
        // Tapping a suggested face confirms it; the other stays skipped.
        grid.performItemClick(null, first, first);
        // Done writes the choices; the second wait lets that write finish before the rows are
        // read.
        activity.findViewById(R.id.btn_done).performClick();
        idleWhileLoading();

        assertTrue(activity.isFinishing());
        // Rows are sorted by _id, and confirmed was inserted before skipped, so the first row is
        // the confirmed face.
        try (Cursor c = mApp.getContentResolver().query(
                FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                new String[] {"_id", "clustering_id", "is_identified"}, "_id IN (?, ?)",
                new String[] {String.valueOf(confirmed), String.valueOf(skipped)}, "_id")) {
            assertTrue(c.moveToNext());
            assertEquals("confirmed face stays in Bob's cluster", 1, c.getInt(1));
            assertEquals(1, c.getInt(2));
            assertTrue(c.moveToNext());
            // A face the user did not confirm leaves for a fresh cluster, still unnamed.
            assertTrue("skipped face leaves the cluster", c.getInt(1) > 1);
            assertEquals(0, c.getInt(2));
        }
    }

    /**
     * The same depth-first walk as findText, returning the first GridView found or null.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView found = findGrid(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The phone's storage service with no SD card or USB disk mounted (the host has no storage
     * service behind the platform's volume list).
     */
    @Implements(StorageManager.class)
    public static class NoVolumesStorageManager extends ShadowStorageManager {

        /** Lists the mounted volumes: none besides the internal storage. */
        @Implementation
        protected List<VolumeInfo> getVolumes() {
            return Collections.emptyList();
        }
    }

    /**
     * The phone's media store images table, as far as the face editor reads it.
     */
    public static class MediaImagesProvider extends ContentProvider {

        /**
         * An in-memory database made in onCreate; setUp builds a new provider for each test, so
         * every test starts with an empty table.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create opens an in-memory database; null selects the default cursor factory.
            mDb = SQLiteDatabase.create(null);
            // The columns match the keys addPhoto writes (MediaStore's DATA is _data and
            // DATE_TAKEN is datetaken), plus date_modified.
            mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                    + "orientation INTEGER, mime_type TEXT, width INTEGER, height INTEGER, "
                    + "datetaken INTEGER, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // Every URI maps to the single images table; the projection, selection and sort order
            // pass through unchanged.
            return mDb.query("images", projection, selection, selectionArgs, null, null,
                    sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // The same type is reported for every URI.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI the insert came through, and addPhoto parses
            // it back.
            return ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete("images", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return mDb.update("images", values, selection, selectionArgs);
        }
    }

    @Test
    public void welcomeListDropsTheTailAfterAShorterPage() {
        // The adapter is built on its own, with no screen around it.
        com.sonyericsson.album.faceeditor.adapter.WelcomeUnnamedFacesListAdapter adapter =
                new com.sonyericsson.album.faceeditor.adapter.WelcomeUnnamedFacesListAdapter(mApp);
        adapter.updateFaceNameEntry(0, java.util.Arrays.asList(
                com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory.create(1),
                com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory.create(2),
                com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory.create(3)), false);
        // A second page at offset 0 that holds only face 3 replaces the three-face page. That
        // leaves the header plus that one face, so getCount is 2 and item 1 is face 3.
        adapter.updateFaceNameEntry(0, Collections.singletonList(
                com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory.create(3)), true);
        assertEquals(2, adapter.getCount());
        assertEquals(3, adapter.getItem(1).getFaceId());
    }
}
