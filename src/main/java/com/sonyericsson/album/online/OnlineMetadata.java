package com.sonyericsson.album.online;

import android.os.Bundle;

import java.util.List;

/**
 * Data class which simply contains a set of metadata.
 * Used for passing multiple arguments as a single bundle.
 */
public class OnlineMetadata {

    /**
     * These keys are shared by asBundle and fromBundle, so changing one value changes both sides
     * together. A bundle that was already built with the old key string will then read back that
     * field as its default.
     */
    private static final String EXTRA_SUMMARY = "summary";

    private static final String EXTRA_AUTHORITY = "authority";

    private static final String EXTRA_ALBUM_ONLINE_ID = "albumOnlineId";

    private static final String EXTRA_ALBUM_TYPE = "albumType";

    private static final String EXTRA_ONLINE_ID = "onlineId";

    private static final String EXTRA_IS_ORIGINAL = "isOriginal";

    private static final String EXTRA_OWNER_NAME = "ownerName";

    private static final String EXTRA_OWNER_THUMB_URL = "ownerThumbUrl";

    private static final String EXTRA_OWNER_THUMB_DATE_CHANGED = "ownerThumbDateChanged";

    private static final String EXTRA_ITEM_DATABASE_ID = "itemDatabaseId";

    private static final String EXTRA_ALBUM_DATABASE_ID = "albumDatabaseId";

    private static final String EXTRA_EXISTS_LOCALLY = "existsLocally";

    private final String mSummary;

    private final String mOnlineId;

    private final String mAlbumOnlineId;

    private final int mAlbumType;

    private final boolean mIsOriginal;

    private String mOwnerThumbUrl = null;

    private long mOwnerThumbDateChanged = 0;

    private final long mItemDatabaseId;

    private final String mOwnerName;

    private final String mAuthority;

    private final boolean mExistsLocally;

    private final long mAlbumDatabaseId;

    private PluginInfo mPluginInfo;

    private LikesData mCachedLikes;

    private List<Comment> mCachedComments;

    /**
     * @param summary caption for the photo
     * @param authority key for plug-in
     * @param albumOnlineId collection id of the photo
     * @param albumType The type of the album
     * @param onlineId id of the photo
     * @param isOriginal true if this is my own photo, false if its from a friend
     * @param ownerName name of the online account owner
     * @param ownerThumbUrl URL for the thumbnail of the online account owner
     * @param ownerThumbDateChanged When the thumbnail was last changed
     * @param itemDatabaseId item ID in local database
     * @param albumDatabaseId album ID in local database
     * @param existsLocally True if this item also exists locally on the device
     */
    public OnlineMetadata(
            String summary,
            String authority,
            String albumOnlineId,
            int albumType,
            String onlineId,
            boolean isOriginal,
            String ownerName,
            String ownerThumbUrl,
            long ownerThumbDateChanged,
            long itemDatabaseId,
            long albumDatabaseId,
            boolean existsLocally) {
        // Every value is stored exactly as given and no argument is checked, so any of the String
        // fields may be null.
        mSummary = summary;
        mAuthority = authority;
        mAlbumOnlineId = albumOnlineId;
        mAlbumType = albumType;
        mOnlineId = onlineId;
        mIsOriginal = isOriginal;

        mOwnerName = ownerName;
        mOwnerThumbUrl = ownerThumbUrl;
        mOwnerThumbDateChanged = ownerThumbDateChanged;

        mItemDatabaseId = itemDatabaseId;
        mAlbumDatabaseId = albumDatabaseId;

        mExistsLocally = existsLocally;
    }

    /**
     * Metadata of an item of a social engine plug-in's album; the plug-in info tells which
     * online features (likes, comments) the item has.
     *
     * @param summary caption for the photo
     * @param pluginInfo info of the plug-in the item comes from
     * @param albumOnlineId collection id of the photo
     * @param albumType The type of the album
     * @param onlineId id of the photo
     * @param ownerName name of the online account owner
     * @param ownerThumbUrl URL for the thumbnail of the online account owner
     * @param albumDatabaseId album ID in local database
     */
    public OnlineMetadata(String summary, PluginInfo pluginInfo, String albumOnlineId,
            int albumType, String onlineId, String ownerName, String ownerThumbUrl,
            long albumDatabaseId) {
        this(summary, pluginInfo.getPluginId(), albumOnlineId, albumType, onlineId, false,
                ownerName, ownerThumbUrl, 0, 0, albumDatabaseId, false);
        mPluginInfo = pluginInfo;
    }

