/*
 * Serves Android documents-provider requests for a signed-in Play Memories account: one root, the
 * collections under it (two virtual ones, library and favorites, plus the stored collections), and
 * the photo and video items inside them. Each public entry point parses the document id into a
 * type and an object id with IdentityHelper, queries the app's own content provider, and turns the
 * result rows into MatrixCursor documents or file descriptors. Most entry points clear the Binder
 * calling identity around that provider and cache work. Thumbnails and full files come from a
 * local media-store copy when one exists, otherwise from remote paths through CacheUtil. The
 * notifier listener asks observers of the roots URI to requery whenever the sign-in state changes.
 */
package com.sonyericsson.album.online.docs.playmemories;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.QueryData;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.CacheUtil;
import com.sonyericsson.album.online.docs.AlbumDocumentsProvider;
import com.sonyericsson.album.online.docs.DocsUtil;
import com.sonyericsson.album.online.docs.DocumentsGeneratorBase;
import com.sonyericsson.album.online.docs.Identity;
import com.sonyericsson.album.online.docs.IdentityHelper;
import com.sonyericsson.album.online.playmemories.PlayMemoriesNotifier;
import com.sonyericsson.album.online.playmemories.PlayMemoriesQueryPropertiesBuilder;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is the document generator for the Play Memories account. It answers the
 * documents provider queries for Play Memories roots, collections and items.
 */
