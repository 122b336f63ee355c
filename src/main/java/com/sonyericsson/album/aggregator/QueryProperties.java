package com.sonyericsson.album.aggregator;

import android.net.Uri;

import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.UriData;

import java.util.Arrays;

/**
 * Defines the properties needed to query the MediaProvider.
 * Use {@link Builder#Builder()} to create the properties or alter the properties with {@link
 * #buildUpon()}.
 */
public class QueryProperties implements Properties {

    private final QueryData mQueryData;

    private final IndicesMap mMapping;

    private final UriData[] mBaseUris;

    private final Indices mOrderingIndice;

    private final QueryExecutor mQueryExecutor;

    private final ValueTranslator mValueTranslator;

    private QueryProperties(Builder builder) {
        // The QueryData is built once here, so later changes to the builder never reach this
        // instance.
        mQueryData = new QueryData(builder.mUri, builder.mProjection, builder.mSelection,
                builder.mSelectionArgs, builder.mGroup, builder.mHaving, builder.mSortOrder,
                builder.mLimit);
        mMapping = builder.mMapping;
        mBaseUris = builder.mBaseUris;
        mOrderingIndice = builder.mOrderingIndice;
        mQueryExecutor = builder.mQueryExecutor;
        mValueTranslator = builder.mValueTranslator;
    }

    @Override
    public QueryData getQueryData() {
        return mQueryData;
    }

    @Override
    public IndicesMap getIndiceMap() {
        return mMapping;
    }

    @Override
    public UriData[] getBaseUris() {
        // A copy is returned so callers cannot replace entries in this instance's array.
        return mBaseUris.clone();
    }

    @Override
    public Indices getOrderingIndice() {
        return mOrderingIndice;
    }

    @Override
    public QueryExecutor getQueryExecutor() {
        return mQueryExecutor;
    }

    @Override
    public ValueTranslator getValueTranslator() {
        // A copy is returned so callers can put or clear values without changing the translator
        // this instance holds. Value objects are shared between the copy and the original.
        return mValueTranslator.clone();
    }

    @Override
    public IndexTranslator buildTranslator(TinyCursor cursor) {
        // Each call creates a new translator for the given cursor, using this instance's indice
        // map.
        return new IndexTranslatorArray(cursor, mMapping);
    }

