package com.sonyericsson.album.fullscreen.imagenode;

import android.os.AsyncTask;

import com.sonyericsson.album.adapter.ItemAdapter;

/**
 * A class responsible for loading ItemAdapters.
 */
public abstract class ItemAdapterLoader extends AsyncTask<Void, Void, ItemAdapter> {

    /**
     * A Listener that is called back after when the item adapter is loaded.
     */
    public interface LoadListener {

        /**
         * Called when the item adapter is loaded.
         *
         * @param itemAdapter the loaded ItemAdapter.
         */
        void onItemAdapterLoaded(ItemAdapter itemAdapter);

    }
}
