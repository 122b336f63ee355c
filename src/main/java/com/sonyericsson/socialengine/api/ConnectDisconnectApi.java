package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;

/**
 * The Connect/Disconnect api definition.
 */
@Api
public interface ConnectDisconnectApi {

    // The root path, used in the uri when querying.
    @RootPath(api = ConnectDisconnectApi.class)
    @Path(cardinality = 4,
    fromApiVersion = 3,
    table = Connection.class,
    operations = 9)
    static final String CONNECTION = "connection";

    /**
     * The columns used in the query.
     */
    @Table
    static interface Connection extends BaseTable {
        /**
         * ID and TITLE share the same declared column type, while CONNECTED declares a different
         * one, so moving a name between them changes its type.
         */
        @Column(type = 1)
        String ID = "id";
        @Column(type = 1)
        String TITLE = "title";
        @Column(type = 128)
        String CONNECTED = "connected";
    }
}
