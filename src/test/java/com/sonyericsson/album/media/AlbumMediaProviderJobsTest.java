/*
 * Drives the album media provider through ContentResolver calls on the URIs AmazonDriveContract
 * builds. Rows go into the nodes and edges tables and are read back by parent, by root flag and by
 * id; the tests also check the stored prefs and the provider's rules for update and insert. The
 * counts asserted assume the tables hold only what each test inserted.
 */
package com.sonyericsson.album.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.album.amazon.provider.AmazonDriveContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The album media provider as the cloud-drive sync uses it through the ContentResolver: nodes and
 * the edges between them, a node's children, and the stored prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumMediaProviderJobsTest {

    /**
     * The name is the id plus .jpg; a root node is stored as a FOLDER with is_root 1, any other as
     * a FILE with is_root 0.
     */
    private static void insertNode(ContentResolver resolver, Context context, String nodeId,
            boolean root) {
        ContentValues values = new ContentValues();
        values.put("node_id", nodeId);
        values.put("name", nodeId + ".jpg");
        values.put("kind", root ? "FOLDER" : "FILE");
        values.put("is_root", root ? 1 : 0);
        resolver.insert(AmazonDriveContract.Nodes.getContentUri(context), values);
    }

    /**
     * Links two nodes by id; the first test shows the provider keeps only the edge whose parent
     * node exists.
     */
    private static void insertEdge(ContentResolver resolver, Context context, String parent,
            String child) {
        ContentValues values = new ContentValues();
        values.put("parent_node_id", parent);
        values.put("child_node_id", child);
        resolver.insert(AmazonDriveContract.Edges.getContentUri(context), values);
    }

    @Test
    public void childrenFollowEdgesAndEdgeWithoutParentIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        insertNode(resolver, context, "top", true);
        insertNode(resolver, context, "kid", false);
        insertNode(resolver, context, "stray", false);
        insertEdge(resolver, context, "top", "kid");
        // No node has the id missing: the edge count below shows this row is not kept, so stray
        // ends up with no parent.
        insertEdge(resolver, context, "missing", "stray");

        // Children of top are found through the edges table; only kid is linked to it, so exactly
        // one row comes back.
        Cursor children = resolver.query(AmazonDriveContract.Nodes.getChildrenUri(context, "top"),
                new String[] {"node_id"}, null, null, null);
        assertEquals(1, children.getCount());
        children.moveToFirst();
        assertEquals("kid", children.getString(0));
        children.close();

        // top is the only node inserted with is_root 1, so it is the first row of the root query.
        Cursor root = resolver.query(AmazonDriveContract.Nodes.getRootUri(context),
                new String[] {"node_id"}, null, null, null);
        assertTrue(root.moveToFirst());
        assertEquals("top", root.getString(0));
        root.close();

        Cursor edges = resolver.query(AmazonDriveContract.Edges.getContentUri(context), null,
                null, null, null);
        assertEquals(1, edges.getCount());
        edges.close();
        // A URI that names one node maps to the single-item MIME type for nodes.
        assertEquals("vnd.android.cursor.item/vnd.com.sonymobile.album.media.nodes",
                resolver.getType(AmazonDriveContract.Nodes.getContentUri(context, "kid")));
    }

    @Test
    public void prefIsReplacedByName() {
        Context context = RuntimeEnvironment.getApplication();
        String name = AmazonDriveContract.Prefs.GET_CHANGES_CHECKPOINT;
        // Writing the same pref name twice leaves the second value as the one read back.
        AmazonDriveContract.Prefs.setStringValue(context, name, "first");
        AmazonDriveContract.Prefs.setStringValue(context, name, "second");
        assertEquals("second", AmazonDriveContract.Prefs.getStringValue(context, name));
    }

    @Test
    public void updateOfMissingNodeInsertsOnlyWhenAsked() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("node_id", "late");
        values.put("name", "late.jpg");
        android.net.Uri nodeUri = AmazonDriveContract.Nodes.getContentUri(context, "late");
        // A plain update of a node id with no row changes nothing and returns 0.
        assertEquals(0, resolver.update(nodeUri, values, null, null));
        // The insert-if-not-exists query parameter makes the same update create the row and report
        // one row affected; the query after it confirms the name was written.
        assertEquals(1, resolver.update(nodeUri.buildUpon()
                .appendQueryParameter(AlbumMediaProvider.PARAM_INSERT_IF_NOT_EXISTS, "true")
                .build(), values, null, null));
        Cursor node = resolver.query(nodeUri, new String[] {"name"}, null, null, null);
        assertTrue(node.moveToFirst());
        assertEquals("late.jpg", node.getString(0));
        node.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertIntoViewIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("node_id", "x");
        // The cloud_medias path under the album media store URI is a view; insert into it throws
        // IllegalArgumentException, which the test expects.
        context.getContentResolver().insert(
                AlbumMediaStore.getContentUri(context).buildUpon().appendPath("cloud_medias")
                        .build(), values);
    }
}
