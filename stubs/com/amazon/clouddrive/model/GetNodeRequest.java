// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for one node
package com.amazon.clouddrive.model;

/**
 * Asks for one node, optionally with a link to read its content.
 */
public class GetNodeRequest extends NodeIdRequest {

    private boolean mTempLink;
    private String mAssetMapping;

    /**
     * @param id the node id
     */
    public GetNodeRequest(String id) {
        super(id);
    }

    /** @return whether a content link is asked for */
    public boolean getTempLink() {
        return mTempLink;
    }

    /** @param tempLink whether a content link is asked for */
    public void setTempLink(boolean tempLink) {
        mTempLink = tempLink;
    }

    /** @return which assets to include, e.g. ALL */
    public String getAssetMapping() {
        return mAssetMapping;
    }

    /** @param assetMapping which assets to include, e.g. ALL */
    public void setAssetMapping(String assetMapping) {
        mAssetMapping = assetMapping;
    }
}
