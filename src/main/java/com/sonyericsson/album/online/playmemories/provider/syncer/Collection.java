/*
 * Mutable holder for one collection's data passed around the syncer. Every setter stores its
 * argument and returns this, so a collection is built in one chained expression such as new
 * Collection().setTitle(t).setOnlineId(id). All fields are boxed and start null, which keeps an
 * unset value distinct from zero; no validation is done, so callers keep the values consistent.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

public class Collection {

    private String mTitle;
    private Long mDateCreated;
    private Long mDateModified;
    private String mDescription;
    private Integer mType;
    private String mOnlineId;
    private String mOwnerOnlineId;
    /**
     * mUserId is a Long while mOwnerOnlineId is a String; the two are set separately and nothing
     * here keeps them in step.
     */
    private Long mUserId;
    private Integer mRecipientsCount;
    /**
     * Stays null unless setDbId is called.
     */
    private Long mDbId;
    /**
     * Meant to hold a Visibility code, 0 or 1, but any Integer or null is accepted.
     */
    private Integer mVisibility;

    public String getTitle() {
        return mTitle;
    }

    public Long getDateCreated() {
        return mDateCreated;
    }

    public Long getDateModified() {
        return mDateModified;
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getType() {
        return mType;
    }

    public String getOnlineId() {
        return mOnlineId;
    }

    public Collection setTitle(final String title) {
        mTitle = title;
        return this;
    }

    public Collection setDateCreated(final Long dateCreated) {
        mDateCreated = dateCreated;
        return this;
    }

    public Collection setDateModified(final Long dateModified) {
        mDateModified = dateModified;
        return this;
    }

    public Collection setDescription(final String description) {
        mDescription = description;
        return this;
    }

    public Collection setType(final Integer type) {
        mType = type;
        return this;
    }

    public Collection setOnlineId(final String onlineId) {
        mOnlineId = onlineId;
        return this;
    }

    public String getOwnerOnlineId() {
        return mOwnerOnlineId;
    }

    public Collection setOwnerOnlineId(String ownerOnlineId) {
        mOwnerOnlineId = ownerOnlineId;
        return this;
    }

    public Long getUserId() {
        return mUserId;
    }

    public Collection setUserId(Long userId) {
        mUserId = userId;
        return this;
    }
    /**
     * Returns the count exactly as set; it is not derived from any list of recipients.
     */
    public Integer getRecipientsCount() {
        return mRecipientsCount;
    }

    public Collection setRecipientsCount(Integer recipientsCount) {
        mRecipientsCount = recipientsCount;
        return this;
    }

    public Long getDbId() {
        return mDbId;
    }

    public Collection setDbId(Long dbId) {
        mDbId = dbId;
        return this;
    }

    /**
     * @return the visibility 'hidden' or 'visible' see {@link Visibility}
     */
    public Integer getVisibility() {
        return mVisibility;
    }

    /**
     * @param visibility the visibility to set 'hidden' or 'visible' see {@link Visibility}
     * @return this to continue building
     */
    public Collection setVisibility(Integer visibility) {
        mVisibility = visibility;
        return this;
    }

}
