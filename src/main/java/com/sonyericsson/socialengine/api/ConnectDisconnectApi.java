/*
 * Declares, through metadata annotations, an API with a single root path "connection" that returns
 * many rows and allows query and update operations from API version 3 onward. Each row has string
 * id and title columns and a boolean connected column, declared by the nested table interface that
 * the path annotation refers to.
 */
package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;
import com.sonyericsson.socialengine.api.metadata.Types;

/**
 * The Connect/Disconnect api definition.
 */
@Api
public interface ConnectDisconnectApi {

    // The root path, used in the uri when querying.
    @RootPath(api = ConnectDisconnectApi.class)
    @Path(cardinality = Path.MANY,
    fromApiVersion = 3,
    table = Connection.class,
    operations = Path.QUERY | Path.UPDATE)
    static final String CONNECTION = "connection";

    /**
     * The columns used in the query.
     */
    @Table
    static interface Connection extends BaseTable {
        @Column(type = Types.STRING)
        String ID = "id";
        @Column(type = Types.STRING)
        String TITLE = "title";
        @Column(type = Types.BOOLEAN)
        String CONNECTED = "connected";
    }
}
