/*
 * Routes the system's document calls to the generators held in a list that onCreate fills with a
 * single PlayMemories generator. Root queries ask every generator and merge their cursors in list
 * order. All other calls pass their id to generatorFor, which picks the first generator claiming
 * it. An id that no generator claims ends in FileNotFoundException, not an empty result.
 */
package com.sonyericsson.album.online.docs;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import com.sonyericsson.album.common.Config;
import com.sonyericsson.album.online.docs.playmemories.PlayMemoriesDocsGenerator;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The album's documents provider: it shows the online content to other apps through the system's
 * document picker. Each call goes to the generator that owns the document id; the roots are those
 * of all generators.
 */
public class AlbumDocumentsProvider extends DocumentsProvider {

    /** The provider's authority. */
    public static final String AUTHORITY = Config.generateAuthority(".online.docs");

    /**
     * List order decides which generator answers when more than one claims an id. Generators are
     * added only in onCreate, so queries must come after it.
     */
    private final List<DocumentsGeneratorBase> mGenerators = new ArrayList<DocumentsGeneratorBase>();

    @Override
    public boolean onCreate() {
        mGenerators.add(new PlayMemoriesDocsGenerator(getContext()));
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        // One cursor per generator, kept in list order. With no generators the array is empty and
        // the merged cursor has no rows.
        Cursor[] roots = new Cursor[mGenerators.size()];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = mGenerators.get(i).queryRoots(projection);
        }
        return new MergeCursor(roots);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        return generatorFor(documentId).queryDocument(documentId, projection);
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        return generatorFor(parentDocumentId).queryChildDocuments(parentDocumentId, projection,
                sortOrder);
    }

    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection)
            throws FileNotFoundException {
        // The root id goes through the same lookup as a document id, so a generator's handlesId
        // must also accept its own root ids.
        return generatorFor(rootId).queryRecentDocuments(rootId, projection);
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        return generatorFor(documentId).getDocumentType(documentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return generatorFor(documentId).openDocument(documentId, mode, signal);
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
            CancellationSignal signal) throws FileNotFoundException {
        return generatorFor(documentId).openDocumentThumbnail(documentId, sizeHint, signal);
    }

    /**
     * Scans in list order and returns the first generator whose handlesId accepts the id. When
     * none does it throws, so callers never get null.
     */
    private DocumentsGeneratorBase generatorFor(String documentId) throws FileNotFoundException {
        for (DocumentsGeneratorBase generator : mGenerators) {
            if (generator.handlesId(documentId)) {
                return generator;
            }
        }
        throw new FileNotFoundException("No document " + documentId);
    }
}
