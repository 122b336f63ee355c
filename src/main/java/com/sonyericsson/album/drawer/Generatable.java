package com.sonyericsson.album.drawer;

import android.net.Uri;

/**
 * An interface that all drawer generators should implement.
 *
 */
public interface Generatable {

    /**
     * State if the generator is available.
     *
     * @return True if it is available, false otherwise.
     */
    public boolean load();

    /**
     * Clear up any resources.
     */
    public void close();

    /**
     * Which Uri the generator is interested in
     *
     * @return the Uri's as defined by content observer.
     */
    public Uri[] getObservableUris();

    /**
     * Which preference key the generator is interested in
     *
     * @param key the key
     * @return true if the generator observes the key
     */
    public boolean isPrefsKeyObserved(String key);

    /**
     * Get footer items
     * @return the footer items as a {@link DrawerItem} array.
     */
    public DrawerItem[] getFooterItems();

    /**
     * Get list items
     * @return the list items as a {@link DrawerItem} array.
     */
    public DrawerItem[] getItems();
}
