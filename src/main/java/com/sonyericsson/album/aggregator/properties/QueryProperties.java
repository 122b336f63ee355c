package com.sonyericsson.album.aggregator.properties;

import android.net.Uri;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.UriData;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Class used to handle properties for querying.
 * Once built it's immutable.
 * A builder is place here.
 */
public class QueryProperties implements Properties {

    /**
     * One shared instance. DefaultQueryExecutor is equal only to itself, so two properties built
     * with the default executor compare equal only because they hold this same object.
     */
    private static final QueryExecutor DEFAULT_QUERY_EXECUTOR = new DefaultQueryExecutor();

    private final QueryData mQueryData;
    private final IndicesMap mMapping;
    private final UriData[] mBaseUris;
    private final Indices mOrderingIndice;
    private final QueryExecutor mQueryExecutor;
    private final ValueTranslator mValueTranslator;

    /**
     * Query fields are frozen into a single QueryData here. The remaining fields are taken from
     * the builder as they are.
     */
    private QueryProperties(Builder builder) {
        mQueryData = new QueryData(builder.mUri, builder.mProjection, builder.mSelection,
                builder.mSelectionArgs, builder.mSortOrder, builder.mLimit, builder.mIsBatchLoadingSupported);
        mMapping = builder.mMapping;
        mBaseUris = builder.mBaseUris;
        mOrderingIndice = builder.mOrderingIndice;
        mQueryExecutor = builder.mQueryExecutor;
        mValueTranslator = builder.mValueTranslator;
    }

    @Override
    public IndexTranslator buildTranslator(TinyCursor cursor) {
        // A new translator is made on every call, bound to the given cursor and this mapping.
        return new IndexTranslatorArray(cursor, mMapping);
    }