    /**
     * Returns a new builder with the content from this properties object.
     * @return the constructed builder.
     */
    public Builder buildUpon() {
        // The value translator is carried over as a copy, so the new builder does not change the
        // translator this instance holds.
        return new Builder()
                .queryData(getQueryData())
                .indiceMap(getIndiceMap())
                .baseUri(getBaseUris())
                .orderingIndice(getOrderingIndice())
                .queryExecutor(getQueryExecutor())
                .valueTranslator(getValueTranslator());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes the array contents, so equal arrays give equal hashes, in line
        // with Arrays.equals in equals().
        result = prime * result + Arrays.hashCode(mBaseUris);
        result = prime * result + ((mMapping == null) ? 0 : mMapping.hashCode());
        result = prime * result + ((mOrderingIndice == null) ? 0 : mOrderingIndice.hashCode());
        result = prime * result + ((mQueryData == null) ? 0 : mQueryData.hashCode());
        result = prime * result + ((mQueryExecutor == null) ? 0 : mQueryExecutor.hashCode());
        result = prime * result + ((mValueTranslator == null) ? 0 : mValueTranslator.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        QueryProperties other = (QueryProperties)obj;
        // The arrays are compared element by element, not by reference.
        if (!Arrays.equals(mBaseUris, other.mBaseUris)) {
            return false;
        }
        if (mMapping == null) {
            if (other.mMapping != null) {
                return false;
            }
        } else if (!mMapping.equals(other.mMapping)) {
            return false;
        }
        // The ordering indice is compared by reference, not with equals().
        if (mOrderingIndice != other.mOrderingIndice) {
            return false;
        }
        if (mQueryData == null) {
            if (other.mQueryData != null) {
                return false;
            }
        } else if (!mQueryData.equals(other.mQueryData)) {
            return false;
        }
        if (mQueryExecutor == null) {
            if (other.mQueryExecutor != null) {
                return false;
            }
        } else if (!mQueryExecutor.equals(other.mQueryExecutor)) {
            return false;
        }
        if (mValueTranslator == null) {
            if (other.mValueTranslator != null) {
                return false;
            }
        } else if (!mValueTranslator.equals(other.mValueTranslator)) {
            return false;
        }
        return true;
    }

    /**
     * Builder for constructing new {@link QueryProperties} instances.
     */
    public static class Builder {

        // Indicemap
        private IndicesMap mMapping;

        /**
         * Never empty: baseUri() rejects an empty array, and the default holds one element.
         */
        private UriData[] mBaseUris = new UriData[] {
                UriData.EMPTY
        };

        private Indices mOrderingIndice;

        // QueryExecutor
        private QueryExecutor mQueryExecutor = BatchQueryExecutor.get();

        /**
         * EMPTY is a shared static instance. valueTranslator() replaces it instead of merging into
         * it, so this default is never filled.
         */
        private ValueTranslator mValueTranslator = ValueTranslator.EMPTY;

        // QueryData
        private Uri mUri;

        private String[] mProjection;

        private String mSelection;

        private String[] mSelectionArgs;

        private String mGroup;

        private String mHaving;

        private String mSortOrder;

        private int mLimit;

        /**
         * Sets the {@link IndicesMap} to use for this query.
         * @param map the indice map
         * @return this builder
         * @see QueryProperties#getIndiceMap()
         */
        public Builder indiceMap(IndicesMap map) {
            mMapping = map;
            return this;
        }

        /**
         * Sets the base/default {@link UriData} array, which must not be empty. Default is an
         * array holding {@link UriData#EMPTY}.
         * @param baseUris the base {@link UriData} to use.
         * @return this builder
         * @see QueryProperties#getBaseUris()
         */
        public Builder baseUri(UriData[] baseUris) {
            // A null argument fails here. The array is copied, so later changes to the caller's
            // array do not reach this builder.
            mBaseUris = Preconditions.checkNotNull(baseUris).clone();
            // An empty array fails here with an illegal argument error.
            Preconditions.checkArgument(baseUris.length > 0);
            return this;
        }

        /**
         * Sets the {@link Indices} to order the results by.
         * @param orderingIndice the indice to order by
         * @return this builder
         * @see QueryProperties#getOrderingIndice()
         */
        public Builder orderingIndice(Indices orderingIndice) {
            mOrderingIndice = orderingIndice;
            return this;
        }

        /**
         * Sets the {@link QueryExecutor} to use for this query.
         * @param executor the executor
         * @return this builder
         * @see QueryProperties#getQueryExecutor()
         */
        public Builder queryExecutor(QueryExecutor executor) {
            mQueryExecutor = executor;
            return this;
        }

        /**
         * Sets the {@link ValueTranslator} to use for this query, or merges its values into the
         * one already set.
         * @param builder the value translator
         * @return this builder
         * @see QueryProperties#getValueTranslator()
         */
        public Builder valueTranslator(ValueTranslator builder) {
            // The first translator set is stored as given, not copied. Later calls merge into it,
            // so the caller's instance receives those values as well.
            if (mValueTranslator == null || mValueTranslator == ValueTranslator.EMPTY) {
                mValueTranslator = builder;
            } else {
                // For duplicate columns, the value from the later translator wins.
                mValueTranslator.putAll(builder);
            }
            return this;
        }

        /**
         * Set the QueryData uri
         *
         * @param uri the Uri
         * @return this builder
         */
        public Builder uri(Uri uri) {
            mUri = uri;
            return this;
        }

        /**
         * Set the QueryData projection
         *
         * @param projection the projection
         * @return this builder
         */
        public Builder projection(String[] projection) {
            // The array is copied so the caller cannot change it after it is set. Null stays null.
            mProjection = projection != null ? projection.clone() : null;
            return this;
        }

        /**
         * set the QueryData selection
         *
         * @param selection the selection string
         * @return this builder
         */
        public Builder selection(String selection) {
            mSelection = selection;
            return this;
        }

        /**
         * Set the QueryData selectionArgs
         *
         * @param selectionArgs the arguments
         * @return this builder
         */
        public Builder selectionArgs(String[] selectionArgs) {
            // The array is copied in the same way as the projection. Null stays null.
            mSelectionArgs = selectionArgs != null ? selectionArgs.clone() : null;
            return this;
        }

        /**
         * Set the QueryData group by
         *
         * @param group the group by
         * @return this builder
         */
        public Builder group(String group) {
            mGroup = group;
            return this;
        }

        /**
         * Set the QueryData having.
         *
         * @param having the having.
         * @return this builder
         */
        public Builder having(String having) {
            mHaving = having;
            return this;
        }

        /**
         * Set the QueryData sort by
         *
         * @param sortOder the order
         * @return this builder
         */
        public Builder sortOrder(String sortOder) {
            mSortOrder = sortOder;
            return this;
        }

        /**
         * Set the QueryData limit.
         * @param limit the limit
         * @return this builder
         */
        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Sets the content of this builder to the specified {@link QueryData}.
         * @param queryData the QueryData to derive values from.
         * @return this builder
         */
        public Builder queryData(QueryData queryData) {
            // Every QueryData field is overwritten, including null values and the limit.
            return uri(queryData.getUri())
                    .projection(queryData.getProjection())
                    .selection(queryData.getSelection())
                    .selectionArgs(queryData.getSelectionArgs())
                    .group(queryData.getGroup())
                    .having(queryData.getHaving())
                    .sortOrder(queryData.getSortOrder())
                    .limit(queryData.getLimit());
        }

        /**
         * Creates a new QueryProperties instance from the built up values.
         * @return the new query properties object.
         */
        public QueryProperties build() {
            // Each call gives a new instance from the builder's current values, so one builder can
            // build several instances.
            return new QueryProperties(this);
        }
    }
}