    /**
     * Returns this object as a bundle.
     *
     * @return the bundle
     */
    public Bundle asBundle() {
        // Every field is written, null strings included, so fromBundle finds an entry for each
        // key.
        Bundle result = new Bundle();
        result.putString(EXTRA_SUMMARY, mSummary);
        result.putString(EXTRA_AUTHORITY, mAuthority);
        result.putString(EXTRA_ALBUM_ONLINE_ID, mAlbumOnlineId);
        result.putInt(EXTRA_ALBUM_TYPE, mAlbumType);
        result.putString(EXTRA_ONLINE_ID, mOnlineId);
        result.putBoolean(EXTRA_IS_ORIGINAL, mIsOriginal);

        result.putString(EXTRA_OWNER_NAME, mOwnerName);
        result.putString(EXTRA_OWNER_THUMB_URL, mOwnerThumbUrl);
        result.putLong(EXTRA_OWNER_THUMB_DATE_CHANGED, mOwnerThumbDateChanged);

        result.putLong(EXTRA_ITEM_DATABASE_ID, mItemDatabaseId);
        result.putLong(EXTRA_ALBUM_DATABASE_ID, mAlbumDatabaseId);

        result.putBoolean(EXTRA_EXISTS_LOCALLY, mExistsLocally);
        return result;
    }

    /**
     * Creates this object from a bundle object.
     *
     * @param bundle containing all parameters
     * @return the OnlineMetadata
     */
    public static OnlineMetadata fromBundle(Bundle bundle) {
        // A key missing from the bundle falls back to the Bundle getter default. That is null for
        // the strings, 0 for albumType and for the long ids and time, and false for both flags. A
        // null bundle throws NullPointerException here.
        OnlineMetadata result = new OnlineMetadata(
                bundle.getString(EXTRA_SUMMARY),
                bundle.getString(EXTRA_AUTHORITY),
                bundle.getString(EXTRA_ALBUM_ONLINE_ID),
                bundle.getInt(EXTRA_ALBUM_TYPE),
                bundle.getString(EXTRA_ONLINE_ID),
                bundle.getBoolean(EXTRA_IS_ORIGINAL),
                bundle.getString(EXTRA_OWNER_NAME),
                bundle.getString(EXTRA_OWNER_THUMB_URL),
                bundle.getLong(EXTRA_OWNER_THUMB_DATE_CHANGED),
                bundle.getLong(EXTRA_ITEM_DATABASE_ID),
                bundle.getLong(EXTRA_ALBUM_DATABASE_ID),
                bundle.getBoolean(EXTRA_EXISTS_LOCALLY));
        return result;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getOnlineId() {
        return mOnlineId;
    }

    public String getAlbumOnlineId() {
        return mAlbumOnlineId;
    }

    public int getAlbumType() {
        return mAlbumType;
    }

    public boolean getIsOriginal() {
        return mIsOriginal;
    }

    public long getItemDatabaseId() {
        return mItemDatabaseId;
    }

    public long getAlbumDatabaseId() {
        return mAlbumDatabaseId;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public String getOwnerThumbUrl() {
        return mOwnerThumbUrl;
    }

    public long getOwnerThumbDateChanged() {
        return mOwnerThumbDateChanged;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public boolean existsLocally() {
        return mExistsLocally;
    }

    /**
     * @return the id of the plug-in the item comes from (its authority)
     */
    public String getPluginId() {
        return mAuthority;
    }

    /**
     * @return true if the item's plug-in is known and supports likes
     */
    public boolean getSupportsLikes() {
        return mPluginInfo != null && mPluginInfo.getSupportsLikes();
    }

    /**
     * @return true if the item's plug-in is known and supports comments
     */
    public boolean getSupportsComments() {
        return mPluginInfo != null && mPluginInfo.getSupportsComments();
    }

    /**
     * @return the likes fetched last for the item, or null if none are cached
     */
    public LikesData getCachedLikes() {
        return mCachedLikes;
    }

    /**
     * @param likes the likes fetched for the item, null to drop the cache
     */
    public void setCachedLikes(LikesData likes) {
        mCachedLikes = likes;
    }

    /**
     * @return the comments fetched last for the item, or null if none are cached
     */
    public List<Comment> getCachedComments() {
        return mCachedComments;
    }

    /**
     * @param comments the comments fetched for the item, null to drop the cache
     */
    public void setCachedComments(List<Comment> comments) {
        mCachedComments = comments;
    }

    @Override
    public String toString() {
        // This is debug text with one field per line. mIsOriginal and mExistsLocally are not
        // included, so two objects can print the same text and still differ.
        String result = "Album db ID: " + mAlbumDatabaseId + "\n"
                + "Album online ID: " + mAlbumOnlineId + "\n"
                + "Album type: " + mAlbumType + "\n"
                + "Item db ID: " + mItemDatabaseId + "\n"
                + "Item Online ID: " + mOnlineId + "\n"
                + "Owner name: " + mOwnerName + "\n"
                + "Owner thumb date: " + mOwnerThumbDateChanged + "\n"
                + "Owner thumb URL: " + mOwnerThumbUrl + "\n"
                + "Authority: " + mAuthority + "\n"
                + "Summary: " + mSummary + "\n";
        return result;
    }
}
