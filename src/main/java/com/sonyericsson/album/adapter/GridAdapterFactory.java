package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.divider.Dividers;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Provides access to {@link GridAdapter} instances. Also contains utility
 * methods for working with {@link GridAdapter} instances.
 */
public class GridAdapterFactory {

    /**
     * Only static factory methods are offered; no instances are created.
     */
    private GridAdapterFactory() {
        super();
    }

    /**
     * Creates a new instance of {@link Adapter} using a {@link GridAdapter}
     * with divider support enabled and no specific {@link ContentFlags}.
     *
     * @param context a {@link Context}.
     * @param uiItemRequester a {@link UiItemRequester}.
     * @param itemPools an {@link ItemPools} instance.
     * @param properties the properties to use when querying the service.
     * @return a new instance of {@link Adapter} using a {@link GridAdapter}.
     */
    public static Adapter createAdapter(Context context, UiItemRequester uiItemRequester,
            ItemPools itemPools, Properties... properties) {
        // Dividers are ENABLED and no content flags are set, so there is no banner. The preload
        // runs on the shared executor.
        return new GridAdapterWrapper(new GridAdapter(
                context, uiItemRequester, itemPools, Dividers.ENABLED, properties));
    }

    /**
     * Creates a new instance of {@link Adapter} using a {@link GridAdapter}
     * with divider support enabled and no specific {@link ContentFlags}.
     *
     * @param context a {@link Context}.
     * @param uiItemRequester a {@link UiItemRequester}.
     * @param itemPools an {@link ItemPools} instance.
     * @param emptyMessage the text to display when there is no content.
     * @param properties the properties to use when querying the service.
     * @return a new instance of {@link Adapter} using a {@link GridAdapter}.
     */
    public static Adapter createAdapter(Context context, UiItemRequester uiItemRequester,
            ItemPools itemPools, String emptyMessage, Properties... properties) {
        // The empty message is applied after the other constructor has run, so it takes
        // precedence.
        return new GridAdapterWrapper(new GridAdapter(context, uiItemRequester, itemPools,
                Dividers.ENABLED, emptyMessage, properties));
    }

    /**
     * Creates a new instance of {@link Adapter} using a {@link GridAdapter}
     * with divider support enabled.
     *
     * @param context a {@link Context}.
     * @param uiItemRequester a {@link UiItemRequester}.
     * @param itemPools an {@link ItemPools} instance.
     * @param flags a {@link Set} of {@link ContentFlags}.
     * @param properties the properties to use when querying the service.
     * @return a new instance of {@link Adapter} using a {@link GridAdapter}.
     */
    public static Adapter createAdapter(Context context, UiItemRequester uiItemRequester,
            ItemPools itemPools, Set<ContentFlags> flags, Properties... properties) {
        // Dividers stay ENABLED. Only the content flags, such as SHOW_BANNER, vary here.
        return new GridAdapterWrapper(new GridAdapter(
                context, uiItemRequester, itemPools, Dividers.ENABLED, flags, properties));
    }

    /**
     * Creates a new instance of {@link Adapter} using a {@link GridAdapter}.
     *
     * @param context a {@link Context}.
     * @param uiItemRequester a {@link UiItemRequester}.
     * @param itemPools an {@link ItemPools} instance.
     * @param dividers a {@link Dividers} value. When {@code Dividers.ENABLED}
     *            dividers used to separate different time spans etc. are
     *            fetched and used.
     * @param flags a {@link Set} of {@link ContentFlags}.
     * @param properties the properties to use when querying the service.
     * @return a new instance of {@link Adapter} using a {@link GridAdapter}.
     */
    public static Adapter createAdapter(Context context, UiItemRequester uiItemRequester,
            ItemPools itemPools, Dividers dividers, Set<ContentFlags> flags,
            Properties... properties) {
        // No banner adapter or executor is given. With SHOW_BANNER in the flags, position 0 still
        // becomes a banner, and it has no adapter.
        return new GridAdapterWrapper(new GridAdapter(
                context, uiItemRequester, itemPools, dividers, flags, properties));
    }

