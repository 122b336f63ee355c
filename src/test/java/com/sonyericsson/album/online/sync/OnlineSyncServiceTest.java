package com.sonyericsson.album.online.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.online.socialengine.provider.Media;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;
import com.sonyericsson.album.online.socialengine.provider.Plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Online albums sync: OnlineSyncService reads a plug-in's albums and photos from the social
 * engine and fills the online albums database (OnlineProvider, as the manifest declares it).
 * The plug-ins behind the social engine are other apps; here a small social engine answers as
 * one plug-in with albums and photos would. The service needs nothing of the album's
 * application class, so a plain application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSyncServiceTest {

    private static final String PLUGIN = "com.example.plugin";

    private static final SocialEngineUriBuilder BUILDER = new SocialEngineUriBuilder(PLUGIN);

    /**
     * The social engine as one enabled plug-in that implements albums and photos answers it.
     * An answer set to null stands for a plug-in that gives no answer.
     */
    public static class SocialEngine extends ContentProvider {

        final Map<String, OnlineCursor> mAnswers = new HashMap<String, OnlineCursor>();

        final List<Uri> mQueried = new ArrayList<Uri>();

        boolean mEnabled = true;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            mQueried.add(uri);
            String path = uri.getPath();
            if (path.equals(Uri.parse(SocialEngineUriBuilder.getImplAlbum()).getPath())
                    || path.equals(Uri.parse(SocialEngineUriBuilder.getImplPhotos()).getPath())) {
                OnlineCursor implementors = new OnlineCursor(new String[] {"_id"});
                implementors.addRow(new Object[] {PLUGIN});
                return implementors;
            }
            if (path.equals(SocialEngineUriBuilder.getPluginUri(PLUGIN).getPath())) {
                OnlineCursor plugin = new OnlineCursor(new String[] {"_id", "name", "enabled"});
                plugin.addRow(new Object[] {PLUGIN, "Example", mEnabled ? 1 : 0});
                return plugin;
            }
            if (path.equals(SocialEngineUriBuilder.getPluginsUri().getPath())) {
                OnlineCursor plugins = new OnlineCursor(new String[] {"_id"});
                plugins.addRow(new Object[] {PLUGIN});
                return plugins;
            }
            if (mAnswers.containsKey(path)) {
                OnlineCursor answer = mAnswers.get(path);
                if (answer != null) {
                    answer.moveToPosition(-1);
                }
                return answer;
            }
            return new OnlineCursor(new String[] {"_id"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }

    private SocialEngine mEngine;

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mEngine = Robolectric.buildContentProvider(SocialEngine.class)
                .create("com.sonyericsson.socialengine.album").get();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void answerAlbums(String eTag, String... albumIds) {
        OnlineCursor albums = new OnlineCursor(
                new String[] {"_id", "title", "date_updated", "owner_name", "owner_thumb"});
        for (String id : albumIds) {
            albums.addRow(new Object[] {id, "Album " + id, 5L, "Ann", "http://thumbs/ann"});
        }
        albums.getExtras().putString("etag_out", eTag);
        mEngine.mAnswers.put(BUILDER.getAllAlbums(null).getPath(), albums);
    }

    private void answerPhotos(String albumId, String eTag, String... photoIds) {
        OnlineCursor photos = new OnlineCursor(new String[] {"_id", "title", "image_url",
                "thumb_url", "width", "height", "mime_type", "date_created", "date_updated",
                "rotation", "owner_name", "owner_thumb"});
        for (String id : photoIds) {
            photos.addRow(new Object[] {id, "Photo " + id, "http://img/" + id,
                    "http://thumb/" + id, 640, 480, "image/jpeg", 1L, 2L, 0, null, null});
        }
        photos.getExtras().putString("etag_out", eTag);
        mEngine.mAnswers.put(BUILDER.getAllPhotosForAlbum(albumId).getPath(), photos);
    }

    private void sync() {
        Intent intent = new Intent("com.sonyericsson.album.online.sync.SYNCHRONIZE");
        intent.putExtra("sync_plugins_uri", SocialEngineUriBuilder.getPluginUri(PLUGIN));
        intent.putExtra("sync_plugins_id", PLUGIN);
        intent.putExtra("force_online_sync", true);
        OnlineSyncService service = Robolectric.buildService(OnlineSyncService.class, intent)
                .create().get();
        service.onHandleIntent(intent);
    }

    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = mResolver.query(uri, columns, null, null, null);
        try {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : " | ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            cursor.close();
        }
        System.out.println(uri + " -> " + rows);
        return rows;
    }

    private List<String> albums() {
        return rows(Albums.URI, Albums.withTableName("online_id"), Albums.withTableName("title"),
                Albums.withTableName("type"), Albums.withTableName("owner_name"));
    }

    private List<String> media() {
        return rows(Media.URI, Media.withTableName("online_id"),
                Media.withTableName("content_url"), Media.withTableName("owner_name"));
    }

    @Test
    public void syncStoresThePluginsAlbumsAndTheirPhotos() {
        answerAlbums("albums-1", "a1");
        answerPhotos("a1", "photos-1", "p1", "p2");

        sync();

        assertEquals("[a1 | Album a1 | 1 | Ann]", albums().toString());
        List<String> media = media();
        assertEquals(2, media.size());
        // A photo without content url is read through the social engine; without an owner it
        // is the album owner's.
        assertEquals("p1 | " + BUILDER.getAllPhotosForAlbum("a1") + "/p1/content | Ann",
                media.get(0));
        assertEquals("[" + PLUGIN + " | albums-1]",
                rows(Plugins.URI, "online_id", "albums_etag").toString());
    }

    @Test
    public void unchangedAlbumListKeepsAlbumsAndChangedListDropsTheMissingOnes() {
        answerAlbums("albums-1", "a1", "a2");
        answerPhotos("a1", "photos-1", "p1");
        sync();
        assertEquals(2, albums().size());

        // The stored ETag is sent; an answer with the same ETag means nothing changed.
        answerAlbums("albums-1");
        mEngine.mQueried.clear();
        sync();
        boolean sentETag = false;
        for (Uri uri : mEngine.mQueried) {
            sentETag |= "albums-1".equals(uri.getQueryParameter("etag_in"));
        }
        assertTrue("stored album list ETag sent", sentETag);
        assertEquals(2, albums().size());
        assertEquals(1, media().size());

        // A new list without a1 removes a1 and, through the database, its photos.
        answerAlbums("albums-2", "a2");
        sync();
        assertEquals("[a2 | Album a2 | 1 | Ann]", albums().toString());
        assertEquals(0, media().size());
    }

    @Test
    public void photosMissingFromANewAnswerAreDeleted() {
        answerAlbums("albums-1", "a1");
        answerPhotos("a1", "photos-1", "p1", "p2");
        sync();
        answerAlbums("albums-2", "a1");
        answerPhotos("a1", "photos-2", "p2");
        sync();
        List<String> media = media();
        assertEquals(1, media.size());
        assertTrue(media.get(0).startsWith("p2 | "));
    }

    @Test
    public void noAnswerKeepsTheAlbumsAndADisabledPluginLosesItsData() {
        answerAlbums("albums-1", "a1");
        sync();
        mEngine.mAnswers.put(BUILDER.getAllAlbums(null).getPath(), null);
        sync();
        assertEquals("albums kept when the plug-in gives no answer", 1, albums().size());

        mEngine.mEnabled = false;
        sync();
        assertEquals(0, albums().size());
        assertEquals(0, rows(Plugins.URI, "online_id").size());
    }
}
