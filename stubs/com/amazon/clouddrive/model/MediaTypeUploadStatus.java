// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): upload state of one node
package com.amazon.clouddrive.model;

/**
 * Upload state of one node for one media type.
 */
public class MediaTypeUploadStatus {

    private String mStatus;
    private String mContentType;

    /** @return the state, e.g. AVAILABLE */
    public String getStatus() {
        return mStatus;
    }

    /** @param status the state */
    public void setStatus(String status) {
        mStatus = status;
    }

    /** @return the media type */
    public String getContentType() {
        return mContentType;
    }

    /** @param contentType the media type */
    public void setContentType(String contentType) {
        mContentType = contentType;
    }
}
