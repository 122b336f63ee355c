/*
 * Builds album content for one face cluster, with behaviour chosen by its face list type. UNNAMED
 * albums get an unnamed-faces list adapter. NAMED albums get a grid adapter whose queries run
 * through the private executor, which narrows every query to the image ids of this cluster.
 * SUGGESTION and OTHERS albums cannot produce an adapter; instead, performClickedAction opens
 * their lists, passing the cluster id for suggestions. Both the cluster id and the type are fixed
 * at construction.
 */
package com.sonyericsson.album.list;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.FaceUnnamedListAdapter;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.aggregator.CursorWrapper;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryExecutor;
import com.sonyericsson.album.aggregator.TinyCursor;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.List;

/**
 * A type of {@link com.sonyericsson.album.list.Album} which contains faces.
 */
public class FaceAlbum extends Album {

    /**
     * Used both to fetch this cluster's image ids at query time and to open the suggestion list on
     * click.
     */
    private final int mClusterId;
    private final FaceListTypes mFaceListType;

    /**
     * Creates a new {@code FaceAlbum} for all the faces having the specified cluster ID
     * @param label The name of the row (cluster). Cannot be null.
     * @param clusterId The cluster ID for the group of faces
     * @param coverUri The URI of the cover face
     * @param faceListType The cluster's list type
     */
    public FaceAlbum(String label, int clusterId, Uri coverUri, FaceListTypes faceListType) {
        super(label, coverUri, ContentTypes.LOCAL_IMAGE_FACE);
        mClusterId = clusterId;
        mFaceListType = faceListType;
    }

    @Override
    public Adapter createAdapter(UiItemRequester requester, ItemPools pools, Context context) {
        Adapter adapter = null;
        switch (mFaceListType) {
            case UNNAMED:
                adapter = new FaceUnnamedListAdapter(context, requester, pools);
                break;
            case NAMED:
                // A new executor is made per adapter, but two executors with the same cluster id
                // compare equal through the equals and hashCode below.
                FaceQueryExecutor queryExecutor = new FaceQueryExecutor(mClusterId);
                adapter = GridAdapterFactory.createAdapter(context, requester, pools,
                        PropertiesCreator.getFaceProperties(context, queryExecutor));
                break;
            case SUGGESTION:
            case OTHERS:
                // These types are only meant to be clicked, where performClickedAction handles
                // them, so asking them for an adapter fails fast.
                throw new IllegalStateException("Creating an adapter for a FaceAlbum of type " + mFaceListType
                        + " is not possible");
            default:
                throw new IllegalStateException("Trying to create an adapter for a FaceAlbum of unknown type");
        }
        return adapter;
    }

    @Override
    public boolean performClickedAction(Context context) {
        // Returns true only when a list was opened; NAMED and UNNAMED fall to the default case and
        // report that no action was taken.
        switch (mFaceListType) {
            case SUGGESTION:
                FaceUtils.showSuggestionFacesList(context, mClusterId);
                return true;
            case OTHERS:
                FaceUtils.showOtherFacesList(context);
                return true;
            default:
                // Can't perform any action
                return false;
        }
    }

    /**
     * Returns this Face Album's cluster ID
     * @return The Cluster ID
     */
    public int getClusterId() {
        return mClusterId;
    }

    /**
     * Returns the type of this FaceAlbum.
     * @return The type of this FaceAlbum
     */
    public FaceListTypes getFaceListType() {
        return mFaceListType;
    }

    @Override
    public boolean supportsSelections() {
        return true;
    }

    /**
     * Wraps the caller's query data and adds an id restriction for one cluster; equality depends
     * on the cluster id alone.
     */
    private static final class FaceQueryExecutor implements QueryExecutor {
        private final int mClusterId;

        FaceQueryExecutor(int clusterId) {
            mClusterId = clusterId;
        }

        @Override
        public TinyCursor query(ContentResolver contentResolver, QueryData queryData,
                CancellationSignal signal) {

            // Restrict the query to the images belonging to this cluster
            List<Integer> positive = FaceUtils.getImageIdListBySpecifiedClusterId(contentResolver, mClusterId, true);
            // For example, base selection "a=1" and cluster image ids [3, 7] give "(a=1) AND _id
            // IN (3,7)"; the selection args are passed unchanged.
            String selection = appendSelection(queryData.getSelection(), positive, "_id");
            // The result is wrapped together with the query URI. The offset is fixed at 0, while
            // the limit and the cancellation signal come from the caller.
            return new CursorWrapper(queryData.getUri(), QueryWrapper.query(contentResolver, queryData.getUri(),
                    queryData.getProjection(), selection, queryData.getSelectionArgs(), queryData.getGroup(),
                    queryData.getHaving(), queryData.getSortOrder(), 0, queryData.getLimit(), signal));
        }

        public static String appendSelection(final String baseSelection, final List<?> values,
                String columnName) {
            // The base selection is parenthesised so that any OR inside it cannot escape the AND.
            // The values are joined by their string forms.
            return "(" + baseSelection + ") AND "
                    + columnName + " IN (" + TextUtils.join(",", values) + ")";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash depends only on the cluster id, so cluster 5 hashes to 31 * 1 + 5 = 36.
            result = prime * result + mClusterId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires the exact same class rather than instanceof, which keeps equals symmetric.
            if (getClass() != obj.getClass()) {
                return false;
            }
            FaceQueryExecutor other = (FaceQueryExecutor)obj;
            if (mClusterId != other.mClusterId) {
                return false;
            }
            return true;
        }

    }
}
