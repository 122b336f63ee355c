package com.sonyericsson.album.decoder;

/**
 * DomainSelector used when only on bucket is specified.
 */
public class GenericDomainSelector implements CacheConfig.DomainSelector {
    /**
     * The requested size is ignored and every request maps to index 0, so the config needs at
     * least one domain.
     */
    private static final int SINGLE_ITEM_INDEX = 0;

    /**
     * Always returns the single domain index.
     * @return the single domain index
     */
    @Override
    public int getDomainIdxFromSize(int downsampleFactor) {
        return SINGLE_ITEM_INDEX;
    }

    /**
     * Always return the domain index 0.
     * @return the single domain index
     */
    @Override
    public int getHighestQualityDomainIdx() {
        return SINGLE_ITEM_INDEX;
    }

}