    /**
     * Creates a new instance of {@link Adapter} using a {@link GridAdapter}.
     *
     * @param context a {@link Context}.
     * @param uiItemRequester a {@link UiItemRequester}.
     * @param itemPools an {@link ItemPools} instance.
     * @param dividers a {@link Dividers} value. When {@code Dividers.ENABLED}
     *            dividers used to separate different time spans etc. are
     *            fetched and used.
     * @param flags a {@link Set} of {@link ContentFlags}.
     * @param bannerAdapter a {@link BannerContentAdapter}, providing the banner
     *            elements.
     * @param executor a {@link ExecutorService} to use for asynchronous loading
     *            of content data.
     * @param properties the properties to use when querying the service.
     * @return a new instance of {@link Adapter} using a {@link GridAdapter}.
     */
    public static Adapter createAdapter(Context context, UiItemRequester uiItemRequester,
            ItemPools itemPools, Dividers dividers, Set<ContentFlags> flags,
            BannerContentAdapter bannerAdapter, ExecutorService executor, Properties... properties) {
        // A null executor makes the preload fall back to MultiThreadedExecutor.INSTANCE.
        return new GridAdapterWrapper(new GridAdapter(context, uiItemRequester, itemPools,
                dividers, flags, bannerAdapter, executor, properties));
    }

    /**
     * Creates a new instance of {@link Adapter} using a {@link GridAdapter}
     * which only provides the cursor (no presentational content).
     *
     * @param context a {@link Context}.
     * @param properties the properties to use when querying the service.
     * @return a new instance of {@link Adapter} using a {@link GridAdapter}.
     */
    public static Adapter createAdapter(Context context, Properties... properties) {
        // The only factory method passing false to the wrapper; the adapter it wraps has no item
        // requester or pools.
        return new GridAdapterWrapper(new GridAdapter(context, properties), false);
    }

    /**
     * Creates a new instance of {@link Adapter} using the provided
     * {@link GridAdapter}.
     *
     * @param gridAdapter a {@link GridAdapter}.
     * @return a new instance of {@link Adapter} using the provided
     *         {@link GridAdapter}.
     */
    public static Adapter createAdapter(GridAdapter gridAdapter) {
        // The given adapter is wrapped as is, so its dividers, flags and preload are whatever it
        // was built with.
        return new GridAdapterWrapper(gridAdapter);
    }

    /**
     * Converts the given {@link ItemAdapter} to an items-only version. This is
     * only supported if the adapter is an instance of
     * {@link GridAdapterWrapper}. If it is not, {@code adapter} is returned
     * as-is.
     *
     * @param adapter an {@link ItemAdapter}.
     * @return an items-only version of {@code adapter} (if {@code adapter} is an
     *         instance of {@link GridAdapterWrapper}), otherwise {@code adapter}
     *         is returned.
     */
    public static ItemAdapter createItemsOnlyAdapter(ItemAdapter adapter) {
        // Only wrappers are converted. Any other ItemAdapter is returned unchanged.
        return isGridAdapter(adapter) ? ((GridAdapterWrapper) adapter).createOnlyItemsAdapter()
                : adapter;
    }

    /**
     * Checks whether the given {@link Adapter} contains a
     * {@link GridAdapter}.
     *
     * @param adapter an {@link Adapter}.
     * @return {@code true} if the {@link Adapter} contains a
     *         {@link GridAdapter}, {@code false} otherwise.
     */
    public static boolean isGridAdapter(Adapter adapter) {
        return adapter instanceof GridAdapterWrapper;
    }

    /**
     * Overload chosen by the static type ItemAdapter, which lets createItemsOnlyAdapter use the
     * same instanceof test as the public Adapter check.
     */
    private static boolean isGridAdapter(ItemAdapter adapter) {
        return adapter instanceof GridAdapterWrapper;
    }

}
