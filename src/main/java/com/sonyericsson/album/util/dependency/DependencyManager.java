package com.sonyericsson.album.util.dependency;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

/**
 * A class for checking any kind of dependencies that the app needs.
 * eg. If your app uses a specific library that may not be available always or
 * you need to check a specific fix or SDK non-public constants.
 * This will address the following issues:
 * <ul>
 *     <li>Avoiding hard references to physical classes that may not be available.</li>
 *     <li>Limit static typed languages awkward way of testing for features in a safe manner.</li>
 *     <li>Check for constants you may not be able to access from code without getting exceptions.</li>
 * </ul>
 * Steps involves in adding a new dependency
 * <ol>
 *     <li>Create a new Dependency describer and implement the abstract methods.</li>
 *     <li>Add an instance of the describer to {@link Dependency} see declared items for examples.</li>
 * </ol>
 * NOTE: This class will cache the result of the def.
 */
public final class DependencyManager {

    /**
     * Results are keyed by Dependency ordinal, and every access synchronizes on this array. Items
     * whose rule is NEVER are never stored here.
     */
    private static SparseArray<CacheItem> sCacheResult = new SparseArray<>();

    private DependencyManager() {
    }

    /**
     * Check whether a dependency is available or not. This method will try to
     * instantiate the dependency to see if it has a hard coded Context requirement.
     * That could be considered as a bit overkill if it is sure that no Context is
     * needed always. In such cases it is better to use {@link #isAvailable(android.content.Context, Dependency)}
     *
     * @param def   a Dependency descriptor/definition
     * @return boolean indicating whether the dependency was met.
     */
    public static boolean isAvailable(Dependency def) {
        boolean isMet = false;
        try {
            // This instance only serves to read isContextRequired(); validate creates its own.
            // Failure to instantiate the class becomes an IllegalArgumentException here, unlike
            // the RuntimeException thrown by validate.
            DependencyDescriber describer = (DependencyDescriber) def.getClz().newInstance();
            if (describer.isContextRequired()) {
                // Validation of this dependency requires a Context. This is wrong use, so throw
                // an exception and report.
                throw new IllegalArgumentException(def + " requires a context");
            }
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("InstantiationException when trying to validate " + def + ", " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("IllegalAccessException when trying to validate " + def + ", " + e.getMessage());
        }
        // A null context is passed. Only describers that declared no Context need get this far.
        isMet = validate(def, null) == ValidationResult.VALID;
        // Negation is applied after validation. A negated dependency is reported as met when its
        // cached result is not VALID.
        if (DependencyNegationSet.contains(def)){
            isMet = !isMet;
        }
        return isMet;
    }

    /**
     * Check whether a dependency is available or not. The given Context will be used
     * when validating the dependency.
     *
     * @param context a Context will be used if the Dependency needs it.
     * @param def a Dependency descriptor/definition
     * @return boolean indicating whether the dependency was met.
     */
    public static boolean isAvailable(Context context, Dependency def) {
        boolean isMet;
        // This overload does not check isContextRequired(). The context, possibly null, is handed
        // through to the describer.
        isMet = validate(def, context) == ValidationResult.VALID;
        if (DependencyNegationSet.contains(def)){
            isMet = !isMet;
        }
        return isMet;
    }


    /**
     * Refreshes any cached entries. This will give the validation a chance to update
     * whenever user changed something to impact the DependencyDescriber.
     * This method only work for items that have been declared with {@link CachingRule#ALWAYS_BUT_REFRESH}
     * @param context Context used to refresh result with.
     */
    public final static void refresh(Context context) {
        Logger.d(LogCat.DEPENDENCY_MGR, "Refreshing dependencies : \n");
        // validate below takes this same lock. Java monitors are reentrant, so the nested call
        // does not block.
        synchronized (sCacheResult) {
            final int size = sCacheResult.size();
            for (int i = 0; i < size; i++) {
                CacheItem item = sCacheResult.valueAt(i);
                if (item != null && item.getCacheCondition() == CachingRule.ALWAYS_BUT_REFRESH) {
                    sCacheResult.remove(item.getDependency().ordinal());
                    ValidationResult newResult = validate(item.getDependency(), context);
                    Logger.d(LogCat.DEPENDENCY_MGR, "Refreshing item " + item.getDependency() + " with previous result : " + item.getValidationResult() + " and new result : " + newResult);
                    item.setValidationResult(newResult);
                }
            }
        }
    }

    /**
     * Call to get a complete print of all values in the {@link android.util.SparseArray} cache
     * or at least ordinal values
     */
    public final static void dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("SDK version is : " + Build.VERSION.SDK_INT);
        sb.append("\n");
        sb.append("Dependencies are : ");
        synchronized (sCacheResult) {
            for (Dependency dependency : Dependency.values()) {
                sb.append("\n");
                sb.append(dependency);
                sb.append(" with cached value of ");
                // "None" means the dependency was never validated, the cache was cleared, or its
                // rule is NEVER.
                CacheItem item = sCacheResult.get(dependency.ordinal());
                sb.append(item == null ? "None" : item.getValidationResult().name());
                CachingRule chacheConditionObj = null;
                try {
                    // A describer is instantiated for every constant just to read its rule. An
                    // instantiation failure is thrown out of dump.
                    DependencyDescriber ins = (DependencyDescriber) dependency.getClz().newInstance();
                    chacheConditionObj = ins.getCacheCondition();
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to instantiate dependency class " + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to access dependency class " + e.getMessage());
                }
                sb.append(" CacheCondition : ");
                sb.append(chacheConditionObj);
            }
        }
        Logger.d(sb.toString());
    }

    /**
     * Perform a complete validation of all existing {@link Dependency}
     * @param context a Context will be used if a Dependency needs it.
     */
    public final static void validateAll(Context context) {
        for (Dependency dependency : Dependency.values()) {
            // The results are discarded. The effect is to fill the cache for every dependency
            // whose rule is not NEVER.
            validate(dependency, context);
        }
    }

    /**
     * Clears the cache. Following {@link Dependency} requests will be resolved by their
     * validate() method.
     */
    public final static void clearCache() {
        synchronized (sCacheResult) {
            sCacheResult.clear();
        }
    }


    private static ValidationResult validate(Dependency def, Context context) {
        CacheItem item;
        // Lookup, describer evaluation and storing all happen under the lock. A slow describer
        // therefore blocks every other lookup, and concurrent callers never evaluate the same key
        // twice.
        synchronized (sCacheResult) {
            item = sCacheResult.get(def.ordinal());

            long startTime = System.nanoTime();

            Logger.d(LogCat.DEPENDENCY_MGR, "Currently validating " + def + " from cache we got " + item);

            if (item == null) {
                try {
                    DependencyDescriber ins = (DependencyDescriber) def.getClz().newInstance();
                    ValidationResult validation = ins.validate(context);
                    // A null result from the describer is stored as VALIDATION_ERROR, so callers
                    // always receive a non-null value.
                    if (validation != null) {
                        item = new CacheItem(validation, ins.getCacheCondition(), def);
                    } else {
                        Logger.d(LogCat.DEPENDENCY_MGR, "Result error in dependency " + ins.toString() + " There was no result from this!!");
                        item = new CacheItem(ValidationResult.VALIDATION_ERROR, ins.getCacheCondition(), def);
                    }
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to instantiate dependency class " + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to access dependency class " + e.getMessage());
                }
            }
            // NEVER items are dropped after use, so each call re-runs the describer. A cached item
            // is simply put back under its own key.
            if (item.getCacheCondition() != CachingRule.NEVER) {
                sCacheResult.put(def.ordinal(), item);
            }

            long stopTime = System.nanoTime();
            String doneMsg = "Done validating " + def;
            String cacheSizeMsg = "Current cache size is " + sCacheResult.size();
            String timeInfo = "and time spent " + (stopTime - startTime) + " (ns)";

            Logger.d(LogCat.DEPENDENCY_MGR, doneMsg + "\n" + cacheSizeMsg + "\n" + timeInfo);

        }
        // item is non-null here: either it came from the cache or it was just built, since
        // instantiation failures threw above.
        return item.getValidationResult();
    }

}
