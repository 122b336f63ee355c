/*
 * Builds small checkers that each answer whether one runtime dependency is present, returning a
 * ValidationResult of VALID, INVALID or VALIDATION_ERROR for a given Context. Callers get a
 * Resource only through the static create methods, which wrap their arguments in one of the
 * private nested implementations. The lookup itself happens on each isAvailable call, against the
 * PackageManager, the ContentResolver, reflection, the running SDK level, permissions or app
 * resources. Most implementations turn lookup failures into INVALID and log them through
 * DependencyLogger, and most override toString to describe their arguments for logging. The only
 * state shared across instances is the LibraryManager cached by the first LibraryVersion
 * constructed.
 */
package com.sonyericsson.album.common.util.dependency;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.sonyericsson.album.common.util.dependency.ValidationResult.INVALID;
import static com.sonyericsson.album.common.util.dependency.ValidationResult.VALID;
import static com.sonyericsson.album.common.util.dependency.ValidationResult.VALIDATION_ERROR;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.album.common.util.SignatureUtil;
import com.sonyericsson.librarymanager.LibraryManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Factory class that can create a number a Resource objects.
 */
public final class ResourceFactory {

    /**
     * States accepted by the enable-state check. The default state counts as enabled, so a package
     * whose setting was never changed still passes.
     */
    private static final int[] ENABLED_STATES = new int[] {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    };
    /**
     * States accepted by the disable-state check. Both the plain disabled setting and the
     * user-initiated one count as disabled.
     */
    private static final int[] DISABLED_STATES = new int[] {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
    };

    /**
     * The Resource interface.
     */
    public interface Resource {
        /**
         * Checks whether the requested resource is available.
         *
         * @param context The {@link android.content.Context}.
         * @return The {@link com.sonyericsson.album.common.util.dependency.ValidationResult}.
         */
        ValidationResult isAvailable(Context context);
    }

    /**
     * Signature type.
     */
    public enum SignatureType {
        /**
         * For testing purposes.
         */
        SOMC_TESTKEY
    }

    /**
     * Private so the class serves only as a holder of static factory methods and nested resource
     * types.
     */
    private ResourceFactory() {
    }

