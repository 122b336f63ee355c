package com.sonyericsson.socialengine.api.metadata;

/**
 * BaseTable which contains shared columns for the {@link OnlineTable} and the
 * <code>SocialEngineApi.MetaData</code> table.
 */
public interface BaseTable {

    /**
     * Row id column.
     */
    @Column(type = Types.STRING)
    String _ID = "_id";

}
