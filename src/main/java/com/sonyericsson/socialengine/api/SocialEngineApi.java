package com.sonyericsson.socialengine.api;

import android.content.ContentResolver;
import android.net.Uri;

import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.QueryParam;
import com.sonyericsson.socialengine.api.metadata.Table;
import com.sonyericsson.socialengine.api.metadata.Types;

/**
 * Social Engine API definition
 */
public interface SocialEngineApi {

    /**
     * The authority of the SocialEngine provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.socialengine";

    /**
     * Notification
     */
    public static final String NOTIFY_CHANGE = "com.sonyericsson.socialengine.NOTIFY_CHANGE";

    /**
     * Uri segment representing implementors
     */
    @Path(
            cardinality = Path.MANY,
            fromApiVersion = 0,
            operations = Path.QUERY,
            table = Implementors.class)
    public static final String IMPLEMENTORS = "implementors";

    /**
     * URI root
     */
    public static final Uri ROOT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).build();

    /**
     * Implementors table definition
     */
    @Table
    public static class Implementors implements BaseTable {
        /**
         * Query parameters
         */
        @QueryParam(type = Types.STRING_ARRAY, required = false)
        public static final String PARAMS = "params";
    }

    /**
     * URI segment representing plugins
     */
    @Path(
            cardinality = Path.MANY,
            fromApiVersion = 0,
            operations = Path.QUERY
            | Path.OPEN_FILE_READ,
            table = Plugins.class)
    public static final String PLUGINS = "plugins";

    /**
     * URI of the plugins
     */
    public static final Uri PLUGINS_URI = ROOT_URI.buildUpon().appendPath(PLUGINS).build();

    /**
     * URI of the implementors
     */
    public static final Uri IMPLEMENTORS_URI = ROOT_URI.buildUpon().appendPath(IMPLEMENTORS).build();

    /**
     * Plugins table definition
     */
    @Table
    public static class Plugins extends PluginProviderApi implements BaseTable {
        /**
         * Columns
         */
        @Column(type = Types.STRING)
        public static final String NAME = "name";

        /**
         * If the plugin is enabled
         */
        @Column(type = Types.BOOLEAN)
        public static final String ENABLED = "enabled";

        /**
         * The APIs required from the plugin
         */
        @QueryParam(type = Types.STRING, required = false)
        public static final String APIS_REQUIRED = "apis_required";

        /**
         * Value for the small plugin icon dimension
         */
        public static final String PLUGIN_ICON_DIMEN_SMALL = "plugin_icon_dimen_small";

        /**
         * Value for the medium plugin icon dimension
         */
        public static final String PLUGIN_ICON_DIMEN_MEDIUM = "plugin_icon_dimen_medium";

        /**
         * Value for the large plugin icon dimension
         */
        public static final String PLUGIN_ICON_DIMEN_LARGE = "plugin_icon_dimen_large";

        /**
         * Key to use to tell the plugin which icon dimension that should be provided.
         * Supported: PLUGIN_ICON_DIMEN_SMALL, PLUGIN_ICON_DIMEN_MEDIUM or PLUGIN_ICON_DIMEN_LARGE
         */
        @QueryParam(type = Types.STRING, required = false)
        public static final String PLUGIN_ICON_DIMEN_KEY = "plugin_icon_dimen_key";

    }

    /**
     * MetaData URI Segment
     */
    @Table
    public static interface MetaData extends BaseTable {
        /**
         * If the plugin is enabled
         */
        @Column(type = Types.BOOLEAN)
        public static final String ENABLED = "enabled";
    }
}
