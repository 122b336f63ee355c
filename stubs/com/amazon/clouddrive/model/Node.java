// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): a file or folder of the drive.
package com.amazon.clouddrive.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A file or folder stored on the drive.
 */
public class Node implements IEditableNode {

    private String mId;
    private String mName;
    private String mKind;
    private String mStatus;
    private String mDescription;
    private String mCreatedBy;
    private String mCreatedDate;
    private String mModifiedDate;
    private Long mVersion;
    private Boolean mIsRoot;
    private Boolean mIsShared;
    private Boolean mExclusivelyTrashed;
    private Boolean mRecursivelyTrashed;
    private String mTempLink;
    private List<String> mParents = new ArrayList<>();
    private List<String> mLabels;
    private Map<String, Map<String, String>> mProperties;
    private ContentProperties mContentProperties;

    /** @return the node id */
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    /** @return the node name */
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    /** @return FILE or FOLDER */
    public String getKind() {
        return mKind;
    }

    @Override
    public void setKind(String kind) {
        mKind = kind;
    }

    /** @return AVAILABLE, TRASH or PURGED */
    public String getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(String status) {
        mStatus = status;
    }

    /** @return the description */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    /** @return the client name that created the node */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /** @param createdBy the client name that created the node */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /** @return creation date */
    public String getCreatedDate() {
        return mCreatedDate;
    }

    @Override
    public void setCreatedDate(String createdDate) {
        mCreatedDate = createdDate;
    }

    /** @return modification date */
    public String getModifiedDate() {
        return mModifiedDate;
    }

    @Override
    public void setModifiedDate(String modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    /** @return the version, raised by each change */
    public Long getVersion() {
        return mVersion;
    }

    @Override
    public void setVersion(Long version) {
        mVersion = version;
    }

    /** @return whether this is the root folder */
    public Boolean isRoot() {
        return mIsRoot;
    }

    /** @param isRoot whether this is the root folder */
    public void setIsRoot(Boolean isRoot) {
        mIsRoot = isRoot;
    }

    /** @return whether the node is shared */
    public Boolean isShared() {
        return mIsShared;
    }

    /** @param isShared whether the node is shared */
    public void setIsShared(Boolean isShared) {
        mIsShared = isShared;
    }

    /** @return whether the node itself was trashed */
    public Boolean isExclusivelyTrashed() {
        return mExclusivelyTrashed;
    }

    /** @param trashed whether the node itself was trashed */
    public void setExclusivelyTrashed(Boolean trashed) {
        mExclusivelyTrashed = trashed;
    }

    /** @return whether the node was trashed with a folder */
    public Boolean isRecursivelyTrashed() {
        return mRecursivelyTrashed;
    }

    /** @param trashed whether the node was trashed with a folder */
    public void setRecursivelyTrashed(Boolean trashed) {
        mRecursivelyTrashed = trashed;
    }

    /** @return a link to read the content, set when asked for */
    public String getTempLink() {
        return mTempLink;
    }

    /** @param tempLink a link to read the content */
    public void setTempLink(String tempLink) {
        mTempLink = tempLink;
    }

    /** @return ids of the parent folders, never null */
    public List<String> getParents() {
        return mParents;
    }

    @Override
    public void setParents(List<String> parents) {
        mParents = parents == null ? new ArrayList<String>() : parents;
    }

    /** @return the labels, or null */
    public List<String> getLabels() {
        return mLabels;
    }

    @Override
    public void setLabels(List<String> labels) {
        mLabels = labels;
    }

    /** @return client properties, grouped by client name */
    public Map<String, Map<String, String>> getProperties() {
        return mProperties;
    }

    /** @param properties client properties, grouped by client name */
    public void setProperties(Map<String, Map<String, String>> properties) {
        mProperties = properties;
    }

    /** @return content properties of a file, or null */
    public ContentProperties getContentProperties() {
        return mContentProperties;
    }

    /** @param contentProperties content properties of a file */
    public void setContentProperties(ContentProperties contentProperties) {
        mContentProperties = contentProperties;
    }

    /**
     * Copies every field of another node into this one.
     *
     * @param other the node to copy
     */
    public void copyFrom(Node other) {
        mId = other.mId;
        mName = other.mName;
        mKind = other.mKind;
        mStatus = other.mStatus;
        mDescription = other.mDescription;
        mCreatedBy = other.mCreatedBy;
        mCreatedDate = other.mCreatedDate;
        mModifiedDate = other.mModifiedDate;
        mVersion = other.mVersion;
        mIsRoot = other.mIsRoot;
        mIsShared = other.mIsShared;
        mExclusivelyTrashed = other.mExclusivelyTrashed;
        mRecursivelyTrashed = other.mRecursivelyTrashed;
        mTempLink = other.mTempLink;
        mParents = other.mParents;
        mLabels = other.mLabels;
        mProperties = other.mProperties;
        mContentProperties = other.mContentProperties;
    }
}
