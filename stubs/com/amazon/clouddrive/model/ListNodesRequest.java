// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for the nodes outside the trash
package com.amazon.clouddrive.model;

/**
 * Asks for the nodes outside the trash.
 */
public class ListNodesRequest extends PagedRequest {

    private String mAssetMapping;

    /**
     * @param assetMapping which assets to list, e.g. ALL
     * @return this request
     */
    public ListNodesRequest withAssetMapping(String assetMapping) {
        mAssetMapping = assetMapping;
        return this;
    }

    /** @return which assets to list */
    public String getAssetMapping() {
        return mAssetMapping;
    }
}
