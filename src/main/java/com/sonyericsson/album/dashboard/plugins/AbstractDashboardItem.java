package com.sonyericsson.album.dashboard.plugins;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;

/**
 * Represents an album that may be connected to some file or another abstract item.
 */
public abstract class AbstractDashboardItem extends Album {

    /** Default URI and package for resources as png/jpg */
    protected static final String PACKAGE_NAME = "com.sonyericsson.album";
    public static final String RESOURCE_URI_WITH_PACKAGE_NAME =
            "android.resource://" + PACKAGE_NAME + "/";

    private String mDashboardTitle;
    protected int mDashboardType;
    private String mDashboardSubtitle;
    private String mDashboardIconUri; // This is the icons that should be shown

    // File specifics for files connected to an album
    private String mFileUri;
    private int mDashboardTypeChildId;
    private String mDashboardTypeChildName;
    private int mFileRotation;
    private long mFileDate;
    private String mFileMimeType;


    /**
     * Only read by softEquals, so items laid out with different layouts never count as equal; it
     * is never written to ContentValues.
     */
    private int mDashboardItemResId; // State used for layout

    private int mPosition;

    /**
     * 1 means enabled; any other value, including 0 or -1, reads as disabled in isEnabled.
     */
    private int mEnabled;

    /**
     * Stored as an int like mEnabled, with 1 meaning visible per setVisible.
     */
    private int mVisible;


    /**
     * Construct our dashboard item.
     *
     * @param title the title
     * @param type its type
     * @param typeChildName its type child name.
     */
    public AbstractDashboardItem(String title, int type, String typeChildName) {
        // The dashboard title is kept in mDashboardTitle, and getTitle returns it instead of the
        // value handed to Album, so setTitle changes what callers see.
        super(title, null, ContentTypes.UNKNOWN);
        mDashboardTitle = title;
        mDashboardType = type;
        mDashboardTypeChildName = typeChildName;

        // Every item starts with the placeholder photo as its file URI, so getFileUri is non-null
        // until setFileUri is given null.
        mFileUri = RESOURCE_URI_WITH_PACKAGE_NAME + R.drawable.ic_widget_default_photo;
    }

    /**
     * Get the position among other items
     * @return the position.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * @return visibility.
     */
    public int getVisible() {
        return mVisible;
    }

    /**
     * @return the title.
     */
    @Override
    public String getTitle() {
        return mDashboardTitle;
    }

    /**
     * @return the dashboard icon URI.
     */
    public String getDashboardIconUri() {
        return mDashboardIconUri;
    }

    /**
     * @return the URI to a file associated with this album.
     */
    public String getFileUri() {
        return mFileUri;
    }

    /**
     * @return the associated type child id.
     */
    public int getDashboardTypeChildId() {
        return mDashboardTypeChildId;
    }

    /**
     * @return the associated type child name.
     */
    public String getDashboardTypeChildName() {
        return mDashboardTypeChildName;
    }

    /**
     * @return the dashboard type.
     */
    public int getDashboardType() {
        return mDashboardType;
    }

    /**
     * @return the file rotation..
     */
    public int getFileRotation() {
        return mFileRotation;
    }

    /**
     * @return the file date.
     */
    public long getFileDate() {
        return mFileDate;
    }

    /**
     * @return the file mime type.
     */
    public String getFileMimeType() {
        return mFileMimeType;
    }

    /**
     * Check if this album is enabled.
     *
     * @return true if this album is enabled.
     */
    public boolean isEnabled() {
        // True only for exactly 1.
        return mEnabled == 1 ? true : false;
    }

    /**
     * Get the enabled state.
     *
     * @return the enabled state.
     */
    public int getEnabled() {
        return mEnabled;
    }

    /**
     * Set the position of this dashboard item.
     *
     * @param position the position.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Set the title of this dashboard item.
     *
     * @param title the dashboard item title.
     */
    public void setTitle(String title) {
        mDashboardTitle = title;
    }

    /**
     * Set the subtitle of this dashboard item.
     *
     * @param subTitle the dashboard item subtitle.
     */
    public void setDashboardSubTitle(String subTitle) {
        mDashboardSubtitle = subTitle;
    }

    /**
     * Set the subtitle of this dashboard item.
     *
     * @param count the dashboard item subtitle to be set.
     */
    public void setCountSubtitle(int count) {
        // A negative count clears the subtitle to an empty string; 0 still shows "0". Callers pass
        // -1 to mean "no count".
        if (count < 0) {
            setDashboardSubTitle("");
        } else {
            // String.format here uses the default locale, so the digits follow the device's
            // locale.
            setDashboardSubTitle(String.format("%d", count));
        }
    }

    /**
     * Set the uri of this dashboard item.
     *
     * @param fileUri the dashboard item uri.
     */
    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    /**
     * Set the id of this dashboard item.
     *
     * @param typeChildId the dashboard item id.
     */
    public void setDashboardTypeChildId(int typeChildId) {
        mDashboardTypeChildId = typeChildId;
    }

    /**
     * Set the name of this dashboard item.
     *
     * @param typeChildName the dashboard item name.
     */
    public void setDashboardTypeChildName(String typeChildName) {
        mDashboardTypeChildName = typeChildName;
    }

    /**
     * Set the mime type of this dashboard item.
     *
     * @param mimeType the dashboard item mime type.
     */
    public void setFileMimeType(String mimeType) {
        mFileMimeType = mimeType;
    }

    /**
     * Set the file rotation of this dashboard item.
     *
     * @param fileRotation the dashboard item rotation.
     */
    public void setFileRotation(int fileRotation) {
        mFileRotation = fileRotation;
    }

