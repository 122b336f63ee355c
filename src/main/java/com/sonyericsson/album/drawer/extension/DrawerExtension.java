package com.sonyericsson.album.drawer.extension;

/**
 * Interface used to describe an extension for the drawer.
 */
public interface DrawerExtension {
    /**
     * @return the icon Uri string.
     */
    String getIconUri();

    /**
     * @return the title of this drawer extension.
     */
    String getTitle();

    /**
     * @return the analytics screen name of this extension.
     */
    String getAnalyticsScreen();
}