@SuppressLint("NewApi")
public class PlayMemoriesDocsGenerator extends DocumentsGeneratorBase implements
        PlayMemoriesNotifier.OnPlayMemoriesStateChangedListener {
    /**
     * Drops collections whose collection_type is 5 and any not marked visible; used only for the
     * root's child listing.
     */
    private static final String COLLECTIONS_SELECTION = "collection_type<>5 AND visibility=1";

    // Sort first on (internal) collection type and then last modified date:
    private static final String COLLECTIONS_SORT_ORDER =
            "collection_type DESC, collection_date_modified DESC";

    /**
     * Single-row lookup by collection id, bound to the object id in queryDocument.
     */
    private static final String COLLECTIONS_ID_SELECTION = "_id=?";

    /**
     * The only access mode getThumbnailImageDescriptor accepts; openDocument also passes it in
     * place of the mode it was given.
     */
    private static final String MODE_READ = "r";

    /**
     * Lower bound for thumbnail decode size, applied per axis: a 96x96 hint decodes at 500x500,
     * while a 1024x768 hint is used as given.
     */
    private static final Point MIN_THUMB_POINT = new Point(500, 500);

    /* Projection used to read the MIME type of an item */
    private static final String[] MIME_TYPE_PROJECTION = new String[]{
        "mime_type",
    };

    // Projection used for collection queries.
    private static final String[] COLLECTIONS_PROJECTION = new String[] {
        Collections.withName("_id"),
        "collection_title",
        "collection_date_modified",
        "collection_description",
    };

    /* Only video and still images are accepted */
    private static final Object SUPPORTED_MIME_TYPES;
    static {
        // Root.COLUMN_MIME_TYPES takes newline-separated MIME types, so the root advertises images
        // and videos as two wildcard entries.
        StringBuilder builder = new StringBuilder();
        builder.append("image/*").append("\n").append("video/*");
        SUPPORTED_MIME_TYPES = builder.toString();
    }

    /*
     * Holder for a file descriptor obtained by this document generator
     * and the orientation of its image.
     */
    private static class ImageDescriptor {
        /**
         * Open stream that openDocumentThumbnail wraps in an AssetFileDescriptor for the caller.
         */
        final ParcelFileDescriptor mDescriptor;
        /**
         * Rotation of the image in the stream, passed on through DocsUtil.getOrientationExtra so
         * the viewer can rotate the thumbnail.
         */
        final int mOrientation;

        /* Descriptor with no rotation */
        ImageDescriptor(ParcelFileDescriptor fileDescriptor) {
            this(fileDescriptor, 0);
        }

        ImageDescriptor(ParcelFileDescriptor fileDescriptor, int orientation) {
            mDescriptor = fileDescriptor;
            mOrientation = orientation;
        }
    }

    /**
     * Used for every content-resolver query, string lookup and cache call; checked for null in the
     * constructor.
     */
    private final Context mContext;

    /**
     * Virtual collection listed after the library row under the root; its string id is matched
     * before any numeric parsing of collection ids.
     */
    private final VirtualCollection mFavoritesCollection;

    /**
     * Virtual collection listed first under the root; its string id is matched before any numeric
     * parsing of collection ids.
     */
    private final VirtualCollection mLibraryCollection;

    /**
     * Held for the generator's lifetime; reports sign-in state changes to
     * onPlayMemoriesStateChanged.
     */
    private final PlayMemoriesNotifier mPlayMemoriesNotifier;

    /**
     * Query data for all content; its URI, selection, args and sort order drive
     * queryRecentDocuments.
     */
    private final QueryData mRecentsData;

    /**
     * Query data for items within a collection, used both when listing a collection's children and
     * when picking the item that represents it.
     */
    private final QueryData mCollectionItemsData;

    /**
     * Create the Play Memories document generator.
     *
     * @param context The parent {@link Context}.
     */
    public PlayMemoriesDocsGenerator(Context context) {
        // Fails fast on a null context, before the notifier and the virtual collections are built
        // from it.
        mContext = Preconditions.checkNotNull(context);
        mPlayMemoriesNotifier = new PlayMemoriesNotifier(mContext);
        /* Listening for play memories state changes */
        mPlayMemoriesNotifier.setOnPlaymemoriesStateChangedListener(this);
        // Only the selection, args and sort order of this data are used; the URI is built from
        // each collection id.
        mCollectionItemsData = new PlayMemoriesQueryPropertiesBuilder()
                .contentType(ContentTypes.COLLECTION_ITEMS).build().getQueryData();
        // Unlike the collection items data, the recents query also uses this data's URI, with a
        // limit appended.
        mRecentsData = new PlayMemoriesQueryPropertiesBuilder()
                .contentType(ContentTypes.ALL_CONTENT).build().getQueryData();
        mFavoritesCollection = new FavoritesCollection(mContext);
        mLibraryCollection = new LibraryCollection(mContext);
    }

    @Override
    public boolean handlesId(String id) {
        // Returns false for any id whose parsed type is not the root, a collection or an item.
        String type = IdentityHelper.parseType(id);
        return Type.COLLECTION.equals(type) || Type.ITEM.equals(type) || Type.ROOT.equals(type);
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String id, Point sizeHint,
        CancellationSignal signal) throws FileNotFoundException {

        // Queries and cache access run under this process's identity instead of the caller's; the
        // finally block restores it even when a FileNotFoundException or parse error escapes.
        final long token = Binder.clearCallingIdentity();
        try {
            final Identity identity = IdentityHelper.newIdentity(id);
            final DocsItem item;

            // Virtual collections are matched by string id first, so their ids never reach
            // Long.parseLong; any other collection id must parse as a long or a
            // NumberFormatException escapes.
            if (Type.COLLECTION.equals(identity.getType())) {
                final String collectionId = identity.getId();

                if (mLibraryCollection.getId().equals(collectionId)) {
                    item = mLibraryCollection.getRepresentativeItem();
                } else if (mFavoritesCollection.getId().equals(collectionId)) {
                    item = mFavoritesCollection.getRepresentativeItem();
                } else {
                    // A stored collection is shown by the item DocsItemUtil.getDocsItem reads from
                    // its items query, in mCollectionItemsData's sort order.
                    final long imageId = Long.parseLong(identity.getId());
                    item = getItemFromCollectionId(imageId);
                }

            } else {
                // Every non-collection type is parsed as an item id here.
                final long imageId = Long.parseLong(identity.getId());
                item = getItem(imageId);
            }

            // A null item from either branch is reported as FileNotFoundException.
            if (item != null) {
                final ImageDescriptor imageDescriptor = getThumbnailImageDescriptor(item, MODE_READ,
                        sizeHint, signal);
                // Offset 0 and length -1 (AssetFileDescriptor.UNKNOWN_LENGTH) expose the whole
                // stream; the orientation travels in the extras Bundle.
                return new AssetFileDescriptor(imageDescriptor.mDescriptor, 0, -1,
                        DocsUtil.getOrientationExtra(imageDescriptor.mOrientation));
            } else {
                throw new FileNotFoundException();
            }

        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        long token = Binder.clearCallingIdentity();
        try {
            Identity identity = IdentityHelper.newIdentity(id);
            // Only item ids are handled here: the object part of the id must parse as a long.
            long imageId = Long.parseLong(identity.getId());
            DocsItem item = getItem(imageId);
            // A null path stops here with the Preconditions failure, before any descriptor is
            // opened.
            Preconditions.checkNotNull(item.getPath());

            // The descriptor is opened with MODE_READ, whatever mode was requested.
            return getImageFileDescriptor(item, MODE_READ, signal);

        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Cursor queryChildDocuments(String id, String[] projection, String sortOrder)
            throws FileNotFoundException {
        Logger.d(LogCat.DOCS_PROVIDER, "Query child documents: " + id);

        long token = Binder.clearCallingIdentity();
        try {
            final Identity identity = IdentityHelper.newIdentity(id);
            String type = identity.getType();
            String objectId = identity.getId();
            // An id with no object part falls back to its type, so the virtual-collection
            // comparisons below still have a value to match.
            objectId = TextUtils.isEmpty(objectId) ? type : objectId;

            // Root children are the two virtual collections, then visible stored collections
            // sorted by collection_type descending and then by modification date, newest first.
            if (Type.ROOT.equals(type)) {
                Cursor cursor = QueryWrapper.query(mContext.getContentResolver(),
                        Collections.CONTENT_URI, COLLECTIONS_PROJECTION, COLLECTIONS_SELECTION,
                        null, COLLECTIONS_SORT_ORDER);
                if (cursor != null) {
                    try {
                        return getCollectionCursor(cursor, projection);
                    } finally {
                        // The MatrixCursor keeps its own copies of the row values, so the source
                        // cursor can be closed before the result is returned.
                        cursor.close();
                    }
                }

            } else if (mFavoritesCollection.getId().equals(objectId)) {
                return mFavoritesCollection.getChildDocuments(id, projection);

            } else if (mLibraryCollection.getId().equals(objectId)) {
                return mLibraryCollection.getChildDocuments(id, projection);

            } else {
                // Any other id is treated as a stored collection; its object id must parse as a
                // long.
                Uri uri = Collections.CONTENT_URI_ITEMS_IN_COLLECTION;
                uri = ContentUris.withAppendedId(uri, Long.parseLong(identity.getId()));
                Cursor cursor = QueryWrapper.query(mContext.getContentResolver(), uri,
                        DocsItemUtil.ITEMS_PROJECTION, mCollectionItemsData.getSelection(),
                        mCollectionItemsData.getSelectionArgs(), mCollectionItemsData.getSortOrder());
                if (cursor != null) {
                    try {
                        // Item rows get thumbnail support plus grid and last-modified display
                        // hints.
                        return DocsItemUtil.getDocumentCursor(cursor, projection,
                                Document.FLAG_SUPPORTS_THUMBNAIL | Document.FLAG_DIR_PREFERS_GRID
                                        | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
                    } finally {
                        cursor.close();
                    }
                }
            }
            /* Could not find a sane return value, returning default doc */
            return getDefaultDoc(projection);

        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        Logger.d(LogCat.DOCS_PROVIDER, "Query document: " + id);
        Identity identity = IdentityHelper.newIdentity(id);
        String objectId = identity.getId();
        String type = identity.getType();
        objectId = TextUtils.isEmpty(objectId) ? type : objectId;

        long token = Binder.clearCallingIdentity();
        try {
            // The root id yields the default doc row, the same row queryChildDocuments falls back
            // to.
            if (Type.ROOT.equals(type)) {
                return getDefaultDoc(projection);

            } else if (mLibraryCollection.getId().equals(objectId)) {
                return getVirtualDoc(mLibraryCollection, projection);

            } else if (mFavoritesCollection.getId().equals(objectId)) {
                return getVirtualDoc(mFavoritesCollection, projection);

            } else if (Type.COLLECTION.equals(type)) {
                // A stored collection is looked up by _id; an empty result still gives an empty
                // cursor from getCollection.
                String[] args = {objectId};
                Cursor cursor = QueryWrapper.query(mContext.getContentResolver(),
                        Collections.CONTENT_URI, COLLECTIONS_PROJECTION, COLLECTIONS_ID_SELECTION,
                        args);
                if (cursor != null) {
                    try {
                        return getCollection(cursor, projection);
                    } finally {
                        cursor.close();
                    }
                }
            }
            // Reached for item ids, and also for a collection whose query returned a null cursor;
            // objectId must parse as a long here.
            Uri uri = ContentUris.withAppendedId(Items.CONTENT_URI, Long.parseLong(objectId));
            Cursor cursor = QueryWrapper.query(mContext.getContentResolver(), uri,
                    DocsItemUtil.ITEMS_PROJECTION);
            if (cursor != null) {
                try {
                    return DocsItemUtil.getDocumentCursor(cursor, projection,
                            Document.FLAG_SUPPORTS_THUMBNAIL | Document.FLAG_DIR_PREFERS_GRID
                                    | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
                } finally {
                    cursor.close();
                }
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
        // Null only when the item query itself returned no cursor.
        return null;
    }

    @Override
    public String getDocumentType(String id) throws FileNotFoundException {
        Identity identity = IdentityHelper.newIdentity(id);
        // Only items have a stored MIME type; roots and collections return null here.
        if (Type.ITEM.equals(identity.getType())) {

            final long token = Binder.clearCallingIdentity();
            try {
                return getMimeType(identity.getId());
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        return null;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        MatrixCursor result;
        // Signed out: a cursor with the resolved columns but no rows, so no root is offered.
        if (PlayMemoriesState.getState(mContext) != PlayMemoriesState.SIGNED_IN) {
            result = new MatrixCursor(DocsUtil.resolveRootProjection(projection));

        } else {
            result = new MatrixCursor(DocsUtil.resolveRootProjection(projection));
            RowBuilder row = result.newRow();
            // Root id and document id are both the ROOT string; getDefaultDoc reports the same
            // document id.
            row.add(Root.COLUMN_ROOT_ID, Type.ROOT);
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_RECENTS);
            row.add(Root.COLUMN_ICON, R.drawable.app_icon);
            row.add(Root.COLUMN_TITLE, mContext.getString(R.string.play_memories_short));
            row.add(Root.COLUMN_DOCUMENT_ID, Type.ROOT);
            row.add(Root.COLUMN_MIME_TYPES, SUPPORTED_MIME_TYPES);

            final long token = Binder.clearCallingIdentity();

            try {
                // Summary and free space are added only when the stored account has a user;
                // otherwise the row lacks both columns.
                AccountUser accountUser = QueryFacade.getAccountUser(mContext.getContentResolver());
                User user = accountUser.getUser();
                if (user != null) {
                    row.add(Root.COLUMN_SUMMARY, user.getEmail());
                    row.add(Root.COLUMN_AVAILABLE_BYTES,
                            PlayMemoriesUtils.getRemainingQuota(accountUser));
                }
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        return result;
    }

    @Override
    public Cursor queryRecentDocuments(String id, String[] projection)
            throws FileNotFoundException {
        long token = Binder.clearCallingIdentity();
        try {

            // Appends a limit of 64 as a URI query parameter on the all-content URI.
            Uri recentsUri = mRecentsData.getUri().buildUpon()
                    .appendQueryParameter("limit", "64").build();

            Cursor cursor = QueryWrapper.query(mContext.getContentResolver(), recentsUri,
                    DocsItemUtil.ITEMS_PROJECTION, mRecentsData.getSelection(),
                    mRecentsData.getSelectionArgs(), mRecentsData.getSortOrder());

            // A null cursor is passed straight back to the caller as null.
            if (cursor == null) {
                return null;
            }

            try {
                return DocsItemUtil.getDocumentCursor(cursor, projection,
                        Document.FLAG_SUPPORTS_THUMBNAIL | Document.FLAG_DIR_PREFERS_GRID
                                | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
            } finally {
                cursor.close();
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onPlayMemoriesStateChanged(PlayMemoriesState state) {
        // The roots depend on the sign-in state, so notify observers of the roots URI:
        mContext.getContentResolver().notifyChange(
                DocumentsContract.buildRootsUri(AlbumDocumentsProvider.AUTHORITY), null);
    }

    /*
     * Retrieve the DocsItem object for an item id. Throws if the query returns no cursor.
     */
    private DocsItem getItem(long id) {
        Uri uri = ContentUris.withAppendedId(Items.CONTENT_URI, id);
        Cursor c = QueryWrapper.query(mContext.getContentResolver(), uri,
                DocsItemUtil.ITEM_THUMBNAIL_PROJECTION);
        if (c == null) {
            throw new IllegalArgumentException("Could not find an item with ID: " + id);
        }

        try {
            // Closed in finally so a failure in getDocsItem does not leak the cursor.
            return DocsItemUtil.getDocsItem(c);
        } finally {
            c.close();
        }
    }

    /*
     * Open the thumbnail for the given path through the thumbnail cache.
     */
    private ImageDescriptor openThumbnail(DocsItem docsItem, int itemOrientation,
        String path, int targetWidth, int targetHeight, CancellationSignal signal)
            throws FileNotFoundException {

        // Keyed by item, orientation and source path, the same inputs used for the cached-original
        // check in getThumbnailImageDescriptor.
        final String key = DocsItemUtil.getCacheKey(docsItem, itemOrientation, path);
        try {
            return new ImageDescriptor(CacheUtil.getThumbnailParcelFileDescriptor(mContext, key,
                        path, targetWidth, targetHeight, signal), itemOrientation);
        } catch (IOException e) {
            Logger.d(LogCat.DOCS_PROVIDER, "Could not retrieve thumbnail for " + path, e);
            // The method may only throw FileNotFoundException, so the IOException is logged and
            // rethrown as one, keeping its message.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /*
     * Retrieve a thumbnail from the local file, the cached original or the PMO thumbnail.
     */
    private ImageDescriptor getThumbnailImageDescriptor(DocsItem docsItem, String mode,
            Point size, CancellationSignal signal) throws FileNotFoundException {
        Preconditions.checkNotNull(docsItem);
        Preconditions.checkNotNull(size);
        // Only read mode is accepted; zero or negative size hints throw before any I/O.
        Preconditions.checkArgument(MODE_READ.equals(mode), "Invalid mode " + mode);
        Preconditions.checkGreaterThan(size.x, 0, "Invalid size hint.");
        Preconditions.checkGreaterThan(size.y, 0, "Invalid size hint.");
        // Each axis is clamped separately, so a 300x900 hint becomes 500x900.
        int targetWidth = Math.max(MIN_THUMB_POINT.x, size.x);
        int targetHeight = Math.max(MIN_THUMB_POINT.y, size.y);

        int orientation = docsItem.getOrientation();
        String itemPath;

        // Key for the full-size remote path, used only to ask whether that original is already
        // cached at the target size.
        final String itemPathCacheKey = DocsItemUtil.getCacheKey(docsItem, docsItem.getOrientation(),
                docsItem.getPath());
        // Source priority: local copy, then cached original, then the remote screen thumbnail with
        // its own orientation.
        if (DocsItemUtil.isAvailableLocally(mContext, docsItem)) {
            itemPath = docsItem.getContentUrl();
            Logger.d(LogCat.DOCS_PROVIDER, "The thumbnail will be retrieved locally using path: " + itemPath);
        } else {
            boolean hasOriginal = CacheUtil.isCached(mContext, itemPathCacheKey, docsItem.getPath(),
                    targetWidth, targetHeight);
            if (hasOriginal) {
                itemPath = docsItem.getPath();
                Logger.d(LogCat.DOCS_PROVIDER, "Using PMO path: " + itemPath);
            } else {
                // The screen thumbnail carries its own orientation, which replaces the item's for
                // the rotation extra and the cache key.
                orientation = docsItem.getThumbOrientation();
                itemPath = docsItem.getScreenThumbPath();
                Logger.d(LogCat.DOCS_PROVIDER, "Not found locally, using PMO thumbnail path: " + itemPath);
            }
        }

        return openThumbnail(docsItem, orientation, itemPath, targetWidth, targetHeight,
                signal);
    }

    /*
     * Retrieve the actual descriptor for an image.
     */
    private ParcelFileDescriptor getImageFileDescriptor(DocsItem docsItem, String mode,
        CancellationSignal signal) throws FileNotFoundException {
        Preconditions.checkNotNull(docsItem);

        final String contentUrl = docsItem.getContentUrl();

        // Prefers streaming the local media-store copy; falls through when the content URL is
        // empty or maps to no media-store URI.
        if (!TextUtils.isEmpty(contentUrl)) {
            Uri contentUri = DocsUtil.getMediaStoreUri(mContext.getContentResolver(), contentUrl);
            if (contentUri != null) {
                Logger.d(LogCat.DOCS_PROVIDER, "Item was locally available. Use media provider stream: " + contentUri);
                return mContext.getContentResolver().openFileDescriptor(contentUri, mode, signal);
            }
        }

        String path = docsItem.getPath();
        String key = DocsItemUtil.getCacheKey(docsItem, docsItem.getOrientation(), path);
        // Otherwise the original is served through CacheUtil, keyed by the item's own orientation
        // and path.
        return CacheUtil.getParcelFileDescriptor(mContext, key, path, signal);
    }

    /* Local content URL if the item is available locally, otherwise the PMO path */
    private String selectPath(DocsItem docsItem) {
        String path;
        // Same local-first rule as getThumbnailImageDescriptor, without the cache check.
        if (DocsItemUtil.isAvailableLocally(mContext, docsItem)) {
            path = docsItem.getContentUrl();
        } else {
            path = docsItem.getPath();
        }
        return path;
    }

    /* The virtual collections first, then one row per collection in the cursor. */
    private Cursor getCollectionCursor(Cursor cursor, String[] projection) {
        // Columns are looked up by name; getColumnIndexOrThrow fails if COLLECTIONS_PROJECTION
        // stops selecting any of them.
        int idIx = cursor.getColumnIndexOrThrow("_id");
        int titleIx = cursor.getColumnIndexOrThrow("collection_title");
        int dateModifiedIx = cursor.getColumnIndexOrThrow("collection_date_modified");
        int filenameIx = cursor.getColumnIndexOrThrow("collection_description");

        // RowBuilder.add(column, value) skips columns absent from the resolved projection, so
        // callers may request any subset of document columns.
        MatrixCursor result = new MatrixCursor(DocsUtil.resolveDocumentProjection(projection));

        // Virtual rows come first, ahead of the stored collections in query order.
        addVirtualCollection(result.newRow(), mLibraryCollection);
        addVirtualCollection(result.newRow(), mFavoritesCollection);

        while (cursor.moveToNext()) {
            String id = cursor.getString(idIx);
            String title = cursor.getString(titleIx);
            String filename = cursor.getString(filenameIx);
            // A null title falls back to the description, so a collection with a null title and
            // the description "Trip" is named "Trip".
            title = title == null ? filename : title;
            long dateModified = cursor.getLong(dateModifiedIx);
            RowBuilder row = result.newRow();
            // Wraps the raw _id into a COLLECTION document id, the form that queryChildDocuments
            // and openDocumentThumbnail route back to this collection.
            id = IdentityHelper.getDocIdForType(Type.COLLECTION, id);
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, title);
            row.add(Document.COLUMN_SUMMARY, filename);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_LAST_MODIFIED, dateModified);
            row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_THUMBNAIL
                    | Document.FLAG_DIR_PREFERS_GRID | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        }
        return result;
    }

    /* A single row for the first collection in the cursor. */
    private Cursor getCollection(Cursor cursor, String[] projection) {
        int idIx = cursor.getColumnIndexOrThrow("_id");
        int titleIx = cursor.getColumnIndexOrThrow("collection_title");
        int dateModifiedIx = cursor.getColumnIndexOrThrow("collection_date_modified");
        int filenameIx = cursor.getColumnIndexOrThrow("collection_description");

        MatrixCursor result = new MatrixCursor(DocsUtil.resolveDocumentProjection(projection));

        // Only the first row is used; an empty cursor yields a result with no rows.
        if (cursor.moveToFirst()) {
            String id = cursor.getString(idIx);
            String title = cursor.getString(titleIx);
            String filename = cursor.getString(filenameIx);
            title = title == null ? filename : title;
            long dateModified = cursor.getLong(dateModifiedIx);
            RowBuilder row = result.newRow();
            id = IdentityHelper.getDocIdForType(Type.COLLECTION, id);
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, title);
            row.add(Document.COLUMN_SUMMARY, filename);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_LAST_MODIFIED, dateModified);
            row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_THUMBNAIL
                    | Document.FLAG_DIR_PREFERS_GRID | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        }
        return result;
    }

    private void addVirtualCollection(RowBuilder row, VirtualCollection collection) {
        // Virtual ids are wrapped with the COLLECTION type like stored ones; the summary column is
        // left unset.
        String id = IdentityHelper.getDocIdForType(Type.COLLECTION, collection.getId());
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, collection.getDisplayName());
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_LAST_MODIFIED, collection.getLastModified());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_THUMBNAIL
                | Document.FLAG_DIR_PREFERS_GRID | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
    }

    /*
     * Retrieve the representative DocsItem for a collection id. Throws if the query
     * returns no cursor.
     */
    private DocsItem getItemFromCollectionId(long id) {
        // Same query as a collection's child listing, but with the thumbnail projection;
        // getDocsItem reads the item that represents the collection.
        Uri uri = ContentUris.withAppendedId(Collections.CONTENT_URI_ITEMS_IN_COLLECTION, id);
        Cursor c = QueryWrapper.query(mContext.getContentResolver(), uri,
                DocsItemUtil.ITEM_THUMBNAIL_PROJECTION, mCollectionItemsData.getSelection(),
                mCollectionItemsData.getSelectionArgs(),
                mCollectionItemsData.getSortOrder());
        if (c == null) {
            throw new IllegalArgumentException("Could not find collection ID: " + id);
        }

        try {
            return DocsItemUtil.getDocsItem(c);
        } finally {
            c.close();
        }
    }

    private String getMimeType(String id) {
        // The id must parse as a long; the first row's mime_type is returned, or an empty string
        // when the cursor is null or empty.
        Uri uri = ContentUris.withAppendedId(Items.CONTENT_URI, Long.parseLong(id));
        Cursor c = QueryWrapper.query(mContext.getContentResolver(), uri, MIME_TYPE_PROJECTION);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return "";
    }

    /* This is a simple default doc. */
    private Cursor getDefaultDoc(String[] projection) {
        MatrixCursor result = new MatrixCursor(DocsUtil.resolveDocumentProjection(projection));
        RowBuilder row = result.newRow();
        // Unlike collection rows, the default doc carries no thumbnail flag.
        row.add(Document.COLUMN_DOCUMENT_ID, Type.ROOT);
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_DISPLAY_NAME, mContext.getString(R.string.play_memories_short));
        row.add(Document.COLUMN_FLAGS,
                Document.FLAG_DIR_PREFERS_GRID | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        return result;
    }

    /* Document row for a virtual collection. */
    private Cursor getVirtualDoc(VirtualCollection coll, String[] projection) {
        MatrixCursor result = new MatrixCursor(DocsUtil.resolveDocumentProjection(projection));
        RowBuilder row = result.newRow();
        addVirtualCollection(row, coll);
        row.add(Document.COLUMN_DOCUMENT_ID, coll.getId());
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_DISPLAY_NAME, coll.getDisplayName());
        row.add(Document.COLUMN_FLAGS,
                Document.FLAG_DIR_PREFERS_GRID | Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        return result;
    }
}
