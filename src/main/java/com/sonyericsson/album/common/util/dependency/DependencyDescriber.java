package com.sonyericsson.album.common.util.dependency;

import android.content.Context;

import java.util.List;

/**
 * A description of a dependency that needs to be checked in code. A subclass lists the
 * resources (packages, classes, methods, fields, ...) made by {@link ResourceFactory}; the
 * dependency is valid when all of them are.
 */
public abstract class DependencyDescriber {

    private static final long DEFAULT_TIMEOUT_IN_MILLISECONDS = 500L;

    private final boolean mRequiresContext;

    /**
     * Creates a describer.
     *
     * @param requiresContext true if the validation of this dependency needs the
     *            {@link Context} given to {@link #validate(Context)}.
     */
    protected DependencyDescriber(boolean requiresContext) {
        mRequiresContext = requiresContext;
    }

    boolean isContextRequired() {
        return mRequiresContext;
    }

    /**
     * The timeout value, {@value #DEFAULT_TIMEOUT_IN_MILLISECONDS} ms by default.
     *
     * @return the amount of time to wait before timing out.
     */
    public long getTimeoutInMillis() {
        return DEFAULT_TIMEOUT_IN_MILLISECONDS;
    }

    /**
     * Gets the resources that need to be checked.
     *
     * @param context optional Context to validate the resources. Can be null.
     * @return the resources to check. May be null.
     */
    protected abstract List<ResourceFactory.Resource> getResources(Context context);

    /**
     * Specifies how the result of this dependency is cached.
     *
     * @return the caching rule.
     */
    public abstract CachingRule getCacheCondition();

    /**
     * Validates the resources in order. Returns VALID if all of them are valid, otherwise the
     * result of the first one that is not; VALIDATION_ERROR if there are no resources.
     *
     * @param context optional Context to validate the resources. Can be null.
     * @return the validation result.
     */
    protected final ValidationResult validate(Context context) {
        List<ResourceFactory.Resource> resources = getResources(context);
        if (resources == null || resources.isEmpty()) {
            DependencyLogger.e(ValidationResult.VALIDATION_ERROR + " while validating "
                    + getClass().getSimpleName() + " because there is no resource information");
            return ValidationResult.VALIDATION_ERROR;
        }
        for (ResourceFactory.Resource res : resources) {
            ValidationResult result = ValidationResult.VALIDATION_ERROR;
            try {
                result = res.isAvailable(context);
                DependencyLogger.d("Following resource " + res + " was evaluated as : " + result);
            } catch (Exception e) {
                DependencyLogger.d("Following resource " + res + " caused an exception", e);
            }
            if (result != ValidationResult.VALID) {
                return result;
            }
        }
        return ValidationResult.VALID;
    }
}