    /**
     * Simply returns the ValidationResult passed in this creator.
     *
     * @param result The {@link com.sonyericsson.album.common.util.dependency.ValidationResult}.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createResultResource(ValidationResult result) {
        // The returned resource ignores the Context and gives back this same value on every call,
        // whatever the device offers.
        return new ResultResource(result);
    }

    /**
     * Checks for a specific Activity class by name.
     *
     * @param activityName The name of the activity class.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createActivityResource(String activityName) {
        // The name must be fully qualified. When the check runs, the text before the last dot is
        // taken as the package name and the whole string as the class name.
        return new ActivityResource(activityName);
    }

    /**
     * Matches an intent against the PackageManager.
     *
     * @param intent The Intent.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createIntentResource(Intent intent) {
        // A null intent is accepted here; the check then yields INVALID rather than failing.
        return new IntentResource(intent);
    }

    /**
     * Checks for the specified service name.
     *
     * @param serviceName The name of the service.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createServiceResource(String serviceName) {
        // The name becomes the action of a new Intent, so this variant resolves a service by
        // action string.
        return new ServiceResource(serviceName);
    }

    /**
     * Checks for the android service by using the specified intent.
     *
     * @param intent The Intent.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createServiceResource(Intent intent) {
        // The intent is stored and passed to resolveService unchanged on each check.
        return new ServiceResource(intent);
    }

    /**
     * Checks for a specific class by name. If a class has static initializers,
     * these too will be run when the class is loaded.
     *
     * @param className The class name.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createClassResource(String className) {
        // Nothing is loaded here. Loading, and with it any static initialisation, happens when
        // isAvailable runs.
        return new ClassResource(className);
    }

    /**
     * Checks for a specific shared Java library.
     *
     * @param libraryName The name of the Java library.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createSharedLibraryResource(String libraryName) {
        // Matching is by prefix against the system shared library names, so a name such as "com.x"
        // also matches "com.x.ext".
        return new SharedLibraryResource(libraryName);
    }

    /**
     * Checks for a specific package name.
     *
     * @param packageName The package name.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createPacketResource(String packageName) {
        // No version limit is set, so any installed version of the package passes.
        return new PackageResource(packageName);
    }

    /**
     * Checks for a specific package name and package version code.
     *
     * @param packageName The package name.
     * @param minVersion The package version code.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createPacketResource(String packageName, int minVersion) {
        // Passes when the installed versionCode is at least minVersion. A negative minVersion
        // turns the version test off, the same as the single-argument variant.
        return new PackageResource(packageName, minVersion);
    }

    /**
     * Checks for the availability of a method on a certain class,
     * having a single parameter of type class argument name.
     *
     * @param className The name of the class.
     * @param methodName The name of the method.
     * @param classArgumentName The parameter of type class argument.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createMethodResource(String className, String methodName,
            String classArgumentName) {
        // The argument class is resolved by name at check time. If it cannot be loaded the result
        // is INVALID and the method is never looked up.
        return new MethodResourceWithArgument(className, methodName, classArgumentName);
    }

    /**
     * Checks for the availability of a method having the given parameter types.
     *
     * @param className The name of the class.
     * @param methodName The name of the method.
     * @param parameters The parameters of the method.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createMethodResource(String className, String methodName,
            Class<?>... parameters) {
        // The check uses getMethod, so only public methods match, including inherited ones, and
        // the parameter types must match exactly.
        return new MethodResource(className, methodName, parameters);
    }

    /**
     * Checks that a field with a certain name is defined in a certain class.
     *
     * @param className The name of the class.
     * @param fieldName The name of the field.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createFieldResource(String className, String fieldName) {
        // A null expected value makes the check pass as soon as the field exists and can be read
        // as a static field.
        return new FieldValueResource(className, fieldName, null);
    }

    /**
     * Checks that a field with a certain name has a certain String value.
     *
     * @param className The name of the class.
     * @param fieldName The name of the field.
     * @param fieldValue The value of the field.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createFieldValueResource(String className,
            String fieldName, String fieldValue) {
        // The comparison uses equals against the static field's current value, so a String field
        // matches on content, not identity.
        return new FieldValueResource(className, fieldName, fieldValue);
    }

    /**
     * Checks whether a content provider with the specified name is definded.
     *
     * @param name The name of the provider.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createProviderResource(String name) {
        // The name is looked up as a content provider authority through resolveContentProvider.
        return new ProviderResource(name);
    }

    /**
     * Checks for the content of a content provider having a specific value.
     *
     * @param uri The uri pointing at the content provider.
     * @param providerRequired Whether the provider is required to be installed.
     * @param selection A filter declaring which rows to return.
     * @param selectionArgs You may include ?s in the selection.
     * @param projection The columns to be retrieved.
     * @param sortOrder How to order the rows.
     * @param fieldValue The value of the field.
     * @param fieldType The type of the field.
     * @param columnName The name of the column to check.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createProviderValueResource(Uri uri, boolean providerRequired,
            String selection, String[] selectionArgs, String[] projection,
            String sortOrder, Object fieldValue, int fieldType, String columnName) {
        // fieldType should be one of the Cursor FIELD_TYPE constants. It selects how the named
        // column of the first returned row is read and compared with fieldValue, whose class must
        // match that type.
        return new ProviderValueResource(uri, providerRequired,
                selection, selectionArgs, projection, sortOrder,
                fieldValue, fieldType, columnName);
    }

    /**
     * Checks for the availability of content provider columns in a given content provider.
     *
     * @param uri The uri pointing at the content provider.
     * @param providerRequired Whether the provider is required to be installed.
     * @param columnNames The column names that are required.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createProviderColumnsResource(Uri uri, boolean providerRequired,
            String... columnNames) {
        // When the provider cannot be queried, providerRequired decides between VALIDATION_ERROR
        // and VALID. Passing no column names leaves an empty requirement that any reachable
        // provider meets.
        return new ProviderColumnsResource(uri, providerRequired, columnNames);
    }

    /**
     * Checks for a resource identifier with a boolean value.
     * This resource requires context in order to find the resource identifier.
     *
     * @param resourceId The id of the resource.
     * @param expectedValue The expected value.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createApplicationResourceIdentifier(int resourceId,
            boolean expectedValue) {
        // The id must name a boolean resource visible to the Context that is later passed to
        // isAvailable.
        return new ApplicationResourceIdentifier(resourceId, expectedValue);
    }

    /**
     * Checks that the application has the specified enabled state.
     *
     * @param packageName The package name.
     * @param stateValue The value of the specified state.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createApplicationState(String packageName, int stateValue) {
        // The single state is wrapped in a one-element array so it runs through the same
        // multi-state check as the enable and disable variants.
        return new ApplicationState(packageName, new int[] {stateValue});
    }

    /**
     * Checks for the provided package name whether or not it is enabled.
     *
     * @param packageName The package name that is to be checked.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createApplicationEnableState(String packageName) {
        // Reuses the shared ENABLED_STATES array, so default and explicitly enabled both pass.
        return new ApplicationState(packageName, ENABLED_STATES);
    }

    /**
     * Checks for the provided package name whether or not it is disabled.
     *
     * @param packageName The package name that is to be checked.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createApplicationDisableState(String packageName) {
        // Reuses the shared DISABLED_STATES array, so both disabled settings pass.
        return new ApplicationState(packageName, DISABLED_STATES);
    }

    /**
     * Checks that the SDK level is at least the provided value.
     *
     * @param sdkLevel The SDK level that is to be checked.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createSdkLevelResource(int sdkLevel) {
        // Compared inclusively with the running device's SDK_INT: a level of 23 passes on SDK 23
        // or 24 and fails on SDK 22.
        return new SdkLevel(sdkLevel);
    }

    /**
     * Checks that a permission is granted.
     *
     * @param permission The permission.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createPermissionResource(String permission) {
        // The result reflects the grant state for the checking Context's package at the moment
        // isAvailable runs, not at creation.
        return new PermissionResource(permission);
    }

    /**
     * Checks that the latest version of the specified library is at least the given API version.
     *
     * @param context The {@link android.content.Context}.
     * @param apiVersion The API version.
     * @param apiName The name of the API.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createLibraryVersionResource(Context context,
            int apiVersion, String apiName) {
        // The context is used only during construction, to obtain the LibraryManager if no
        // instance has cached one yet.
        return new LibraryVersion(context, apiVersion, apiName);
    }

    /**
     * Check that the current application's package name is the packageName given as parameter.
     * This can make sure the AIDL calling application has same package name as current client.
     *
     * @param callingPackage The calling application package name.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createAidlCallingPermissionResource(String callingPackage) {
        // The check is a plain string comparison with the package name of the Context passed at
        // check time.
        return new AidlCallingPermission(callingPackage);
    }

    /**
     * Creates the signature resource.
     *
     * @param packageName The target package name.
     * @param type The signature type which was signed for the target package.
     * @return The {@link com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource}.
     */
    public static Resource createSignatureResource(@NonNull String packageName,
            @NonNull SignatureType type) {
        // Both arguments are stored; the package must be installed and carry a certificate of the
        // given type when isAvailable runs.
        return new SignatureResource(packageName, type);
    }

