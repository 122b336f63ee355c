package com.sonyericsson.album.aggregator;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements querying for the {@link Aggregator} by batching the queries.
 * This means that this class may return a TinyCursor that contains a number of cursors if the
 * query is too large.
 * See the {@link TinyCursor} as well.
 */
public class BatchQueryExecutor implements QueryExecutor {
    /**
     * Rows per page. Large results are read as several offset queries of this size.
     */
    private static final int BULK_SIZE = 5000;
    private static final QueryExecutor INSTANCE = new BatchQueryExecutor();

    /**
     * The executor holds no state, so one shared instance serves all callers.
     */
    private BatchQueryExecutor() {
        // Private constructor to avoid instantiation.
    }

    /**
     * This method returns the instance of the batch querier.
     *
     * @return the instance of the batch querier.
     */
    public static QueryExecutor get() {
        return INSTANCE;
    }

    @Override
    public TinyCursor query(ContentResolver contentResolver, QueryData queryData,
            CancellationSignal signal) throws AggregatorException {
        final List<Cursor> cursors = new ArrayList<Cursor>();

        int queryLimit;
        int loaded;
        try {
            do {
                // The offset is the number of pages already read × BULK_SIZE.
                loaded = cursors.size() * BULK_SIZE;
                // Don't read more then limit (if set).
                if (queryData.getLimit() > 0 && loaded + BULK_SIZE > queryData.getLimit()) {
                    queryLimit = queryData.getLimit() % BULK_SIZE;
                    if (queryLimit == 0) {
                        // Just read the right number of bulks.
                        break;
                    }
                } else {
                    queryLimit = BULK_SIZE;
                }
                final Cursor cursor = QueryWrapper.query(
                        contentResolver,
                        queryData.getUri(),
                        queryData.getProjection(),
                        queryData.getSelection(),
                        queryData.getSelectionArgs(),
                        queryData.getGroup(),
                        queryData.getHaving(),
                        queryData.getSortOrder(),
                        loaded,
                        queryLimit, signal);
                if (cursor == null) {
                    throw new AggregatorException("Cursor was null. Query Data: " + queryData);
                }
                // A page shorter than BULK_SIZE is the last one and ends the loop.
                cursors.add(cursor);
            } while (cursors.get(cursors.size() - 1).getCount() >= BULK_SIZE);

            // A single page is wrapped directly. Several pages are joined, and CursorArray needs
            // the page size to map rows.
            if (cursors.size() == 1) {
                return new CursorWrapper(queryData.getUri(), cursors.get(0));
            } else {
                return new CursorArray(queryData.getUri(),
                        cursors.toArray(new Cursor[cursors.size()]), BULK_SIZE);
            }
        } catch (final Exception e) {
            // Cursors from pages already read are closed before the failure is reported.
            for (final Cursor cursor : cursors) {
                cursor.close();
            }
            if (e instanceof AggregatorException) {
                throw (AggregatorException)e;
            }
            if (e instanceof OperationCanceledException) {
                // Cancellation is reported without the original exception as cause.
                throw new AggregatorException("Query operation was cancelled.");
            }
            throw new AggregatorException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
