/*
 * Plain mutable holder implementing OnlineItem: the title is fixed at construction, while the
 * plugin id, icon URI and user id can be changed later through the setters.
 */
package com.sonyericsson.album.drawer;

/**
 * OnlineItem.
 */
public class OnlinePlugin implements OnlineItem {

    /**
     * Stays null until setIconUri is called, because the constructor sets only the title and the
     * plugin id.
     */
    private String mIconUri;
    private final String mTitle;
    /**
     * Null until setUserId is called.
     */
    private String mUserId;
    private String mPluginId;

    /**
     * Construct an item with title and plugin id.
     * @param title The title.
     * @param id The plugin id.
     */
    public OnlinePlugin(final String title, final String id) {
        mTitle = title;
        mPluginId = id;
    }

    @Override
    public String getIconUri() {
        return mIconUri;
    }

    @Override
    public String getPluginId() {
        return mPluginId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void setIconUri(final String iconUri) {
        mIconUri = iconUri;
    }

    @Override
    public void setPluginId(final String id) {
        mPluginId = id;
    }

    @Override
    public void setUserId(final String userId) {
        mUserId = userId;
    }
}
