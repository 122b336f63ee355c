package com.sonyericsson.album.common.util.dependency;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This manager will inspect and cache all required dependencies.
 * It should rarely be needed to call {@link #refresh(Context)} or {@link #clearCache()}.
 * <br>
 * The {@link DependencyNegationSet} class can hold a list of dependencies for which the
 * result can be negated.
 */
public final class DependencyManager {

    /**
     * Cache holder. This manager use its dependency's implementation
     * to retrieve a {@link CachingRule}
     * and decide whether its validation result needs to be cached or not.
     * Caching is done right after the first inspection.
     */
    private static final Map<Dependency, CacheItem> sCacheResult
            = new HashMap<Dependency, CacheItem>();

    private DependencyManager() {
    }

    /**
     * Checks if the dependency is available.
     *
     * @param dep The dependency to be checked.
     *
     * @throws IllegalArgumentException if a dependency requires a {@link Context}.
     * @return {@code true} if dependency is valid, {@code false} if validation fails or when the
     *         validated dependency is included in the {@link DependencyNegationSet}.
     */
    public static boolean isAvailable(Dependency dep) {
        // The describer is created only to reject context-requiring dependencies before validate()
        // runs with a null context. This check comes before the cache lookup, so it throws even
        // when a result is already cached.
        DependencyDescriber describer;
        try {
            describer = dep.getClz().newInstance();

            if (describer.isContextRequired()) {
                throw new IllegalArgumentException(dep + " requires a context");
            }
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("InstantiationException"
                    + " when trying to validate " + dep + ", " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("IllegalAccessException"
                    + " when trying to validate " + dep + ", " + e.getMessage());
        }

        boolean dependencyValid = validate(dep, null) == ValidationResult.VALID;

        // The negation set inverts the outcome. This means a VALIDATION_ERROR result also reports
        // true for a negated dependency.
        if (DependencyNegationSet.contains(dep)) {
            return !dependencyValid;
        }

        return dependencyValid;
    }

    /**
     * Checks if the dependency is available.
     *
     * @param context The Context to be used.
     * @param dep The dependency to be checked.
     * @return {@code true} if dependency is valid, {@code false} if validation fails or when the
     *         validated dependency is included in the {@link DependencyNegationSet}.
     */
    public static boolean isAvailable(Context context, Dependency dep) {
        // Unlike isAvailable(Dependency), nothing rejects a null context here. Whether that works
        // depends on the describer.
        boolean dependencyValid = validate(dep, context) == ValidationResult.VALID;

        if (DependencyNegationSet.contains(dep)) {
            return !dependencyValid;
        }

        return dependencyValid;
    }

    /**
     * Refresh the cache result.
     *
     * @param context The Context to be used.
     */
    public static void refresh(Context context) {
        DependencyLogger.d("Refreshing dependencies : \n");

        // Only ALWAYS_BUT_REFRESH entries are revisited, and all other entries keep their cached
        // value. validate() re-enters this same lock and only re-puts keys that already exist,
        // which is not a structural change, so the iterator stays valid.
        synchronized (sCacheResult) {
            CacheItem item;
            for (Iterator<CacheItem> it = sCacheResult.values().iterator(); it.hasNext();) {
                item = it.next();

                if (item != null && item.getCacheCondition()
                        == CachingRule.ALWAYS_BUT_REFRESH) {
                    // Without this the cached item would be returned as it is.
                    sCacheResult.put(item.getDependency(), null);
                    ValidationResult newResult = validate(item.getDependency(), context);

                    DependencyLogger.d("Refreshing item " + item.getDependency()
                            + " with previous result : " + item.getValidationResult()
                            + " and new result : " + newResult);

                    item.setValidationResult(newResult);
                }
            }
        }
    }

    /**
     * Dumps information for all dependencies.
     * It will include the SDK version as well as a list with each dependency.
     * @param dependencies the dependencies that will be dumped.
     */
    public static void dump(@NonNull Set<? extends Dependency> dependencies) {
        StringBuilder sb = new StringBuilder();
        sb.append("SDK version is : ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Dependencies are : ");

        synchronized (sCacheResult) {
            for (Dependency dep : dependencies) {
                sb.append("\n").append(dep).append(" with cached value of ");
                CacheItem cacheItem = sCacheResult.get(dep);
                sb.append(cacheItem == null ? "None" : cacheItem.getValidationResult().name());

                CachingRule condition;
                try {
                    // A fresh describer is created for each dependency just to read its caching
                    // rule, including dependencies that have no cached entry. A failure throws
                    // while the cache lock is held and discards the partial dump.
                    condition = dep.getClz().newInstance().getCacheCondition();
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to instantiate dependency class "
                            + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to access dependency class "
                            + e.getMessage());
                }
                sb.append(" CacheCondition : ").append(condition);
            }
        }

        DependencyLogger.d(sb.toString());
    }

    /**
     * Validates a set of dependencies that require context.
     * Results will be put into the cache.
     *
     * @param context The Context to be used.
     * @param dependencies A set of dependencies that require context
     * in order to validate them.
     */
    public static void validate(Context context, Set<? extends Dependency> dependencies) {
        // The returned results are ignored. Only the cache side effect matters, and it applies
        // only to dependencies whose rule is not NEVER.
        for (Dependency dep : dependencies) {
            validate(dep, context);
        }
    }

    public static void clearCache() {
        synchronized (sCacheResult) {
            sCacheResult.clear();
        }
    }

    private static ValidationResult validate(Dependency dep, Context context) {
        // The whole validation runs under the cache lock, so describers run one at a time across
        // threads and a slow describer blocks every caller.
        synchronized (sCacheResult) {
            CacheItem cacheItem = sCacheResult.get(dep);
            long startTime = System.nanoTime();

            DependencyLogger.d("Currently validating " + dep + " from cache we got " + cacheItem);

            // A cached item is returned as it is, and the describer is created and run only on a
            // miss. A null result is stored as VALIDATION_ERROR under the describer's caching
            // rule, so a failure can stay cached until refresh() or clearCache().
            if (cacheItem == null) {
                try {
                    DependencyDescriber describer;
                    describer = dep.getClz().newInstance();
                    ValidationResult result = describer.validate(context);

                    if (result != null) {
                        cacheItem = new CacheItem(result,
                                describer.getCacheCondition(), dep);
                    } else {
                        DependencyLogger.d("Result error in dependency "
                                + describer.toString() + " There was no result from this!!");
                        cacheItem = new CacheItem(ValidationResult.VALIDATION_ERROR,
                                describer.getCacheCondition(), dep);
                    }
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to instantiate dependency class "
                            + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to access dependency class "
                            + e.getMessage());
                }
            }

            // NEVER items are never stored, so they are re-validated on every call. Re-putting an
            // item that is already cached leaves the map unchanged.
            if (cacheItem.getCacheCondition() != CachingRule.NEVER) {
                sCacheResult.put(dep, cacheItem);
            }

            DependencyLogger.d("Done validating " + dep + "\nCurrent cache size is "
                            + sCacheResult.size() + "\nand time spent " + (System.nanoTime() - startTime)
                            + " (ns)");

            return cacheItem.getValidationResult();
        }
    }
}
