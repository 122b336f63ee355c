package com.sonyericsson.album.aggregator;

import android.content.ContentResolver;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The AggregatorFactory is used to create {@link Aggregator}s.
 */
public class AggregatorFactory {

    /**
     * Read once when the class loads.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * The number of milliseconds that each query is allowed to take.
     */
    private static final int QUERY_TIMEOUT_IN_MILLIS = 5 * 1000;
    /**
     * The number of minutes that have passed with no requests to this factory until the thread
     * will die.
     */
    private static final int THREADPOOL_TIMEOUT_IN_MINUTES = 1;
    /**
     * With 4 processors this gives 5 core threads. The queue is unbounded, so submit() never
     * rejects a query.
     */
    private static final int CORE_THREADPOOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_THREADPOOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadPoolExecutor sExecutor =
            new ThreadPoolExecutor(CORE_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE,
            THREADPOOL_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(), new AggregatorThreadFactory());

    /**
     * Creates a new Aggregator skeleton. This is useful for not having to do null checks when
     * using an aggregator that might not be created.
     *
     * @return The new Aggregator.
     */
    public static Aggregator newAggregator() {
        return new AggregatorSkeleton();
    }

    /**
     * Creates a new Aggregator with the given customizer.
     * The caller is responsible for closing the aggregator after use.
     *
     * @param resolver the ContentResolver needed to access content.
     * @param cancellationSignal a signal to abort queries in the background.
     * @param properties the customizers for the aggregator.
     * @return If everything goes well a reference to an aggregated set of data.
     *         If there is an exception and the aggregator can be ignored, this will return a
     *         Skeleton Aggregator.
     */
    public static Aggregator newAggregatorOrSkeleton(final ContentResolver resolver,
            CancellationSignal cancellationSignal, Properties... properties) {
        // Only AggregatorException falls back to a skeleton. Runtime exceptions still reach the
        // caller.
        try {
            return newAggregator(resolver, cancellationSignal, properties);
        } catch (final AggregatorException e) {
            Logger.w("Got exception while creating aggregator", e);
            return newAggregator();
        }
    }

    /**
     * Creates a new Aggregator with the given customizer.
     * The caller is responsible for closing the aggregator after use.
     *
     * @param resolver the ContentResolver needed to access content.
     * @param cancellationSignal a signal to abort queries in the background.
     * @param properties the customizers for the aggregator.
     * @return a reference to an aggregated set of data.
     * @throws AggregatorException if something goes wrong.
     */
    public static Aggregator newAggregator(final ContentResolver resolver,
            CancellationSignal cancellationSignal, Properties... properties)
            throws AggregatorException {
        return newAggregator(resolver, null, cancellationSignal, properties);
    }

    /**
     * Creates a new Aggregator with the given customizer.
     * The caller is responsible for closing the aggregator after use.
     *
     * @param resolver the ContentResolver needed to access content.
     * @param indexingListener the listener for getting updates on how the indexing is doing.
     * @param cancellationSignal a signal to abort queries in the background.
     * @param properties the customizers for the aggregator.
     * @return a reference to an aggregated set of data.
     * @throws AggregatorException if something goes wrong.
     */
    public static Aggregator newAggregator(final ContentResolver resolver,
            final OnIndexingListener indexingListener, CancellationSignal cancellationSignal,
            Properties... properties)
            throws AggregatorException {
        return newAggregator(resolver, indexingListener, EnumSet.noneOf(AggregatorFlags.class),
                cancellationSignal, properties);
    }

    /**
     * Creates a new Aggregator with the given customizer.
     * The caller is responsible for closing the aggregator after use.
     *
     * @param resolver the ContentResolver needed to access content.
     * @param indexingListener the listener for getting updates on how the indexing is doing.
     * @param flags the flags used when creating the aggregator.
     * @param cancellationSignal a signal to abort queries in the background.
     * @param properties the customizers for the aggregator.
     * @return a reference to an aggregated set of data.
     * @throws AggregatorException if something goes wrong.
     */
    public static Aggregator newAggregator(final ContentResolver resolver,
            final OnIndexingListener indexingListener, Set<AggregatorFlags> flags,
            CancellationSignal cancellationSignal, Properties... properties)
            throws AggregatorException {
        Preconditions.checkNotNull(resolver);

        // Checked before any query starts, so an already cancelled request costs nothing.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            throw new AggregatorException("Aggregator creation was cancelled");
        }