    /**
     * Copies query data, mapping, base URIs, ordering index, executor and a copy of the value
     * translator into a fresh builder.
     */
    public Builder buildUpon() {
        return new Builder()
                .queryData(getQueryData())
                .indiceMap(getIndiceMap())
                .baseUri(getBaseUris())
                .orderingIndice(getOrderingIndice())
                .queryExecutor(getQueryExecutor())
                .valueTranslator(getValueTranslator());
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
        QueryProperties other = (QueryProperties) obj;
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
        // The ordering index is compared by reference, not with equals.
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
                return  false;
            }
        } else if (!mValueTranslator.equals(other.mValueTranslator)) {
            return false;
        }
        return true;
    }

    @Override
    public UriData[] getBaseUris() {
        // A copy is returned so callers cannot alter the array held here.
        return mBaseUris.clone();
    }

    @Override
    public IndicesMap getIndiceMap() {
        return mMapping;
    }

    @Override
    public Indices getOrderingIndice() {
        return mOrderingIndice;
    }

    @Override
    public QueryData getQueryData() {
        return mQueryData;
    }

    @Override
    public QueryExecutor getQueryExecutor() {
        return mQueryExecutor;
    }

    /*
     * Don't return the internal ValueTranslator, instead return a clone of it.
     */
    @Override
    public ValueTranslator getValueTranslator() {
        // ValueTranslator.clone hands back EMPTY itself, so identity checks against EMPTY still
        // hold on the result.
        return mValueTranslator.clone();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals. Arrays.hashCode pairs with the Arrays.equals used there.
        result = prime * result + Arrays.hashCode(mBaseUris);
        result = prime * result + (mMapping == null ? 0 : mMapping.hashCode());
        result = prime * result + (mOrderingIndice == null ? 0 : mOrderingIndice.hashCode());
        result = prime * result + (mQueryData == null ? 0 : mQueryData.hashCode());
        result = prime * result + (mQueryExecutor == null ? 0 : mQueryExecutor.hashCode());
        result = prime * result + (mValueTranslator == null ? 0 : mValueTranslator.hashCode());
        return result;
    }

    /**
     * Default implementation of QueryExecutor attached in Builder by default.
     */
    private static class DefaultQueryExecutor extends QueryExecutor {

        /**
         * Even two default implementations are not equal,
         * an instance is only equal to itself.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        @Override
        public int hashCode() {
            // A constant hash stays consistent with identity equality.
            return 0;
        }
    }

    /**
     * Builder class for all the properties.
     */
    public static class Builder {

        private static final String LIMIT_SQL_SYNTAX = "LIMIT";
        /**
         * Gives "LIMIT 5000".
         */
        private static final String LIMIT_DEFAULT = LIMIT_SQL_SYNTAX + " " + LimitValues.DEFAULT;

        private Uri mUri;
        private String[] mProjection;
        private String mSelection;
        private String[] mSelectionArgs;
        private String mSortOrder;
        protected boolean mIsBatchLoadingSupported;
        private String mLimit;
        private IndicesMap mMapping;
        /**
         * With these defaults (one empty base URI, the shared default executor and the EMPTY
         * translator), a builder that never sets them still builds.
         */
        private UriData[] mBaseUris = new UriData[] {UriData.EMPTY};
        private Indices mOrderingIndice;
        private QueryExecutor mQueryExecutor = DEFAULT_QUERY_EXECUTOR;
        private ValueTranslator mValueTranslator = ValueTranslator.EMPTY;

        /**
         * Appends a String in the member selection
         *
         * @param string
         */
        public Builder appendSelection(String string) {
            selection(this.mSelection == null ? string : this.mSelection + " " + string);
            return this;
        }

        /**
         * Sets the BaseUris to load
         * @param baseUris which will be loaded
         */
        public Builder baseUri(UriData[] baseUris) {
            // Rejects null arrays and empty arrays. The copy keeps later changes to the caller's
            // array out of the builder.
            mBaseUris = Preconditions.checkNotNull(baseUris).clone();
            Preconditions.checkArgument(baseUris.length > 0);
            return this;
        }

        public Builder batchLoadingSupported(boolean isBatchLoadingSupported) {
            mIsBatchLoadingSupported = isBatchLoadingSupported;
            return this;
        }

        /**
         * @return the properties based on the members of the class
         */
        public QueryProperties build() {
            return new QueryProperties(this);
        }

        /**
         * Accepts content flags, which are ignored.
         * @param contentFlags
         */
        public Builder contentFlags(EnumSet<ContentFlags> contentFlags) {
            //Ignore.
            return this;
        }

        /**
         * Accepts a content type, which is ignored.
         * @param contentType
         */
        public Builder contentType(ContentTypes contentType) {
            //Ignore.
            return this;
        }

        /**
         * Returns the internal ValueTranslator.
         * @return the internal ValueTranslator
         */
        public ValueTranslator getValueTranslator() {
            // This is the builder's own instance, not a copy. build() passes this same object on,
            // so changes to it reach the built properties.
            return mValueTranslator;
        }

        /**
         * Set the indiceMap.
         * @param mapping
         */
        public Builder indiceMap(IndicesMap mapping) {
            mMapping = mapping;
            return this;
        }

        /**
         * Sets the limit of the query.
         * The default value or 0 give the default limit with batch loading,
         * any other value is used as limit without batch loading.
         * @param limit
         */
        public Builder limit(Integer limit) {
            // Unboxing means a null limit throws NullPointerException. For example, 0 or 5000 give
            // "LIMIT 5000" with batch loading on, while 100 gives "LIMIT 100" with it off. A later
            // batchLoadingSupported call overrides the flag set here.
            if (limit == LimitValues.DEFAULT || limit == LimitValues.NOT_USED) {
                limit(LIMIT_DEFAULT);
                batchLoadingSupported(true);
            } else {
                limit(LIMIT_SQL_SYNTAX + " " + limit);
                batchLoadingSupported(false);
            }
            return this;
        }

        /**
         * Sets the limit clause of the query.
         * @param limit
         */
        public Builder limit(String limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Sets the ordering Index to use
         * @param orderingIndice
         */
        public Builder orderingIndice(Indices orderingIndice) {
            mOrderingIndice = orderingIndice;
            return this;
        }

        /**
         * Sets the projection of the query
         * @param projection
         */
        public Builder projection(String[] projection) {
            mProjection = projection != null ? projection.clone() : null;
            return this;
        }

        /**
         * Copies the values of the given queryData.
         * @param queryData
         */
        public Builder queryData(QueryData queryData) {
            // A null queryData throws NullPointerException. The batch-loading flag is applied
            // last, so the copied flag is what remains.
            return uri(queryData.getUri())
                    .projection(queryData.getProjection())
                    .selection(queryData.getSelection())
                    .selectionArgs(queryData.getSelectionArgs())
                    .sortOrder(queryData.getSortOrder())
                    .limit(queryData.getLimit())
                    .batchLoadingSupported(queryData.isBatchLoadingSupported());
        }

        /** Set the query executor */
        public Builder queryExecutor(QueryExecutor executor) {
            this.mQueryExecutor = executor;
            return this;
        }

        /**
         * Sets the selection query
         * @param selection
         */
        public Builder selection(String selection) {
            mSelection = selection;
            return this;
        }

        /**
         * Sets the selection Args of the query
         * @param values
         */
        public Builder selectionArgs(String[] values) {
            mSelectionArgs = values != null ? values.clone() : null;
            return this;
        }

        /**
         * Sets the ordering of the query
         * @param sortOrder
         */
        public Builder sortOrder(String sortOrder) {
            mSortOrder = sortOrder;
            return this;
        }

        /**
         * Sets the uri to query
         * @param uri
         */
        public Builder uri(Uri uri) {
            mUri = uri;
            return this;
        }

        /**
         * Sets the value translator
         * @param translator
         */
        public Builder valueTranslator(ValueTranslator translator) {
            // The first non-empty translator is kept as the instance itself. Later calls merge
            // into that same object with putAll, where entries for an index already present are
            // replaced.
            if (mValueTranslator == null || mValueTranslator == ValueTranslator.EMPTY) {
                mValueTranslator = translator;
            } else {
                mValueTranslator.putAll(translator);
            }
            return this;
        }

        private static final class LimitValues {
            static final int DEFAULT = 5000;
            static final int NOT_USED = 0;
        }
    }
}
