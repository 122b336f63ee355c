package com.sonyericsson.album.list;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.StoragePaths;

import java.util.EnumSet;
import java.util.Set;

/**
 * Abstract class for different kind of albums.
 */
public abstract class Album implements ListItem {

    private static final String INVALID_PLUGIN_ID = "";
    /**
     * Each album starts with its own mutable set holding only THROW, so the add and remove methods
     * below change this album alone.
     */
    private Set<AlbumActions> mSupportedActions = EnumSet.of(AlbumActions.THROW);
    protected String mTitle;
    protected Uri mContentUri;
    protected ContentTypes mType;
    private final String mAnalyticsScreen;
    private boolean mHasSubFolders = false;
    private int mSize;
    private String mSubTitle;
    protected int mRecipientsCount;

    /* Indicates whether progress spinner should be shown on list item. */
    private boolean mShowProgressSpinner = false;

    private final StoragePaths.StorageType mStorageType;
    private final String mPath;

    /**
     * Stays INVALID_PLUGIN_ID until a subclass assigns its own id, so getPluginId is non-null
     * unless a subclass stores null.
     */
    protected String mPluginId = INVALID_PLUGIN_ID;

    private ListItem mPreviewItem;

    /** The id of the album in its provider, or -1 when the album has none. */
    protected long mAlbumId = -1L;

    /** The query that lists the album's content, for albums whose content is queried by it. */
    protected QueryData mQueryData;

    /**
     * Constructor.
     *
     * @param title value for the title
     * @param contentUri the album content Uri
     * @param type the content type (e.g. image or video)
     * @param analyticsScreen the name of the associated scenic screen (used for analytics)
     */
    public Album(String title, Uri contentUri, ContentTypes type, String analyticsScreen) {
        // Defaults to the UNKNOWN storage type rather than null because getIdentity dereferences
        // the storage type; the path stays null.
        this(title, contentUri, type, analyticsScreen, StoragePaths.StorageType.UNKNOWN, null);
    }

    /**
     * Constructor.
     *
     * @param title value for the title
     * @param contentUri the album content Uri
     * @param type the content type (e.g. image or video)
     * @param analyticsScreen the name of the associated scenic screen (used for analytics)
     * @param storageType the storage type
     * @param path the album path
     */
    public Album(
            String title,
            Uri contentUri,
            ContentTypes type,
            String analyticsScreen,
            StoragePaths.StorageType storageType,
            String path) {
        mTitle = title;
        mContentUri = contentUri;
        mType = type;
        mAnalyticsScreen = analyticsScreen;
        mStorageType = storageType;
        mPath = path;
    }

    /**
     * Constructor for an album that has an id in its provider.
     *
     * @param title value for the title
     * @param albumId the id of the album, or -1 when it has none
     * @param contentUri the album content Uri
     * @param type the content type (e.g. image or video)
     * @param analyticsScreen the name of the associated scenic screen (used for analytics)
     */
    public Album(String title, long albumId, Uri contentUri, ContentTypes type,
            String analyticsScreen) {
        this(title, contentUri, type, analyticsScreen);
        mAlbumId = albumId;
    }

    /**
     * Constructor.
     *
     * @param title value for the title
     * @param contentUri the album content Uri
     * @param type the content type (e.g. image or video)
     */
    public Album(String title, Uri contentUri, ContentTypes type) {
        // No analytics screen is recorded, so getAnalyticsScreen returns null for albums built
        // this way.
        this(title, contentUri, type, null);
    }

    @Override
    public ListItemTypes getListType() {
        return ListItemTypes.ALBUM_FOLDER;
    }

    /**
     * Default for every album; a subclass may override it.
     */
    public boolean isSelectable() {
        return true;
    }

    @Override
    public String toString() {
        return "  Album: " + mTitle + " items: " + mSize;
    }

    /**
     * Ask is action supported.
     * @param aa AlbumAction definition
     *           Should not be null.
     * @return true if supported
     */
    public boolean hasActionSupport(AlbumActions aa) {
        return mSupportedActions.contains(aa);
    }

    /**
     * Add action to supported actions.
     * @param aa AlbumAction definition
     *           Should not be null.
     */
    public void addActionSupport(AlbumActions aa) {
        // Adding an action that is already present does nothing, and EnumSet rejects a null action
        // with a NullPointerException.
        mSupportedActions.add(aa);
    }

    /**
     * Remove action from support actions.
     * @param aa AlbumAction definition
     *           Should not be null.
     */
    public void removeActionSupport(AlbumActions aa) {
        mSupportedActions.remove(aa);
    }

    /**
     * Get the Album title.
     *
     * @return the title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set the Album title.
     *
     * @param title the title to set.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Get the MediaProvider content Uri of the album.
     *
     * @return the content Uri
     */
    public Uri getContentUri() {
        return mContentUri;
    }

    /**
     * Set the MediaProvider content Uri of the album.
     *
     * @param contentUri the content Uri to set
     */
    public void setContentUri(Uri contentUri) {
        mContentUri = contentUri;
    }

    /**
     * Whether this album has sub folders.
     *
     * @return true if a sub folder exists, false otherwise
     */
    public boolean hasSubFolders() {
        return mHasSubFolders;
    }