    /**
     * Passes when at least one signing certificate of the target package matches the requested
     * signature type.
     */
    private static class SignatureResource implements Resource {

        private final String mPackageName;
        private final SignatureType mType;

        SignatureResource(@NonNull String packageName, @NonNull SignatureType type) {
            mPackageName = packageName;
            mType = type;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                // GET_SIGNATURES is needed so that the returned PackageInfo has its signatures
                // array filled in.
                packageInfo = packageManager.getPackageInfo(mPackageName,
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // An uninstalled package counts as a failed check rather than an error.
                return ValidationResult.INVALID;
            }
            // A missing signatures array is treated like a package without a matching certificate.
            if (packageInfo.signatures == null) {
                return ValidationResult.INVALID;
            }
            // One matching certificate is enough; the loop returns VALID on the first hit and
            // checks the rest only while none has matched.
            for (Signature signature : packageInfo.signatures) {
                // Each signature type needs its own case here; a type with no case never matches
                // and ends as INVALID.
                switch (mType) {
                    case SOMC_TESTKEY:
                        if (SignatureUtil.isSomcTestkey(signature)) {
                            return ValidationResult.VALID;
                        }
                        break;
                }
            }
            // Reached when no certificate of the package matched the requested type.
            return ValidationResult.INVALID;
        }
    }

    /**
     * Compares this client's own package name with a given caller package name.
     */
    private static class AidlCallingPermission implements Resource {

        private final String mCallingPackage;

        AidlCallingPermission(String callingPackage) {
            mCallingPackage = callingPackage;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // equals is called on the Context's package name, so a null calling package yields
            // INVALID rather than an exception.
            return context.getPackageName().equals(mCallingPackage) ? VALID : INVALID;
        }
    }

    /**
     * Compares the latest version of a named library, as reported by LibraryManager, with a
     * minimum API version.
     */
    private static class LibraryVersion implements Resource {

        private final int mApiVersion;
        private final String mApiName;
        /**
         * Static, so it is shared by every LibraryVersion. It is set by the first instance
         * constructed; later instances reuse it and their own Context plays no part in the lookup.
         */
        private static LibraryManager sLibraryManager;

        LibraryVersion(Context context, int apiVersion, String apiName) {
            this.mApiVersion = apiVersion;
            this.mApiName = apiName;
            // Only the first construction creates the manager; the null test keeps later
            // constructions from replacing it.
            if (sLibraryManager == null) {
                sLibraryManager = LibraryManager.getLibraryManager(context);
            }
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // Starts as INVALID so that a failed lookup below leaves the check failed.
            ValidationResult result = INVALID;
            try {
                // VALID when the latest version is at least mApiVersion: a latest version of 3
                // passes a required 2 or 3 and fails a required 4.
                result = (sLibraryManager.getLibrary(mApiName).getLatestVersion() >= mApiVersion)
                        ? VALID : INVALID;
            } catch (IllegalArgumentException e) {
                // The lookup failure is logged and swallowed, leaving the result INVALID.
                DependencyLogger.d("IllegalArgumentException " + e.getMessage());
            }

            return result;
        }