        final boolean debug = flags.contains(AggregatorFlags.DEBUG);
        long startTime = 0;
        if (debug) {
            startTime = Logger.getUptimeMillis();
        }
        final Aggregator aggregator;
        // No properties, or a single null entry, gives an empty skeleton. A single query runs on
        // the calling thread; several run in parallel on the executor.
        if (properties == null || properties.length == 0) {
            aggregator = newAggregator();
        } else if (properties.length == 1) {
            if (properties[0] == null) {
                aggregator = newAggregator();
            } else {
                aggregator = new SingleAggregator(
                        getCursorStretch(resolver, properties[0], cancellationSignal),
                        indexingListener);
            }
        } else {
            aggregator = new JointAggregator(
                    getCursorStretchOnExecutor(resolver, properties, cancellationSignal),
                    indexingListener);
        }
        if (debug) {
            Logger.d(LogCat.AGGREGATOR, "Creating aggregator " + aggregator
                    + " with size " + aggregator.getSize(), startTime);
        }
        return aggregator;
    }

    private static CursorStretch[] getCursorStretchOnExecutor(final ContentResolver resolver,
            Properties[] properties, CancellationSignal cancellationSignal)
            throws AggregatorException {
        // Use the provided cancellation signal if there is one.
        if (cancellationSignal == null) {
            // A local signal is still needed so that a failure can cancel the queries that are
            // still running.
            cancellationSignal = new CancellationSignal();
        }
        List<Future<CursorStretch>> futures = new ArrayList<>();
        // The cancellation signal is passed to every query that is used.
        final CancellationSignal signal = cancellationSignal;
        for (final Properties property : properties) {
            // Null entries are skipped, so the result can be shorter than properties.
            if (property != null) {
                futures.add(
                        sExecutor.submit(
                                new Callable<CursorStretch>() {
                                    @Override
                                    public CursorStretch call() throws AggregatorException {
                                        return getCursorStretch(resolver, property, signal);
                                    }
                                })
                );
            }
        }
        try {
            List<CursorStretch> cursorStretches = new ArrayList<>();
            // The budget is shared by all waits. With 3 queries it is 15000 ms; if the first get()
            // takes 4000 ms, the rest get 11000 ms. Once the budget is used up, a get() on an
            // unfinished future times out at once.
            int timeout = futures.size() * QUERY_TIMEOUT_IN_MILLIS;
            for (Future<CursorStretch> future : futures) {
                long beforeCall = SystemClock.uptimeMillis();
                cursorStretches.add(future.get(timeout, TimeUnit.MILLISECONDS));
                long afterCall = SystemClock.uptimeMillis();
                timeout -= afterCall - beforeCall;
            }
            // The order follows the non-null properties, not the order of completion.
            return cursorStretches.toArray(new CursorStretch[cursorStretches.size()]);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            // Cancels the queries still in flight, then waits for every future and closes any
            // cursor it produced. This includes queries that had already succeeded, so no cursor
            // is left open.
            cancellationSignal.cancel();
            boolean interrupted = e instanceof InterruptedException;
            for (Future<CursorStretch> future : futures) {
                while (true) {
                    try {
                        // Waits without a time limit. An interrupt is remembered and the wait is
                        // retried; the loop ends only on a result or a failed query.
                        CursorStretch cursorStretch = future.get();
                        if (cursorStretch != null) {
                            cursorStretch.close();
                        }
                        break;
                    } catch (ExecutionException ignore) {
                        // No need to handle exceptions.
                        break;
                    } catch (InterruptedException ignore) {
                        // Wait again until the result is available.
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // The original failure is kept as the cause.
            throw new AggregatorException(e);
        }
    }

    private static CursorStretch getCursorStretch(
            final ContentResolver resolver, final Properties property,
            CancellationSignal cancellationSignal) throws AggregatorException {
        // A null property fails here rather than inside the query.
        Preconditions.checkNotNull(property);
        final TinyCursor dataCursor = property.getQueryExecutor()
                .query(resolver, property.getQueryData(), cancellationSignal);
        return new CursorStretch(
                dataCursor,
                property.buildTranslator(dataCursor),
                property.getValueTranslator(),
                property.getOrderingIndice());
    }
    private static class AggregatorThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            // All pool threads carry the same name.
            return new Thread(r, "AggregatorFactory executor thread");
        }
    }
}
