/*
 * Supplies the Indexer with source URIs, one per nextSource call, until a call returns null. The
 * static factories create one of three private variants: a single URI, a walk of a folder tree, or
 * a pass over the media store's external images and then its external videos. Each task carries
 * the options and source factory that the Indexer reads before pulling sources. release lets a
 * task free what it holds when indexing stops early.
 */
package com.prirevik.album;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Represents a task that indexes sources, generating cached
 * Bitmap data.
 */
public abstract class IndexingTask {
    
    public static IndexingTask createUriIndexingTask(String uri, SourceFactory factory, BitmapLoaderOptions options) {
        return new UriIndexingTask(uri, factory, options);
    }
    
    public static IndexingTask createFolderIndexingTask(String folderPath, SourceFactory factory, BitmapLoaderOptions options) {
        return new FolderIndexingTask(folderPath, factory, options);
    }
    
    public static IndexingTask createMediaStoreIndexingTask(ContentResolver resolver, SourceFactory factory, BitmapLoaderOptions options) {
        return new MediaStoreIndexingTask(resolver, factory, options);
    }

    /**
     * Works as a small state machine. INITIALIZING opens the image cursor; IMAGES yields its rows
     * and then switches to the video cursor; VIDEO yields rows until they run out. After that,
     * each call closes the cursor if it is open and returns null.
     */
    private static final class MediaStoreIndexingTask extends IndexingTask {
        
        private enum IndexingPhase {
            INDEXING_INITIALIZING,
            INDEXING_IMAGES,
            INDEXING_VIDEO
        }

        private ContentResolver mResolver;
        private Cursor mCursor;
        private int mColumnIndex;
        private IndexingPhase mPhase;
        
        public MediaStoreIndexingTask(ContentResolver resolver, SourceFactory factory, BitmapLoaderOptions options) {
            super(factory, options);
            mResolver = resolver;
            mPhase = IndexingPhase.INDEXING_INITIALIZING;
        }
        
        @Override
        String nextSource() {
            String result = null;
            // Rows come from the current cursor first. Only when it is missing or used up does the
            // phase decide what to open next.
            if(mCursor != null && mCursor.moveToNext()) {
                result = mCursor.getString(mColumnIndex);
            } else if(mPhase == IndexingPhase.INDEXING_INITIALIZING) {
                // A null projection asks for all columns; the DATA column gives each item's file
                // path. If the query returns null, the phase still advances and the recursive call
                // goes straight to videos.
                mCursor = MediaStore.Images.Media.query(mResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                if(mCursor != null) {
                    mColumnIndex = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                }
                mPhase = IndexingPhase.INDEXING_IMAGES;
                // With an empty image cursor, this call finds moveToNext false, and the IMAGES
                // branch then opens the video cursor. Recursion therefore goes at most a few calls
                // deep.
                result = nextSource();
            } else if(mPhase == IndexingPhase.INDEXING_IMAGES) {
                closeCursor();
                mCursor = MediaStore.Video.query(mResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
                mPhase = IndexingPhase.INDEXING_VIDEO;
                if(mCursor != null) {
                    mColumnIndex = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    result = nextSource();
                } else {
                    // With no video cursor this returns null, and every later call lands in the
                    // last branch and keeps returning null.
                    closeCursor();
                }
            } else {
                closeCursor();
            }

            return result;
        }
        
        @Override
        void release() {
            closeCursor();
        }
        
        private void closeCursor() {
            if(mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
        
    }
    
    /**
     * Depth-first walk with two stacks. mFiles holds entries not yet looked at, and mDirectories
     * holds folders whose contents are not yet listed. Files are returned as soon as they are
     * popped; a folder is listed only once mFiles is empty. Paths that are neither file nor
     * folder, such as missing ones, are skipped.
     */
    private static final class FolderIndexingTask extends IndexingTask {

        private ArrayList<File> mDirectories = new ArrayList<File>();
        private ArrayList<File> mFiles = new ArrayList<File>();

        FolderIndexingTask(String folderUri, SourceFactory factory, BitmapLoaderOptions options) {
            super(factory, options);
            mFiles.add(new File(folderUri));
        }

        @Override
        public String nextSource() {
            String result = null;
            if(mFiles.size() > 0) {
                // Taking from the end makes the list a stack, so entries come out in reverse of
                // the order listFiles gave them.
                File f = mFiles.remove(mFiles.size() - 1);
                if(f.isFile()) {
                    result = f.getPath();
                } else {
                    if(f.isDirectory()) {
                        mDirectories.add(f);
                    }
                    result = nextSource();
                }
            } else {
                if(mDirectories.size() > 0) {
                    File dir = mDirectories.remove(mDirectories.size() - 1);
                    // listFiles returns null for a folder it cannot read, and that folder then
                    // adds nothing.
                    File[] files = dir.listFiles();
                    if(files != null) {
                        for(int i = 0; i < files.length; i++) {
                            mFiles.add(files[i]);
                        }
                    }
                    result = nextSource();
                }
            }

            return result;
        }

    }

    /**
     * Yields its URI on the first call and null on every later call.
     */
    private static final class UriIndexingTask extends IndexingTask {

        private String mUri;

        private UriIndexingTask(String uri, SourceFactory factory, BitmapLoaderOptions options) {
            super(factory, options);
            mUri = uri;
        }

        @Override
        public String nextSource() {
            String result = mUri;
            mUri = null;
            return result;
        }

    }

    protected BitmapLoaderOptions mOptions;
    protected SourceFactory mSourceFactory;

    /**
     * Both arguments must be non-null, because the Indexer uses them for every source the task
     * yields.
     */
    protected IndexingTask(SourceFactory factory, BitmapLoaderOptions options) {
        if (options == null) {
            throw new NullPointerException("options must not be null");
        }
        if (factory == null) {
            throw new NullPointerException("sourceFactory must not be null");
        }
        mOptions = options;
        mSourceFactory = factory;
    }

    /**
     * Returns the next source to index, or null if there is no more sources to index
     * (in which case this task is completed).
     */
    abstract String nextSource();

    BitmapLoaderOptions getOptions() {
        return mOptions;
    }

    SourceFactory getSourceFactory() {
        return mSourceFactory;
    }
    
    /**
     * Does nothing by default; of the three variants, only the media-store task overrides it to
     * close its cursor.
     */
    void release() {
    }

}