        @Override
        public String toString() {
            // Builds a one-line description of the resource type and its arguments for logging;
            // the other resources follow the same pattern.
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [LibraryVersion]");
            builder.append(" with arguments ");
            builder.append("[apiVersion] -> ");
            builder.append(mApiVersion);
            builder.append(" ");
            builder.append("[apiName] -> ");
            builder.append(mApiName);
            return builder.toString();
        }
    }

    /**
     * Passes only when the named permission is granted to the checking Context.
     */
    private static class PermissionResource implements Resource {

        private final String mPermission;

        PermissionResource(String permission) {
            this.mPermission = permission;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // ContextCompat does the permission lookup for the given Context; any state other than
            // PERMISSION_GRANTED gives INVALID.
            return ContextCompat.checkSelfPermission(context, mPermission) == PERMISSION_GRANTED
                    ? VALID : INVALID;
        }
    }

    /**
     * Compares the running platform's SDK level with a minimum level.
     */
    private static class SdkLevel implements Resource {

        private final int mSdkLevel;

        SdkLevel(int sdkLevel) {
            this.mSdkLevel = sdkLevel;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // Inclusive comparison, so equal levels pass.
            return (Build.VERSION.SDK_INT >= mSdkLevel) ? VALID : INVALID;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [SdkLevel]");
            builder.append(" with arguments ");
            builder.append("[sdkLevel] -> ");
            builder.append(mSdkLevel);
            return builder.toString();
        }
    }

    /**
     * Checks that a content provider exposes every required column, without reading any rows.
     */
    private static class ProviderColumnsResource implements Resource {

        /**
         * Selection that no row satisfies, so the query returns an empty cursor that still carries
         * the provider's column names.
         */
        private static final String FALSE = "1=0";
        private final Uri mUri;
        /**
         * Held as a set so duplicate names collapse and containsAll ignores their order.
         */
        private final Set<String> mColumnName;
        private final boolean mProviderRequired;

        ProviderColumnsResource(Uri uri, boolean providerRequired, String... columnName) {
            mUri = uri;
            mProviderRequired = providerRequired;
            // A null array becomes an empty set, which containsAll always accepts, so only the
            // provider has to answer.
            mColumnName = columnName != null ? new HashSet<>(Arrays.asList(columnName))
                    : Collections.<String>emptySet();
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            Cursor cursor = null;
            try {
                // A null projection asks for every column, which is what the column comparison
                // needs.
                cursor = context.getContentResolver().query(mUri, null, FALSE, null, null);
            } catch (SQLException | SecurityException e) {
                // A query that throws leaves cursor null, so the outcome falls to the
                // providerRequired branch below.
                DependencyLogger.e("Query failed. e = " + e.getMessage());
            }

            if (cursor != null) {
                try {
                    // The cursor's column names become a set so the required names can be tested
                    // in one containsAll call.
                    Set<String> columnNames =
                            new HashSet<>(Arrays.asList(cursor.getColumnNames()));
                    // Extra provider columns are allowed. Each required name must appear exactly,
                    // since HashSet compares strings with equals.
                    if (columnNames.containsAll(mColumnName)) {
                        result = VALID;
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the column names
                    // throws.
                    cursor.close();
                }
            } else {
                // A missing or failing provider is an error only when it is required; otherwise
                // the check passes.
                result = (mProviderRequired) ? VALIDATION_ERROR : VALID;
            }

            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [ProviderColumns]");
            builder.append(" with arguments ");
            builder.append("[Uri] -> ");
            builder.append(mUri);
            builder.append(" ");
            builder.append("[ProviderRequired] -> ");
            builder.append(mProviderRequired);
            builder.append(" ");
            builder.append("[ColumnName] -> ");
            builder.append(mColumnName);
            return builder.toString();
        }
    }

    /**
     * Queries a content provider and compares one column of the first returned row with an
     * expected value of a declared type.
     */
    private static class ProviderValueResource implements Resource {

        /**
         * Holds the Cursor FIELD_TYPE constant chosen by the caller; it decides which getter and
         * comparison are used.
         */
        private final int mFieldType;
        private final Object mFieldValue;
        private final String mColumnName;
        private final Uri mUri;
        private final boolean mProviderRequired;
        private final String mSelection;
        private final String[] mSelectionArgs;
        private final String[] mProjection;
        private final String mSortOrder;