    /**
     * Set the preview item.
     *
     * @param item item to preview
     */
    public void setPreviewItem(ListItem item) {
        mPreviewItem = item;
    }

    /**
     * Get the preview item.
     *
     * @return item to preview
     */
    public ListItem getPreviewItem() {
        return mPreviewItem;
    }

    /**
     * Set the indicator if the album has sub folders.
     *
     * @param hasSubFolders true if sub folders exists, false otherwise
     */
    public void setHasSubFolders(boolean hasSubFolders) {
        mHasSubFolders = hasSubFolders;
    }

    /**
     * Get the adapter suitable for the Album.
     *
     * @param ir the UI item requester
     * @param pools the item pools
     * @param context the context
     * @return the adapter
     */
    public abstract Adapter createAdapter(UiItemRequester ir, ItemPools pools, Context context);

    /**
     * Set the size, i.e. the number of items within the collection.
     *
     * @param size the number to items for the collection.
     */
    public void setSize(int size) {
        mSize = size;
    }

    /**
     * Get the number of items, set with {@link Album#setSize(int)}.
     *
     * @return the size
     */
    public int getSize() {
        return mSize;
    }

    public long getIdentity() {
        // The identity is the int sum of the title hash, the item count and the storage-type name
        // hash, widened to long only after the addition, so it can wrap and two albums can
        // collide. With the same storage type, "A" with 3 items and "B" with 2 both give 65 + 3 =
        // 66 + 2 = 68 plus the type hash. A null title counts as 0, but a null storage type throws
        // here.
        return (mTitle != null ? mTitle.hashCode() : 0) + mSize + mStorageType.name().hashCode();
    }

    /**
     * Get the subtitle.
     *
     * @return the subtitle
     */
    public String getSubTitle() {
        return mSubTitle;
    }

    /**
     * Calculate and set the size and subtitle. This method is an alternative to call
     * {@link Album#setSize(int)} and {@link Album#setSubtitle(String)} separately.
     *
     * @param context the context
     * @param size the number of items
     */
    public void setSizeAndSubtitle(Context context, int size) {
        setSize(size);
        // The count is always stored, but a size of zero or below leaves any earlier subtitle
        // untouched. One item takes the singular string; more are formatted into the plural one,
        // e.g. 5 fills that format with 5.
        if (size == 1) {
            mSubTitle = context.getString(R.string.album_one_item_txt);
        } else if (size > 1) {
            mSubTitle = String.format(context.getString(R.string.album_num_of_items_txt), size);
        }
    }

    /**
     * Set the subtitle.
     *
     * @param subTitle the subtitle to set.
     */
    public void setSubtitle(String subTitle) {
        mSubTitle = subTitle;
    }

    /**
     * Albums report no loading progress unless a subclass overrides this.
     */
    public boolean supportsLoadingProgress() {
        return false;
    }

    /**
     * Set the number of recipients.
     *
     * @param recipientsCount the number of recipients to set.
     */
    public void setRecipientsCount(int recipientsCount) {
        mRecipientsCount = recipientsCount;
    }

    /**
     * Get the number of recipients.
     *
     * @return the number of recipients
     */
    public int getRecipientsCount() {
        return mRecipientsCount;
    }

    /**
     * Gets the id of the album in its provider.
     *
     * @return the album id, or -1 when the album has none
     */
    public long getAlbumId() {
        return mAlbumId;
    }

    /**
     * Tells whether the album has an id in its provider.
     *
     * @return true if the album id is not negative
     */
    public boolean hasValidAlbumId() {
        return mAlbumId >= 0;
    }

    /**
     * Sets the query that lists the album's content.
     *
     * @param queryData the query
     */
    public void setQueryData(QueryData queryData) {
        mQueryData = queryData;
    }

    /**
     * Get the content type.
     *
     * @return the content type
     */
    public ContentTypes getType() {
        return mType;
    }

    /**
     * Get the analytics screen name (associated scenic screen).
     *
     * @return the analytics screen
     */
    public String getAnalyticsScreen() {
        return mAnalyticsScreen;
    }

    /**
     * Set whether progress spinner for the list item should be shown.
     *
     * @param show {@code true} to show, {@code false} to hide.
     */
    public void setProgressSpinnerVisibility(boolean show) {
        mShowProgressSpinner = show;
    }

    /**
     * Query whether progress spinner for the list item should be shown.
     *
     * @return true if progress spinner should be shown, false if not.
     */
    public boolean shouldShowProgressSpinner() {
        return mShowProgressSpinner;
    }

    /**
     * @return the plugin id of the album.
     */
    public String getPluginId() {
        return mPluginId;
    }

    /**
     * Reply on album action.
     *
     * @param context the context
     * @return boolean if answer consumed in albums itself
     */
    public boolean performClickedAction(Context context) {
        // Returning false means the album did not consume the click and the caller handles it; a
        // subclass may override this to consume it.
        return false;
    }

    public boolean supportsSelections() {
        return false;
    }

    /**
     * Get the storage-type of the album.
     *
     * @return the storage-type
     */
    public StoragePaths.StorageType getStorageType() {
        return mStorageType;
    }

    /**
     * Get the path of the album.
     *
     * @return the path of the album
     */
    public String getPath() {
        return mPath;
    }

}
