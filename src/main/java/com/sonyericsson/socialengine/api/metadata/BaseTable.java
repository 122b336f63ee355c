package com.sonyericsson.socialengine.api.metadata;

/**
 * BaseTable which contains shared columns for the {@link OnlineTable} and the
 * <code>SocialEngineApi.MetaData</code> table.
 */
public interface BaseTable {

    /**
     * Row id column.
     */
    @Column(type = 1)
    String _ID = "_id";

}
