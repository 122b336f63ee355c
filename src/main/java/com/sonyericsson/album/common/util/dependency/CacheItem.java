package com.sonyericsson.album.common.util.dependency;

/**
 * A cached validation result of a dependency, together with the rule that
 * controls how the cached result is interpreted.
 */
public class CacheItem {

    private ValidationResult mValidationResult;

    private final CachingRule mType;

    private final Dependency mDependency;

    /**
     * Constructs a cached item.
     *
     * @param validationResult The validation result.
     * @param type the caching rule of this cache item.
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
     * Gets the caching rule of this item.
     *
     * @return the caching rule.
     */
    public CachingRule getCacheCondition() {
        return mType;
    }

    /**
     * Gets the dependency of this cache item.
     *
     * @return the dependency.
     */
    public Dependency getDependency() {
        return mDependency;
    }

    @Override
    public String toString() {
        return "ValidationResult is : " + mValidationResult
                + " CacheCondition is : " + mType
                + " Dependency " + mDependency.name();
    }

    void setValidationResult(ValidationResult validationResult) {
        mValidationResult = validationResult;
    }
}