        ProviderValueResource(Uri uri, boolean providerRequired,
                String selection, String[] selectionArgs, String[] projection,
                String sortOrder, Object fieldValue, int fieldType, String columnName) {
            mUri = uri;
            mProviderRequired = providerRequired;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mProjection = projection;
            mSortOrder = sortOrder;
            mFieldType = fieldType;
            mFieldValue = fieldValue;
            mColumnName = columnName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // Remains INVALID for an empty result, a value mismatch or a field type that no case
            // handles.
            ValidationResult result = INVALID;

            Cursor cursor = null;
            try {
                // The caller's projection, selection, arguments and sort order are passed through
                // unchanged.
                cursor = context.getContentResolver().query(
                        mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
            } catch (SQLException e) {
                // A failed query leaves cursor null and is settled by mProviderRequired below.
                DependencyLogger.e("Query failed. e = " + e.getMessage());
            }

            if (cursor != null) {
                try {
                    // Only the first row is examined; when the query returns no rows the result
                    // stays INVALID.
                    if (cursor.moveToFirst()) {
                        // Field types: 1 integer, 2 float, 3 string; 0 and 4 are not comparable
                        switch (mFieldType) {
                            // Null and blob columns cannot be compared with an expected value, so
                            // both report VALIDATION_ERROR.
                            case Cursor.FIELD_TYPE_NULL:
                            case Cursor.FIELD_TYPE_BLOB:
                                result = VALIDATION_ERROR;
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                // The expected value's class must fit the declared type. Otherwise
                                // an IllegalArgumentException leaves the method after the finally
                                // block closes the cursor.
                                if (mFieldValue instanceof Integer) {
                                    // Compared as int: an expected 5 passes when the column in the
                                    // first row reads 5.
                                    if (cursor.getInt(cursor.getColumnIndex(mColumnName))
                                            == (int)mFieldValue) {
                                        result = VALID;
                                    }
                                } else {
                                    result = VALIDATION_ERROR;
                                    throw new IllegalArgumentException("Expected type missmatch , "
                                            + "was FIELD_TYPE_INTEGER but was "
                                            + mFieldValue.getClass().getSimpleName());
                                }
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                if (mFieldValue instanceof Float) {
                                    // Exact float equality. The expected value must be a Float; a
                                    // Double fails the instanceof test and throws.
                                    if (cursor.getFloat(cursor.getColumnIndex(mColumnName))
                                            == (float)mFieldValue) {
                                        result = VALID;
                                    }
                                } else {
                                    result = VALIDATION_ERROR;
                                    throw new IllegalArgumentException("Expected type missmatch , "
                                            + "was FIELD_TYPE_FLOAT but was "
                                            + mFieldValue.getClass().getSimpleName());
                                }
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                if (mFieldValue instanceof String) {
                                    // equals is called on the expected value, so a null string in
                                    // the column gives INVALID instead of an exception.
                                    if (mFieldValue.equals(
                                            cursor.getString(cursor.getColumnIndex(mColumnName)))) {
                                        result = VALID;
                                    }
                                } else {
                                    result = VALIDATION_ERROR;
                                    throw new IllegalArgumentException("Expected type missmatch , "
                                            + "was FIELD_TYPE_STRING but was "
                                            + mFieldValue.getClass().getSimpleName());
                                }
                                break;
                        }
                    }
                } finally {
                    // Closing in finally also covers the type-mismatch exceptions thrown above.
                    cursor.close();
                }
            } else {
                // Same rule as the columns check: a missing provider is an error only when it is
                // required.
                result = (mProviderRequired) ? VALIDATION_ERROR : VALID;
            }

            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [ProviderValue]");
            builder.append(" with arguments ");
            builder.append("[Uri] -> ");
            builder.append(mUri);
            builder.append(" ");
            builder.append("[ProviderRequired] -> ");
            builder.append(mProviderRequired);
            builder.append(" ");
            builder.append("[Selection] -> ");
            builder.append(mSelection);
            builder.append(" ");
            builder.append("[SortOrder] -> ");
            builder.append(mSortOrder);
            builder.append(" ");
            builder.append("[ColumnName] -> ");
            builder.append(mColumnName);
            builder.append(" ");
            builder.append("[FieldType] -> ");
            builder.append(mFieldType);
            builder.append(" ");
            builder.append("[FieldValue] -> ");
            builder.append(mFieldValue);
            return builder.toString();
        }
    }

    /**
     * Passes when the authority resolves to an installed content provider.
     */
    private static class ProviderResource implements Resource {

        private final String mName;

