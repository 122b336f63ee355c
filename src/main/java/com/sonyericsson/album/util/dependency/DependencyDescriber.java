package com.sonyericsson.album.util.dependency;

import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.util.List;

/**
 * A description of a dependency that needs to be checked in code
 * eg. if a specific constants exists in your code you create a implementation that extends this class and implements the
 * relevant methods to decide when a the dependency is available.
 * {@link ResourceFactory} for details on how to create Resources.
 */
public abstract class DependencyDescriber {

    /**
     * Subclasses may override getTimeoutInMillis() to replace this 500 ms default.
     */
    private static final long DEFAULT_TIMEOUT_IN_MILLISECONDS = 500L;

    private final boolean mRequiresContext;


    /**
     * In sub class -
     * Explicitly set whether the validation of this dependency requires {@link android.content.Context}
     * Remember to use the Context given as a parameter on {@link #validate(android.content.Context)}, not a cached one.
     *
     * @param requiresContext Boolean if the dependency needs a Context object to be evaluated.
     */
    protected DependencyDescriber(boolean requiresContext) {
        mRequiresContext = requiresContext;
    }

    /**
     * DependencyManager.isAvailable(Dependency) reads this and throws when it is true, because
     * that overload has no Context to pass.
     */
    boolean isContextRequired() {
        return mRequiresContext;
    }

    /**
     * The timeout value, {@value #DEFAULT_TIMEOUT_IN_MILLISECONDS} by default.
     * If another value is desired this can be overridden here.
     * @return Long The amount of time to wait on before timing out.
     */
    public long getTimeoutInMillis() {
        return DEFAULT_TIMEOUT_IN_MILLISECONDS;
    }

    /**
     * Get a list of resources that needs to be checked. It will iterate these items one by one and
     * return true only if all resource can be validated. Otherwise false.
     *
     * @param context optional Context to validate the resource. Can be null.
     * @return a list of resources that shall be checked. May be null.
     */
    protected abstract List<ResourceFactory.Resource> getResources(Context context);

    /**
     * Specifies what type of cache condition what be applied for this dependency.
     * Depending on the nature of the dependency the caching condition could be adapted to this.
     *
     * @return a CachingRule declaring if this value should be cached
     */
    public abstract CachingRule getCacheCondition();

    /**
     * Validates the resources and determines if the underlying constants etc are there or not.
     * It will iterate resources and see if ALL them can be validate or not. If all resources
     * can be found it will return VALID, otherwise the result of the first resource that
     * was not valid.
     *
     * @param context optional Context to validate the resource. Can be null.
     * @return a ValidationResult telling if this feature is available or not
     */
    protected final ValidationResult validate(Context context) {
        // A null or empty resource list counts as VALIDATION_ERROR, never as VALID.
        ValidationResult result = ValidationResult.VALIDATION_ERROR;
        List<ResourceFactory.Resource> resources = getResources(context);
        if ((resources != null) && (resources.size() > 0)) {
            result = validateResources(resources, context);
        } else {
            Logger.e(ValidationResult.VALIDATION_ERROR.toString() + " while validating " + getClassName() + " because there is no resource information");
        }
        return result;
    }

    private String getClassName() {
        return getClass().getSimpleName();
    }

    /**
     * The resources are checked in list order and the loop stops at the first one that is not
     * VALID. Later resources are then never evaluated, so put cheap or decisive checks first.
     */
    private ValidationResult validateResources(List<ResourceFactory.Resource> resources, Context context) {
        ValidationResult result;
        for (ResourceFactory.Resource res : resources) {
            // The result is reset for every resource. If isAvailable throws, the resource counts
            // as VALIDATION_ERROR and ends the loop; the exception is only logged at debug level
            // and does not propagate.
            result = ValidationResult.VALIDATION_ERROR;
            try {
                result = res.isAvailable(context);
                Logger.d(LogCat.DEPENDENCY_MGR, "Following resource " + res.toString() + " was evaluated as : " + result);
            } catch (Exception e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "Following resource " + res.toString() + " caused an exception with message : " + e.getMessage());
            }

            // A null returned by isAvailable also fails this test and is returned as null.
            // DependencyManager maps that null to VALIDATION_ERROR.
            if (result != ValidationResult.VALID) {
                Logger.d(LogCat.DEPENDENCY_MGR, "Following resource " + res.toString() + " was not valid");
                return result;
            }
        }
        return ValidationResult.VALID;
    }

}
