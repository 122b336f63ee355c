/*
 * Builds query properties that select local, non-private GIF images whose stored path matches a 3D
 * sticker folder and file-name pattern, using a REGEXP clause on the _data column. When the SQLite
 * REGEXP dependency is unavailable no properties are built and null is returned, so callers must
 * handle null. The selection string is built once from the static constants below. The one
 * supported content type sorts newest first by date taken, then by id.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.Context;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.adapter.MediaStoreIndicesMap;
import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.UriData;

public class Sticker3dPropertiesFactory {

    // Filenames: .*/3D_STICKER/3D_STICKER_yyyyMMddHHmmss.gif
    private static final String STICKER_3D_FILENAME_SUFFIX_REGEXP = "\\.([gG][iI][fF])$";

    private static final String STICKER_3D_FOLDER_NAME_PREFIX_REGEXP = ".*\\/3D_STICKER";
    private static final String STICKER_3D_FILENAME_PREFIX_REGEXP = "\\/3D_STICKER_";

    private static final String STICKER_3D_DATE_FORMAT = "yyyyMMddHHmmss";
    private static final int STICKER_3D_DATE_LENGTH = STICKER_3D_DATE_FORMAT.length();
    /**
     * The date part must have exactly as many digits as the format has characters:
     * "yyyyMMddHHmmss" has 14, which gives a run of 14 digits.
     */
    private static final String STICKER_3D_DATE_REGEXP = "\\d{" + STICKER_3D_DATE_LENGTH + "}";

    /**
     * Regular expression to select images inside 3DSticker folders
     */
    private static final String REGEXP_3D_STICKER = STICKER_3D_FOLDER_NAME_PREFIX_REGEXP + STICKER_3D_FILENAME_PREFIX_REGEXP +
            STICKER_3D_DATE_REGEXP + STICKER_3D_FILENAME_SUFFIX_REGEXP;

    /**
     * Wrapped in parentheses so it can be joined to other conditions with AND without changing
     * precedence.
     */
    private static final String IS_3D_STICKER = "(_data REGEXP '" +
            REGEXP_3D_STICKER + "')";

    /**
     * Constructs properties for 3dSticker.
     *
     * @param type
     *            the type of 3DSticker
     * @return the properties for the given type, or null if regular expressions are not supported
     */
    public static Properties newProperties(ContentTypes type, Context context) {
        // Checked before anything else because the selection depends on REGEXP, so no properties
        // are built without that support.
        if (!DependencyManager.isAvailable(CommonDependency.SQLITE_REGEXP_SUPPORT)) {
            return null;
        }

        String selection;
        String[] projection;
        QueryData queryData;
        UriData[] baseUris;
        QueryProperties.Builder properties = new QueryProperties.Builder();

        Indices orderingIndice = Indices.DATE_TAKEN;

        IndicesMap mapping;

        // Only LOCAL_IMAGE_3D_STICKER is handled, and any other type throws
        // IllegalArgumentException.
        switch (type) {
            case LOCAL_IMAGE_3D_STICKER:
                selection = IMAGE_3D_STICKER_COVER_ALL;
                projection = SomcMediaStoreHelper.getProjection();
                queryData = new QueryData(SomcMediaStoreHelper.getContentUri(), projection, selection, null,
                        "datetaken DESC, _id DESC",
                        LIMIT_DEFAULT);
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisFactory.BaseUrisType.IMAGE);
                mapping = new MediaStoreIndicesMap();
                // queryData copies the uri, projection, selection, sort order, limit string and
                // batch flag into the builder. The query executor and value translator keep the
                // builder defaults.
                return properties.queryData(queryData).baseUri(baseUris).indiceMap(mapping).orderingIndice(orderingIndice).build();
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    private static final boolean BATCH_LOADING_SUPPORTED = true;
    private static final String LIMIT_DEFAULT = "LIMIT 5000";
    private static final String ALL = PrivateHelper.IS_NOT_PRIVATE_LOCAL + " AND mime_type =='image/gif'";

    private static final String IMAGE_3D_STICKER_COVER = " AND " + IS_3D_STICKER;
    private static final String IMAGE_3D_STICKER_COVER_ALL = ALL + IMAGE_3D_STICKER_COVER;
}
