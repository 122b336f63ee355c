/*
 * Holds one media item of an album: a fixed core (file URI, MIME type, modification time in
 * seconds, media type, modes, online metadata and an identity derived from them) and many mutable
 * properties filled in through setters. The two factories build either a local item (mode LOCAL,
 * no online metadata) or an online item (mode ONLINE, high-res URI, content URL). asBundle and
 * fromBundle write and read the core, the modes, the actions and the URIs under the EXTRA_ keys,
 * and copy combines that round trip with setters for the other fields. Supported actions live in
 * an EnumSet, and equals and hashCode compare a fixed list of fields.
 */
package com.sonyericsson.album.list;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.banner.RandomBannerType;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Representation of a media item in album.
 */
public final class AlbumItem implements ListItem, ItemInterface {

    /**
     * Sentinel the constructor stores in mItemCountInGroup; it stays there until
     * setItemCountInGroup is called.
     */
    public static final int INVALID_ITEM_COUNT = -1;

    /**
     * Sentinel the constructor stores in mTotalSizeInGroup; the int is widened to the long field,
     * so an unset group size reads back as -1L.
     */
    public static final int INVALID_ITEM_SIZE = -1;

    /**
     * Bundle keys shared by asBundle and fromBundle. Both methods must use the same key for each
     * field, or a round trip through copy silently loses that field.
     */
    private static final String EXTRA_MEDIA_TYPE = "mediaType";

    private static final String EXTRA_CONTENT_URI = "contentUri";

    private static final String EXTRA_CONTENT_URL = "contentUrl";
    private static final String EXTRA_MODES = "modes";
    private static final String EXTRA_FILE_URI = "fileUri";
    private static final String EXTRA_DATE_MODIFIED = "dateModified";
    private static final String EXTRA_MIME_TYPE = "mimeType";
    private static final String EXTRA_ROTATION = "rotation";
    private static final String EXTRA_HIGH_RES_URI = "highResUri";
    private static final String EXTRA_ACTIONS = "actions";
    /**
     * Written only when online metadata exists. fromBundle reads it with getBoolean, which gives
     * false when the key is absent, so OnlineMetadata.fromBundle runs only for items that had
     * metadata.
     */
    private static final String EXTRA_HAS_ONLINE_METADATA = "hasOnlineMetadata";

    /**
     * Starts equal to mMimeType. newOnlineInstance sets it to null for videos. It takes part in
     * equals and hashCode.
     */
    private String mCacheMimeType;
    private String mHighResUri;
    private String mContentUrl;
    private final String mFileUri;

    private final String mMimeType;

    /**
     * Seconds, per the factory docs. It is multiplied by 1000 before any identity is computed.
     */
    private final long mDateModified;
    private long mDateTaken;

    private SomcMediaType mSomcMediaType = SomcMediaType.NONE;

    private long mFileSize;

    private int mRotation;

    /**
     * The set the factory passes in: an EnumSet holding LOCAL or ONLINE, or a HashSet rebuilt from
     * a bundle. isLocal tests only for LOCAL.
     */
    private final Set<ItemModes> mItemMode;
    private final MediaType mMediaType;

    private String mLinkPath;

    /**
     * True when the file URI starts with the android.resource or content scheme. It is fixed at
     * construction.
     */
    private final boolean mHasDefaultImageResource;

    private String mBucketId;
    private String mBucketName;
    private Uri mContentUri;
    private String mFileName;
    private String mFileHash;
    /**
     * Computed once in the constructor. setRotation changes mRotation but not this value, although
     * getHighResIdentity reads the current rotation.
     */
    private final long mIdentity;
    private long mDuration;

    /** Amount of items in the group this item belongs to. */
    private int mItemCountInGroup;
    private int mWidth;
    private int mHeight;
    private boolean mIsDrm;
    private boolean mIsHdr;
    private boolean mIsPrivate;
    private int mRating;
    private RandomBannerType mRandomBannerType;

    private double mLatitude;
    private double mLongitude;

    /**
     * Null for local items and for bundles without the online flag. hasOnlineMetadata and getTitle
     * branch on it.
     */
    private final OnlineMetadata mOnlineMetadata;

    private long mTotalSizeInGroup;

