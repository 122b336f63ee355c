package com.sonyericsson.album.util.dependency;

/**
 * A cached validation result of a dependency, together with the rule that
 * controls how the cached result is interpreted.
 */
public class CacheItem {
    /**
     * Not final: the package-private setter can refresh the result in place, while the rule and
     * the dependency stay fixed.
     */
    private ValidationResult mValidationResult;
    private final CachingRule mType;
    private final Dependency mDependency;

    /**
     * Constructs a cached item.
     *
     * @param validationResult The validation result.
     * @param type the type of this cache item.
     * @param dependency the dependency that the validation result belongs to.
     */
    public CacheItem(ValidationResult validationResult, CachingRule type, Dependency dependency) {
        mValidationResult = validationResult;
        mType = type;
        mDependency = dependency;
    }

    /**
     * Retrieves the {@link ValidationResult} for this item.
     *
     * @return the {@link ValidationResult}
     */
    public ValidationResult getValidationResult() {
        return mValidationResult;
    }

    /**
     * Gets the behavior of the caching.
     *
     * @return the behavior of the caching.
     */
    public CachingRule getCacheCondition() {
        // Returns the rule given to the constructor; it never changes.
        return mType;
    }

    /**
     * Gets the dependency value set in this cache item.
     *
     * @return the dependency value set in this cache item.
     */
    public Dependency getDependency() {
        return mDependency;
    }

    @Override
    public String toString() {
        // mDependency must be non-null here, or toString throws. A null result or rule prints as
        // "null".
        return "ValidationResult is : " + mValidationResult
                + " CacheCondition is : " + mType
                + " Dependency " + mDependency.name();
    }

    /**
     * Package-private, so only code in this package can replace the cached result.
     */
    void setValidationResult(ValidationResult validationResult) {
        mValidationResult = validationResult;
    }
}
