// Stand-in for the phone's DLNA service (com.sonyericsson.dlna, not served by any registry): tells how
// many DLNA renderers (DMRs) are on the network. It counts the rows of the DLNA service's renderer
// table (content://com.velnenor.dlna.provider.dmr/dmr_devices) and follows its changes; where no
// DLNA service answers, the count is 0.
package com.sonyericsson.dlna;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners how many DLNA renderers are available.
 */
public class DlnaRendererManager {

    /** The DLNA service's table of renderers. */
    static final Uri DMR_URI = Uri.parse("content://com.velnenor.dlna.provider.dmr/dmr_devices");

    private final Context mContext;
    private final List<IDlnaRendererListener> mListeners = new ArrayList<IDlnaRendererListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            notifyCount();
        }
    };

    DlnaRendererManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
    }

    /**
     * Adds a listener; it is told the current count at once.
     *
     * @param listener the listener
     */
    public synchronized void addDlnaRendererListener(final IDlnaRendererListener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        if (mListeners.isEmpty()) {
            try {
                mContext.getContentResolver().registerContentObserver(DMR_URI, true, mObserver);
            } catch (SecurityException e) {
                // No DLNA service to observe.
            }
        }
        mListeners.add(listener);
        final int count = countRenderers();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRendererCountChanged(count);
            }
        });
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public synchronized void removeDlnaRendererListener(IDlnaRendererListener listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    private void notifyCount() {
        int count = countRenderers();
        List<IDlnaRendererListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<IDlnaRendererListener>(mListeners);
        }
        for (IDlnaRendererListener listener : listeners) {
            listener.onRendererCountChanged(count);
        }
    }

    private int countRenderers() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(DMR_URI, null, null, null, null);
            return cursor != null ? cursor.getCount() : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Told when the number of renderers changes.
     */
    public interface IDlnaRendererListener {
        /**
         * @param numOfRenderers the number of available renderers
         */
        void onRendererCountChanged(int numOfRenderers);
    }
}