        ProviderResource(String name) {
            mName = name;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            // Flags of 0 request no extra provider information; only whether a provider was found
            // matters.
            return (context.getPackageManager().resolveContentProvider(mName, 0) != null)
                    ? VALID : result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Provider]");
            builder.append(" with arguments ");
            builder.append("[Name] -> ");
            builder.append(mName);
            return builder.toString();
        }
    }

    /**
     * Checks that an activity is declared, deriving its package from the fully qualified class
     * name.
     */
    private static class ActivityResource implements Resource {

        private final String mActivityName;

        ActivityResource(String activityName) {
            mActivityName = activityName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            try {
                // For "a.b.Main" the last dot is at index 3, so the package part becomes "a.b"
                // while the full name stays the class.
                int lastIndex = mActivityName.lastIndexOf('.');
                // A name without a dot gives lastIndex -1, and substring then throws
                // IndexOutOfBoundsException, caught below as INVALID.
                String packagePart = mActivityName.substring(0, lastIndex);
                ComponentName componentName =
                        new ComponentName(packagePart, mActivityName);
                // Throws NameNotFoundException when no such activity is declared; only getting
                // past this call makes the result VALID.
                context.getPackageManager().getActivityInfo(componentName, 0);
                result = VALID;
            } catch (IndexOutOfBoundsException e) {
                DependencyLogger.d("IndexOutOfBoundsException " + e.getMessage());
            } catch (NameNotFoundException e) {
                DependencyLogger.d("NameNotFoundException " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Activity]");
            builder.append(" with arguments ");
            builder.append("[ActivityName] -> ");
            builder.append(mActivityName);
            return builder.toString();
        }
    }

    /**
     * Fixed-result resource whose outcome does not depend on the device or the Context.
     */
    private static class ResultResource implements Resource {

        private final ValidationResult mResult;

        ResultResource(ValidationResult result) {
            mResult = result;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            return mResult;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Result]");
            builder.append(" with arguments ");
            builder.append("[mResult] -> ");
            builder.append(mResult);
            return builder.toString();
        }
    }

    /**
     * Passes when at least one activity can handle the stored intent.
     */
    private static class IntentResource implements Resource {

        private final Intent mIntent;

        IntentResource(Intent intent) {
            mIntent = intent;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            if (mIntent == null) {
                return result;
            }
            // MATCH_DEFAULT_ONLY limits matches to activities that accept the DEFAULT category.
            List<ResolveInfo> activitiesWithMatch =
                    context.getPackageManager()
                            .queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // A null list and an empty list both mean no activity handles the intent.
            if (activitiesWithMatch != null && !activitiesWithMatch.isEmpty()) {
                result =  VALID;
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Intent]");
            builder.append(" with arguments ");
            builder.append("[Intent] -> ");
            builder.append(mIntent);
            return builder.toString();
        }
    }

    /**
     * Checks that a package is installed, optionally at or above a minimum version code.
     */
    private static class PackageResource implements Resource {

        /**
         * Sentinel meaning no version limit; any negative value has the same effect in the check
         * below.
         */
        private static final int MIN_VERSION_NOT_DEFINED = -1;
        private final String mPackageName;
        private int mMinVersion = MIN_VERSION_NOT_DEFINED;

        PackageResource(String packageName, int minVersion) {
            mPackageName = packageName;
            mMinVersion = minVersion;
        }

        PackageResource(String packageName) {
            this(packageName, MIN_VERSION_NOT_DEFINED);
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            try {
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageInfo(mPackageName, 0);
                // A minVersion of 0 or more is enforced: installed version 10 fails a minimum of
                // 12 and passes a minimum of 10.
                if(mMinVersion > -1 && packageInfo.versionCode < mMinVersion) {
                    return INVALID;
                }
            } catch (NameNotFoundException e) {
                // The package is not installed, so the check fails after logging.
                DependencyLogger.d("NameNotFoundException " + e.getMessage());
                return INVALID;
            }
            return VALID;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Package]");
            builder.append(" with arguments ");
            builder.append("[PackageName] -> ");
            builder.append(mPackageName);
            return builder.toString();
        }
    }

    /**
     * Checks the platform's shared Java libraries for one whose name starts with the given text.
     */
    private static class SharedLibraryResource implements Resource {

        private final String mLibraryName;

        SharedLibraryResource(String libraryName) {
            mLibraryName = libraryName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            PackageManager pm = context.getPackageManager();
            // The platform's list of shared library names, scanned in the order returned.
            String[] sharedLibs = pm.getSystemSharedLibraryNames();
            for (String lib : sharedLibs) {
                // Prefix match, so the first name starting with mLibraryName is enough to pass.
                if (lib.startsWith(mLibraryName)) {
                    return VALID;
                }
            }
            return INVALID;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [SharedLibrary]");
            builder.append(" with arguments ");
            builder.append("[LibraryName] -> ");
            builder.append(mLibraryName);
            return builder.toString();
        }
    }