    /**
     * Set the file date of this dashboard item.
     *
     * @param fileDate the dashboard item date.
     */
    public void setFileDate(long fileDate) {
        mFileDate = fileDate;
    }

    /**
     * Set the icon uri of this dashboard item.
     *
     * @param iconUri the dashboard item icon uri.
     */
    public void setDashboardIconUri(String iconUri) {
        mDashboardIconUri = iconUri;
    }

    /**
     * Set the visibility state.
     *
     * @param visible the visibility state, visible = 1.
     */
    public void setVisible(int visible) {
        mVisible = visible;
    }

    /**
     * Set the enabled state.
     *
     * @param enabled the enabled state, true = 1.
     */
    public void setEnabled(int enabled) {
        mEnabled = enabled;
    }

    /**
     * @return the URI of the default image resource.
     */
    public String getDefaultImageResource() {
        return RESOURCE_URI_WITH_PACKAGE_NAME + R.drawable.ic_no_tn_list;
    }

    /**
     * This is the bestSuited resolution for current Item
     */
    public void setDashboardItemResId(int layoutResId) {
        mDashboardItemResId = layoutResId;
    }

    /**
     * {@link java.lang.Object#toString()}
     */
    @Override
    public String toString() {
        // Only title, subtitle and child name; file and position fields are left out.
        String tmp = "title: " + mDashboardTitle;
        tmp += " subtitle: " + mDashboardSubtitle;
        tmp += " childName: " + mDashboardTypeChildName;
        return tmp;
    }

    /**
     * @return a ContentValues instance of the interesting fields of this item.
     */
    public ContentValues getContentValuesForUpdate() {
        // Enabled and position are left out, so an update written with these values leaves those
        // columns as they are. The mDashboardItemResId and visible state are never persisted.
        ContentValues values = new ContentValues();
        values.put("title", mDashboardTitle);
        values.put("type", mDashboardType);
        values.put("type_child_id", mDashboardTypeChildId);
        values.put("type_child_name", mDashboardTypeChildName);
        values.put("sub_title", mDashboardSubtitle);
        values.put("file_uri", mFileUri);
        values.put("file_date", mFileDate);
        values.put("file_rotation", mFileRotation);
        values.put("file_mime_type", mFileMimeType);
        values.put("icon_uri", mDashboardIconUri);
        return values;
    }

    /**
     * Creation writes everything an update writes, plus the enabled state and position.
     */
    public ContentValues getContentValuesForCreate() {
        ContentValues values = getContentValuesForUpdate();
        values.put("enabled", mEnabled);
        values.put("position", mPosition);
        return values;
    }

    /**
     * Compares two items in a not 100% strict manner for dashboard use.
     *
     * @param item the item to compare with
     * @return true if the items are considered equal
     */
    public boolean softEquals(AbstractDashboardItem item) {
        // Compares every persisted field plus the layout res id, but ignores position, enabled and
        // visible state. The child name rule below makes it asymmetric: a null name with a
        // non-empty other name is unequal, but the reverse call is equal.
        if (this == item) {
            return true;
        }
        if (item == null) {
            return false;
        }
        // Exact class match, so items of two different subclasses are never soft-equal even with
        // identical fields.
        if (getClass() != item.getClass()) {
            return false;
        }
        AbstractDashboardItem other = item;
        if (mDashboardSubtitle == null) {
            if (other.mDashboardSubtitle != null) {
                return false;
            }
        } else if (!mDashboardSubtitle.equals(other.mDashboardSubtitle)) {
            return false;
        }
        if (mDashboardItemResId != other.mDashboardItemResId) {
            return false;
        }
        if (mDashboardTitle == null) {
            if (other.mDashboardTitle != null) {
                return false;
            }
        } else if (!mDashboardTitle.equals(other.mDashboardTitle)) {
            return false;
        }
        if (mDashboardType != other.mDashboardType) {
            return false;
        }
        if (mDashboardTypeChildId != other.mDashboardTypeChildId) {
            return false;
        }
        if (mFileDate != other.mFileDate) {
            return false;
        }
        if (mFileMimeType == null) {
            if (other.mFileMimeType != null) {
                return false;
            }
        } else if (!mFileMimeType.equals(other.mFileMimeType)) {
            return false;
        }
        if (mFileRotation != other.mFileRotation) {
            return false;
        }
        if (mFileUri == null) {
            if (other.mFileUri != null) {
                return false;
            }
        } else if (!mFileUri.equals(other.mFileUri)) {
            return false;
        }
        if (mDashboardIconUri == null) {
            if (other.mDashboardIconUri != null) {
                return false;
            }
        } else if (!mDashboardIconUri.equals(other.mDashboardIconUri)) {
            return false;
        }
        // Child names only make items unequal when this name is null and the other is non-empty,
        // or when both are non-empty and differ. An empty or null name on the other side always
        // matches a non-empty one here.
        if (mDashboardTypeChildName == null) {
            if (other.mDashboardTypeChildName != null && !other.mDashboardTypeChildName.isEmpty()) {
                return false;
            }
        } else if (mDashboardTypeChildName.isEmpty()) {
            // An empty child name matches any other child name.
        } else if (other.mDashboardTypeChildName != null && !other.mDashboardTypeChildName.isEmpty()) {
            if (!mDashboardTypeChildName.equals(other.mDashboardTypeChildName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called when this item's adapter has no content: shows the no-content message in the scroll
     * UI. Items that can offer the user a way to get content override this.
     *
     * @param context the context
     * @param scrollUiBase the scroll UI showing this item
     * @param listener the listener for plugins the user enables
     */
    public void handleNoContent(Context context, ScrollUiBase<?> scrollUiBase,
            DashboardItemListener listener) {
        scrollUiBase.showMessage(context.getResources().getString(R.string.album_toast_no_content_txt));
    }

}
