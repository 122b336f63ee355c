/*
 * Declares the per-application meta data path, whose single-row table has one boolean enabled
 * column and can be queried and updated, together with the PLUGIN_CHANGED action string. The class
 * implements four plugin API interfaces.
 */
package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.Table;
import com.sonyericsson.socialengine.api.metadata.Types;

public class PluginProviderApi implements AlbumPluginApi, MusicSharePluginApi,
        ShareFrameworkApi, ConnectDisconnectApi {

    public static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    /**
     * RemoteCapabilities.convert adds the META_DATA path to every tree it builds.
     */
    @Table
    public interface MetaData extends BaseTable {

        @Column(type = Types.BOOLEAN)
        String ENABLED = "enabled";
    }

    /**
     * Path to the meta data of an app. Cardinality 2.
     */
    @Path(operations = Path.QUERY | Path.UPDATE,
            table = MetaData.class,
            cardinality = Path.ONE,
            fromApiVersion = 0)
    public static final String META_DATA = "meta_data";

}