    /**
     * Checks that some installed service resolves for the stored intent.
     */
    private static class ServiceResource implements Resource {

        private final Intent mIntent;

        ServiceResource(String serviceName) {
            mIntent = new Intent(serviceName);
        }

        ServiceResource(Intent intent) {
            mIntent = intent;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            PackageManager pm = context.getPackageManager();
            // GET_RESOLVED_FILTER also asks for the matching intent filter; only whether a match
            // exists is used here.
            ResolveInfo service = pm.resolveService(mIntent, PackageManager.GET_RESOLVED_FILTER);
            return service != null ? VALID : INVALID;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Service]");
            builder.append(" with arguments ");
            builder.append("[Intent / ServiceName] -> ");
            builder.append(mIntent);
            return builder.toString();
        }
    }

    /**
     * Checks that a class can be loaded and initialised by name.
     */
    private static class ClassResource implements Resource {

        private final String mClassName;

        ClassResource(String className) {
            this.mClassName = className;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            // ExceptionInInitializerError is caught before LinkageError, its superclass, as Java
            // requires; any of the caught failures leaves the result INVALID.
            try {
                // forName also runs the class's static initialisers on first load, and a failure
                // there surfaces as ExceptionInInitializerError.
                Class.forName(mClassName);
                result = VALID;
            } catch (ClassNotFoundException e) {
                DependencyLogger.d("ClassNotFoundException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                DependencyLogger.d("ExceptionInInitializerError " + e.getMessage());
            } catch (LinkageError e) {
                DependencyLogger.d("LinkageError " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Class]");
            builder.append(" with arguments ");
            builder.append("[Class] -> ");
            builder.append(mClassName);
            return builder.toString();
        }
    }

    /**
     * Checks for a public one-argument method whose single parameter type is given by class name.
     */
    private static class MethodResourceWithArgument implements Resource {

        private final String mClassName;
        private final String mClassArgumentName;
        private final String mMethodName;

        MethodResourceWithArgument(String className, String methodName,
                String classArgumment) {
            this.mClassName = className;
            this.mClassArgumentName = classArgumment;
            this.mMethodName = methodName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {

            ValidationResult result = INVALID;
            // ClassResource confirms the argument class loads before any reflection on the target
            // method.
            Resource availableClassArgument = new ClassResource(mClassArgumentName);

            if (availableClassArgument.isAvailable(context) == VALID) {
                Class<?> classArgument;
                try {
                    // Loaded again to get the Class object itself; the earlier check means the
                    // class is already known to load.
                    classArgument = Class.forName(mClassArgumentName);
                    // Delegates to MethodResource with a one-element parameter array, returning
                    // its VALID or INVALID as is.
                    result = (new MethodResource(mClassName, mMethodName,
                            new Class<?>[] {classArgument})).isAvailable(context);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Method]");
            builder.append(" with arguments ");
            builder.append("[Class] -> ");
            builder.append(mClassName);
            builder.append(" ");
            builder.append("[MethodName] -> ");
            builder.append(mMethodName);
            builder.append(" ");
            builder.append("[ClassArgumentName] -> ");
            // A null argument name prints as none instead of the text "null".
            if (mClassArgumentName != null) {
                builder.append(mClassArgumentName);
                builder.append(" ");
            } else {
                builder.append("null (none)");
            }
            return builder.toString();
        }
    }

    /**
     * Checks by reflection that a class has a public method with exact parameter types.
     */
    private static class MethodResource implements Resource {

        private final String mClassName;
        /**
         * A null or empty array stands for a method with no parameters.
         */
        private final Class<?>[] mParamters;
        private final String mMethodName;

        MethodResource(String className, String methodName, Class<?>[] parameters) {
            this.mClassName = className;
            this.mParamters = parameters;
            this.mMethodName = methodName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            try {
                // Loading also runs static initialisers, so the same loading errors as the class
                // check are caught below.
                Class<?> classz = Class.forName(mClassName);
                // getMethod matches exact parameter types and finds public methods only, inherited
                // ones included.
                classz.getMethod(mMethodName, mParamters);
                result = VALID;
            } catch (ClassNotFoundException e) {
                DependencyLogger.d("ClassNotFoundException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                DependencyLogger.d("ExceptionInInitializerError " + e.getMessage());
            } catch (LinkageError e) {
                DependencyLogger.d("LinkageError " + e.getMessage());
            } catch (NoSuchMethodException e) {
                DependencyLogger.d("NoSuchMethodException " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Method]");
            builder.append(" with arguments ");
            builder.append("[Class] -> ");
            builder.append(mClassName);
            builder.append(" ");
            builder.append("[MethodName] -> ");
            builder.append(mMethodName);
            builder.append(" ");
            builder.append("[Parameters] -> ");
            // Null and empty parameter arrays both print as none; otherwise each parameter's
            // simple class name is listed.
            if (mParamters != null && mParamters.length > 0) {
                for (int i = 0; i < mParamters.length; i++) {
                    builder.append(mParamters[i].getSimpleName());
                    builder.append(" ");
                }
            } else {
                builder.append("null (none)");
            }
            return builder.toString();
        }
    }

    /**
     * Checks a static field of a class by reflection, and optionally that it holds an expected
     * value.
     */
    private static class FieldValueResource implements Resource {

        private final String mClassName;
        private final String mFieldName;
        private final Object mFieldValue;

        // fieldValue is optional
        FieldValueResource(String className, String fieldName, Object fieldValue) {
            this.mClassName = className;
            this.mFieldName = fieldName;
            this.mFieldValue = fieldValue;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            try {
                Class<?> classz = Class.forName(mClassName);
                // getDeclaredField finds fields declared by this class itself, of any visibility,
                // but not inherited ones.
                Field field = classz.getDeclaredField(mFieldName);
                // Passing null as the target reads a static field. A field not accessible from
                // this code throws IllegalAccessException, caught below as INVALID.
                Object value = field.get(null); //Forcing static member
                // No expected value: existence and a readable value are enough.
                if (mFieldValue == null) {
                    result = VALID;
                } else if (mFieldValue.equals(value)) {
                    result = VALID;
                }
            } catch (ClassNotFoundException e) {
                DependencyLogger.d("ClassNotFoundException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                DependencyLogger.d("ExceptionInInitializerError " + e.getMessage());
            } catch (LinkageError e) {
                DependencyLogger.d("LinkageError " + e.getMessage());
            } catch (NoSuchFieldException e) {
                DependencyLogger.d("NoSuchFieldException " + e.getMessage());
            } catch (IllegalArgumentException e) {
                DependencyLogger.d("IllegalArgumentException " + e.getMessage());
            } catch (IllegalAccessException e) {
                DependencyLogger.d("IllegalAccessException " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [Field]");
            builder.append(" with arguments ");
            builder.append("[Value] -> ");
            builder.append(mFieldValue);
            builder.append(" ");
            builder.append("[FieldName] -> ");
            builder.append(mFieldName);
            builder.append(" ");
            builder.append("[Class] -> ");
            builder.append(mClassName);
            return builder.toString();
        }
    }

    /**
     * Compares a boolean application resource with an expected value.
     */
    private static class ApplicationResourceIdentifier implements Resource {

        private final int mResourceId;
        private final boolean mExpectedValue;

        ApplicationResourceIdentifier(int resourceId, boolean expectedValue) {
            this.mResourceId = resourceId;
            this.mExpectedValue = expectedValue;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            boolean actual;
            // Read from the Context given at check time, so that Context's resources and
            // configuration apply.
            actual = context.getResources().getBoolean(mResourceId);
            return (actual == mExpectedValue) ? VALID : INVALID;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [ApplicationResourceIdentifier]");
            builder.append(" with arguments : ");
            builder.append(" [ResourceId] -> ");
            builder.append(mResourceId);
            builder.append(" [Expected value (boolean)] -> ");
            builder.append(mExpectedValue);
            return builder.toString();
        }
    }

    /**
     * Checks a package's enabled setting against one or more accepted states.
     */
    private static class ApplicationState implements Resource {

        private final String mPackageName;
        private final int[] mStateValues;

        ApplicationState(String name, int[] expectedStates) {
            this.mPackageName = name;
            this.mStateValues = expectedStates;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = INVALID;
            try {
                // Throws IllegalArgumentException for a package that is not installed, caught
                // below as INVALID.
                int state = context.getPackageManager().getApplicationEnabledSetting(mPackageName);
                // Any one matching state makes the result VALID; the loop keeps going after a
                // match, which does not change the outcome.
                for (int expectedState : mStateValues) {
                    if (state == expectedState) {
                        result = VALID;
                    }
                }
            } catch (IllegalArgumentException e) {
                DependencyLogger.d("IllegalArgumentException " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resource type [ApplicationState]");
            builder.append(" with arguments : ");
            builder.append(" [PackageName] -> ");
            builder.append(mPackageName);
            // Each accepted state is printed in turn, so the enable and disable variants show two
            // values.
            for (int state : mStateValues) {
                builder.append(" [Expected StateValue] -> ");
                builder.append(state);
            }
            return builder.toString();
        }
    }
}
