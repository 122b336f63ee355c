package com.sonyericsson.album.online.docs;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * A source of documents for {@link AlbumDocumentsProvider}: it tells which document ids are its
 * own and answers the provider's calls for them.
 */
public abstract class DocumentsGeneratorBase {

    /**
     * @param id a document id
     * @return true when the id belongs to this generator
     */
    public abstract boolean handlesId(String id);

    /**
     * @param projection the columns asked for, or null for all
     * @return the roots of this generator, possibly none
     * @throws FileNotFoundException when the roots cannot be read
     */
    public abstract Cursor queryRoots(String[] projection) throws FileNotFoundException;

    /**
     * @param id the document id
     * @param projection the columns asked for, or null for all
     * @return the document's row
     * @throws FileNotFoundException when there is no such document
     */
    public abstract Cursor queryDocument(String id, String[] projection)
            throws FileNotFoundException;

    /**
     * @param id the parent document id
     * @param projection the columns asked for, or null for all
     * @param sortOrder the order asked for, or null
     * @return the rows of the children
     * @throws FileNotFoundException when there is no such document
     */
    public abstract Cursor queryChildDocuments(String id, String[] projection, String sortOrder)
            throws FileNotFoundException;

    /**
     * @param id the root id
     * @param projection the columns asked for, or null for all
     * @return the rows of the recent documents
     * @throws FileNotFoundException when the root is unknown
     */
    public abstract Cursor queryRecentDocuments(String id, String[] projection)
            throws FileNotFoundException;

    /**
     * @param id the document id
     * @return the document's MIME type
     * @throws FileNotFoundException when there is no such document
     */
    public abstract String getDocumentType(String id) throws FileNotFoundException;

    /**
     * @param id the document id
     * @param mode the open mode
     * @param signal cancels the opening, may be null
     * @return the document's data
     * @throws FileNotFoundException when there is no such document
     */
    public abstract ParcelFileDescriptor openDocument(String id, String mode,
            CancellationSignal signal) throws FileNotFoundException;

    /**
     * @param id the document id
     * @param sizeHint the size the caller wants
     * @param signal cancels the opening, may be null
     * @return the thumbnail's data
     * @throws FileNotFoundException when there is no thumbnail
     */
    public abstract AssetFileDescriptor openDocumentThumbnail(String id, Point sizeHint,
            CancellationSignal signal) throws FileNotFoundException;
}