    /**
     * Starts empty. Only addActionSupport and fromBundle fill it, and the hasActionSupport
     * overloads and isSharable read it.
     */
    private final Set<AlbumItemActions> mActions = EnumSet.noneOf(AlbumItemActions.class);

    /**
     * fileUri must not be null, because startsWith is called on it first. This also applies to
     * fromBundle when the file-URI entry is missing.
     */
    private AlbumItem(
            String fileUri,
            String mimeType,
            long modifiedTime,
            int rotation,
            MediaType mediaType,
            Set<ItemModes> itemModes,
            OnlineMetadata onlineMetadata) {
        mItemMode = itemModes;
        mHasDefaultImageResource = fileUri.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)
                || fileUri.startsWith(ContentResolver.SCHEME_CONTENT);
        // Seconds become milliseconds before the identity is computed. For example, a modifiedTime
        // of 1500000000 is passed as 1500000000000. getHighResIdentity does the same scaling, so
        // both identities are computed on one time base.
        mIdentity = Utils.calculateIdentity(modifiedTime * 1000, rotation, fileUri);
        mFileUri = fileUri;
        mMimeType = mimeType;
        mCacheMimeType = mimeType;
        mDateModified = modifiedTime;
        mRotation = rotation;
        mMediaType = mediaType;
        mOnlineMetadata = onlineMetadata;
        mDuration = 0;
        // Group count and group size begin at their invalid sentinels, so callers can tell "not
        // set" from a real zero.
        mItemCountInGroup = INVALID_ITEM_COUNT;
        mTotalSizeInGroup = INVALID_ITEM_SIZE;
    }

    /**
     * Create new instance for a local item.
     *
     * @param fileUri the file URI
     * @param mimeType the MIME-type
     * @param modifiedTime the date, e.g. time in sec since start of epoch 1970
     * @param width the width, in pixels
     * @param height the height, in pixels
     * @param rotation the rotation, in degrees
     * @param mediaType the media type, e.g. image or video
     * @return a AlbumItem instance
     */
    public static AlbumItem newLocalInstance(
            String fileUri, String mimeType, long modifiedTime,
            int width, int height, int rotation, MediaType mediaType) {
        // The constructor has no width or height parameters, so they are set afterwards. Online
        // items keep both at 0 until a setter is called.
        AlbumItem item = new AlbumItem(
                fileUri, mimeType, modifiedTime, rotation, mediaType, EnumSet.of(ItemModes.LOCAL),
                null);
        item.setWidth(width);
        item.setHeight(height);
        return item;
    }

    /**
     * Create new instance for an online item.
     *
     * @param fileUri the file URI
     * @param highResUri the high res URI
     * @param contentUrl the content URL
     * @param mimeType the MIME-type
     * @param modifiedTime the date, e.g. time in sec since start of epoch 1970
     * @param rotation the rotation, in degrees
     * @param mediaType the media type, e.g. image or video
     * @param onlineMetadata the online metadata
     * @return AlbumItem an item instance
     */
    public static AlbumItem newOnlineInstance(
            String fileUri, String highResUri, String contentUrl, String mimeType,
            long modifiedTime, int rotation, MediaType mediaType, OnlineMetadata onlineMetadata) {
        AlbumItem item = new AlbumItem(
                fileUri, mimeType, modifiedTime, rotation, mediaType, EnumSet.of(ItemModes.ONLINE),
                onlineMetadata);
        // Online-only URIs are assigned directly after construction. getHighResIdentity later uses
        // mHighResUri for non-local items.
        item.mHighResUri = highResUri;
        item.mContentUrl = contentUrl;
        // Online videos get a null cache MIME type, while other online items keep the given MIME
        // type.
        if (mediaType == MediaType.VIDEO) {
            item.mCacheMimeType = null;
        }
        return item;
    }

    /**
     * Get an AlbumItem as Bundle, e.g. for intent extra data.
     *
     * @return the Bundle
     */
    public Bundle asBundle() {
        // Writes the constructor inputs first, so fromBundle can pass the same values back into
        // the private constructor.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FILE_URI, mFileUri);
        bundle.putString(EXTRA_MIME_TYPE, mMimeType);
        bundle.putLong(EXTRA_DATE_MODIFIED, mDateModified);
        bundle.putInt(EXTRA_ROTATION, mRotation);
        // Stored by enum name. fromBundle reverses it with MediaType.valueOf, which throws for a
        // missing or unknown name.
        bundle.putString(EXTRA_MEDIA_TYPE, mMediaType.name());

        // Modes and actions are stored as lists of enum names, in the iteration order of their
        // sets.
        ArrayList<String> modes = new ArrayList<String>();
        for (ItemModes m : mItemMode) {
            modes.add(m.name());
        }
        bundle.putStringArrayList(EXTRA_MODES, modes);
        ArrayList<String> actions = new ArrayList<String>();
        for (AlbumItemActions key : mActions) {
            actions.add(key.name());
        }
        bundle.putStringArrayList(EXTRA_ACTIONS, actions);

        // A null content Uri is written as an empty string. fromBundle maps an empty or absent
        // entry back to null.
        bundle.putString(EXTRA_CONTENT_URI, mContentUri != null ? mContentUri.toString() : "");
        bundle.putString(EXTRA_HIGH_RES_URI, mHighResUri);
        bundle.putString(EXTRA_CONTENT_URL, mContentUrl);

        if (hasOnlineMetadata()) {
            bundle.putBoolean(EXTRA_HAS_ONLINE_METADATA, true);
            // The metadata's own entries are merged into the same bundle. putAll overwrites an
            // existing key of the same name, so its keys must differ from the EXTRA_ keys.
            bundle.putAll(mOnlineMetadata.asBundle());
        }
        return bundle;
    }

    /**
     * Create an AlbumItem from Bundle.
     *
     * @param bundle the bundle
     * @return AlbumItem the new instance
     */
    public static AlbumItem fromBundle(Bundle bundle) {
        // A missing modes list yields an empty set. Such an item is neither LOCAL nor ONLINE, and
        // isLocal returns false.
        Set<ItemModes> itemMode = new HashSet<ItemModes>();
        ArrayList<String> modesArray = bundle.getStringArrayList(EXTRA_MODES);
        if (modesArray != null) {
            for (String mode : modesArray) {
                // valueOf throws IllegalArgumentException for a name that matches no ItemModes
                // constant.
                itemMode.add(ItemModes.valueOf(mode));
            }
        }
        OnlineMetadata onlineMetadata = null;
        if (bundle.getBoolean(EXTRA_HAS_ONLINE_METADATA)) {
            onlineMetadata = OnlineMetadata.fromBundle(bundle);
        }
        // Bundle.getLong and Bundle.getInt return 0 for missing keys. A missing media type,
        // however, makes MediaType.valueOf throw.
        AlbumItem item = new AlbumItem(
                bundle.getString(EXTRA_FILE_URI),
                bundle.getString(EXTRA_MIME_TYPE),
                bundle.getLong(EXTRA_DATE_MODIFIED),
                bundle.getInt(EXTRA_ROTATION),
                MediaType.valueOf(bundle.getString(EXTRA_MEDIA_TYPE)),
                itemMode,
                onlineMetadata);

        ArrayList<String> actionsArray = bundle.getStringArrayList(EXTRA_ACTIONS);
        if (actionsArray != null) {
            for (String action : actionsArray) {
                // Actions are re-added one by one. Unknown names throw in the same way as unknown
                // modes do.
                item.addActionSupport(AlbumItemActions.valueOf(action));
            }
        }

        // An absent or empty content-URI entry leaves the content Uri null.
        String contentUri = bundle.getString(EXTRA_CONTENT_URI);
        item.setContentUri(TextUtils.isEmpty(contentUri) ? null : Uri.parse(contentUri));
        // These may be null, as they are for local items.
        item.mHighResUri = bundle.getString(EXTRA_HIGH_RES_URI);
        item.mContentUrl = bundle.getString(EXTRA_CONTENT_URL);

        return item;
    }

    /**
     * Creates a new instance of AlbumItem as a copy of the input item.
     * @param item the AlbumItem.
     * @return The copy.
     */
    public static AlbumItem copy(AlbumItem item) {
        // The bundle round trip rebuilds the constructor fields, modes, actions and URIs, and the
        // setters below copy the rest.
        AlbumItem newItem = AlbumItem.fromBundle(item.asBundle());

        // These fields are not in the bundle, so they are copied with setters. Online metadata,
        // the URIs, the modes and the actions have already come through fromBundle.
        newItem.setBucketId(item.getBucketId());
        newItem.setBucketName(item.getBucketName());
        newItem.setIsHdr(item.isHdr());
        newItem.setBannerType(item.getBannerType());
        newItem.setTotalItemSizeInGroup(item.getTotalSizeInGroup());
        newItem.setDateTaken(item.getDateTaken());
        newItem.setDuration(item.getDuration());
        newItem.setFileHash(item.getFileHash());
        newItem.setFileLinkPath(item.getFileLinkPath());
        newItem.setFileName(item.getFileName());
        newItem.setFileSize(item.getFileSize());
        newItem.setHeight(item.getHeight());
        newItem.setIsDrm(item.isDrm());
        newItem.setIsPrivate(item.isPrivate());
        newItem.setItemCountInGroup(item.getItemCountInGroup());
        newItem.setLatitude(item.getLatitude());
        newItem.setLongitude(item.getLongitude());
        newItem.setRating(item.getRating());
        newItem.setSomcMediaType(item.getSomcMediaType());
        newItem.setWidth(item.getWidth());

        return newItem;
    }

    public boolean hasOnlineMetadata() {
        return mOnlineMetadata != null;
    }

    public OnlineMetadata getOnlineMetadata() {
        return mOnlineMetadata;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    @Override
    public ListItemTypes getListType() {
        return ListItemTypes.ITEM;
    }

    /**
     * Set the content Uri, if the item is an (external) MediaProvider item.
     *
     * @param contentUri the content Uri
     */
    public void setContentUri(Uri contentUri) {
        mContentUri = contentUri;
    }

    public void setFileName(String file) {
        mFileName = file;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public String getHighResUri() {
        return mHighResUri;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(long dateTaken) {
        mDateTaken = dateTaken;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public String getMimeType() {
        return mMimeType;

    }

    public String getCacheMimeType() {
        return mCacheMimeType;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int w) {
        mWidth = w;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int h) {
        mHeight = h;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public boolean isLocal() {
        return mItemMode.contains(ItemModes.LOCAL);
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * The stored rating score is mapped through Ratings.fromScore, and that rating decides whether
     * the item counts as a favorite.
     */
    public boolean isFavorite() {
        return Ratings.fromScore(mRating).isFavorite();
    }

    public void setRating(int rating) {
        mRating = rating;
    }

    public void setIsPrivate(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public int getRating() {
        return mRating;
    }

    /**
     * Online items use the metadata summary. Otherwise the text after the last separator is
     * returned: "/sdcard/DCIM/a.jpg" gives "a.jpg", a URI with no separator gives "", and a
     * trailing separator also gives "".
     */
    public String getTitle() {
        if (hasOnlineMetadata()) {
            return mOnlineMetadata.getSummary();
        }
        int pos = mFileUri.lastIndexOf(File.separator);
        if (pos != -1) {
            return mFileUri.substring(pos + 1, mFileUri.length());
        }
        return "";
    }

    public long getIdentity() {
        return mIdentity;
    }

    /**
     * Non-local items get an identity built from the high-res URI with the same scaled time and
     * the current rotation. Local items return the identity stored at construction.
     */
    public long getHighResIdentity() {
        if (!isLocal()) {
            return Utils.calculateIdentity(mDateModified * 1000, mRotation, mHighResUri);
        }
        return mIdentity;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    /**
     * The latitude and longitude are judged together by Utils.isValidLocation. Both default to 0.0
     * until they are set.
     */
    public boolean hasGeoTag() {
        return Utils.isValidLocation(mLatitude, mLongitude);
    }

    public void setIsDrm(boolean isDrm) {
        mIsDrm = isDrm;
    }

    public boolean isDrm() {
        return mIsDrm;
    }

    public void setIsHdr(boolean isHdr) {
        mIsHdr = isHdr;
    }

    public boolean isHdr() {
        return mIsHdr;
    }

    public void setSomcMediaType(SomcMediaType type) {
        mSomcMediaType = type;
    }

    public SomcMediaType getSomcMediaType() {
        return mSomcMediaType;
    }

    public void setFileLinkPath(String path) {
        mLinkPath = path;
    }

    public String getFileLinkPath() {
        return mLinkPath;
    }

    public void setBucketId(String bucketId) {
        mBucketId = bucketId;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public void setBucketName(String bucketName) {
        mBucketName = bucketName;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getIdentityAsString() {
        return Long.toString(mIdentity);
    }

    public String getHighResIdentityAsString() {
        return Long.toString(getHighResIdentity());
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public String getFileHash() {
        return mFileHash;
    }

    public void setFileHash(String hash) {
        mFileHash = hash;
    }

    public void setItemCountInGroup(int count) {
        mItemCountInGroup = count;
    }

    public int getItemCountInGroup() {
        return mItemCountInGroup;
    }

    /**
     * Ask is action supported.
     *
     * @param ai ItemAction definition
     *           Should not be null.
     * @return true if supported
     */
    public boolean hasActionSupport(AlbumItemActions ai) {
        return mActions.contains(ai);
    }

    /**
     * Ask is action supported.
     *
     * @param items ItemActions definitions
     *           Should not be null.
     * @return true if all actions are supported
     */
    public boolean hasActionSupport(AlbumItemActions... items) {
        // Every listed action must be supported. An empty argument list passes the loop and
        // returns true.
        for (AlbumItemActions ai : items) {
            if (!hasActionSupport(ai)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the item can be shared, that is whether it supports one of the share actions.
     *
     * @return true if the item can be shared
     */
    public boolean isSharable() {
        // True if any one of the three share actions is present. The item does not need all of
        // them.
        return hasActionSupport(AlbumItemActions.SHARE) || hasActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO)
                || hasActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
    }

    /**
     * Add action to supported actions.
     *
     * @param ai ItemAction definition
     *           Should not be null.
     */
    public void addActionSupport(AlbumItemActions ai) {
        mActions.add(ai);
    }

    /**
     * Remove action from support actions.
     * @param ai ItemAction definition
     *           Should not be null.
     */
    public void removeActionSupport(AlbumItemActions ai) {
        mActions.remove(ai);
    }

    /**
     * Set banner type.
     *
     * @param type the RandomBannerType
     */
    public void setBannerType(RandomBannerType type) {
        mRandomBannerType = type;
    }

    /**
     * Get the banner type.
     *
     * @return the banner type
     */
    public RandomBannerType getBannerType() {
        return mRandomBannerType;
    }

    public void setTotalItemSizeInGroup(long totalSize) {
        mTotalSizeInGroup = totalSize;
    }

    public long getTotalSizeInGroup() {
        return mTotalSizeInGroup;
    }

    /**
     * Uses the same fields as equals, so equal items always hash alike. Fields left out of both
     * methods, such as duration, privacy, HDR, group values, bucket name, banner type, modes and
     * actions, never affect equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Objects.hashCode gives 0 for null, which matches TextUtils.equals treating two null
        // bucket ids as equal.
        result = prime * result + Objects.hashCode(this.mBucketId);
        result = prime * result
                + ((mCacheMimeType == null) ? 0 : mCacheMimeType.hashCode());
        result = prime * result
                + ((mContentUri == null) ? 0 : mContentUri.hashCode());
        result = prime * result
                + ((mContentUrl == null) ? 0 : mContentUrl.hashCode());
        // Each long is folded into an int by XOR-ing its high 32 bits with its low 32 bits, as
        // Long.hashCode does.
        result = prime * result + (int) (mDateModified ^ (mDateModified >>> 32));
        result = prime * result + (int) (mDateTaken ^ (mDateTaken >>> 32));
        result = prime * result + (int) (mFileSize ^ (mFileSize >>> 32));
        result = prime * result + ((mFileUri == null) ? 0 : mFileUri.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mHasDefaultImageResource ? 1231 : 1237);
        result = prime * result + ((mHighResUri == null) ? 0 : mHighResUri.hashCode());
        result = prime * result + (int) (mIdentity ^ (mIdentity >>> 32));
        result = prime * result + (mIsDrm ? 1231 : 1237);
        result = prime * result + mRating;
        long temp;
        // Doubles are hashed through their bit patterns, matching the bit comparison in equals. As
        // a result, NaN equals NaN, and 0.0 and -0.0 differ.
        temp = Double.doubleToLongBits(this.mLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mLinkPath == null) ? 0 : mLinkPath.hashCode());
        temp = Double.doubleToLongBits(this.mLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result
                + ((mMediaType == null) ? 0 : mMediaType.hashCode());
        result = prime * result
                + ((mMimeType == null) ? 0 : mMimeType.hashCode());
        result = prime * result + mWidth;
        result = prime * result + mHeight;
        result = prime * result + mRotation;
        result = prime * result + ((mSomcMediaType != null) ? mSomcMediaType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // This also rejects null, but the explicit null check above returns first. AlbumItem is
        // final, so instanceof cannot accept a subclass that would make equals asymmetric.
        if (!(obj instanceof AlbumItem)) {
            return false;
        }

        AlbumItem other = (AlbumItem)obj;

        // TextUtils.equals treats two nulls as equal and a null and a non-null as different.
        if (!TextUtils.equals(this.mBucketId, other.mBucketId)) {
            return false;
        }
        // Each nullable reference field follows the same pattern: a null field is equal only to
        // another null, and otherwise equals decides.
        if (this.mCacheMimeType == null) {
            if (other.mCacheMimeType != null) {
                return false;
            }
        } else if (!this.mCacheMimeType.equals(other.mCacheMimeType)) {
            return false;
        }
        if (this.mContentUri == null) {
            if (other.mContentUri != null) {
                return false;
            }
        } else if (!this.mContentUri.equals(other.mContentUri)) {
            return false;
        }
        if (this.mContentUrl == null) {
            if (other.mContentUrl != null) {
                return false;
            }
        } else if (!this.mContentUrl.equals(other.mContentUrl)) {
            return false;
        }
        if (this.mDateModified != other.mDateModified) {
            return false;
        }
        if (this.mDateTaken != other.mDateTaken) {
            return false;
        }
        if (this.mFileSize != other.mFileSize) {
            return false;
        }
        if (this.mFileUri == null) {
            if (other.mFileUri != null) {
                return false;
            }
        } else if (!this.mFileUri.equals(other.mFileUri)) {
            return false;
        }
        if (this.mHasDefaultImageResource != other.mHasDefaultImageResource) {
            return false;
        }
        if (this.mHighResUri == null) {
            if (other.mHighResUri != null) {
                return false;
            }
        } else if (!this.mHighResUri.equals(other.mHighResUri)) {
            return false;
        }
        if (this.mIdentity != other.mIdentity) {
            return false;
        }
        if (this.mIsDrm != other.mIsDrm) {
            return false;
        }
        if (this.mRating != other.mRating) {
            return false;
        }
        // Latitude and longitude are compared by bit pattern rather than ==, so the result stays
        // consistent with hashCode.
        if (Double.doubleToLongBits(this.mLatitude)
                != Double.doubleToLongBits(other.mLatitude)) {
            return false;
        }
        if (this.mLinkPath == null) {
            if (other.mLinkPath != null) {
                return false;
            }
        } else if (!this.mLinkPath.equals(other.mLinkPath)) {
            return false;
        }
        if (Double.doubleToLongBits(this.mLongitude)
                != Double.doubleToLongBits(other.mLongitude)) {
            return false;
        }
        // MediaType values are compared by reference, as enum constants can be.
        if (this.mMediaType != other.mMediaType) {
            return false;
        }
        if (this.mMimeType == null) {
            if (other.mMimeType != null) {
                return false;
            }
        } else if (!this.mMimeType.equals(other.mMimeType)) {
            return false;
        }
        if (this.mWidth != other.mWidth) {
            return false;
        }
        if (this.mHeight != other.mHeight) {
            return false;
        } else if (this.mRotation != other.mRotation) {
            return false;
        }
        // The last field decides the result once every earlier check has passed. It is compared
        // with ==, and two null values count as equal.
        return this.mSomcMediaType == other.mSomcMediaType;
    }
}
